/*
 * Application subclass that stores itself for getInstance and starts the Mobile Ads SDK once at
 * process start.
 */
package com.valmeren.gifclient.view.ui

import android.app.Application

import com.valmeren.gifclient.R
import com.google.android.gms.ads.MobileAds

class GifApp : Application() {

    private lateinit var mAppInstance: GifApp

    /**
     * Throws UninitializedPropertyAccessException if called before onCreate has set the field.
     */
    fun getInstance(): GifApp {
        return mAppInstance
    }

    override fun onCreate() {
        super.onCreate()
        mAppInstance = this
        MobileAds.initialize(this, getString(R.string.add_app_id))
    }
}
