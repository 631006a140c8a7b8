/*
 * Tests the WebChromeClient of MainActivity's WebView: file choosing and media permission
 * requests. A file chooser starts an activity for result with the accepted MIME types;
 * FileChooserShadow turns its result into URIs, large images are scaled down, and the page's
 * ValueCallback gets the list. Media requests map WebView resources onto Android permissions, ask
 * the system only for what is missing, then grant or deny the whole request.
 */
package com.welvovex.android

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Robolectric has no WebView provider, whose part parseResult is: this gives it as the WebView
 * does, the chosen files from the result's clip data, else its data URI.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            // A cancelled chooser, or a result without data, gives null.
            if (resultCode != Activity.RESULT_OK || data == null) return null
            // Clip data wins over the data URI: a multi-pick result holding both yields the clip's
            // items only.
            val clip = data.clipData ?: return data.data?.let { arrayOf(it) }
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileChooserShadow::class])
class WebChromeTest {

    private class Chooser : WebChromeClient.FileChooserParams() {
        /**
         * Multiple selection with two accepted types; createIntent supplies the intent the app
         * starts.
         */
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*", "text/plain")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        /**
         * What the client granted; it stays empty until the client answers.
         */
        val granted = mutableListOf<String>()
        var denied = false
        override fun getOrigin() = Uri.parse("http://localhost:8089")
        override fun getResources() = wanted
        // As the WebView's, a request takes one answer; a second one throws.
        override fun grant(resources: Array<String>) {
            check(granted.isEmpty() && !denied)
            granted += resources
        }
        override fun deny() {
            check(granted.isEmpty() && !denied)
            denied = true
        }
    }

    private fun image(main: MainActivity, name: String, width: Int, height: Int): Uri {
        val file = File(main.filesDir, name)
        // A blank bitmap saved as PNG, so only its dimensions matter.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun size(main: MainActivity, uri: Uri): Pair<Int, Int> {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // Bounds only: reads width and height without decoding pixels.
        main.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        return bounds.outWidth to bounds.outHeight
    }

    @Test
    fun chosenFilesAreResizedAndHandedToThePage() {
        val main = startMain().get()
        val answers = LinkedBlockingQueue<List<Uri>>()
        // Maps a null answer to an empty list, so a cancel is seen as [] rather than as no element
        // at all.
        val callback = ValueCallback<Array<Uri>?> { answers.add(it?.toList() ?: emptyList()) }
        val client = shadowOf(main.webView).webChromeClient

        client.onShowFileChooser(main.webView, callback, Chooser())
        var chooser = shadowOf(main).nextStartedActivityForResult
        // The accept types reach the chooser intent as EXTRA_MIME_TYPES.
        assertArrayEquals(arrayOf("image/*", "text/plain"), chooser.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        // Cancel still answers the callback, with null.
        assertEquals(emptyList<Uri>(), answers.poll(1, TimeUnit.SECONDS))

        val large = image(main, "large.png", 4000, 2000)
        val small = image(main, "small.png", 300, 200)
        val text = Uri.fromFile(File(main.filesDir, "notes.txt").apply { writeText("notes") })
        client.onShowFileChooser(main.webView, callback, Chooser())
        chooser = shadowOf(main).nextStartedActivityForResult
        // The data URI repeats the first clip item; parseResult ignores it in favour of the clip,
        // so three URIs come back.
        val picked = Intent().setData(large)
        picked.clipData = ClipData.newRawUri(null, large).apply {
            addItem(ClipData.Item(small))
            addItem(ClipData.Item(text))
        }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, picked)
        // Waits up to 10 s for the answer.
        val uploaded = answers.poll(10, TimeUnit.SECONDS)!!
        // 4000x2000 is scaled by 2048/4000 = 0.512 to 2048x1024 and handed over as a new URI.
        assertEquals(2048 to 1024, size(main, uploaded[0]))
        // Images within the limit and non-images keep their original URIs, in order.
        assertEquals(listOf(small, text), uploaded.drop(1))
    }

    @Test
    fun mediaRequestsGrantHeldPermissionsAndAskForMissingOnes() {
        val main = startMain().get()
        val client = shadowOf(main.webView).webChromeClient
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)

        val other = Request(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        // A resource other than camera or microphone is neither granted nor asked about.
        client.onPermissionRequest(other)
        assertEquals(emptyList<String>(), other.granted)
        assertNull(shadowOf(main).lastRequestedPermission)

        for ((answer, granted) in listOf(PackageManager.PERMISSION_GRANTED to true, PackageManager.PERMISSION_DENIED to false)) {
            // Audio appears twice and the camera is already held, so only RECORD_AUDIO is asked,
            // once.
            val request = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            client.onPermissionRequest(request)
            // Nothing is granted while the system dialog is pending.
            assertEquals(emptyList<String>(), request.granted)
            val asked = shadowOf(main).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            main.answerPermissions(answer)
            // On grant the whole resource array, duplicate included, goes to grant; on denial deny
            // is called instead.
            assertEquals(granted, request.granted.size == 3)
            assertEquals(!granted, request.denied)
        }

        shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val both = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        client.onPermissionRequest(both)
        // With both permissions held the request is granted at once, in the order it asked.
        assertEquals(both.resources.toList(), both.granted)
    }
}
