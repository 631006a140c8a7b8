/*
 * Sets up a WebView for the site held in R.string.site_url, exposes bridge to page scripts as App,
 * and routes the page's file picks and camera or microphone requests through activity result
 * launchers of the hosting MainActivity. create() does all of this wiring and must run once, and
 * its registerForActivityResult calls must happen before the activity reaches STARTED, as AndroidX
 * requires. uploadMessage carries the pending file callback from onShowFileChooser to the file
 * launcher's result. permissionListener carries the pending PermissionRequest from
 * onPermissionRequest to permissionCallback. reloadPage() reruns the current URL at any time after
 * creation.
 */
package com.welvovex.android

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class PaiqWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {

    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private var permissionListener: PermissionListener? = null
    val TAG = PaiqWebView::class.simpleName
    /**
     * Any context other than a MainActivity makes this cast throw, so the view can only be
     * inflated inside one.
     */
    val mainActivity = context as MainActivity
    var bridge = Bridge(this, mainActivity)
    /**
     * Only one file chooser callback is kept, so a second chooser opened before the first result
     * replaces it.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    var permissionCallback: ActivityResultCallback<Map<String, Boolean>>? = null

    fun create(path: String) {
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = false
        settings.useWideViewPort = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.userAgentString =
            "PaiqApp/3.1.9 (Android Version/${Build.VERSION.RELEASE}; ${Build.MODEL}) ${settings.userAgentString}"
        addJavascriptInterface(bridge, "App")
        val site_url = resources.getString(R.string.site_url)
        // No separator is added, so path must continue exactly where site_url ends. A path that
        // would move the URL off site_url's host is dropped.
        val url = "${site_url}${path}".takeIf { Uri.parse(it).authority == Uri.parse(site_url).authority } ?: site_url
        webViewClient = PaiqWebViewClient(mainActivity)

        val openFileLauncher =
            mainActivity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode != RESULT_OK) {
                    // A cancelled or failed picker reports no files to the page.
                    uploadMessage?.onReceiveValue(null);
                    return@registerForActivityResult;
                }

                //  return results from the file chooser
                val results =
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)

                // The result callback runs on the main thread, so the file processing is moved to
                // a worker thread.
                Thread {

                    if(results == null) {
                        // OK without a chosen file is answered as a cancel.
                        uploadMessage?.onReceiveValue(null);
                        uploadMessage = null;
                        return@Thread;
                    }

                    var returnedSet = results;
                    // The picked files go through Util.resizeImages with 2048 only on API 26 and
                    // above, and its result is sent instead. Older devices get the picked Uris
                    // unchanged.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        val util = Util(mainActivity)
                        returnedSet = util.resizeImages(results, 2048)
                    }

                    uploadMessage?.onReceiveValue(returnedSet);
                    uploadMessage = null;
                }.start();
            }

        this.permissionCallback =
            ActivityResultCallback {
                if(permissionListener != null){
                    var isGranted: Boolean = true

                    // isGranted stays true only if every permission in the result map was granted,
                    // and an empty map leaves it true.
                    for(i in it){
                        if(!i.value) isGranted = false
                    }
                    permissionListener!!.onPermissionSelect(isGranted)
                }
            }
        permissionLauncher = mainActivity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            permissionCallback!!
        )

        webChromeClient = object : WebChromeClient() {

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams
            ): Boolean {

                // The intent comes from the page's file input, and the accept types are also added
                // as EXTRA_MIME_TYPES.
                val intent: Intent = fileChooserParams.createIntent()
                if (fileChooserParams.getAcceptTypes() != null) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes())
                }

                uploadMessage = filePathCallback
                openFileLauncher.launch(intent)

                // Returning true tells the WebView that the app owns this chooser and will answer
                // filePathCallback later.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Below API 23 there are no runtime permissions, so every requested resource is
                // granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // Not needed, grant without modal dialog
                    mainActivity.runOnUiThread {
                        request.grant(request.resources)
                    }
                } else {
                    // For example, a request for audio and video with RECORD_AUDIO held and CAMERA
                    // missing gives grantedList [audio] and deniedList [CAMERA], and the dialog
                    // below asks only for CAMERA.
                    val deniedList = ArrayList<String>()
                    val grantedList = ArrayList<String>()
                    for (requestedResource in request.resources) {
                        var androidPermission: String? = null
                        // Only audio and video capture map to an Android permission. Other
                        // resource types are neither checked nor listed, and they are granted only
                        // through the dialog path below, which grants request.resources as a
                        // whole.
                        when (requestedResource) {
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> androidPermission =
                                Manifest.permission.RECORD_AUDIO
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> androidPermission =
                                Manifest.permission.CAMERA
                        }
                        if (androidPermission != null) {
                            if (ContextCompat.checkSelfPermission(
                                    mainActivity,
                                    androidPermission
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                // Resources whose permission is already held are granted
                                // together below, as a request takes only one answer.
                                grantedList.add(requestedResource)
                            } else {
                                // The check keeps a permission from being asked twice when the
                                // same resource appears more than once.
                                if (!deniedList.contains(androidPermission)) deniedList.add(
                                    androidPermission
                                )
                            }
                        }
                    }

                    // Nothing is left to ask for, so no dialog is shown: the held resources are
                    // granted, or the request is denied when none is.
                    if (deniedList.isEmpty()) {
                        mainActivity.runOnUiThread {
                            if (grantedList.isEmpty()) request.deny()
                            else request.grant(grantedList.toTypedArray())
                        }
                        return
                    }

                    // The listener holds this request until the dialog answers. A newer request
                    // replaces it, so only the latest request is answered.
                    permissionListener = object : PermissionListener {
                        override fun onPermissionSelect(isGranted: Boolean) {
                            if(isGranted){
                                Log.i("Permission: ", "Granted")
                                // On success the whole original request is granted, including
                                // resources whose permission was already held.
                                request.grant(request.resources)
                            }else{
                                Log.i("Permission: ", "Denied")
                                request.deny()
                            }
                        }
                    }

                    permissionLauncher.launch(deniedList.toTypedArray())
                }
            }
        }
        loadUrl(url)
    }

    interface PermissionListener {
        fun onPermissionSelect(isGranted: Boolean)
    }

    fun reloadPage() {
        // Posting runs the reload on the view's UI thread, whatever thread calls reloadPage().
        post(Runnable {
            this.stopLoading()
            // Before any page has loaded, url is null and site_url is used instead.
            var url: String = if (this.url != null) this.url!!
                else
                    resources.getString(R.string.site_url)
            this.loadUrl("about:blank")
            this.loadUrl(url)
        })
    }

}
