/*
 * Keeps a whale and its speech bubble in an overlay window while running as a foreground service.
 * onCreate loads size, flip and fluid settings, sizes the window and places it at the right edge a
 * third of the way down. It then hands touches to FloatingWhaleTouchListener, which gets this
 * service, the frame, the shared LayoutParams and the whale view. lpX/lpY, mirrorOn and lp are the
 * window state that the public methods move, and each layout change goes through
 * wm.updateViewLayout. Settings edited in App arrive through a preference listener, and idle time
 * is tracked with delayed runnables on the main handler.
 */
package com.java.myapplication

import android.animation.*
import android.app.*
import android.content.*
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.*
import android.view.*
import android.view.WindowManager.LayoutParams.*
import android.widget.*
import kotlin.math.max
import java.io.File

/** 悬浮小鲸鱼：前台服务 + 悬浮窗。 */
class FloatingWhaleService : Service() {
    var lpX = 0; var lpY = 0
    var dspOffX = 0; var dspOffY = 0
    /**
     * mirrorOn is true while the window sits on the left half; together with flipWhale it decides
     * which way the whale faces and where the bubble goes.
     */
    var mirrorOn = false; var flipWhale = false; var szWhale = 1f
    private var fluid = false
    lateinit var wm: WindowManager
    val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("whale_cfg", MODE_PRIVATE) }
    /**
     * The overlay type needs the permission App checks first, and not-focusable lets keys still
     * reach the app beneath. Top-start gravity makes x and y offsets from the top-left corner.
     * Width and height stay 0 until applyScaleAndBubble sets them.
     */
    private val lp = WindowManager.LayoutParams(0, 0, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        .apply { gravity = Gravity.TOP or Gravity.START }
    private val frame by lazy { FrameLayout(this) }
    private val wh by lazy { ImageView(this).apply { setImageResource(R.drawable.whale) } }
    private val bub by lazy { TextView(this).apply {
        setBackgroundColor(0xF0FFFFFF.toInt()); setTextColor(0xFF263238.toInt()); maxLines = 4; visibility = View.GONE
    } }
    private var floatAnim: ObjectAnimator? = null
    private val hideBubble = Runnable { bub.visibility = View.GONE }
    private val swimAway = Runnable { frame.visibility = View.GONE }
    /**
     * Held in a field because SharedPreferences keeps listeners only weakly. Any of the three look
     * keys re-reads settings, animates the new scale, snaps again since the width may have
     * changed, and shows the whale, which also restarts the fluid timer.
     */
    private val cfgListener = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
        if (k in listOf("whale_size", "flip_whale", "fluid_mode")) { loadCfg(); applyScaleAndBubble(true); snapToEdge(); showWhale() }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        loadCfg()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel("whale", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        val pi = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).putExtra("from_notice", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        startForeground(1, Notification.Builder(this, "whale").setSmallIcon(R.drawable.whale)
            .setContentText("点这里叫小鲸鱼回来").setContentIntent(pi).build())
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        frame.addView(wh); frame.addView(bub)
        // Runs before addView so lp.width is known for the start position; its updateViewLayout
        // fails on the not-yet-added frame and is caught. A 480 px wide screen with a 212 px
        // window puts lpX at 268.
        applyScaleAndBubble(false)
        lpX = max(0, resources.displayMetrics.widthPixels - lp.width); lpY = resources.displayMetrics.heightPixels / 3
        lp.x = lpX; lp.y = lpY
        frame.setOnTouchListener(FloatingWhaleTouchListener(this, frame, lp, wh))
        wm.addView(frame, lp)
        prefs.registerOnSharedPreferenceChangeListener(cfgListener)
        startFloatAnim()
        markActivity()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // fluid_back is how a swum-away whale returns; START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        if (intent?.action == "fluid_back") showWhale()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(cfgListener)
        handler.removeCallbacksAndMessages(null)
        stopFloatAnim()
        try { wm.removeView(frame) } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun loadCfg() {
        szWhale = prefs.getFloat("whale_size", 1f)
        flipWhale = prefs.getBoolean("flip_whale", false)
        fluid = prefs.getBoolean("fluid_mode", false)
    }

    private fun showWhale() {
        frame.visibility = View.VISIBLE
        markActivity()
    }

    fun startFloatAnim() {
        stopFloatAnim()
        floatAnim = ObjectAnimator.ofFloat(wh, View.TRANSLATION_Y, 0f, -6 * resources.displayMetrics.density).apply {
            duration = 1400; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE; start()
        }
    }

    fun stopFloatAnim() {
        floatAnim?.cancel(); floatAnim = null
        wh.translationY = 0f
    }

    /** 气泡在朝屏幕中间的一侧；报告窗口大小（dp）。 */
    fun applyScaleAndBubble(anim: Boolean) {
        val d = resources.displayMetrics.density
        // The view stays 72 dp and is scaled about its centre, so margins of (s - base) / 2 on
        // each side make room for the scaled image: at size 1.5 and density 1, s is 108 and each
        // margin 18. The window is whale plus 140 dp of bubble wide and at least 80 dp tall, so
        // size 1 reports 212×80 dp.
        val base = (72 * d).toInt(); val s = (base * szWhale).toInt(); val bw = (140 * d).toInt()
        // A negative scale mirrors the whale when exactly one of mirrorOn and flipWhale is set.
        val sx = if (mirrorOn != flipWhale) -szWhale else szWhale
        if (anim) wh.animate().scaleX(sx).scaleY(szWhale).setDuration(200) else { wh.scaleX = sx; wh.scaleY = szWhale }
        val side = if (mirrorOn) Gravity.START else Gravity.END
        wh.layoutParams = FrameLayout.LayoutParams(base, base, side or Gravity.CENTER_VERTICAL)
            .apply { leftMargin = (s - base) / 2; rightMargin = leftMargin }
        bub.layoutParams = FrameLayout.LayoutParams(bw, WRAP_CONTENT,
            (if (mirrorOn) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL)
        lp.width = s + bw; lp.height = max(s, (80 * d).toInt())
        try { wm.updateViewLayout(frame, lp) } catch (_: Exception) {}
        sendBroadcast(Intent("com.java.myapplication.LAYOUT_SIZE").setPackage(packageName)
            .putExtra("w", lp.width / d).putExtra("h", lp.height / d))
    }

    fun snapToEdge() {
        val w = resources.displayMetrics.widthPixels
        // Slides to whichever edge the window centre is nearer. With width 480, lp.width 212 and
        // lpX 100, the centre at 206 is left of 240, so the target is 0. Each frame subtracts
        // dspOffX when writing lp.x.
        ValueAnimator.ofInt(lpX, if (lpX + lp.width / 2 < w / 2) 0 else max(0, w - lp.width)).setDuration(300).apply {
            addUpdateListener {
                lpX = it.animatedValue as Int; lp.x = lpX - dspOffX
                try { wm.updateViewLayout(frame, lp) } catch (_: Exception) {}
            }
        }.start()
    }

    fun applyOrientation() {
        mirrorOn = lpX + lp.width / 2 < resources.displayMetrics.widthPixels / 2
        applyScaleAndBubble(true)
    }

    fun playPress() = play { MediaPlayer.create(this, R.raw.rua) }

    private fun play(make: () -> MediaPlayer?) {
        // Players release themselves on completion; failures to create or start are swallowed and
        // play nothing.
        try { make()?.apply { setOnCompletionListener { it.release() }; start() } } catch (_: Exception) {}
    }

    fun tweakWhale() {
        ObjectAnimator.ofFloat(wh, View.ROTATION, 0f, -12f, 10f, -6f, 0f).setDuration(400).start()
    }

    fun onTapChar(): Boolean {
        if (!prefs.getBoolean("group_tap_switch", false)) return false
        // false means the tap was not used for switching, because the option is off or there are
        // no character files.
        val fs = sortedFiles(File(filesDir, "chars")).ifEmpty { return false }
        val cur = prefs.getString("cur_char", "")
        val i = fs.indexOfFirst { it.name == cur }
        // An unknown cur_char gives index -1 and so the first file; otherwise the next file is
        // chosen, wrapping round, e.g. a.txt at index 1 of [B.txt, a.txt] moves to index 0.
        prefs.edit().putString("cur_char", fs[(i + 1) % fs.size].name).apply()
        sendBroadcast(Intent("com.java.myapplication.CHAR_REFRESH").setPackage(packageName))
        return true
    }

    fun groupUseClickLines() = prefs.getBoolean("group_click_lines", false)

    fun sayLine() {
        val line = try {
            // Blank lines are dropped; a missing or unset character file throws and leaves line
            // null, so no bubble shows.
            File(filesDir, "chars/" + prefs.getString("cur_char", "")).readLines().filter { it.isNotBlank() }.randomOrNull()
        } catch (_: Exception) { null }
        if (line != null) {
            bub.text = line; bub.visibility = View.VISIBLE
            handler.removeCallbacks(hideBubble); handler.postDelayed(hideBubble, 4000)
        }
        val snd = prefs.getStringSet("snd_sel", emptySet())!!.map { File(filesDir, "sounds/$it") }.filter { it.exists() }.randomOrNull()
        if (snd != null) play { MediaPlayer().apply { setDataSource(snd.path); prepare() } }
    }

    fun markActivity() {
        handler.removeCallbacks(swimAway)
        // Every activity restarts the 15 s countdown; outside fluid mode the whale never swims
        // away.
        if (fluid) handler.postDelayed(swimAway, 15000)
    }
}
