/*
 * Drives the Bridge that MainActivity registers as App, calling its methods directly and checking
 * what reaches the page through the calls and loaded lists that PageShadow records. Time-based
 * behaviour such as the reload retry is advanced with Robolectric's main looper rather than by
 * real waiting. Each test builds its own MainActivity with startMain, so the page starts out not
 * started; a test that only wants later callbacks clears loaded after paiq_start. One test binds a
 * local HTTP server on the site's port to see a request the app sends itself.
 */
package com.welvovex.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The page's App.* calls, made on the object that PaiqWebView registers, as the page makes them. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    /**
     * The base URL the app loads in tests; its port is also the one the local server binds in
     * storedCookieIsReportedInactiveWhenTheAppStops.
     */
    private val site = "http://localhost:8089"

    /**
     * A host-lookup failure as the WebView reports it to onReceivedError; the request's frame
     * decides how the app reacts.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun reloadsEvery5SecondsUntilPaiqStartThenSendsTheQueueInOrder() {
        val main = startMain().get()
        // Counts loads of the bare base URL only, so javascript: callbacks in the same list don't
        // inflate it.
        val reloads = { main.webView.loaded.count { it == site } }
        val first = reloads()
        // Five seconds of main-looper time trigger exactly one retry while the page has not called
        // paiq_start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(first + 1, reloads())
        assertEquals(emptyList<String>(), main.webView.calls)

        main.app.paiq_start()
        // Starting flushes what was queued while the page was not ready, in this order; nothing is
        // delivered before paiq_start.
        assertEquals(listOf("\"setNightMode\",false", "\"setAppActive\",true", "\"setAppActive\",true"), main.webView.calls)
        // After start the retry timer is gone: ten more seconds add no load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(first + 1, reloads())
    }

    @Test
    fun reloadAndMainFrameErrorsGoBackToLoadingButSubresourceErrorsDoNot() {
        val main = startMain().get()
        val client = shadowOf(main.webView).webViewClient
        main.app.paiq_start()
        // A failed stylesheet (mainFrame false) leaves the page counted as loaded.
        client.onReceivedError(main.webView, request("$site/style.css", false), error)
        assertTrue(main.isLoaded())

        main.webView.loaded.clear()
        client.onReceivedError(main.webView, request(site), error)
        assertFalse(main.isLoaded())
        // The reload after a main-frame error is posted to the main looper, so it shows up only
        // after idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(site, main.webView.loaded.last())

        main.app.paiq_start()
        // paiq_reload also returns to the not-loaded state.
        main.app.paiq_reload()
        assertFalse(main.isLoaded())
        main.webView.loaded.clear()
        // While not loaded, callbacks are held back, so diagnostic data gives the page nothing
        // yet.
        main.app.paiq_getDiagnosticData()
        assertEquals(emptyList<String>(), main.webView.calls)
    }

    @Test
    fun activeStateIsReportedOncePerChange() {
        val controller = startMain()
        val main = controller.get()
        main.app.paiq_start()
        main.webView.loaded.clear()
        // Pause and stop together produce a single inactive report.
        controller.pause().stop()
        assertEquals(listOf("\"setAppActive\",false"), main.webView.calls)
        controller.restart().start().resume()
        assertEquals(listOf("\"setAppActive\",false", "\"setAppActive\",true"), main.webView.calls)
    }

    @Test
    fun storedCookieIsReportedInactiveWhenTheAppStops() {
        val requests = LinkedBlockingQueue<String>()
        // Binds the site's port so the app's own request lands here; each request's path and query
        // are queued for the assertion.
        val server = HttpServer.create(InetSocketAddress("localhost", 8089), 0)
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            val controller = startMain()
            // Without a cookie, stopping sends nothing.
            controller.pause().stop()
            controller.restart().start().resume()
            controller.get().app.paiq_setCookie("c1")
            assertEquals("c1", controller.get().paiqPreferences.getString("cookie", null))
            controller.pause().stop()
            // On stop the app sends the stored cookie and active=false as query parameters; poll
            // waits up to 10 s for it to arrive.
            assertEquals("/Client/active?cookie=c1&active=false", requests.poll(10, TimeUnit.SECONDS))
        } finally {
            // Frees the port even when an assertion fails, so later tests can bind it.
            server.stop(0)
        }
    }

    @Test
    fun finishMovesTheTaskToTheBack() {
        val main = startMain().get()
        main.app.paiq_finish()
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }

    @Test
    fun diagnosticDataReachesThePage() {
        val main = startMain().get()
        main.app.paiq_start()
        main.app.paiq_getDiagnosticData()
        // Each call is the argument list of nativeCallback; wrapping it in brackets makes a JSON
        // array such as ["diagnosticData","{...}"], whose second item is itself a JSON string.
        val call = JsonParser.parseString("[${main.webView.calls.last()}]").asJsonArray
        assertEquals("diagnosticData", call[0].asString)
        val data = JSONObject(call[1].asString)
        assertEquals(android.os.Build.MODEL, data.getString("deviceName"))
        assertEquals("portrait", data.getString("orientation"))
        assertTrue(data.has("language"))
        // The report must be self-consistent: available equals maximum minus used.
        assertEquals(data.getLong("memoryMaxMb") - data.getLong("memoryUsedMb"), data.getLong("memoryAvailableMb"))
    }

    @Test
    fun intentAndShareOpenAChooserAroundSend() {
        val main = startMain().get()
        // In the intent JSON, "subject" becomes the chooser's title while "title" and "package" go
        // on the wrapped SEND intent.
        main.app.paiq_intent("send", """{"text":"t","title":"x","subject":"s","package":"p"}""")
        var chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("s", chooser.getStringExtra(Intent.EXTRA_TITLE))
        var send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("t", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("x", send.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("p", send.`package`)

        main.app.paiq_intent("send", """{"text":"t"}""")
        // Without a subject the chooser gets a fixed default title.
        assertEquals("Paiq", shadowOf(main).nextStartedActivity.getStringExtra(Intent.EXTRA_TITLE))

        main.app.paiq_share("t", "s", "http://u")
        chooser = shadowOf(main).nextStartedActivity
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Share joins text and URL with one space; an empty URL adds nothing, not even the space.
        assertEquals("t http://u", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("s", chooser.getStringExtra(Intent.EXTRA_TITLE))
        main.app.paiq_share("t", "s", "")
        send = shadowOf(main).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("t", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun requestedPermissionsAnswerTheCallback() {
        val main = startMain().get()
        main.app.paiq_start()
        main.webView.loaded.clear()
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        // A permission already held is answered at once, without asking the system.
        main.app.paiq_requestPermission("camera", "cb")
        assertEquals(listOf("\"cb\",true"), main.webView.calls)

        // Runs once granted and once denied; the page gets the callback name with the system's
        // answer.
        for ((answer, result) in listOf(PackageManager.PERMISSION_GRANTED to true, PackageManager.PERMISSION_DENIED to false)) {
            main.app.paiq_requestPermission("microphone", "mic")
            val asked = shadowOf(main).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            main.webView.loaded.clear()
            main.answerPermissions(answer)
            assertEquals(listOf("\"mic\",$result"), main.webView.calls)
        }

        main.webView.loaded.clear()
        // An unknown permission name yields no callback at all.
        main.app.paiq_requestPermission("telepathy", "cb")
        assertEquals(emptyList<String>(), main.webView.calls)
    }

    @Test
    fun coloursSetTheBarsAndTheMainColourIsRestored() {
        val main = startMain().get()
        // A fresh activity starts with the red bars before any colour call.
        assertEquals(Color.parseColor("#901010"), main.window.statusBarColor)
        main.app.paiq_setTitleColour("#123456")
        assertEquals(Color.parseColor("#123456"), main.window.statusBarColor)
        assertEquals(Color.parseColor("#123456"), main.window.navigationBarColor)

        main.app.paiq_setMainColour("#00ff00")
        // The main colour is not used as given: "#00ff00" comes out as the darker "#00b200" on
        // both bars.
        assertEquals(Color.parseColor("#00b200"), main.window.navigationBarColor)
        // An unparseable colour throws and leaves the previous colour in place.
        assertThrows(IllegalArgumentException::class.java) { main.app.paiq_setMainColour("green-ish") }
        assertEquals(Color.parseColor("#00b200"), main.window.statusBarColor)

        // A new activity starts with the last main colour, so it outlives the activity that set
        // it.
        assertEquals(Color.parseColor("#00b200"), startMain().get().window.statusBarColor)
    }
}
