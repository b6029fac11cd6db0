/*
 * Launches the app once and checks its start state: GifApp's getInstance returns the application
 * itself, MainFragment is on top with its Whats Trending heading, and the banner AdView is in the
 * layout.
 */
package com.valmeren.gifclient

import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.valmeren.gifclient.view.ui.GifApp
import com.valmeren.gifclient.view.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsMainFragmentWithItsToolbarAndTheBanner() {
        val activity = launchMain().get()
        val app = activity.application as GifApp
        assertSame(app, app.getInstance())
        val fragment = activity.shownFragment() as MainFragment
        assertEquals("Whats Trending", fragment.find<TextView>(R.id.tvTitle).text.toString())
        // A title set through the action bar shows on the fragment's toolbar, so that toolbar is
        // the one installed as the support action bar.
        activity.supportActionBar!!.title = "bar"
        assertEquals("bar", fragment.find<Toolbar>(R.id.toolbar).title)
        assertNotNull(activity.findViewById<AdView>(R.id.adView))
    }
}
