/*
 * Contract for running actions: each method takes parameter and data maps, a string callback and
 * an Activity, returning an optional map.
 */
package com.melvero.common.action

import android.app.Activity

interface IActionHandler {
    fun executeApiAction(params: MutableMap<String, Any?>, data: MutableMap<String, Any?>, context: (String) -> Unit, activity: Activity): MutableMap<String, Any?>?

    fun executeCommand(params: MutableMap<String, Any?>, data: MutableMap<String, Any?>, context: (String) -> Unit, activity: Activity): MutableMap<String, Any?>?
}
