/*
 * Hosts the PaiqWebView, starts the services and error reporting, and keeps the page told of
 * lifecycle and night-mode changes through the Bridge. Loading is a polling loop: startLoading
 * marks the bridge not running and checkLoaded reloads the page every five seconds until the
 * page's paiq_start sets running. Script calls made before then, such as the night-mode call from
 * onCreate, wait in the bridge's buffer.
 */
package com.welvovex.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatActivity
import com.welvovex.android.databinding.ActivityMainBinding
import com.welvovex.android.services.PaiqService
import io.sentry.Sentry

class MainActivity : AppCompatActivity() {

    private lateinit var bridge: Bridge
    private var active: Boolean = false
    private lateinit var webView: PaiqWebView
    private var loading: Boolean = false

    private val PREFERENCES: String by lazy {
        resources.getString(R.string.preferences_id)
    }

    val paiqPreferences: SharedPreferences
        get() = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private val TAG = MainActivity::class.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startSentry()

        val binding = ActivityMainBinding.inflate(layoutInflater)
        val view = binding.root;
        setContentView(view)

        webView = view.findViewById(R.id.webView)
        val path = intent.getStringExtra("path") ?: ""
        webView.create(path)
        bridge = webView.bridge

        startLoading();

        ServiceManager.init(this, bridge)
        ServiceManager.start()

        checkNightMode(resources.configuration, true);
    }

    fun startSentry() {
        val sentryUrl = getString(R.string.sentry_url)
        Sentry.init { options ->
            options.dsn = sentryUrl
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ServiceManager.onActivityResult(requestCode, resultCode, data)
    }

    fun startLoading() {
        // Keeps a second poll loop from starting while one is already pending.
        if(loading) return
        loading = true
        bridge.running = false
        checkLoaded()
    }

    fun isLoaded(): Boolean{
        return bridge.running;
    }

    private var initialLoad : Boolean = true
    /**
     * Trace: startLoading calls checkLoaded(1), which reloads and schedules a check in 5000 ms; if
     * paiq_start ran meanwhile, that check calls finishLoading and stops, otherwise the page is
     * reloaded again. The loop ends only once running is true.
     */
    private fun checkLoaded(attempt: Int = 1) {
        if(isLoaded()){
            finishLoading()
            return
        }
        if(loading){
            webView.reloadPage();
        }
        Handler(Looper.getMainLooper()).postDelayed(
            { checkLoaded(attempt+1) },
            5000
        )
    }

    fun finishLoading() {
        loading = false
    }

    private fun setAppActive(value: Boolean) {
        // Skips repeats, so onStart followed by onResume sends setAppActive true only once.
        if (active == value) return
        active = value
        bridge.callJs("setAppActive", active)
    }

    override fun onStart() {
        super.onStart()
        setAppActive(true);
    }

    override fun onPause() {
        super.onPause()
        setAppActive(false);
    }

    override fun onResume() {
        super.onResume()
        setAppActive(true);
    }

    override fun onStop() {
        super.onStop()
        // Writes the WebView's cookies to storage as the activity leaves the foreground.
        CookieManager.getInstance().flush()
        setAppActive(false)

        val paiqService = ServiceManager.getService("paiq") as PaiqService
        val cookie = paiqService.getCookie()

        if (cookie != "") {
            // active was just set to false, so this URL always carries active=false; an empty
            // cookie sends nothing.
            val url = "${getString(R.string.site_url)}/Client/active?cookie=$cookie&active=${active}";
            Util(this).openLink(url)
        }
    }

    fun closeApp() {
        // Sends the task to the background instead of finishing the activity.
        moveTaskToBack(true)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkNightMode(newConfig)
    }

    private fun checkNightMode(config: Configuration, startup: Boolean = false) {
        val nightModeFlags: Int = config.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // isNightModeActive exists from API 30; older versions read the night bits of uiMode.
        val nightModeActive: Boolean = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
           config.isNightModeActive;
        } else {
           nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        }

        val preferences = paiqPreferences;
        // The page is told at startup, when no value is stored yet, or when the value differs from
        // the stored one; the new value is saved before the call.
        val startupCall = startup || !preferences.contains("nightMode");
        val activeChanged = preferences.getBoolean("nightMode", false) != nightModeActive;

        if(startupCall || activeChanged) {
            preferences.edit().putBoolean("nightMode", nightModeActive).apply();
            bridge.callJs("setNightMode", nightModeActive);
        }
    }
}
