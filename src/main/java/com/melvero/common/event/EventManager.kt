/*
 * Holds a process-wide registry of event tasks keyed by trigger string; executing a trigger runs
 * its tasks once and drops them.
 */
package com.melvero.common.event

object EventManager {

    private val eventMap = mutableMapOf<String,MutableList<EventTask>>()

    @JvmStatic
    @JvmOverloads
    fun addEventTask(trigger: String, eventTask: EventTask, append : Boolean = true){
        // With append false, any existing list for the trigger is replaced by one holding only
        // this task.
        if (!append || !eventMap.containsKey(trigger)) {
            eventMap[trigger] = mutableListOf(eventTask)
        } else {
            eventMap[trigger]?.add(eventTask)
        }
    }
    @JvmStatic
    fun clearEvent(trigger: String) {
        eventMap.remove(trigger)
    }
    @JvmStatic
    fun clearEvents() {
        eventMap.clear()
    }
    @JvmStatic
    fun executeEvent(currentTrigger: String) {
        if (eventMap.containsKey(currentTrigger)) {
            val tmp = eventMap[currentTrigger]
            // Removing the list first means a task that re-registers this trigger during onEvent
            // lands in a fresh list for the next call.
            eventMap.remove(currentTrigger)
            tmp?.forEach {it.onEvent()}
        }
    }
}
