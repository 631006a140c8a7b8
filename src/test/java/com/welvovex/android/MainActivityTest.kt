/*
 * Checks MainActivity's WebView client and lifecycle hooks: which links stay in the WebView, how
 * the path extra is held to the site, SSL errors, the back key, Sentry start-up and night-mode
 * reporting. Clients are taken from the shadow of the activity's WebView and called directly with
 * requests built by request().
 */
package com.welvovex.android

import android.content.Intent
import android.content.res.Configuration
import android.net.http.SslError
import android.webkit.SslErrorHandler
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun siteLinksStayInTheWebViewOthersOpenOutside() {
        val main = startMain().get()
        val client = shadowOf(main.webView).webViewClient
        // false means the WebView loads it itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(main.webView, request("http://localhost:8089/inbox")))
        assertNull(shadowOf(main).nextStartedActivity)

        // Any other URL is handed to the system with ACTION_VIEW and consumed by returning true.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("https://example.org/a")))
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/a", view.dataString)

        // A link that no installed app opens is dropped.
        shadowOf(main.application).checkActivities(true)
        // With checkActivities on, Robolectric refuses an intent no activity matches; true here
        // shows the link is consumed without an exception escaping.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("nothing:handles-this")))
    }

    @Test
    fun aPathExtraCannotLeaveTheSite() {
        // Appended to the base URL, a leading @ would turn the base into user info and move the
        // load to another host, so the app drops the path and loads the bare base URL.
        val open = Intent().putExtra("path", "@example.org/")
        assertEquals("http://localhost:8089", startMain(open).get().webView.loaded.first())
    }

    @Test
    fun sslErrorCancelsTheLoadAndShowsTheDialog() {
        val main = startMain().get()
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // A null SslError is passed; the client cancels and shows the dialog without needing the
        // error's details.
        shadowOf(main.webView).webViewClient.onReceivedSslError(main.webView, handler, null as SslError?)
        assertTrue(cancelled)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.notification_error_ssl_cert_invalid), shadowOf(dialog).message)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val main = startMain().get()
        shadowOf(main.webView).setCanGoBack(true)
        // When the WebView can go back, back navigates there and the activity stays.
        main.onBackPressed()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)
        assertFalse(main.isFinishing)

        shadowOf(main.webView).setCanGoBack(false)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun sentryStartsWithTheSetting() {
        startMain()
        assertTrue(Sentry.isEnabled())
        // The DSN comes from the app's configured setting.
        assertEquals("http://public@localhost:8090/1", Sentry.getCurrentScopes().options.dsn)
    }

    @Test
    fun nightModeIsSentOnlyWhenItChanges() {
        val main = startMain().get()
        main.app.paiq_start()
        main.webView.loaded.clear()
        val night = Configuration(main.resources.configuration)
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL or Configuration.UI_MODE_NIGHT_YES
        main.onConfigurationChanged(night)
        // The second identical change sends nothing: only a change of mode is reported.
        main.onConfigurationChanged(night)
        assertEquals(listOf("\"setNightMode\",true"), main.webView.calls)
    }
}
