/*
 * Applies the standard fragment-open transition to a transaction and does nothing when it is null.
 */
package com.valmeren.gifclient.view.util

import android.support.v4.app.FragmentTransaction

class FragmentAnimation {
    fun setDefaultFragmentAnimation(transaction: FragmentTransaction?) {
        transaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    }
}
