/*
 * Unregisters the given LayoutSizeReceiver from its context when a Compose DisposableEffect ends,
 * ignoring any exception thrown.
 */
package com.java.myapplication

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class LayoutReceiverDisposable(
    private val ctx: Context,
    private val rcv: LayoutSizeReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try { ctx.unregisterReceiver(rcv) } catch (_: Exception) {}
    }
}
