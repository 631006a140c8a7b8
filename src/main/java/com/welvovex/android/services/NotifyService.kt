package com.welvovex.android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.welvovex.android.Bridge
import com.welvovex.android.MainActivity
import com.welvovex.android.R
import com.squareup.picasso.Picasso
import java.io.IOException

// Firebase service to receive push notifications. It also can provide unique app token for
// the backend, so user can receive push notifications.
// Push notification data contains commands in the "cmd" field.
class NotifyService : FirebaseMessagingService(), ServiceInterface {
   private val TAG = NotifyService::class.simpleName

   private lateinit var activity: MainActivity

   // Shared by the instance that Android creates, which gets Firebase's onNewToken, and the one
   // that ServiceManager initialises with the bridge.
   companion object {
      /**
       * Null until init() runs; onNewToken can arrive earlier, and sendTokenToServer then holds the
       * token in storedToken.
       */
      var bridge: Bridge? = null

      /**
       * Only the latest undelivered token is kept; a newer one overwrites it.
       */
      private var storedToken: String? = null
   }

   override fun init(activity: MainActivity, bridge: Bridge) {
      this.activity = activity
      NotifyService.bridge = bridge
      // Delivers a token that arrived before the bridge existed, then clears it so it is sent
      // once.
      storedToken?.let {
         sendTokenToServer(it)
         storedToken = null
      }
   }

   override fun start() {
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
   }

   // Ask Firebase SDK for unique app token.
   fun requestToken() {
      FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
         if (!task.isSuccessful) {
            Log.w(TAG, "Failed to retrieve Firebase token")
            return@OnCompleteListener
         }

         // Get new token
         val token = task.result

         sendTokenToServer(token!!)
      })
   }

   private fun sendTokenToServer(token: String) {
      if (bridge == null) {
         storedToken = token
         return
      }

      Log.d(TAG, "Sending token to server")
      bridge?.callJs("setNotifyToken", token)
   }

   override fun onNewToken(token: String) {
      Log.d(TAG, "Refreshed token")
      sendTokenToServer(token)
   }

   /**
    * List of all possible notification channels with description to filter out redundant,
    * creating required.
    *
    * Existing notification channels missing from the list are deleted.
    *
    * @param channelsJson JSON representation of notification channels to be created
    */
   fun createChannels(channelsJson: String) {
      // Upper versions support channels, so ignore if not
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
         return;
      }

      val gson = Gson()
      // This map is used only for its class, which tells Gson to parse into a map.
      val channels = HashMap<String, Map<String, String>>()
      val channelsMap: Map<String, Map<String, String>> = gson.fromJson(channelsJson, channels.javaClass)
      val availableChannels = mutableListOf<String>()

      for ((id, data) in channelsMap) {
         val name = data["name"]!!
         val description = data["description"]!!
         // Importance is optional; a missing or unknown value becomes IMPORTANCE_DEFAULT.
         // getOrDefault needs API 24, which the O check above guarantees.
         val importance = data.getOrDefault("importance", "default")

         createChannel(id, name, description, importance)
         availableChannels.add(id)
      }

      // An empty list returns early, so existing channels are kept instead of all being deleted.
      if (availableChannels.size == 0) {
         return
      }

      val notificationManager = getNotificationManager(activity)
      for (existingChannel in notificationManager.notificationChannels) {
         // Channels that are no longer listed are removed, so the system settings show only
         // current ones.
         if (!availableChannels.contains(existingChannel.id)) {
            notificationManager.deleteNotificationChannel(existingChannel.id)
         }
      }
   }

   private fun convertImportance(importanceString: String): Int {
      return when (importanceString) {
         "min" -> NotificationManager.IMPORTANCE_MIN
         "low" -> NotificationManager.IMPORTANCE_LOW
         "max" -> NotificationManager.IMPORTANCE_MAX
         "high" -> NotificationManager.IMPORTANCE_HIGH
         else -> NotificationManager.IMPORTANCE_DEFAULT
      }
   }

   private fun createChannel(name: String, value: String, description: String, importanceString: String) {
      val importance = convertImportance(importanceString)
      // The first argument is the channel id and the second its visible name.
      val channel = NotificationChannel(name, value, importance)
      channel.description = description

      val notificationManager = getNotificationManager(activity)
      notificationManager.createNotificationChannel(channel)
   }

   private fun getNotificationManager(context: Context): NotificationManager {
      return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
   }

   // Received Firebase message handler.
   // There can be notification or commands in attached data
   override fun onMessageReceived(remoteMessage: RemoteMessage) {
      super.onMessageReceived(remoteMessage)

      Log.d(TAG, "GOT MESSAGE")
      handleMessage(remoteMessage, this)
   }

   private fun handleMessage(message: RemoteMessage, context: Context) {
      val dataJson = message.data["cmd"]

      val gson = Gson()
      val map = HashMap<String, Any>()
      // A message without cmd (a plain notification) carries nothing for this handler.
      val data: Map<String, Any> = gson.fromJson(dataJson, map.javaClass) ?: return
      if (data.containsKey("notify")) {
         val notificationData = data["notify"]
         // Gson parses the nested object as a map; the cast to string values is unchecked.
         showNotification(notificationData as Map<String, String>, context)
      }
   }

   // Show or discard notification received via Firebase using data from push.
   private fun showNotification(data: Map<String, String>, context: Context) {
      // The presence of "discard" alone clears all of this app's notifications, whatever its
      // value.
      if (data.containsKey("discard")) {
         getNotificationManager(context).cancelAll()
         return;
      }

      // On O and later, a notification is shown only if createChannels has already created this
      // channel id.
      val channelId = context.getString(R.string.notify_channel_messages_id)
      val builder = NotificationCompat.Builder(context, channelId)
      val notifyIntent = Intent(context, MainActivity::class.java)
      if (data.containsKey("ref")) {
         notifyIntent.putExtra("path", data["ref"])
      }

      // The intent can be fired once and carries this message's ref, not that of an earlier one;
      // FLAG_IMMUTABLE exists from M, and Android 12 requires a mutability flag.
      var flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         flags =  flags or PendingIntent.FLAG_IMMUTABLE
      }
      val intent = PendingIntent.getActivity(context, 0, notifyIntent, flags)
      builder.setContentIntent(intent)
      builder.setContentTitle(data["title"])
      builder.setContentText(data["text"])
      builder.setSmallIcon(R.drawable.ic_just_hearts)

      val iconUrl = data["iconUrl"]
      if (iconUrl != null) {
         try {
            // Picasso's get() loads synchronously and cannot run on the main thread; Firebase
            // calls onMessageReceived off it.
            val icon = Picasso.get().load(iconUrl).get();
            builder.setLargeIcon(icon)
         } catch (ex: IOException) {
            Log.w(TAG, "Failed to load icon ${iconUrl}")
         }
      }

      // The fixed id 0 makes each new notification replace the previous one.
      getNotificationManager(context).notify(0, builder.build())
   }
}
