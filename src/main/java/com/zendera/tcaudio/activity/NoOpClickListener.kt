package com.zendera.tcaudio.activity

import android.view.View

/**
 * Click listener that does nothing. It is set on the search field so a tap there runs no extra
 * action.
 */
object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // 아무 동작도 하지 않음
    }
}
