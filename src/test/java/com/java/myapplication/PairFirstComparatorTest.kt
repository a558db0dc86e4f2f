/*
 * Checks that PairFirstComparator sorts pairs by their Int first value, smallest first.
 */
package com.java.myapplication

import org.junit.Assert.assertEquals
import org.junit.Test

class PairFirstComparatorTest {
    @Test fun ordersPairsByTheirIntKey() =
        assertEquals(listOf(1 to "b", 3 to "a"), listOf(3 to "a", 1 to "b").sortedWith(PairFirstComparator<String>()))
}
