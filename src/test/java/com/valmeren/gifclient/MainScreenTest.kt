package com.valmeren.gifclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.giphy.sdk.core.network.api.GPHApiClient
import com.giphy.sdk.core.network.engine.DefaultNetworkSession
import com.giphy.sdk.core.network.response.GenericResponse
import com.giphy.sdk.core.threading.ApiTask
import com.valmeren.gifclient.view.ui.activity.MainActivity
import com.valmeren.gifclient.view.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

/** The stand-in's data: type and title, in trending order. */
private val stubData = File("stubs/giphy.tsv").readLines().map { it.split("\t").let { field -> field[0] to field[2] } }

/**
 * Titles of one type in file order; for example, titlesOf("sticker") keeps only rows whose first
 * column is sticker. This matches the order the server uses for that type's trending answer.
 */
fun titlesOf(type: String) = stubData.filter { it.first == type }.map { it.second }

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Set by start; main and grid are reassigned when a test swaps in a new MainFragment.
     */
    private lateinit var activity: MainActivity
    private lateinit var main: MainFragment
    private lateinit var grid: RecyclerView

    private fun start() {
        activity = launchMain().get()
        main = activity.shownFragment() as MainFragment
        grid = main.find(R.id.rvMain)
    }

    private fun heading() = main.find<TextView>(R.id.tvTitle).text.toString()

    /**
     * Passes when the adapter holds exactly titles.size items and the laid-out children, which may
     * be fewer than the items, show the first of them in order. The childCount > 0 check keeps an
     * empty layout from matching through the empty prefix, so an empty titles list can never
     * match.
     */
    private fun waitForGrid(titles: List<String>) = waitFor { grid.adapter!!.itemCount == titles.size && grid.titles() == titles.take(grid.childCount) && grid.childCount > 0 }

    /**
     * Waits for the empty-state image and checks the grid is gone. It then names the shown
     * drawable by comparing constant states with the two candidates, returning null when neither
     * matches.
     */
    private fun emptyImage(): Int? {
        waitFor { main.find<View>(R.id.ivEmptyView).visibility == View.VISIBLE }
        assertEquals(View.GONE, grid.visibility)
        val shown = main.find<ImageView>(R.id.ivEmptyView).drawable.constantState
        return listOf(R.drawable.ic_no_data, R.drawable.ic_no_internet).firstOrNull { activity.getDrawable(it)!!.constantState == shown }
    }

    @Test
    fun trendingOnStartFillsATwoColumnGridWithTitles() {
        start()
        waitForGrid(titlesOf("gif"))
        assertEquals("Whats Trending", heading())
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun submittingASearchShowsOnlyItsMatches() {
        start()
        main.find<SearchView>(R.id.searchView).setQuery("cat", true)
        waitForGrid(listOf("Funny Cat Jumping", "Cat Falls Asleep", "Sleepy Cat Yawning"))
        assertEquals("Searched for cat", heading())
    }

    @Test
    fun closingTheEmptySearchReloadsTrending() {
        start()
        val search = main.find<SearchView>(R.id.searchView)
        search.isIconified = false
        search.setQuery("cat", true)
        waitForGrid(listOf("Funny Cat Jumping", "Cat Falls Asleep", "Sleepy Cat Yawning"))
        // The query is emptied without submitting, so the close click is what brings trending
        // back.
        search.setQuery("", false)
        search.findViewById<View>(android.support.v7.appcompat.R.id.search_close_btn).performClick()
        waitForGrid(titlesOf("gif"))
        assertEquals("Whats Trending", heading())
    }

    @Test
    fun pullToRefreshRepeatsTheTypedSearchOrTrendingAndStops() {
        start()
        waitForGrid(titlesOf("gif"))
        val swipe = main.find<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The refresh listener is read from the private mListener field by reflection, so
        // onRefresh can be called directly instead of simulating a pull gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // The query is typed without submitting, so the refresh itself must pick up the field's
        // text, then clear isRefreshing once the answer is shown.
        main.find<SearchView>(R.id.searchView).setQuery("dog", false)
        swipe.isRefreshing = true
        listener.onRefresh()
        waitForGrid(listOf("Dancing Dog", "Excited Dog Running"))
        assertEquals("Searched for dog", heading())
        assertFalse(swipe.isRefreshing)
        main.find<SearchView>(R.id.searchView).setQuery("", false)
        swipe.isRefreshing = true
        listener.onRefresh()
        waitForGrid(titlesOf("gif"))
        assertEquals("Whats Trending", heading())
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun noNetworkShowsTheNoInternetImageAndANoMatchSearchTheNoDataImage() {
        // The active network is saved and then cleared before launch, so the first load sees no
        // connection. It is put back before the search, so that search runs with a connection.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        start()
        assertEquals(R.drawable.ic_no_internet, emptyImage())
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // zebra is expected to match no title, so the empty answer shows the no-data image under
        // the Searched for heading.
        main.find<SearchView>(R.id.searchView).setQuery("zebra", true)
        assertEquals(R.drawable.ic_no_data, emptyImage())
        assertEquals("Searched for zebra", heading())
    }

    @Test
    fun stickerMenuReloadsTrendingStickersWhenNothingIsTypedAndGifSwitchesBack() {
        start()
        waitForGrid(titlesOf("gif"))
        shadowOf(activity).clickMenuItem(R.id.menu_search_sticker)
        waitForGrid(titlesOf("sticker"))
        shadowOf(activity).clickMenuItem(R.id.menu_search_gif)
        waitForGrid(titlesOf("gif"))
        // With text typed, the switch waits for the next search
        main.find<SearchView>(R.id.searchView).setQuery("heart", false)
        shadowOf(activity).clickMenuItem(R.id.menu_search_sticker)
        // The menu click changes searchableType at once while the grid keeps the gif list. The
        // change shows only when the heart search is submitted and returns the sticker match.
        assertEquals(1, activity.searchableType)
        waitForGrid(titlesOf("gif"))
        main.find<SearchView>(R.id.searchView).setQuery("heart", true)
        waitForGrid(listOf("Heart Sticker"))
    }

    @Test
    fun aFailedRequestShowsNoDataForTrendingAndNoInternetForSearch() {
        start()
        waitForGrid(titlesOf("gif"))
        // The stand-in answers 404 under this path, so the client hands the app a null response
        main.giphyInstance = GPHApiClient(main.getString(R.string.giphy_key), object : DefaultNetworkSession() {
            override fun <T : GenericResponse> queryStringConnection(serverUrl: Uri, path: String, method: String, responseClass: Class<T>, queryStrings: Map<String, String>?, headers: Map<String, String>?) =
                    super.queryStringConnection(Uri.parse("https://api.giphy.com/missing"), path, method, responseClass, queryStrings, headers)
        })
        // The same failed answer is shown differently: the no-data image after trending, and the
        // no-internet image after a search.
        main.whatsTrending()
        assertEquals(R.drawable.ic_no_data, emptyImage())
        main.find<SearchView>(R.id.searchView).setQuery("cat", true)
        assertEquals(R.drawable.ic_no_internet, emptyImage())
    }

    @Test
    fun anAnswerThatComesAfterTheGridIsReplacedIsDropped() {
        start()
        waitForGrid(titlesOf("gif"))
        // The client's request executor is a ThreadPoolExecutor. A rise in its completed-task
        // count shows the request finished on the worker thread before the fragment is swapped.
        val requests = ApiTask.getNetworkRequestExecutor() as ThreadPoolExecutor
        val done = requests.completedTaskCount
        main.whatsTrending()
        // The answer is posted to the main looper, which does not run until the view is gone
        while (requests.completedTaskCount == done) Thread.sleep(10)
        // Replacing the fragment and flushing the transaction removes the old view before the
        // looper runs. The posted answer must then be dropped rather than applied to the removed
        // grid, and the new fragment loads trending itself.
        activity.replaceFragment(R.id.flMainContainer, MainFragment())
        activity.supportFragmentManager.executePendingTransactions()
        ShadowLooper.idleMainLooper()
        main = activity.shownFragment() as MainFragment
        grid = main.find(R.id.rvMain)
        waitForGrid(titlesOf("gif"))
    }
}
