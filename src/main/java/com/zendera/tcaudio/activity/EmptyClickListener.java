/*
 * Shares one stateless listener whose onClick does nothing, set on views until their real handler
 * is attached.
 */
package com.zendera.tcaudio.activity;

import android.view.View;

// Click listener that ignores clicks
final class EmptyClickListener implements View.OnClickListener {

   public static final EmptyClickListener INSTANCE = new EmptyClickListener();

   @Override
   public final void onClick(View v) {
   }
}
