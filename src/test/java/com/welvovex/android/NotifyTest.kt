/*
 * Exercises NotifyService, which takes Firebase tokens and push messages, together with the
 * Bridge's notify_* calls. Tokens reach the page through nativeCallback, and a token that arrives
 * before MainActivity exists is kept and delivered first when the page starts. Push messages carry
 * a cmd JSON whose notify object shows, replaces or discards the notification with id 0; its icon
 * is fetched from a local HTTP server, and its tap intent opens MainActivity at the given path.
 * Channels are synced from a JSON map keyed by channel id.
 */
package com.welvovex.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import com.welvovex.android.services.NotifyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NotifyTest {

    /**
     * A getter, so each use reads the system service of the current test application.
     */
    private val notificationManager
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Firebase calls onMessageReceived off the main thread. */
    private fun receive(cmd: String) {
        // A fresh, created service for every message.
        val service = Robolectric.buildService(NotifyService::class.java).create().get()
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com").addData("cmd", cmd).build()
        val thread = Thread { service.onMessageReceived(message) }
        thread.start()
        thread.join()
    }

    @Test
    fun newTokenReachesThePageAlsoWhenItCameBeforeTheApp() {
        // Clearing the static bridge makes the token arrive with no page to take it.
        NotifyService.bridge = null // as in a process where MainActivity has not started yet
        Robolectric.buildService(NotifyService::class.java).create().get().onNewToken("t0")
        val main = startMain().get()
        main.app.paiq_start()
        // The early token is the first call after start, ahead of the rest of the start queue.
        assertEquals("\"setNotifyToken\",\"t0\"", main.webView.calls.first())

        Robolectric.buildService(NotifyService::class.java).create().get().onNewToken("t1")
        // Once the page runs, a new token goes straight to it.
        assertEquals("\"setNotifyToken\",\"t1\"", main.webView.calls.last())
    }

    @Test
    fun requestTokenAsksFirebase() {
        // Initialises Firebase as its content provider does at app start, so the token request
        // reaches Firebase.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        val main = startMain().get()
        main.app.notify_requestToken()
        // Without Play services Firebase answers with a failure, which the service logs.
        waitFor { ShadowLog.getLogsForTag("NotifyService").any { it.msg == "Failed to retrieve Firebase token" } }
    }

    @Test
    fun channelsAreCreatedAndUnlistedOnesDeleted() {
        // A channel the app will not list, made before it starts.
        notificationManager.createNotificationChannel(NotificationChannel("old", "Old", NotificationManager.IMPORTANCE_LOW))
        val main = startMain().get()
        main.app.notify_createChannels(
            """{"messages":{"name":"Messages","description":"d","importance":"high"},"news":{"name":"News","description":"n"}}"""
        )
        val messages = notificationManager.getNotificationChannel("messages")
        assertEquals("Messages", messages.name)
        assertEquals("d", messages.description)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.importance)
        // Importance is optional: a missing one gives IMPORTANCE_DEFAULT, "high" gives
        // IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notificationManager.getNotificationChannel("news").importance)
        assertNull(notificationManager.getNotificationChannel("old"))

        // An empty map deletes nothing; the two channels from the last sync stay.
        main.app.notify_createChannels("{}")
        assertEquals(2, notificationManager.notificationChannels.size)
    }

    @Test
    fun pushMessageShowsANotificationThatOpensItsPathAndDiscardClearsIt() {
        // Picasso, which loads the large icon, needs its provider set up as the app would have it.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val icon = File("src/main/res/drawable/ic_just_hearts.png").readBytes()
        // Port 0 lets the system pick a free port; only /i.png is served, so /missing.png gets a
        // 404.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/i.png") { exchange ->
            exchange.sendResponseHeaders(200, icon.size.toLong())
            exchange.responseBody.use { it.write(icon) }
        }
        server.start()
        val url = "http://localhost:${server.address.port}"
        try {
            receive("""{"notify":{"title":"T","text":"X","iconUrl":"$url/missing.png"}}""")
            // A failed icon download still shows the notification, just without a large icon.
            assertNull(shadowOf(notificationManager).getNotification(0).getLargeIcon())
            // Same id 0, so this replaces the first notification.
            receive("""{"notify":{"title":"T","text":"X","ref":"/inbox/7","iconUrl":"$url/i.png"}}""")
        } finally {
            server.stop(0)
        }
        val notification = shadowOf(notificationManager).getNotification(0)
        assertEquals("T", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("X", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(R.drawable.ic_just_hearts, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())
        val open = shadowOf(notification.contentIntent).savedIntent
        // Tapping opens MainActivity with the ref appended to the base URL.
        assertEquals("http://localhost:8089/inbox/7", startMain(open).get().webView.loaded.first())

        // A discard command clears the shown notification.
        receive("""{"notify":{"discard":"1"}}""")
        assertEquals(0, shadowOf(notificationManager).size())

        // A message without cmd, as a plain notification arrives in the foreground, shows nothing.
        Robolectric.buildService(NotifyService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").build())
        assertEquals(0, shadowOf(notificationManager).size())
    }
}
