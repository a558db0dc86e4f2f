/*
 * Sets a Compose text state to the window size carried in a broadcast's "w" and "h" float extras.
 */
package com.java.myapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

class LayoutSizeReceiver(
    private val layoutWinText: MutableState<String>
) : BroadcastReceiver() {
    override fun onReceive(c: Context?, i: Intent?) {
        try {
            val w = i?.getFloatExtra("w", -1f) ?: -1f
            val h = i?.getFloatExtra("h", -1f) ?: -1f
            // Missing extras read as -1, so both must be positive; toInt truncates, so 411.9 shows
            // 411.
            if (w > 0f && h > 0f) layoutWinText.value = "窗口大小：${w.toInt()}×${h.toInt()}dp"
        } catch (_: Exception) {}
    }
}
