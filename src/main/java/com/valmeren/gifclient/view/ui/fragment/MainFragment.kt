/*
 * Shows Giphy media in a two-column grid, loading trending items when the view is created,
 * searching on query submit, and on pull-to-refresh repeating the current search text or reloading
 * trending. Both requests follow the same path: show the grid, call the Giphy client with the
 * activity's media type, then in the callback stop the refresh spinner and either fill the list or
 * show an empty-view image. trendingList is given to the adapter once, and each result replaces
 * its contents. onViewCreated must run before anything else, because it sets the client and the
 * adapter that every later step uses.
 */
package com.valmeren.gifclient.view.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valmeren.gifclient.R
import com.valmeren.gifclient.view.ui.activity.MainActivity
import com.valmeren.gifclient.view.ui.adapter.MainAdapter
import com.valmeren.gifclient.view.ui.interfaces.OnGifClickListener
import com.valmeren.gifclient.view.util.NetworkUtils
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.network.api.CompletionHandler
import com.giphy.sdk.core.network.api.GPHApi
import com.giphy.sdk.core.network.api.GPHApiClient
import com.giphy.sdk.core.network.response.ListMediaResponse

class MainFragment : Fragment() {
    lateinit var mainAdapter: MainAdapter
    /**
     * Passed to MainAdapter once; setData clears and refills it in place and never reassigns the
     * field.
     */
    var trendingList: ArrayList<Media> = arrayListOf()
    /**
     * Updated on every text change, not only on submit, so a refresh searches whatever is typed.
     * For example, submit "cat", then edit it to "ca", then pull to refresh, and the search runs
     * for "ca".
     */
    var searchedText: String = ""
    lateinit var giphyInstance: GPHApi

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The client has to exist before initView runs, because initView ends by calling
        // whatsTrending, which uses it.
        giphyInstance = GPHApiClient(getString(R.string.giphy_key))

        initToolBar()
        initView()
    }

    private fun initToolBar() {
        (activity as AppCompatActivity).setSupportActionBar(view!!.findViewById<Toolbar>(R.id.toolbar))
        setHasOptionsMenu(true)
    }

    private fun initView() {
        // A tap opens DetailFragment with the gif id and title under the keys "GIF" and "TITLE".
        mainAdapter = MainAdapter(trendingList, activity!!, object : OnGifClickListener {
            override fun onGifClick(gifId: String, title: String) {
                val detailFragment = DetailFragment()
                val bundle = Bundle()
                bundle.putString("GIF", gifId)
                bundle.putString("TITLE", title)
                detailFragment.arguments = bundle

                (activity as MainActivity).addFragment(R.id.flMainContainer, this@MainFragment, detailFragment)
            }
        })
        view!!.findViewById<RecyclerView>(R.id.rvMain).setHasFixedSize(true)
        view!!.findViewById<RecyclerView>(R.id.rvMain).layoutManager = GridLayoutManager(activity, 2)
        view!!.findViewById<RecyclerView>(R.id.rvMain).adapter = mainAdapter


        view!!.findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchGif(query)
                // Returning false leaves the SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                searchedText = newText
                return false
            }
        })

        view!!.findViewById<SearchView>(R.id.searchView).setOnCloseListener {
            whatsTrending()
            // Returning false lets the SearchView run its default close behaviour after trending
            // is requested.
            false
        }

        // Pull to refresh repeats the last search, or reloads trending when nothing is searched
        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            if (isAnythingSearched()) {
                searchGif(searchedText)
            } else
                whatsTrending()
        }

        whatsTrending()
    }

    fun whatsTrending() {
        view!!.findViewById<TextView>(R.id.tvTitle).text = "Whats Trending"
        if (NetworkUtils().isNetworkAvailable(activity!!)) {
            // Hides any earlier empty-view image before the request, so a previous error does not
            // stay on screen while results load.
            showHideEmptyView(false, false)
            giphyInstance.trending((activity as MainActivity).getMediaType(), null, null, null, object : CompletionHandler<ListMediaResponse> {
                override fun onComplete(response: ListMediaResponse?, e: Throwable?) {
                    // An answer that comes after the view is destroyed has nothing left to show.
                    if (view == null) return
                    stopRefreshing()
                    if (response == null) {
                        // If no response arrives, trending shows the no-data image.
                        showHideEmptyView(true, true)
                    } else if (response.data != null && response.data.size > 0) {
                        setData(response.data)
                    } else {
                        showHideEmptyView(true, true)
                        Log.e("giphy error", "No results found")
                    }
                }
            })
        } else {
            // When offline, no request is made, so the spinner is stopped here instead of in a
            // callback.
            showHideEmptyView(true, false)
            stopRefreshing()
        }
    }

    private fun searchGif(value: String) {
        view!!.findViewById<TextView>(R.id.tvTitle).text = "Searched for $value"
        if (NetworkUtils().isNetworkAvailable(activity!!)) {
            showHideEmptyView(false, false)
            giphyInstance.search(value, (activity as MainActivity).getMediaType(), null, null, null, null, object : CompletionHandler<ListMediaResponse> {
                override fun onComplete(response: ListMediaResponse?, e: Throwable?) {
                    if (view == null) return
                    stopRefreshing()
                    if (response == null) {
                        // Unlike trending, a search that gets no response shows the no-internet
                        // image.
                        showHideEmptyView(true, false)
                    } else if (response.data != null && response.data.size > 0) {
                        setData(response.data)
                    } else {
                        showHideEmptyView(true, true)
                        Log.e("giphy error", "No results found")
                    }
                }

            })
        } else {
            showHideEmptyView(true, false)
            stopRefreshing()
        }
    }

    /**
     * Replaces the whole list, notifies the adapter, then scrolls back to the first item so new
     * results start at the top.
     */
    private fun setData(data: List<Media>) {
        trendingList.clear()
        trendingList.addAll(data)
        mainAdapter.notifyDataSetChanged()
        view!!.findViewById<RecyclerView>(R.id.rvMain).smoothScrollToPosition(0)
    }

    /**
     * errorOccured decides whether the grid or the image is visible, and noDataFound picks which
     * image is shown. For example, (true, false) hides the grid and shows ic_no_internet. When
     * errorOccured is false, noDataFound is ignored.
     */
    fun showHideEmptyView(errorOccured: Boolean, noDataFound: Boolean) {
        if (errorOccured) {
            view!!.findViewById<RecyclerView>(R.id.rvMain).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.ivEmptyView).visibility = View.VISIBLE
            if (noDataFound)
                view!!.findViewById<ImageView>(R.id.ivEmptyView).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_no_data))
            else
                view!!.findViewById<ImageView>(R.id.ivEmptyView).setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_no_internet))
        } else {
            view!!.findViewById<ImageView>(R.id.ivEmptyView).visibility = View.GONE
            view!!.findViewById<RecyclerView>(R.id.rvMain).visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search_type, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_search_gif -> {
                (activity as MainActivity).searchableType = 0
                // The return value is ignored. With empty search text this reloads trending; with
                // text present, nothing reloads until the next submit or refresh.
                isAnythingSearched()
                true
            }
            R.id.menu_search_sticker -> {
                (activity as MainActivity).searchableType = 1
                isAnythingSearched()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * This is not a pure check, because it loads trending when the text is empty. Only the empty
     * string counts as empty, so a single space is treated as a search.
     */
    fun isAnythingSearched(): Boolean {
        if (TextUtils.isEmpty(searchedText)) {
            whatsTrending()
            return false
        }
        return true
    }

    fun stopRefreshing() {
        // Resets only a spinner that is running. Callers reach this from both callbacks and
        // offline branches, so they do not need to check its state first.
        if (view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
    }
}
