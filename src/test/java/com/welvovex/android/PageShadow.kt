package com.welvovex.android

import android.webkit.WebView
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
    val loaded = mutableListOf<String>()

    @Implementation
    public override fun loadUrl(url: String) {
        loaded.add(url)
        super.loadUrl(url)
    }
}

val WebView.loaded: MutableList<String>
    get() = Shadow.extract<PageShadow>(this).loaded

/** The arguments of each nativeCallback that reached the page, e.g. "setAppActive",true */
val WebView.calls: List<String>
    get() = loaded.filter { it.startsWith("javascript:") }
        .map { it.removePrefix("javascript:nativeCallback(").removeSuffix(");") }
