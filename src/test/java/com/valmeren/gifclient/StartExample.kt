package com.valmeren.gifclient

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start on this machine, where Robolectric plays the device: it launches MainActivity,
 * runs the main looper for a few seconds and prints what the screen shows. Not part of the test
 * run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class StartExample {
    @Test
    fun start() {
        val activity = launchMain().get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val screen = activity.shownFragment()
        println(screen.find<TextView>(R.id.tvTitle).text)
        screen.find<RecyclerView>(R.id.rvMain).titles().chunked(2).forEach { println(it.joinToString("  |  ")) }
    }
}
