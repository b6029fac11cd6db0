/*
 * Callback that reports a tapped social share icon by its position.
 */
package com.valmeren.gifclient.view.ui.interfaces

interface OnSocialShareClickListener {
    fun onSocialIconClick(position: Int)
}
