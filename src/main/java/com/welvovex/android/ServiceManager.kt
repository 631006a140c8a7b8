/*
 * Keeps the app's services under string ids and forwards init, start and activity results to each
 * of them, so callers can treat the whole set as one ServiceInterface. init must come first, since
 * it fills the map that the other calls read. HashMap iteration sets no fixed order between
 * services.
 */
package com.welvovex.android

import android.content.Intent
import com.welvovex.android.services.FacebookService
import com.welvovex.android.services.GoogleService
import com.welvovex.android.services.NotifyService
import com.welvovex.android.services.PaiqService
import com.welvovex.android.services.ServiceInterface

object ServiceManager: ServiceInterface {
    val TAG = ServiceManager::class.simpleName

    var services = HashMap<String, ServiceInterface>()

    override fun init(activity: MainActivity, bridge: Bridge) {

        services["paiq"] = PaiqService()
        services["notify"] = NotifyService()
        services["facebook"] = FacebookService()
        services["google"] = GoogleService()

        for (service in services) {
            service.value.init(activity, bridge)
        }
    }

    override fun start() {
        for (service in services) {
            service.value.start()
        }
    }

    /**
     * Returns null for an unknown id, or when init has not yet run.
     */
    fun getService(id: String): ServiceInterface? {
        return services[id]
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        for (service in services) {
            service.value.onActivityResult(requestCode, resultCode, intent)
        }
    }

}
