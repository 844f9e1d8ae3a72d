/*
 * Registers the notification module with the app's module system as both a permission module and
 * an action-handler module. It hands out NotificationActionHandler for commands. It sends
 * permission results with request code 999 to onNotificationPermissionResult. Each time the Ccmd
 * activity resumes, it fires triggerStatusCheck, which runs the tasks queued when the user was
 * sent to notification settings.
 */
package com.melvero.notifications

import android.app.Activity
import android.content.Context
import com.melvero.common.action.IActionHandler
import com.melvero.common.event.EventManager
import com.melvero.common.module.IActionHandlerModule
import com.melvero.common.module.IPermissionModule
import com.melvero.common.module.Module

class PermissionNotificationInit: Module(), IPermissionModule, IActionHandlerModule {
	override fun isPermission(): Boolean {
		return true
	}

	override fun clearDataOnLogout() {

	}

	override fun clearDataOnOnboarding() {

	}

	override fun hasInit(): Boolean {
		return false
	}

	override fun updateDataOnStart(context: Context) {

	}

	override fun onCcmdActivityStart(context: Context) {

	}

	override fun onCcmdActivityResume(context: Context) {
		EventManager.executeEvent("triggerStatusCheck")
	}

	override fun onSplashActivityResume(context: Context) {

	}

	override fun writeModuleVersion() {
		writeModuleVersion("CCMDNotifications", "2.1.1")
	}

	override fun isThisPermissionResult(requestCode: Int): Boolean {
		return isNotificationPermissionResult(requestCode)
	}

	override fun Activity.onThisPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		onNotificationPermissionResult(requestCode, permissions, grantResults)
	}

	override fun hasActionHandler(): Boolean {
		return true
	}

	override fun getActionHandler(): IActionHandler {
		// The companion object itself implements IActionHandler, so the class name serves as the
		// instance.
		return NotificationActionHandler
	}
}
