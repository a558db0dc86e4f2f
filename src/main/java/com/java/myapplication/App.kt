/*
 * Builds the whale's settings screen on the whale_cfg preferences that FloatingWhaleService reads
 * and listens to. While composed, it registers receivers for the service's window-size and
 * character-refresh broadcasts. One GetContent picker copies a file into chars, sounds or videos
 * under filesDir, chosen by importTo. Settings reach the service only through preferences and the
 * service start, and news comes back only through those broadcasts.
 */
package com.java.myapplication

import android.content.*
import android.net.Uri
import android.os.*
import android.provider.*
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File

/** 设置界面。 */
@Composable
fun App() {
    val ctx = LocalContext.current
    // The cast throws unless App is hosted directly by MainActivity, whose update fields drive the
    // banner below.
    val act = ctx as MainActivity
    val prefs = remember { ctx.getSharedPreferences("whale_cfg", Context.MODE_PRIVATE) }
    val charDir = remember { File(ctx.filesDir, "chars") }
    val charFiles = remember { mutableStateOf(listOf<File>()) }
    val curCharName = remember { mutableStateOf("") }
    val layoutWinText = remember { mutableStateOf("") }
    val sounds = remember { mutableStateOf(sortedFiles(File(ctx.filesDir, "sounds"))) }
    val sndAutoAdd = remember { mutableStateOf(listOf<String>()) }
    // Copied because a set returned by SharedPreferences must not be modified; every change builds
    // a new set, and saveSel stores it under snd_sel, where the service's sayLine picks sounds.
    val sndSel = remember { mutableStateOf(prefs.getStringSet("snd_sel", emptySet())!!.toSet()) }
    val videos = remember { mutableStateOf(sortedFiles(File(ctx.filesDir, "videos"))) }
    val curVideoName = remember { mutableStateOf<String?>(null) }
    val durSec = remember { mutableStateOf(0f) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    var size by remember { mutableStateOf(prefs.getFloat("whale_size", 1f)) }
    // rememberSaveable keeps the import target across activity recreation while the system picker
    // is in front, since the result callback reads it only when the pick returns.
    var importTo by rememberSaveable { mutableStateOf("chars") }
    val saveSel = { prefs.edit().putStringSet("snd_sel", sndSel.value).apply() }

    DisposableEffect(Unit) {
        val r = LayoutSizeReceiver(layoutWinText)
        ctx.registerReceiver(r, IntentFilter("com.java.myapplication.LAYOUT_SIZE"))
        LayoutReceiverDisposable(ctx, r)
    }
    DisposableEffect(Unit) {
        // Fills the list at once; after that, the receiver repeats this whenever the service's
        // onTapChar broadcasts CHAR_REFRESH after moving cur_char.
        refreshCharList(charDir, prefs, charFiles, curCharName)
        val r = CharRefreshReceiver(charDir, prefs, charFiles, curCharName)
        ctx.registerReceiver(r, IntentFilter("com.java.myapplication.CHAR_REFRESH"))
        CharReceiverDisposable(ctx, r)
    }
    // 导入到 filesDir 下的 chars、sounds 或 videos
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) try {
            val dir = File(ctx.filesDir, importTo).apply { mkdirs() }
            // Takes the provider's display name, or else the Uri's last segment, cut after the
            // last slash so the copy lands directly in dir; an existing file of that name is
            // overwritten.
            val name = (runCatching {
                ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
            }.getOrNull() ?: uri.lastPathSegment!!).substringAfterLast('/')
            ctx.contentResolver.openInputStream(uri)!!.use { i -> File(dir, name).outputStream().use { i.copyTo(it) } }
            when (importTo) {
                "chars" -> refreshCharList(charDir, prefs, charFiles, curCharName)
                "sounds" -> {
                    // The name is queued and then folded into the selection, so a freshly imported
                    // sound starts selected, as AppTest expects for s.ogg.
                    sndAutoAdd.value += name
                    moveAutoAddToSelection(sndAutoAdd, sndSel); saveSel()
                    sounds.value = sortedFiles(dir)
                }
                else -> videos.value = sortedFiles(dir)
            }
        } catch (_: Exception) {
            Toast.makeText(ctx, "导入失败", Toast.LENGTH_SHORT).show()
        }
    }
    val pick = { dir: String, mime: String -> importTo = dir; picker.launch(mime) }

    MaterialTheme {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            if (act.updateShow) {
                Text("发现新版本：${act.getUpdateJsonData()?.optString("verName")}", color = MaterialTheme.colorScheme.primary)
                Row {
                    Button({ act.downloadNow(act.getUpdateJsonData()) }) { Text("立即更新") }
                    TextButton({ act.updateShow = false }) { Text("以后再说") }
                }
            }
            Button({
                // Without overlay permission, the settings page for this package opens instead,
                // and nothing here waits for the grant, so the user must press again.
                if (!Settings.canDrawOverlays(ctx)) {
                    ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
                } else ctx.startService(Intent(ctx, FloatingWhaleService::class.java))
            }) { Text("显示小鲸鱼") }
            if (layoutWinText.value.isNotEmpty()) Text(layoutWinText.value)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("大小：${"%.1f".format(size)}", Modifier.weight(1f))
                for ((t, dv) in listOf("−" to -0.1f, "+" to 0.1f)) TextButton({
                    // Steps of 0.1 within 0.5 to 2; 1.0 plus one step is 1.1, which the service
                    // turns into a 79 dp whale and a 219 dp wide window at density 1.
                    size = (size + dv).coerceIn(0.5f, 2f)
                    prefs.edit().putFloat("whale_size", size).apply()
                }) { Text(t) }
            }
            // flip_whale and fluid_mode reach a running service at once through its preference
            // listener; the group_ keys are read only when the whale is tapped.
            PrefSwitch(prefs, "flip_whale", "翻转鲸鱼")
            PrefSwitch(prefs, "fluid_mode", "流动模式")
            PrefSwitch(prefs, "group_tap_switch", "点按切换角色")
            PrefSwitch(prefs, "group_click_lines", "切换角色时也说台词")

            Row {
                Button({ pick("chars", "text/*") }) { Text("导入角色") }
                TextButton({ refreshCharListAction(charDir, prefs, charFiles, curCharName) }) { Text("刷新") }
            }
            for (f in charFiles.value) FileRow(f.name, f.name == curCharName.value) {
                prefs.edit().putString("cur_char", f.name).apply(); curCharName.value = f.name
            }

            Button({ pick("sounds", "audio/*") }) { Text("导入音效") }
            for (f in sounds.value) FileRow(f.name, f.name in sndSel.value) {
                sndSel.value = sndSel.value.let { if (f.name in it) it - f.name else it + f.name }; saveSel()
            }

            Button({ pick("videos", "video/*") }) { Text("导入视频") }
            for (f in videos.value) FileRow(f.name, f.name == curVideoName.value) {
                // durSec is in seconds and 0 hides the 时长 line, so zeroing it hides the old length
                // until loadMediaDuration posts the new one; 90500 ms of metadata shows as 90.5.
                curVideoName.value = f.name; durSec.value = 0f
                loadMediaDuration(ctx, curVideoName, mainHandler, durSec)
            }
            if (durSec.value > 0f) Text("时长：${"%.1f".format(durSec.value)} 秒")
        }
    }
}

@Composable
private fun PrefSwitch(prefs: SharedPreferences, key: String, label: String) {
    var on by remember { mutableStateOf(prefs.getBoolean(key, false)) }
    // The whole row is the toggle target, so the Switch has no handler of its own and only mirrors
    // on.
    Row(
        Modifier.fillMaxWidth().toggleable(on) { on = it; prefs.edit().putBoolean(key, it).apply() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(on, null)
    }
}

/**
 * Unmarked rows start with a full-width space so names line up with the ✓ rows.
 */
@Composable
private fun FileRow(name: String, marked: Boolean, onClick: () -> Unit) =
    Text((if (marked) "✓ " else "　 ") + name, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp))
