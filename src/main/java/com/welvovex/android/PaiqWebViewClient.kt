/*
 * Decides which navigations stay in the WebView, cancels loads that hit certificate errors, and
 * reacts to failed page loads. Any URL starting with site_url loads in place, and every other URL
 * is offered to the system as an ACTION_VIEW intent. A certificate error always cancels the load
 * and shows a dialog that has only a cancel button. A main-frame load error calls
 * mainActivity.startLoading().
 */
package com.welvovex.android

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PaiqWebViewClient(val mainActivity: MainActivity) : WebViewClient() {

    private val TAG = PaiqWebViewClient::class.simpleName

    private fun isPaiqUrl(url: String) : Boolean {
        return url.startsWith(mainActivity.getString(R.string.site_url))
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return if (isPaiqUrl(request?.url.toString())) {
            false
        } else {
            // Otherwise allow the OS to handle it
            val intent = Intent (Intent.ACTION_VIEW)
            intent.data = Uri.parse(request?.url.toString())
            try {
                mainActivity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No installed app handles this link, so it is not opened.
            }
            // true is returned even when no app opened the link, so the WebView never loads
            // outside URLs itself.
            true
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler,
        error: SslError?
    ) {
        // The load is cancelled before the dialog appears, so the user cannot choose to continue.
        handler.cancel()
        mainActivity.runOnUiThread() {
            val dialog = AlertDialog.Builder(mainActivity)
            dialog.setMessage(R.string.notification_error_ssl_cert_invalid)
            dialog.setNegativeButton(mainActivity.getString(R.string.cancel)) { dialog, which ->
                dialog.dismiss()
            }
            val alert: AlertDialog = dialog.create()
            alert.window?.setType(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW)
            alert.show()
            val window: Window? = alert.window
            window?.setGravity(Gravity.TOP);
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "error code:${error?.errorCode}")
        }

        // Errors on images, scripts and other subresources do not reach startLoading(). Only a
        // failed main page does.
        if (request?.isForMainFrame == true) {
            mainActivity.startLoading()
        }

        super.onReceivedError(view, request, error)

    }

}
