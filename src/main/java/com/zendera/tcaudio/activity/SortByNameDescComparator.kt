/*
 * Orders tracks ascending by file name; SearchFragment reverses the result for descending.
 */
package com.zendera.tcaudio.activity

import com.zendera.tcaudio.model.Track

class SortByNameDescComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Track).fileName, (b as Track).fileName)
}
