/*
 * Contract for services: init hands over the activity and bridge, start runs setup, and
 * onActivityResult takes activity results.
 */
package com.welvovex.android.services

import android.content.Intent
import com.welvovex.android.Bridge
import com.welvovex.android.MainActivity

interface ServiceInterface {
    fun init(activity: MainActivity, bridge: Bridge)
    fun start()
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?)
}
