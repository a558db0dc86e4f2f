/*
 * Hosts the Compose UI and a self-update flow. On creation it may request notification permission,
 * restarts the floating service in fluid mode when opened with the from_notice extra, and starts a
 * background update check. The check runs at most once per two hours, fetches update.json, and
 * base64-decodes its "content" field into JSON. When that JSON's "ver" is above the installed
 * version code, it stores the JSON and sets updateShow. downloadNow then queues the APK with
 * DownloadManager; dlReceiver opens the installer for the finished download and is unregistered in
 * onDestroy.
 */
package com.java.myapplication

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so UI that reads it recomposes when the update check sets it.
     */
    var updateShow by mutableStateOf(false)
    private var updateJsonData: org.json.JSONObject? = null
    fun getUpdateJsonData(): org.json.JSONObject? = updateJsonData
    fun setUpdateJsonData(v: org.json.JSONObject?) { updateJsonData = v }

    fun downloadNow(uj: org.json.JSONObject?) {
        if (uj == null) return
        try {
            // From API 26 the app needs per-app permission to install packages; without it the
            // user is sent to settings and must tap update again afterwards.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                android.widget.Toast.makeText(this, "先开启「允许安装未知应用」再点更新", android.widget.Toast.LENGTH_LONG).show()
                startActivity(android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:$packageName")
                ))
                return
            }
            val dm = getSystemService(DOWNLOAD_SERVICE) as android.app.DownloadManager
            val req = android.app.DownloadManager.Request(android.net.Uri.parse(uj.optString("url")))
            req.setTitle("小鲸鱼挂件更新")
            req.setDescription("正在下载 ${uj.optString("verName")} …")
            req.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "whale_v95.apk")
            req.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            req.setAllowedOverMetered(true)
            dm.enqueue(req)
            try {
                // Listens for completion only after a download is queued; a failed registration is
                // ignored.
                registerReceiver(dlReceiver, android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            } catch (_: Exception) {}
            android.widget.Toast.makeText(this, "⬇️ 已开始下载，完成后自动弹出安装", android.widget.Toast.LENGTH_LONG).show()
        } catch (_: Exception) {}
    }

    private val dlReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(c: android.content.Context?, i: android.content.Intent?) {
            try {
                // With no extra the id is -1, and the URI lookup yields null, so no installer
                // opens.
                val id = i?.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                val dm = getSystemService(DOWNLOAD_SERVICE) as android.app.DownloadManager
                val uri: android.net.Uri? = dm.getUriForDownloadedFile(id)
                if (uri != null) {
                    val ins = android.content.Intent(android.content.Intent.ACTION_VIEW)
                    ins.setDataAndType(uri, "application/vnd.android.package-archive")
                    // Lets the installer read the downloaded file through its content URI.
                    ins.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(ins)
                }
            } catch (_: Exception) {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 13+ 需要时申请通知权限
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        } catch (_: Exception) {}
        try {
            // Only a launch carrying from_notice with fluid_mode on sends the service the
            // fluid_back action.
            if (intent?.getBooleanExtra("from_notice", false) == true) {
                val p = getSharedPreferences("whale_cfg", MODE_PRIVATE)
                if (p.getBoolean("fluid_mode", false)) {
                    startService(Intent(this, FloatingWhaleService::class.java).apply { action = "fluid_back" })
                }
            }
        } catch (_: Exception) {}
        setContent { App() }
        checkUpdateAsync()
    }

    private fun checkUpdateAsync() {
        // Network work runs off the main thread.
        kotlin.concurrent.thread {
            try {
                val sp = getSharedPreferences("whale_cfg", MODE_PRIVATE)
                val now = System.currentTimeMillis()
                // 2*60*60*1000 is 7,200,000 ms; the timestamp is written only after the whole
                // fetch and parse succeed, so a failed check is tried again on the next launch.
                if (now - sp.getLong("update_check_t", 0) < 2*60*60*1000) return@thread  // 2小时一检
                // An update_base preference replaces the default base address.
                val base = sp.getString("update_base", null) ?: "https://updates.example/api/v5/repos/example-owner/example-app/contents/"
                val api = java.net.URL(base + "update.json")
                val conn = api.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                val contentB64 = org.json.JSONObject(body).optString("content")
                // The API wraps the file in JSON with base64 "content"; decoding gives the actual
                // update JSON.
                val text = String(android.util.Base64.decode(contentB64, android.util.Base64.DEFAULT))
                val uj = org.json.JSONObject(text)
                val remote = uj.optInt("ver", 0)
                val local = packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                if (remote > local) {
                    // Compose state is changed on the UI thread.
                    runOnUiThread { updateJsonData = uj; updateShow = true }
                }
                // Recorded even when no newer version exists, which starts the next two-hour wait.
                sp.edit().putLong("update_check_t", System.currentTimeMillis()).apply()
            } catch (_: Exception) {}
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Throws if the receiver was never registered, i.e. no download was started; that is
        // ignored.
        try { unregisterReceiver(dlReceiver) } catch (_: Exception) {}
    }
}
