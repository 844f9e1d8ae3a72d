package com.melvero.common.action

import android.app.Activity
import z7.l_2

/**
 * Both calls take the same arguments and may return null instead of a result map.
 */
interface IActionHandler {
    fun executeApiAction(params: MutableMap<String, Any?>, data: MutableMap<String, Any?>, context: l_2, activity: Activity): MutableMap<String, Any?>?

    fun executeCommand(params: MutableMap<String, Any?>, data: MutableMap<String, Any?>, context: l_2, activity: Activity): MutableMap<String, Any?>?
}
