/*
 * Reads the logged-in launch count from the SystemData map held by CommonInit.dataManager and
 * parses it as an Int. Any failure is reported through CommonInit.util and gives 0.
 */
package com.melvero.common.module

import android.text.TextUtils
import com.melvero.common.CommonInit
import com.melvero.common.exception.InvalidActionException

class CommonUtility {
    companion object {
        @JvmStatic
        fun getLoggedInAppLaunchCount(): Int {
            var loggedInAppLaunchCount: String
            return try {
                loggedInAppLaunchCount =
                        "${(CommonInit.dataManager.get("SystemData") as Map<*, *>).get(
                            "loggedInAppLaunchCount"
                        )}"
                if (TextUtils.isEmpty(loggedInAppLaunchCount)) {
                    loggedInAppLaunchCount = "0"
                }
                // A missing key interpolates to the text "null". That passes the empty check but
                // throws here, so the catch returns 0. A stored "12" parses to 12.
                loggedInAppLaunchCount.toInt()
            } catch (e: Exception) {
                CommonInit.util.reportFirebaseException(
                    InvalidActionException(
                        "getLoggedInAppLaunchCount",
                        e
                    )
                )
                0
            }
        }

    }
}
