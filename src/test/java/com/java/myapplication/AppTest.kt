/*
 * Robolectric tests that drive the settings screen inside MainActivity, with the update check
 * pointed at a local UpdateServer through the update_base preference. open launches the activity
 * and waits for the check to finish, and import answers the content picker with a file from the
 * cache. Each test then clicks rows by their visible text and checks preferences, started
 * activities, services or downloads. StartApp reuses open to print the screen's texts and save a
 * rendering of it.
 */
package com.java.myapplication

import android.Manifest
import android.app.*
import android.content.*
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.graphics.*
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.*
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import stubs.UpdateServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
open class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val prefs = ctx.getSharedPreferences("whale_cfg", Context.MODE_PRIVATE)
    private lateinit var update: UpdateServer
    lateinit var sc: ActivityScenario<MainActivity>

    /** Opens MainActivity, its update check answered by the stand-in offering version [ver] (the app's is 1). */
    fun open(ver: Int = 1) {
        update = UpdateServer(ver, "2.0", File("target/app.apk"))
        // Written before launch so MainActivity asks the local server; the appearance of
        // update_check_t is taken as the check having run.
        prefs.edit().putString("update_base", update.base).commit()
        sc = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(8000) { prefs.contains("update_check_t") }
        shadowOf(ctx).clearNextStartedActivities() // the permission request
    }

    @After fun close() { sc.close(); update.close() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun import(button: String, name: String) {
        val f = File(ctx.cacheDir, name).apply { writeText("你好") }
        click(button)
        sc.onActivity {
            val a = shadowOf(it)
            // Answers the pending GetContent request with a file Uri, which App copies under the
            // same name.
            a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        rule.waitForIdle()
    }

    @Test fun opensAndStartsTheWhaleOnceOverlaysAreAllowed() {
        open()
        // Launching requests the notification permission first.
        sc.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions[0]) }
        click("显示小鲸鱼")
        // Without overlay permission, the button opens the settings page instead of starting the
        // service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(ctx).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        click("显示小鲸鱼")
        assertEquals(FloatingWhaleService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }

    @Test fun newerVersionShowsTheBannerAndTheButtonGetsTheUpdate() {
        open(2)
        click("立即更新")
        // Without permission to install packages, the button first sends the user to that setting;
        // once it is granted, the button enqueues a download of the server's app.apk.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx).nextStartedActivity.action)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        click("立即更新")
        val dm = shadowOf(ctx.getSystemService(DownloadManager::class.java))
        assertEquals(Uri.parse(update.base + "app.apk"), shadowOf(dm.getRequest(0)).uri)
    }

    @Test fun sameVersionShowsNoBanner() = open().also { rule.onNodeWithText("发现新版本", substring = true).assertDoesNotExist() }

    @Test fun settingsReachTheRunningWhaleAndItsWindowSizeShows() {
        open()
        val whale = Robolectric.buildService(FloatingWhaleService::class.java).create()
        // At density 1 the window is 72 + 140 = 212 by max(72, 80) = 80 dp; one + step makes the
        // whale 79 and the window 219.
        rule.onNodeWithText("窗口大小：212×80dp").assertExists()
        click("+")
        rule.onNodeWithText("窗口大小：219×80dp").assertExists()
        click("翻转鲸鱼")
        // The flip reaches the service through its preference listener.
        assertEquals(true, whale.get().flipWhale)
        whale.destroy()
    }

    @Test fun importedCharacterIsListedChosenAndRefreshed() {
        open()
        import("导入角色", "b.txt")
        click("　 b.txt")
        assertEquals("b.txt", prefs.getString("cur_char", null))
        rule.onNodeWithText("✓ b.txt").assertExists()
        File(ctx.filesDir, "chars/a.txt").writeText("嗨")
        prefs.edit().putString("cur_char", "a.txt").commit()
        // Does what the service's character switch does: the broadcast makes App reload its list
        // and mark a.txt.
        ctx.sendBroadcast(Intent("com.java.myapplication.CHAR_REFRESH").setPackage(ctx.packageName))
        rule.onNodeWithText("✓ a.txt").assertExists()
    }

    @Test fun importedSoundIsSelectedAndATapUnselectsIt() {
        open()
        import("导入音效", "s.ogg")
        assertEquals(setOf("s.ogg"), prefs.getStringSet("snd_sel", null))
        click("✓ s.ogg")
        assertEquals(emptySet<String>(), prefs.getStringSet("snd_sel", null))
        rule.onNodeWithText("　 s.ogg").assertExists()
    }

    @Test fun chosenVideoShowsItsLength() {
        open()
        import("导入视频", "v.mp4")
        // Metadata is registered for the imported path before the tap, so 90500 ms reads as 90.5
        // s.
        ShadowMediaMetadataRetriever.addMetadata(File(ctx.filesDir, "videos/v.mp4").path, MediaMetadataRetriever.METADATA_KEY_DURATION, "90500")
        click("　 v.mp4")
        rule.waitUntil(5000) { rule.onAllNodesWithText("时长：90.5 秒").fetchSemanticsNodes().isNotEmpty() }
    }
}

/** The start command's launcher: MainActivity under Robolectric, its update check answered by stubs/UpdateServer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    /**
     * Native graphics mode lets the decor view draw real pixels; every node with any text is
     * printed, then the window is saved to target/screen.png.
     */
    @Test fun start() {
        open(2)
        rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
        sc.onActivity {
            val v = it.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(b))
            File("target/screen.png").outputStream().use { o -> b.compress(Bitmap.CompressFormat.PNG, 100, o) }
        }
    }
}
