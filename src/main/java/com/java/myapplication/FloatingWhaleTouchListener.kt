/*
 * Handles touch on the floating whale overlay. A press shrinks the image as feedback and records
 * where the touch started. A drag moves the window within screen bounds and mirrors the image by
 * which half of the screen it is in. Release treats a short, nearly stationary touch as a tap, or
 * as a close when held over 900 ms; after a real drag it snaps to the edge. Position state is
 * shared with the service: lpX/lpY hold the screen position, dspOffX/dspOffY the gap between
 * screen and layout coordinates, and mirrorOn the facing. ACTION_DOWN must come first, since it
 * sets the references MOVE and UP read.
 */
package com.java.myapplication

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.max

/**
 * 悬浮窗触控逻辑：点按聊天，长按关闭，拖动吸边。
 */
class FloatingWhaleTouchListener(
    private val service: FloatingWhaleService,
    private val frame: FrameLayout,
    private val lp: WindowManager.LayoutParams,
    private val wh: ImageView
) : View.OnTouchListener {
    /**
     * Raw pointer coordinates at press; MOVE and UP measure travel from these.
     */
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    private var downTime = 0L
    private var moved = false

    override fun onTouch(v: View, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX
                downY = e.rawY

                val locArr = IntArray(2)
                try {
                    frame.getLocationOnScreen(locArr)
                } catch (_: Exception) {
                    locArr[0] = service.lpX
                    locArr[1] = service.lpY
                }
                // Gap between where the frame really appears and lp; if the frame shows at screen
                // y 80 while lp.y is 0, the offset is 80, and it is subtracted again when lp is
                // written back.
                service.dspOffX = locArr[0] - lp.x
                service.dspOffY = locArr[1] - lp.y
                startX = locArr[0]
                startY = locArr[1]

                downTime = System.currentTimeMillis()
                moved = false
                service.stopFloatAnim()
                service.markActivity()
                val base =
                    if (service.mirrorOn != service.flipWhale) -0.96f else 0.96f
                wh.animate().scaleX(service.szWhale * base).scaleY(service.szWhale * 0.96f)
                    .setDuration(60).start()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val nx = startX + (e.rawX - downX).toInt()
                val ny = startY + (e.rawY - downY).toInt()

                // A change of more than 3 px on either axis marks the gesture as a drag.
                if (abs(nx - service.lpX - service.dspOffX) > 3 || abs(ny - service.lpY - service.dspOffY) > 3) {
                    moved = true
                }

                // Clamps so the frame stays fully on screen; with a 1080 px wide display and a 200
                // px frame, x stays in 0..880, and max(0, …) keeps the range valid when the frame
                // is wider than the display.
                service.lpX = nx.coerceIn(0, max(0, service.resources.displayMetrics.widthPixels - frame.width))
                service.lpY = ny.coerceIn(0, max(0, service.resources.displayMetrics.heightPixels - frame.height))
                // Turns the clamped screen position back into layout coordinates by removing the
                // offset.
                lp.x = service.lpX - service.dspOffX; lp.y = service.lpY - service.dspOffY
                service.wm.updateViewLayout(frame, lp)
                // Mirrors while the frame centre is in the left half: lpX 300 plus half of 200
                // gives 400, below 540 on a 1080 px display.
                val nowM = service.lpX + frame.width / 2 < service.resources.displayMetrics.widthPixels / 2
                if (nowM != service.mirrorOn) {
                    service.mirrorOn = nowM; service.applyScaleAndBubble(false)
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                val base =
                    if (service.mirrorOn != service.flipWhale) -1.0f else 1.0f
                wh.animate().scaleX(service.szWhale * base).scaleY(service.szWhale * 1.0f)
                    .setDuration(120).start()

                val dx = e.rawX - downX; val dy = e.rawY - downY
                // Counts as a press only when the finger moved under 10 px (squared distance under
                // 100); dx 6 and dy 8 give exactly 100 and fall through to the drag branch.
                if (dx * dx + dy * dy < 100f) {
                    val dur = System.currentTimeMillis() - downTime
                    if (dur > 900L) {
                        service.playPress(); service.stopSelf()
                    } else {
                        val gsHandled = service.onTapChar()
                        service.tweakWhale()
                        // 点按未被处理，或分组启用点按台词时才说台词
                        if (!gsHandled || service.groupUseClickLines()) service.sayLine()
                        // The float animation resumes after 450 ms, once the tap reaction has had
                        // time to run.
                        service.handler.postDelayed({ service.startFloatAnim() }, 450)
                    }
                } else if (moved) {
                    // Snap, then re-orient at 320 ms, then float again at 650 ms, so each step
                    // starts after the previous one.
                    service.snapToEdge()
                    service.handler.postDelayed({ service.applyOrientation() }, 320)
                    service.handler.postDelayed({ service.startFloatAnim() }, 650)
                }
                return true
            }
        }
        // Other actions, such as cancel, are not consumed.
        return false
    }
}
