/*
 * Runs when its trigger fires and asks the shared util's application context to publish the
 * current notification permission state.
 */
package com.melvero.notifications

import com.melvero.common.CommonInit
import com.melvero.common.event.EventTask

/**
 * Queued under "triggerStatusCheck" by the settings dialog; publishes the notification permission
 * as it is after the user returns from the settings screen.
 */
class TriggerStatusCheckEvent : EventTask {
    override fun onEvent() {
        CommonInit.util.applicationContext.triggerNotificationPermissionChange()
    }
}
