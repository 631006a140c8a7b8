/*
 * Gives the app two helpers: a fire-and-forget HTTP GET on its own thread, and a pass over picked
 * file URIs that swaps each oversized image for a scaled copy in the cache directory. The image
 * path reads only the bounds first, so a file at or under the limit is never decoded in full and
 * keeps its original URI.
 */
package com.welvovex.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class Util(private val context: Context) {

    private val TAG = Util::class.simpleName

    /**
     * Sends a GET to url off the main thread; a failed request is only logged.
     */
    fun openLink(url: String) {
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // Reading responseCode is what sends the request and waits for the answer;
                // openConnection alone does not connect.
                Log.d(TAG, "$url answered ${connection.responseCode}")
                connection.disconnect()
            } catch (e: IOException) {
                Log.w(TAG, "Failed to open $url: $e")
            }
        }.start()
    }

    /**
     * Images longer than maxSize on either side are scaled down to it into the cache directory;
     * other files come back unchanged.
     */
    fun resizeImages(uris: Array<Uri>, maxSize: Int): Array<Uri> {
        // Keeps order and length: item i of the result belongs to uris[i].
        return uris.map { resizeImage(it, maxSize) }.toTypedArray()
    }

    private fun resizeImage(uri: Uri, maxSize: Int): Uri {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A file that is not an image leaves outWidth and outHeight at -1.
        val longer = maxOf(bounds.outWidth, bounds.outHeight)
        if (longer <= maxSize) return uri

        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return uri
        // Example: 4000x2000 with maxSize 2048 gives scale 0.512, so the copy is 2048x1024.
        val scale = maxSize.toDouble() / longer
        val resized = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.width * scale).toInt(), Math.round(bitmap.height * scale).toInt(), true)
        // Only PNG stays PNG; every other image type is written as JPEG at quality 90.
        val png = bounds.outMimeType == "image/png"
        val file = File.createTempFile("upload", if (png) ".png" else ".jpg", context.cacheDir)
        file.outputStream().use {
            resized.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
        }
        return Uri.fromFile(file)
    }
}
