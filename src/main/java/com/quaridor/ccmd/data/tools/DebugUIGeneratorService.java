/*
 * Starts a background IntentService job for a repository type and remote URL.
 * startActionFetchContent packs both values into an explicit Intent carrying the generate action,
 * and onHandleIntent unpacks them on the service's worker thread and passes them to
 * handleActionGenerateDebugUI, which walks the entries of the shared DataStore cache.
 */
package com.quaridor.ccmd.data.tools;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.Map;

import app.action2.DataStore;
import app.action2.JsonData;

public class DebugUIGeneratorService extends IntentService {
    public static final String BROADCAST_ACTION_FINISHED_DEBUG_UI = "com.quaridor.ccmd.data.action.FINISHED_DEBUG_UI";
    public static final String FETCH_COMPLETED = "Completed";
    public static final String FETCH_IN_PROGRESS = "InProgress";
    public static final String PREF_FETCH_PROJECT_DATA_STATUS = "FetchProjectDataStatus";
    public static final String PREF_PROJECT_DATA = "projectData";
    public static final String PREF_PROJECT_DATA_CHANGED = "projectDataChanged";
    public static final String PREF_PROJECT_MODIFICATION_DATE = "projectModificationDate";
    public static final String REPO_TYPE_LOCAL = "RepoTypeLocal";
    public static final String REPO_TYPE_REMOTE = "RepoTypeRemote";
    private static final String TAG = "DebugUIGeneratorService";
    /**
     * onHandleIntent acts only on intents carrying this action and these extras, so callers go
     * through startActionFetchContent.
     */
    private static final String ACTION_GENERATE_DEBUG_UI = "com.quaridor.ccmd.data.action.GENERATE_DEBUG_UI";
    private static final String EXTRA_REPO_TYPE = "com.quaridor.ccmd.data.extra.REPO_TYPE";
    private static final String EXTRA_REMOTE_URL = "com.quaridor.ccmd.data.extra.REMOTE_URL";
    /**
     * Overwritten on every startActionFetchContent call, so it holds the most recent caller's
     * Context.
     */
    private static Context mContext;

    public DebugUIGeneratorService() {
        super("DebugUIGeneratorService");
    }

    /**
     * Builds an explicit Intent that targets this service, sets the generate action and both
     * extras, and starts it; a null repoType or remoteUrl reaches the handler as null.
     */
    public static void startActionFetchContent(Context context, String repoType, String remoteUrl) {
        mContext = context;
        String str = "0";
        int parseInt = Integer.parseInt("0");
        Intent intent = null;
        int step;
        String nextState;
        Intent newIntent;
        if (parseInt != 0) {
            step = 12;
            nextState = "0";
            newIntent = null;
        } else {
            newIntent = new Intent(context, DebugUIGeneratorService.class);
            nextState = "41";
            step = 8;
        }
        int extraStep;
        if (step != 0) {
            newIntent.setAction(ACTION_GENERATE_DEBUG_UI);
            extraStep = 0;
            intent = newIntent;
        } else {
            extraStep = step + 8;
            str = nextState;
        }
        if (Integer.parseInt(str) != 0) {
            extraStep += 11;
        } else {
            intent.putExtra(EXTRA_REPO_TYPE, repoType);
            extraStep += 5;
        }
        if (extraStep != 0) {
            intent.putExtra(EXTRA_REMOTE_URL, remoteUrl);
        }
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one intent at a time; a null intent or any
        // other action is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_GENERATE_DEBUG_UI.equals(action)) {
                handleActionGenerateDebugUI(intent.getStringExtra(EXTRA_REPO_TYPE), intent.getStringExtra(EXTRA_REMOTE_URL));
            }
        }
    }

    private void handleActionGenerateDebugUI(String repoType, String remoteUrl) {
        Map<String, JsonData> cache = DataStore.getInstance().getCache();
        // A null cache makes the handler do nothing.
        if (cache != null) {
            for (Map.Entry<String, JsonData> entry : cache.entrySet()) {
                String key = entry.getKey();
                JsonData jsonData = (JsonData) entry.getValue();
            }
        }
    }

    private String generateUIForData(JsonData jsonData) {
        Iterator<String> subKeynames = jsonData.keys();

        while (subKeynames.hasNext()) {
            JsonData subData = jsonData.getObject(subKeynames.next());


        }
return "";
    }
}
