/*
 * Orders pairs by their first Int, ignoring the second value.
 */
package com.java.myapplication

class PairFirstComparator<T> : Comparator<Pair<Int, T>> {
    override fun compare(a: Pair<Int, T>, b: Pair<Int, T>) = compareValues(a.first, b.first)
}
