/*
 * A single callback with no arguments or result, so a task must carry any state it needs itself.
 */
package com.melvero.common.event

/**
 * A task registered with EventManager under a trigger name; onEvent runs when the trigger fires.
 */
interface EventTask {
    fun onEvent()
}
