/*
 * Connects the page in a PaiqWebView with native code in both directions. Page scripts call the
 * annotated methods, which act on MainActivity or look up a ServiceManager service by string key
 * and forward their arguments. Native code answers through callJs, which becomes a call to the
 * page's nativeCallback function. Until paiq_start reports the page ready, those calls are
 * buffered and replayed in order; paiq_reload turns buffering back on.
 */
package com.welvovex.android

import android.graphics.Color
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.welvovex.android.services.FacebookService
import com.welvovex.android.services.GoogleService
import com.welvovex.android.services.NotifyService
import com.welvovex.android.services.PaiqService
import org.json.JSONObject

class Bridge(private val webView: PaiqWebView, private val mainActivity: MainActivity) {

    /**
     * True from paiq_start until the next reload; while false, callJs queues script instead of
     * running it.
     */
    var running: Boolean = false
    private val TAG = Bridge::class.simpleName
    private val jsBuffer: MutableList<String> = mutableListOf()

    @Synchronized
    fun callJs(vararg args: Any?) {
        // Gson writes the varargs as a JSON array, and dropping its brackets leaves an argument
        // list: callJs("setAppActive", true) gives ["setAppActive",true], then
        // nativeCallback("setAppActive",true);, and no arguments give nativeCallback();.
        var json = Gson().toJson(args)
        json = json.substring(1, json.length - 1);
        val jsCode = "nativeCallback($json);"

        if (running) {
            executeJsCall(jsCode)
        } else {
            jsBuffer.add(jsCode);
        }
    }

    /**
     * Callers may be on any thread, including the WebView's interface thread, so the script is
     * posted to the UI thread before WebView.loadUrl runs.
     */
    private fun executeJsCall(jsCode: String) {
        mainActivity.runOnUiThread {
            webView.loadUrl("javascript:$jsCode")
        }
    }

    // paiq //

    @JavascriptInterface
    @Synchronized
    fun paiq_start() {
        // Set before the replay so later calls, including the one at the end, go straight to the
        // page; the lock held here makes concurrent callJs calls wait until the replay is done.
        running = true
        mainActivity.finishLoading()
        for (jsCode in jsBuffer) {
            executeJsCall(jsCode)
        }
        jsBuffer.clear()
        callJs("setAppActive", true)
    }

    @JavascriptInterface
    fun paiq_finish() {
        mainActivity.closeApp()
    }

    @JavascriptInterface
    fun paiq_reload() {
        running = false
        mainActivity.startLoading()
    }

    @JavascriptInterface
    fun paiq_setCookie(cookie: String) {
        getPaiqService().setCookie(cookie)
    }

    @JavascriptInterface
    fun paiq_getDiagnosticData() {
        getPaiqService().requestDiagnosticData()
    }

    @JavascriptInterface
    fun paiq_intent(action: String, jsonObj: String) {
        getPaiqService().intent(action, JSONObject(jsonObj))
    }

    @JavascriptInterface
    fun paiq_requestPermission(name: String, permissionCb: String) {
        getPaiqService().requestPermission(name, permissionCb)
    }

    @JavascriptInterface
    fun paiq_setMainColour(colour: String) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        getPaiqService().setMainColour(Color.parseColor(colour))
    }

    @JavascriptInterface
    fun paiq_setTitleColour(colour: String) {
        getPaiqService().setTitleColour(Color.parseColor(colour))
    }

    @JavascriptInterface
    fun paiq_share(text: String, subject: String, url: String) {
        getPaiqService().share(text, subject, url)
    }

    @JavascriptInterface
    fun paiq_review() {
        getPaiqService().review()
    }

    // services //

    companion object {

        private fun getPaiqService(): PaiqService {
            return ServiceManager.getService("paiq") as PaiqService;
        }

        private fun getFacebookService(): FacebookService {
            return ServiceManager.getService("facebook") as FacebookService;
        }

        private fun getGoogleService(): GoogleService {
            return ServiceManager.getService("google") as GoogleService;
        }

        private fun getNotifyService(): NotifyService {
            return ServiceManager.getService("notify") as NotifyService;
        }
    }

    // facebook //

    @JavascriptInterface
    fun facebook_getToken(reset: Boolean) {
        getFacebookService().requestToken()
    }

    @JavascriptInterface
    fun facebook_logout() {
        getFacebookService().logout()
    }

    // google //

    @JavascriptInterface
    fun google_getToken(cb: String) {
        getGoogleService().requestToken(cb)
    }

    // notify //

    @JavascriptInterface
    fun notify_requestToken() {
        getNotifyService().requestToken()
    }

    @JavascriptInterface
    fun notify_createChannels(channelsJson: String) {
        getNotifyService().createChannels(channelsJson)
    }
}
