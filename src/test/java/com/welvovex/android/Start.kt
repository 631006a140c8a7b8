package com.welvovex.android

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric plays Android and launches the app from its manifest's launcher, then
 * the activity that the splash starts, and prints what the user gets.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        println("Launcher: ${splash.javaClass.name} shows \"${splash.findViewById<TextView>(R.id.textView).text}\"")

        val started = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val webView = shadowOf(main.findViewById<PaiqWebView>(R.id.webView))
        println("Then: ${main.javaClass.name}, its WebView loads ${webView.lastLoadedUrl}")
        println("JavaScript interface App: ${webView.getJavascriptInterface("App")?.javaClass?.name}")
    }
}
