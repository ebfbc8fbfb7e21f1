/*
 * Stores the chosen sort type as an int in the app's preferences under one key. Access goes
 * through a single shared instance created in the static initializer, and a get after a set
 * returns the value just written.
 */
package com.zendera.tcaudio.swipe;

import android.content.Context;

public final class SortSettings {

    public static final SortStore instance;

    public static final class SortStore {

        public final int getSortType(Context context) {
            Prefs p = Prefs.getInstance(context);
            return p.getInt("key_sort_type");
        }

        public final void setSortType(int sortType, Context context) {
            Prefs p = Prefs.getInstance(context);
            p.putInt("key_sort_type", sortType);
        }

        private SortStore() {
        }

    }

    static {
        instance = new SortStore();
    }
}
