package com.welvovex.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's WebView keeps only the last URL; this keeps all of them in order, so a test reads
 * what the page got: its own URL and each javascript: call that the Bridge loads.
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    /**
     * Every URL in call order, page loads and javascript: calls alike; tests may clear it.
     */
    val loaded = mutableListOf<String>()

    @Implementation
    public override fun loadUrl(url: String) {
        loaded.add(url)
        // As in a real WebView, a javascript: URL runs in the page and does not navigate.
        if (!url.startsWith("javascript:")) super.loadUrl(url)
    }
}

/**
 * Reads the record kept by this WebView's PageShadow, so it works only where that shadow is in
 * use.
 */
val WebView.loaded: MutableList<String>
    get() = Shadow.extract<PageShadow>(this).loaded

/** The arguments of each nativeCallback that reached the page, e.g. "setAppActive",true */
val WebView.calls: List<String>
    get() = loaded.filter { it.startsWith("javascript:") }
        .map { it.removePrefix("javascript:nativeCallback(").removeSuffix(");") }

/** Starts the manifest's launcher activity, as Android does when the app is launched. */
fun startLauncher(): SplashActivity {
    val app = RuntimeEnvironment.getApplication()
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // setup() drives the activity through create, start, resume and visible, as a launch would.
    return Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
}

fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * The WebView found by id in the activity's layout, typed as PaiqWebView.
 */
val MainActivity.webView: PaiqWebView
    get() = findViewById(R.id.webView)

/** The object that the page calls as App. */
val MainActivity.app: Bridge
    get() = Shadows.shadowOf(webView).getJavascriptInterface("App") as Bridge

/** A request as the WebView hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Waits up to 10 s for what a library does on its own threads, running the main looper between. */
fun waitFor(done: () -> Boolean) {
    // 100 tries 100 ms apart give the 10 s limit; idling the main looper lets results posted back
    // from other threads run.
    for (i in 1..100) {
        if (done()) return
        Thread.sleep(100)
        Shadows.shadowOf(Looper.getMainLooper()).idle()
    }
    // One last check, so a timeout fails the test.
    assertTrue(done())
}

/** Answers the pending permission request as the system's dialog does, with [answer] for each. */
fun MainActivity.answerPermissions(answer: Int) {
    // Requesting permissions starts the system's request activity for result; its intent names the
    // permissions asked.
    val asked = Shadows.shadowOf(this).nextStartedActivityForResult.intent
    val names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // One answer per asked name: two names with PERMISSION_DENIED give [DENIED, DENIED].
    val result = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { answer })
    // Delivered as the result of the very intent that asked.
    Shadows.shadowOf(this).receiveResult(asked, Activity.RESULT_OK, result)
}
