/*
 * Hosts the main screen. onCreate inflates the layout, lets the window draw past the screen
 * limits, puts a MainFragment into flMainContainer and loads a banner ad. searchableType holds the
 * chosen search kind, and getMediaType turns it into a Giphy MediaType for callers.
 */
package com.valmeren.gifclient.view.ui.activity

import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import com.valmeren.gifclient.R
import com.valmeren.gifclient.view.ui.fragment.MainFragment
import com.giphy.sdk.core.models.enums.MediaType
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class MainActivity : BaseActivity() {

    // 0 = gif, 1 = sticker
    var searchableType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initToolBar()
        initView()
    }

    private fun initToolBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Set only on API 19 and up; older versions keep the default window bounds.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    private fun initView() {
        // Runs on every onCreate, so a recreated activity commits a new MainFragment that replaces
        // whatever the container held.
        replaceFragment(R.id.flMainContainer, MainFragment())
        initAds()
    }

    private fun initAds() {
        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }

    fun getMediaType(): MediaType {
        // Any value other than 0 or 1 falls back to gif, so searchableType = 5 gives
        // MediaType.gif.
        return when (searchableType) {
            0 -> MediaType.gif
            1 -> MediaType.sticker
            else -> MediaType.gif
        }
    }

}
