/*
 * Unregisters the given CharRefreshReceiver from its context when a Compose DisposableEffect ends,
 * ignoring any exception thrown.
 */
package com.java.myapplication

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class CharReceiverDisposable(
    private val ctx: Context,
    private val rc: CharRefreshReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try { ctx.unregisterReceiver(rc) } catch (_: Exception) {}
    }
}
