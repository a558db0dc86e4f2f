/*
 * Reloads the character file list whenever a broadcast arrives, passing its stored directory,
 * preferences and Compose states to refreshCharList.
 */
package com.java.myapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.io.File

class CharRefreshReceiver(
    private val charDir: File,
    private val prefs: SharedPreferences,
    private val charFiles: MutableState<List<File>>,
    private val curCharName: MutableState<String>
) : BroadcastReceiver() {
    override fun onReceive(c: Context?, i: Intent?) {
        // The intent is never read; any exception is swallowed.
        try { refreshCharList(charDir, prefs, charFiles, curCharName) } catch (_: Exception) {}
    }
}
