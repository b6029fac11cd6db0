package com.valmeren.gifclient.view.ui.activity

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import com.valmeren.gifclient.view.util.FragmentAnimation

/**
 * Parameters are re-declared as non-null vals of the same name, which would otherwise raise
 * shadowing warnings.
 */
@Suppress("NAME_SHADOWING")
open class BaseActivity : AppCompatActivity() {


    /**
     * Replace Fragment
     * @param fragmentContainerResourceId Resource ID of Fragment Container
     * @param nextFragment Next fragment that replaces by Current Fragment
     * @return Return true if replace is success
     */
    @Throws(IllegalStateException::class)
    fun replaceFragment(fragmentContainerResourceId: Int, nextFragment: Fragment?): Boolean {
        // Not added to the back stack, so Back does not restore the previous fragment.
        val nextFragment = nextFragment ?: return false
        val transaction = supportFragmentManager.beginTransaction()
        // The tag is the class simple name, so two fragments of the same class share one tag.
        transaction.replace(fragmentContainerResourceId, nextFragment, nextFragment.javaClass.simpleName)
        // commit() throws IllegalStateException if called after the activity state is saved.
        transaction.commit()
        return true
    }

    /**
     * Add Fragment
     * @param fragmentContainerResourceId Resource ID of Fragment Container
     * @param currentFragment Current fragment that current fragment if you added next fragment current fragment will be hide
     * @param nextFragment Next fragment that added to container
     * @return Return true if add is success
     */
    @Throws(IllegalStateException::class)
    fun addFragment(fragmentContainerResourceId: Int, currentFragment: Fragment?, nextFragment: Fragment?): Boolean {
        val currentFragment = currentFragment ?: return false
        val nextFragment = nextFragment ?: return false
        val transaction = supportFragmentManager.beginTransaction()
        // Custom animations apply only to operations added after them, so this must come before
        // add and hide.
        FragmentAnimation().setDefaultFragmentAnimation(transaction)
        transaction.add(fragmentContainerResourceId, nextFragment, nextFragment.javaClass.simpleName)
        // Back pops this fragment and shows the hidden one again.
        transaction.addToBackStack(nextFragment.javaClass.simpleName)
        // A child fragment's parent is hidden, so the whole host fragment disappears rather than
        // just the child.
        transaction.hide(currentFragment.parentFragment ?: currentFragment)
        transaction.commit()
        return true
    }
}
