package com.java.myapplication

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import androidx.compose.runtime.MutableState
import java.io.File

fun loadMediaDuration(
    ctx: Context,
    curVideoName: MutableState<String?>,
    mainHandler: Handler,
    durSec: MutableState<Float>
) {
    try {
        val dir = File(ctx.filesDir, "videos")
        // Throws when no video is chosen; the outer catch turns that into a no-op.
        val name = curVideoName.value!!
        val vf = dir.resolve(name)
        if (vf.exists()) {
            // Reads the duration off the main thread and posts it back in seconds
            Thread {
                try {
                    val mmr = MediaMetadataRetriever()
                    val d = try {
                        mmr.setDataSource(vf.absolutePath)
                        // A missing or non-numeric duration becomes 0 and nothing is posted; 90500 ms
                        // posts 90.5.
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    } finally { try { mmr.release() } catch (_: Exception) {} }
                    if (d > 0) mainHandler.post { durSec.value = d / 1000f }
                } catch (_: Exception) {}
            }.start()
        }
    } catch (_: Exception) {}
}
