/*
 * Callback that reports a clicked GIF by its id and title.
 */
package com.valmeren.gifclient.view.ui.interfaces

interface OnGifClickListener {
    fun onGifClick(gifId: String, title: String)
}
