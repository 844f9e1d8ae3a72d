/*
 * A base class whose helpers let subclasses send commands and read stored strings without touching
 * the singletons themselves.
 */
package app.member.tasks

import app.action2.DataLoader2
import app.action2.DataStore
import app.action2.JsonData
import com.melvero.common.data.DataLoadHelperInterface
import com.quaridor.ccmd.ui.CcmdActivity

/**
 * Base of the ZipLine and member command handlers: sends a command through DataLoader2 with the
 * given helper, and reads stored values by dotted path.
 */
open class ZipLineCommandSender {

    fun sendCommand(activity: CcmdActivity?, cmd: String, loadData: JsonData, dataLoadHelper: DataLoadHelperInterface) {
        DataLoader2.getInstance().load(activity, cmd, loadData, dataLoadHelper)
    }

    fun getStoredValue(key: String): String {
        // A null from the store becomes an empty string, so callers cannot tell a missing value
        // from a stored empty one.
        return DataStore.getInstance().getString(key) ?: ""
    }
}
