/*
 * Robolectric tests of FloatingWhaleService that reach its single overlay window through the
 * shadow window manager. They feed it raw touch events at x 250, y 200 unless told otherwise. Each
 * test writes its preferences and character files before start creates the service, and stop
 * destroys the service afterwards.
 */
package com.java.myapplication

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.MotionEvent.*
import android.view.View
import android.widget.*
import androidx.test.core.app.ApplicationProvider
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val prefs = ctx.getSharedPreferences("whale_cfg", Context.MODE_PRIVATE)
    private lateinit var sc: ServiceController<FloatingWhaleService>
    private val frame get() = Shadow.extract<ShadowWindowManagerImpl>(sc.get().wm).views.single() as FrameLayout
    /**
     * Index 1 because onCreate adds the whale view before the bubble.
     */
    private val bubble get() = frame.getChildAt(1) as TextView

    private fun start(vararg chars: String) {
        // sayLine filters out the leading blank line, so the only line is the name plus 你好.
        for (c in chars) File(ctx.filesDir, "chars").apply { mkdirs() }.resolve(c).writeText("\n$c 你好\n")
        sc = Robolectric.buildService(FloatingWhaleService::class.java).create()
    }

    @After fun stop() { sc.destroy() }

    private fun touch(action: Int, x: Float = 250f) = frame.dispatchTouchEvent(obtain(0, 0, action, x, 200f, 0))

    @Test fun tapSaysALineOfTheCurrentCharacter() {
        prefs.edit().putString("cur_char", "a.txt").commit()
        start("a.txt")
        touch(ACTION_DOWN); touch(ACTION_UP)
        assertEquals(View.VISIBLE, bubble.visibility)
        assertEquals("a.txt 你好", bubble.text.toString())
    }

    @Test fun tapWithGroupSwitchMovesToTheNextCharacterAndTellsTheApp() {
        prefs.edit().putBoolean("group_tap_switch", true).putString("cur_char", "a.txt").commit()
        start("a.txt", "B.txt")
        touch(ACTION_DOWN); touch(ACTION_UP)
        assertEquals("B.txt", prefs.getString("cur_char", null)) // case-sensitive order, wrapping round
        assertEquals("com.java.myapplication.CHAR_REFRESH", shadowOf(ctx).broadcastIntents.last().action)
        assertEquals(View.GONE, bubble.visibility) // the group does not use click lines
    }

    @Test fun longPressStopsTheWhale() {
        start()
        // Held for 950 ms before release, which the touch handling treats as a long press.
        touch(ACTION_DOWN); Thread.sleep(950); touch(ACTION_UP)
        assertTrue(shadowOf(sc.get()).isStoppedBySelf)
    }

    @Test fun dragMovesTheWindowAndReleaseSnapsItToTheNearEdge() {
        start()
        val x = sc.get().lpX
        touch(ACTION_DOWN); touch(ACTION_MOVE, 200f)
        // Moving the finger 50 px left moves lpX by the same amount.
        assertEquals(x - 50, sc.get().lpX)
        touch(ACTION_MOVE, 60f); touch(ACTION_UP, 60f)
        // 700 ms covers the 300 ms snap animation; the window centre ends left of the screen's, so
        // it snaps to 0 and the whale ends up mirrored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(0, sc.get().lpX)
        assertTrue(sc.get().mirrorOn)
    }

    @Test fun fluidWhaleSwimsAwayAndTheNotificationBringsItBack() {
        prefs.edit().putBoolean("fluid_mode", true).putLong("update_check_t", System.currentTimeMillis()).commit()
        start()
        // 16 s passes the 15 s swim-away delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(View.GONE, frame.visibility)
        // Opening MainActivity from the notification's intent makes it start the service, and
        // running that start command brings the whale back.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(shadowOf(sc.get()).lastForegroundNotification.contentIntent).savedIntent).create()
        sc.withIntent(shadowOf(ctx).nextStartedService).startCommand(0, 1)
        assertEquals(View.VISIBLE, frame.visibility)
    }
}
