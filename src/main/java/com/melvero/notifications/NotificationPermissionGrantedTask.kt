/*
 * Event task for the available trigger: it unregisters that event and then runs the supplied
 * callback.
 */
package com.melvero.notifications

import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

class NotificationPermissionGrantedTask(private val setActionStatus: () -> Unit): EventTask {
    override fun onEvent() {
        EventManager.clearEvent(NOTIFICATION_PERMISSION_TRIGGER_AVAILABLE)
        setActionStatus()
    }
}
