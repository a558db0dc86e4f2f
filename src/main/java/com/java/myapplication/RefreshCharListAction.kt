/*
 * Passes its arguments straight to refreshCharList, the same refresh CharRefreshReceiver runs, but
 * without catching exceptions.
 */
package com.java.myapplication

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.io.File

fun refreshCharListAction(
    charDir: File,
    prefs: SharedPreferences,
    charFiles: MutableState<List<File>>,
    curCharName: MutableState<String>
) {
    refreshCharList(charDir, prefs, charFiles, curCharName)
}
