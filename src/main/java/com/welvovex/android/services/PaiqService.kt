/*
 * Connects a JavaScript side to Android features: it keeps a cookie and a theme colour in the
 * activity's preferences, tints the system bars, collects device diagnostics, opens share
 * choosers, starts the in-app review flow and asks for runtime permissions. Results go back
 * through bridge.callJs, under either a fixed name or a callback name the caller passes in. start
 * must run before requestPermission, because start registers the launcher and restores the saved
 * colour. permissionCb is shared between requestPermission and the launcher's result handler, so
 * only the latest pending callback name gets an answer.
 */
package com.welvovex.android.services

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class PaiqService : BaseService() {

    private val MAIN_COLOUR_ID = "mainColour"
    private val TAG = PaiqService::class.simpleName

    /**
     * Set only in start, so a requestPermission call that reaches launch before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var launcher: ActivityResultLauncher<String>
    /**
     * Holds the callback name of the request in progress; a second request before the first
     * returns overwrites it, and the first is never answered.
     */
    private var permissionCb: String? = null

    override fun start() {
        // Uses the fixed default on first run; setMainColour writes the value back and tints the
        // bars.
        setMainColour(mainActivity.paiqPreferences.getInt(MAIN_COLOUR_ID, Color.parseColor("#ce1717")))
        //Setup that allows permission dialogue to be shown to user
        launcher = mainActivity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            this.bridge.callJs(this.permissionCb!!, isGranted)
            // The result was already passed to JavaScript above; this branch only logs it.
            if (isGranted) {
                Log.i("Permission: ", "Granted")
            } else {
                Log.i("Permission: ", "Denied")
            }
        }
    }

    fun setCookie(cookie: String) {
        mainActivity.paiqPreferences.edit().putString("cookie", cookie).apply()
    }

    fun getCookie(): String? {
        // Gives an empty string, not null, when no cookie has been stored.
        return mainActivity.paiqPreferences.getString("cookie", "")
    }

    fun setMainColour(colour: Int) {
        try {
            mainActivity.paiqPreferences.edit().putInt(MAIN_COLOUR_ID, colour).apply()
            // Bars get the colour mixed 30% toward black, so 0xFFFF0000 becomes 0xFFB20000, since
            // 255 × 0.7 = 178.5, truncated to 0xB2.
            setTitleColour(ColorUtils.blendARGB(colour, Color.BLACK, 0.3f))
        } catch (e: Exception) {
            // Failures are only logged, so the caller gets no error.
            Log.e(TAG, "Error when setting main colour: $e")
        }
    }

    fun setTitleColour(colour: Int) {
        val window = mainActivity.window
        window.statusBarColor = colour
        window.navigationBarColor = colour
    }

    fun requestDiagnosticData() {
        val runtime = Runtime.getRuntime()
        // 1048576 is 1024 × 1024, and integer division truncates: 157286400 used bytes gives 150.
        val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
        val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
        // Counts heap the runtime has not allocated yet, not just the free part of the current
        // heap.
        val availableHeapSizeInMB = maxHeapSizeInMB - usedMemInMB
        try {
            val dataJson = JSONObject()
            dataJson.put("deviceName", Build.MODEL)
            // These settings can be null; JSONObject.put with a null value removes the key, so it
            // is left out of the output.
            dataJson.put("keyboard", Settings.Secure.getString(mainActivity.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))
            dataJson.put("availableKeyboards", Settings.Secure.getString(mainActivity.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS))
            dataJson.put("enabledAccessibility", Settings.Secure.getString(mainActivity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
            dataJson.put("language", Locale.getDefault().displayLanguage)
            dataJson.put("orientation", if (mainActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait")
            dataJson.put("memoryMaxMb", maxHeapSizeInMB)
            dataJson.put("memoryUsedMb", usedMemInMB)
            dataJson.put("memoryAvailableMb", availableHeapSizeInMB)

            // Sent to the fixed callback name as a JSON string.
            this.bridge.callJs("diagnosticData", dataJson.toString())
        } catch (e: JSONException) {
            Log.e("com.welvovex", "Error while storing diagnostic data in JSON object: $e")
        }
    }

    @Throws(JSONException::class)
    private fun sendIntent(intent: Intent, opts: JSONObject) {
        intent.action = Intent.ACTION_SEND
        // The MIME type is set only when text is given.
        if (opts.has("text")) {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, opts.getString("text"))
        }
        if (opts.has("title")) {
            intent.putExtra(Intent.EXTRA_TITLE, opts.getString("title"))
        }
        if (opts.has("package")) {
            intent.setPackage(opts.getString("package"))
        }
    }

    @Throws(JSONException::class)
    fun intent(actionId: String, opts: JSONObject) {
        val intent = Intent()
        // Any other actionId opens a chooser around a bare Intent with no action or extras.
        if (actionId == "send") sendIntent(intent, opts)
        // Without a subject, "Paiq" is used as the chooser title.
        val chooser = Intent.createChooser(intent, if (opts.has("subject")) opts.getString("subject") else "Paiq")
        mainActivity.startActivity(chooser)
    }

    fun review() {
        val reviewManager = ReviewManagerFactory.create(mainActivity)
        val reviewRequest = reviewManager.requestReviewFlow()
        // Failure is only logged, and the empty listener means the caller never learns the
        // outcome.
        reviewRequest.addOnCompleteListener { innerRequest: Task<ReviewInfo> ->
            if (innerRequest.isSuccessful) {
                val reviewInfo = innerRequest.result
                val reviewFlowRequest = reviewManager.launchReviewFlow(mainActivity, reviewInfo)
                reviewFlowRequest.addOnCompleteListener { }
            } else {
                Log.w(TAG, "Review trigger failed")
            }
        }
    }

    fun share(originalText: String, subject: String, url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        // The url is added after one space only when it is non-empty: "Hi" and "x" give "Hi x".
        val text = if (url != "") "$originalText $url" else originalText
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_TITLE, subject)
        intent.type = "text/plain"
        val chooser = Intent.createChooser(intent, subject)
        mainActivity.startActivity(chooser)
    }

    private fun permissionStringToId(name: String): String? {
        // Any name not listed gives null, which requestPermission treats as unknown.
        return when (name) {
            "microphone" -> Manifest.permission.RECORD_AUDIO
            "vibrate" -> Manifest.permission.VIBRATE
            "camera" -> Manifest.permission.CAMERA
            else -> null
        }
    }

    fun requestPermission(name: String, permissionCb: String) {
        val permission = permissionStringToId(name)
        if (permission != null) {
            // When the permission is already granted, the callback gets true at once and no dialog
            // is shown.
            if (ContextCompat.checkSelfPermission(mainActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                this.bridge.callJs(permissionCb, true)
            } else {
                this.permissionCb = permissionCb
                launcher.launch(permission)
            }
        } else {
            // For an unknown name the callback is never called.
            Log.w(TAG, "Permission not found: $name")
        }
    }
}
