/*
 * Orders tracks ascending by file name, comparing strings in natural order.
 */
package com.zendera.tcaudio.activity

import com.zendera.tcaudio.model.Track

class SortByNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Track).fileName, (b as Track).fileName)
}
