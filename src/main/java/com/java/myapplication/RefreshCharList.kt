/*
 * Lists a folder's files in FileNameComparator order, empty when the folder is missing, and
 * reloads App's character list and current choice from preferences.
 */
package com.java.myapplication

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.io.File

fun sortedFiles(dir: File): List<File> = dir.listFiles()?.sortedWith(FileNameComparator()) ?: emptyList()

fun refreshCharList(
    charDir: File,
    prefs: SharedPreferences,
    charFiles: MutableState<List<File>>,
    curCharName: MutableState<String>
) {
    charFiles.value = sortedFiles(charDir)
    curCharName.value = prefs.getString("cur_char", "") ?: ""
}
