/*
 * Holds one share option: an id and an icon resource id.
 */
package com.valmeren.gifclient.model

data class ShareModel(val id: Int, val resId: Int)
