/*
 * Sends the ZipLineActivateStorePump command with the action's load data and a new
 * ZiplineResponseHandler, then returns the load data fetched again from the action.
 */
package app.zipline;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;

import app.member.tasks.ZipLineCommandSender;

import app.ralrero.ZiplineResponseHandler;

import app.action2.JsonData;

public final class StorePumpActivator extends ZipLineCommandSender {
    public final JsonData activateStorePump(ActionDispatcher action) {
        CcmdActivity activity = action.getActivity();
        JsonData loadData = action.getLoadData();
        sendCommand(activity, "ZipLineActivateStorePump", loadData, new ZiplineResponseHandler());

        JsonData result = action.getLoadData();
        return result;
    }
}
