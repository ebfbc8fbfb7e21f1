/*
 * Replaces the view in main_container with a new StoreFragment when the positive button of a
 * dialog is pressed; any other button does nothing.
 */
package com.zendera.tcaudio.activity

import android.content.DialogInterface
import androidx.fragment.app.FragmentManager
import com.zendera.tcaudio.R

internal class FragmentReplaceClickListener(private val fragmentManager: FragmentManager) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val trans = fragmentManager.beginTransaction()
            trans.replace(R.id.main_container, StoreFragment())
            trans.commit()
        }
    }
}
