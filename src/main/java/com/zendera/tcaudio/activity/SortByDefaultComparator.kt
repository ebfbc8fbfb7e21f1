/*
 * Orders tracks ascending by file name; a non-Track element throws ClassCastException.
 */
package com.zendera.tcaudio.activity

import com.zendera.tcaudio.model.Track

class SortByDefaultComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Track).fileName, (b as Track).fileName)
}
