package com.welvovex.android.services

import android.content.Intent
import com.welvovex.android.Bridge
import com.welvovex.android.MainActivity

// Base class for all other services.
// Services can be launched using start() method.
//
// Each service has access to mainActivity and bridge, which allows to send data to UI
//
open class BaseService: ServiceInterface {
    /**
     * Set only by init(); reading mainActivity or bridge before init() has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainActivity: MainActivity
    lateinit var bridge: Bridge

    override fun init(activity: MainActivity, bridge: Bridge) {
        mainActivity = activity
        this.bridge = bridge
    }

    override fun start() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    }
}
