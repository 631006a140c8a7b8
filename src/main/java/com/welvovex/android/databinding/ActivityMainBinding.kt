/*
 * Inflates the main layout, whose root is cast directly to PaiqWebView, and exposes that view as
 * root; no parent is given, so nothing is attached.
 */
package com.welvovex.android.databinding

import android.view.LayoutInflater
import com.welvovex.android.PaiqWebView
import com.welvovex.android.R

// View binding of layout/activity_main.xml, written as the build would generate it.
class ActivityMainBinding private constructor(val root: PaiqWebView) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            return ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as PaiqWebView)
        }
    }
}
