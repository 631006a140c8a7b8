/*
 * Prints the launcher activity and its text, then the activity it starts, the URL that activity's
 * WebView loads and the class registered as App; it asserts nothing.
 */
package com.welvovex.android

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric plays Android and launches the app from its manifest's launcher, then
 * the activity that the splash starts, and prints what the user gets.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val splash = startLauncher()
        println("Launcher: ${splash.javaClass.name} shows \"${splash.findViewById<TextView>(R.id.textView).text}\"")

        // The intent the splash started is passed on, so MainActivity gets its extras.
        val main = startMain(shadowOf(splash).nextStartedActivity).get()
        val webView = shadowOf(main.webView)
        println("Then: ${main.javaClass.name}, its WebView loads ${webView.lastLoadedUrl}")
        println("JavaScript interface App: ${webView.getJavascriptInterface("App")?.javaClass?.name}")
    }
}
