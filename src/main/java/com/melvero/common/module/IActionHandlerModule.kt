/*
 * Lets a module expose, through one getter, the handler that runs its commands.
 */
package com.melvero.common.module

import com.melvero.common.action.IActionHandler

/**
 * A module whose commands are run by its own action handler.
 */
interface IActionHandlerModule {
    fun getActionHandler(): IActionHandler
}
