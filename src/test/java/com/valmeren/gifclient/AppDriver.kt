package com.valmeren.gifclient

import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.valmeren.gifclient.view.ui.activity.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.Socket

/** Launches the app as a user would, once the Giphy stand-in (stubs/GiphyStub.java) answers. */
fun launchMain(): ActivityController<MainActivity> {
    val deadline = System.currentTimeMillis() + 30000
    while (runCatching { Socket("127.0.0.1", 443).close() }.isFailure) {
        if (System.currentTimeMillis() > deadline) fail("the Giphy stand-in is not running")
        Thread.sleep(100)
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper, where the app's network and image callbacks land, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail("timed out")
        Thread.sleep(50)
    }
}

/** The fragment on top of the container. */
fun MainActivity.shownFragment(): Fragment = supportFragmentManager.findFragmentById(R.id.flMainContainer)!!

fun <T : View> Fragment.find(id: Int): T = view!!.findViewById(id)

/** The titles of the rows that a list shows. */
fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
