/*
 * Walks the launch path end to end: the manifest's launcher shows the splash, which starts
 * MainActivity; the path extra is appended to the base URL, and the splash stays up until the page
 * calls paiq_start, then fades out within a second. SplashActivity.show returns the splash if one
 * is showing and otherwise starts a new one.
 */
package com.welvovex.android

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherShowsSplashThenMainActivityLoadsTheSite() {
        val splash = startLauncher()
        // The splash's initial text, and an animation running on its image.
        assertEquals("Laden...", splash.findViewById<TextView>(R.id.textView).text.toString())
        assertNotNull(splash.findViewById<ImageView>(R.id.imageView).animation)

        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val main = startMain(started.putExtra("path", "/inbox")).get()
        val webView = main.webView
        assertEquals("http://localhost:8089/inbox", webView.loaded.first())
        // The WebView identifies the app at the start of its user agent string.
        assertTrue(webView.settings.userAgentString.startsWith("PaiqApp/3.1.9 (Android"))
        val bridge = main.app
        assertNotNull(ServiceManager.getService("paiq"))

        // Until the page has started, show() on the showing splash only changes its text.
        assertSame(splash, SplashActivity.show(main, "Verbinden..."))
        assertEquals("Verbinden...", splash.findViewById<TextView>(R.id.textView).text.toString())
        assertNull(shadowOf(main).nextStartedActivity)
        // Two seconds without paiq_start do not close the splash; no timeout finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(splash.isFinishing)

        bridge.paiq_start()
        assertEquals(listOf("\"setNightMode\",false", "\"setAppActive\",true", "\"setAppActive\",true"), webView.calls)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(splash.isFinishing)
        // Closing uses the fade_out animation, and showing is reset so the next show starts
        // afresh.
        assertEquals(R.anim.fade_out, shadowOf(splash).pendingTransitionExitAnimationResourceId)
        assertFalse(SplashActivity.showing)

        // A new splash is started; until it is created there is none to return.
        assertNull(SplashActivity.show(main, "Laden..."))
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
