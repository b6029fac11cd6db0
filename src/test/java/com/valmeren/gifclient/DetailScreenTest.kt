package com.valmeren.gifclient

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.support.v7.app.ActionBar
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.valmeren.gifclient.view.ui.activity.MainActivity
import com.valmeren.gifclient.view.ui.fragment.DetailFragment
import com.valmeren.gifclient.view.util.ShareUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The media URL expected for the card at position 0 of the trending grid. TWEET is the tweet
 * intent URL built from it, with text, url, via and hashtags form-encoded: spaces become +, #
 * becomes %23 and / becomes %2F.
 */
private const val URL = "https://media.giphy.com/media/g01/200_d.gif"
private const val TWEET = "https://twitter.com/intent/tweet?text=Share+on+Twitter&url=https%3A%2F%2Fmedia.giphy.com%2Fmedia%2Fg01%2F200_d.gif&via=gif&hashtags=%23gif"

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {
    /**
     * Set by openFirst or by a test that launches on its own; the interstitial test also pauses
     * and resumes the activity through controller.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /** Starts the app and taps a card of the list that is shown. */
    private fun tap(list: Int, position: Int): DetailFragment {
        val rows = activity.shownFragment().find<RecyclerView>(list)
        // Rows are bound only once the answer is delivered on the main looper, so waitFor idles it
        // until a child exists at position; for example, position 1 needs at least two laid-out
        // children.
        waitFor { rows.childCount > position }
        rows.getChildAt(position).findViewById<View>(R.id.cvGif).performClick()
        // Runs the fragment transaction started by the click, so the cast on the next line finds
        // the new detail fragment on top rather than the list.
        ShadowLooper.idleMainLooper()
        return activity.shownFragment() as DetailFragment
    }

    private fun openFirst(): DetailFragment {
        controller = launchMain()
        activity = controller.get()
        return tap(R.id.rvMain, 0)
    }

    /**
     * Clicks the share icon at the given index (0 WhatsApp, 1 Facebook, 2 Twitter, as the tests
     * use them) and pops the next recorded start, or null when the click started nothing. A later
     * call therefore sees only later starts.
     */
    private fun startedShare(icon: Int): Intent? {
        activity.shownFragment().find<RecyclerView>(R.id.rvShare).getChildAt(icon).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * A resolve entry whose activity belongs to packageName with class packageName.Share, which is
     * the class name the Facebook check later expects on the started component.
     */
    private fun resolving(packageName: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().also {
            it.packageName = packageName
            it.name = "$packageName.Share"
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        }
    }

    @Test
    fun tappingACardOpensItsDetailAndUpReturnsToTheGrid() {
        val detail = openFirst()
        // The list stays added under the tag MainFragment but is hidden, and exactly one
        // back-stack entry is pushed, which is what Up pops.
        val main = activity.supportFragmentManager.findFragmentByTag("MainFragment")!!
        assertTrue(main.isHidden)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        assertEquals("Funny Cat Jumping", activity.supportActionBar!!.title)
        // The Up arrow shows when the DISPLAY_HOME_AS_UP bit is set in the action bar's display
        // options.
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(URL, detail.url)
        // Waits until the GIF fetched from the media URL has set a drawable, so leaving the screen
        // happens after the image load has finished.
        waitFor { detail.find<ImageView>(R.id.ivGifDetail).drawable != null }
        val toolbar = detail.find<Toolbar>(R.id.detailsToolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // The toolbar's navigation icon is its only ImageButton child. Clicking it and idling runs
        // the pop, after which the list is visible again and the detail is removed.
        ShadowLooper.idleMainLooper()
        assertFalse(main.isHidden)
        assertFalse(detail.isAdded)
    }

    @Test
    fun relatedListsTheTitleMatchesOfTheMediaTypeAndOpensAnotherDetail() {
        controller = launchMain()
        activity = controller.get()
        // Switching the menu to stickers reloads trending stickers, so the wait on the first
        // sticker title keeps the tap from hitting a gif card.
        shadowOf(activity).clickMenuItem(R.id.menu_search_sticker)
        waitFor { activity.shownFragment().find<RecyclerView>(R.id.rvMain).titles().firstOrNull() == "Heart Sticker" }
        val detail = tap(R.id.rvMain, 0)
        // The heading and the related list follow the media type of the tapped item. The server
        // ranks search matches by shared words, so with the title's words, Heart Sticker shares
        // two and Cat Sticker Wave one, giving the expected order.
        assertEquals("Related Stickers", detail.find<TextView>(R.id.tvTitleRelated).text.toString())
        val related = detail.find<RecyclerView>(R.id.rvRelatedGif)
        waitFor { related.titles() == listOf("Heart Sticker", "Cat Sticker Wave") }
        val next = tap(R.id.rvRelatedGif, 1)
        // Opening a detail from a detail hides the first one in turn. The back press then pops
        // only the second, leaving one entry on the stack and the first detail visible.
        assertTrue(detail.isHidden)
        assertEquals("Cat Sticker Wave", activity.supportActionBar!!.title)
        assertEquals("https://media.giphy.com/media/s02/200_d.gif", next.url)
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(detail.isHidden)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun shareIconsWithoutTheirApps() {
        openFirst()
        // Without WhatsApp installed, its icon starts nothing and only toasts. Facebook and
        // Twitter fall back to web URLs, and the tweet intent names no package, so any app that
        // views the URL can take it.
        assertNull(startedShare(0))
        assertEquals("whatsapp not installed", ShadowToast.getTextOfLatestToast())
        assertEquals(Uri.parse("https://www.facebook.com/sharer/sharer.php?u=$URL"), startedShare(1)!!.data)
        val tweet = startedShare(2)!!
        assertEquals(Uri.parse(TWEET), tweet.data)
        assertNull(tweet.`package`)
    }

    @Test
    fun shareIconsWithTheirApps() {
        openFirst()
        // Installing WhatsApp and registering resolvers for a plain-text send and for the tweet
        // URL makes each icon target that app instead of the web.
        val packages = shadowOf(activity.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), resolving("com.facebook.katana"))
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(TWEET)), resolving("com.twitter.android"))

        // The WhatsApp intent arrives wrapped in EXTRA_INTENT of the started intent, with its
        // package set and the text prefixed by Share on Whatsapp.
        val whatsapp = startedShare(0)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals("Share on Whatsapp $URL", whatsapp.getStringExtra(Intent.EXTRA_TEXT))
        val facebook = startedShare(1)!!
        assertEquals(Intent.ACTION_SEND, facebook.action)
        // The component comes from the resolve entry registered above, hence the .Share class name
        // that resolving builds.
        assertEquals("com.facebook.katana.Share", facebook.component!!.className)
        assertEquals(URL, facebook.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("com.twitter.android", startedShare(2)!!.`package`)
    }

    @Test
    fun shareButtonOffersTheGifUrlAsTextAndStream() {
        openFirst().find<View>(R.id.fabShare).performClick()
        // The share button starts a chooser titled Share with. Its wrapped send intent carries the
        // URL twice, once as plain text and once as a stream Uri.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Uri.parse(URL), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun interstitialShowsAfterTwoSecondsAndOnResumeAfterAShareAndIsRequestedAgain() {
        val detail = openFirst()
        val ad = detail.mInterstitialAd
        // In the InterstitialAd shown with the test sources, loadAd marks the ad loaded at once,
        // so it is ready as soon as the detail opens.
        assertTrue(ad.isLoaded)
        var shown = 0
        val appListener = ad.adListener!!
        // Wraps the app's listener so each close is counted while the app's own handling still
        // runs. In the shown InterstitialAd, show() calls onAdClosed directly, so shown counts
        // every show.
        ad.adListener = object : AdListener() {
            override fun onAdClosed() {
                shown++
                appListener.onAdClosed()
            }
        }
        // Resuming alone shows nothing; it takes two seconds of main-looper time, which
        // idleMainLooper(2, SECONDS) then advances.
        controller.pause().resume()
        assertEquals(0, shown)
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(1, shown)
        // show() clears isLoaded, so true here means the app's onAdClosed loaded another ad.
        assertTrue(ad.isLoaded)
        detail.find<View>(R.id.fabShare).performClick()
        // After a share, the next resume shows the ad at once, without the two-second delay,
        // raising the count to 2.
        controller.pause().resume()
        assertEquals(2, shown)
        assertTrue(ad.isLoaded)
    }

    @Test
    fun tweetUrlEncodesEmptyAndSpecialTextAndLeavesOutEmptyParts() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ShareUtils.shareTwitter(activity, "", "", "", "")
        // With every part empty, text is still kept as text=+ while the empty url, via and
        // hashtags leave no parameter at all.
        assertEquals("https://twitter.com/intent/tweet?text=+", shadowOf(activity).nextStartedActivity.dataString)
        ShareUtils.shareTwitter(activity, "a&b c/é", "", "me", "")
        // Form encoding turns & into %26, a space into +, / into %2F and é into its UTF-8 bytes
        // %C3%A9; only the non-empty via is appended.
        assertEquals("https://twitter.com/intent/tweet?text=a%26b+c%2F%C3%A9&via=me", shadowOf(activity).nextStartedActivity.dataString)
    }
}
