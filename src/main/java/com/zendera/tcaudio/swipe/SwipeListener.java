/*
 * Receives button taps by adapter position; only the right-button handler must be overridden.
 */
package com.zendera.tcaudio.swipe;

public abstract class SwipeListener {
    public void onLeftButtonClick(int position) {
    }

    abstract public void onRightButtonClick(int position);
}
