/*
 * Merges the names queued in sndAutoAdd into the sndSel set, then empties the queue.
 */
package com.java.myapplication

import androidx.compose.runtime.MutableState

fun moveAutoAddToSelection(
    sndAutoAdd: MutableState<List<String>>,
    sndSel: MutableState<Set<String>>
) {
    if (sndAutoAdd.value.isNotEmpty()) {
        sndSel.value = sndSel.value + sndAutoAdd.value.toSet()
        sndAutoAdd.value = emptyList()
    }
}
