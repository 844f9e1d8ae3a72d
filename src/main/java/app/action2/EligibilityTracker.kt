/*
 * Tracks which list positions were held back by a preference's verification flags and ties actions
 * to app events. verifyPreference finds the preference by id in the stored UserData preferences.
 * If any verification flag is true, it records the position and returns false, and the next call
 * for that position removes the record and returns true. registerVerificationEvents makes the
 * EligibilityVerified event run the given action and makes BackEvent clear EligibilityVerified.
 */
package app.action2

import com.quaridor.ccmd.ui.ActionDispatcher
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask

abstract class EligibilityTracker {
    class ClearVerifiedEventTask : EventTask {
        override fun onEvent() {
            EventManager.clearEvent("EligibilityVerified")
        }
    }

    class ActionEventTask(private val action: ActionDispatcher) : EventTask {
        override fun onEvent() {
            action.execute(null)
        }
    }

    companion object {
        /**
         * Holds positions passed to verifyPreference; it is process-wide and has no locking.
         */
        private val verifiedPreferenceIds = HashSet<Int>()

        fun getVerifiedPreferenceIds(): HashSet<Int> {
            return this.verifiedPreferenceIds
        }

        // Returns false and remembers the position when the preference has a set verification flag;
        // a remembered position is consumed (and passes) on the next call.
        fun verifyPreference(position: Int, preferenceId: String): Boolean {
            if (getVerifiedPreferenceIds().contains(position)) {
                getVerifiedPreferenceIds().remove(position)
                return true
            }
            val dataStore = DataStore.getInstance()
            val userData = dataStore.getData("UserData")
            val list = userData.getList("preferences")
            for (item: Any? in list) {
                // Each preference entry must be a JsonData; any other type throws
                // ClassCastException.
                val preference = item as JsonData
                if (preference.getStringOrEmpty("id") == preferenceId) {
                    if (!preference.hasKey("verification")) {
                        // A matching preference with no verification object passes at once.
                        return true
                    }
                    val verification = preference.getObject("verification")
                    val keys: Iterator<*> = verification.keys()
                    while (true) {
                        if (!keys.hasNext()) {
                            break
                        }
                        // The first true flag decides: {"email":false,"phone":true} stores the
                        // position and returns false.
                        if (verification.getBoolean(keys.next().toString())) {
                            getVerifiedPreferenceIds().add(position)
                            return false
                        }
                    }
                }
            }
            // Unknown ids and matching preferences whose flags are all false pass.
            return true
        }

        fun registerVerificationEvents(action: ActionDispatcher) {
            EventManager.addEventTask("EligibilityVerified", ActionEventTask(action))
            EventManager.addEventTask("BackEvent", ClearVerifiedEventTask())
        }
    }
}
