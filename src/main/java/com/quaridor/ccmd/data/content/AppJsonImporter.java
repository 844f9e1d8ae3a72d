/*
 * Reads the bundled App.json asset, splits it into project data and component data, and returns
 * both in a JsonData while also saving their string forms to the default SharedPreferences under
 * projectData and componentData. When the asset holds a non-empty projectDetails object,
 * projectData comes from its projectContent and componentData from its components; otherwise the
 * whole file becomes projectData and an empty JsonData is stored as componentData.
 * ProjectDataLoader reads these same preference keys back when it has no content URL. An empty
 * asset returns an empty result and writes nothing.
 */
package com.quaridor.ccmd.data.content;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.action2.JsonData;

import com.quaridor.ccmd.data.tools.ContentUtils;

public final class AppJsonImporter {

    public JsonData importAppConfig(Context context, String contentUrl) {
        JsonData result = new JsonData();
        String state = "0";
        int parseInt = Integer.parseInt("0");
        SharedPreferences.Editor editor = null;
        String fileName;
        int step;
        // Integer.parseInt of "0" is 0, so the else branch runs and the asset name is App.json
        // with a non-zero step, which makes the read below happen.
        if (parseInt != 0) {
            result = null;
            fileName = null;
            step = 12;
        } else {
            fileName = "App.json";
            step = 13;
        }
        String json;
        if (step != 0) {
            json = ContentUtils.readAssetFile(fileName, context);
        } else {
            json = null;
        }
        // A null asset read throws here, before any preference is touched.
        Intrinsics.checkNotNull(json);
        int length = json.length();
        int editStep = 0;
        if ((length > 0 ? 1 : 0) != 0) {
            JsonData data = new JsonData(json);
            JsonData appData;
            int parseStep;
            // After this branch appData holds the parsed file, and the next block leaves
            // projectData and data as fresh empty objects; that empty data is what gets stored as
            // componentData when projectDetails is missing.
            if (Integer.parseInt("0") != 0) {
                appData = null;
                parseStep = 12;
            } else {
                JsonData empty = new JsonData();
                parseStep = 7;
                appData = data;
                data = empty;
            }
            JsonData projectData;
            if (parseStep != 0) {
                JsonData empty = new JsonData();
                projectData = data;
                data = empty;
            } else {
                projectData = null;
            }
            JsonData projectDetails = appData.getObject("projectDetails");
            String nextState = "37";
            // A missing or empty projectDetails sends control to the else branch, which treats the
            // whole file as project data.
            if (projectDetails != null && !projectDetails.isEmpty()) {
                data = projectDetails.getObject("projectContent");
                int parseInt1 = Integer.parseInt("0");
                String message = "getData(...)";
                int contentStep;
                String contentState;
                String contentMessage;
                JsonData content;
                if (parseInt1 != 0) {
                    contentStep = 10;
                    contentState = "0";
                    contentMessage = null;
                    content = null;
                } else {
                    content = data;
                    contentStep = 13;
                    contentMessage = "getData(...)";
                    contentState = "37";
                }
                if (contentStep != 0) {
                    // A missing projectContent throws NullPointerException with the message
                    // getData(...) instead of storing null.
                    Intrinsics.checkNotNullExpressionValue(content, contentMessage);
                    JsonData nextComponents = projectDetails.getObject("components");
                    contentState = "0";
                    contentStep = 0;
                    // From here projectData is projectContent and data is components; the
                    // putObject calls and preference writes below use these two variables.
                    projectData = data;
                    data = nextComponents;
                } else {
                    contentStep += 6;
                    projectData = null;
                }
                JsonData components;
                if (Integer.parseInt(contentState) != 0) {
                    contentStep += 5;
                    message = null;
                    components = null;
                } else {
                    contentStep += 13;
                    components = data;
                }
                if (contentStep != 0) {
                    // contentStep was reset to 0 and then raised by 13, so this branch runs and
                    // components gets the same null check.
                    Intrinsics.checkNotNullExpressionValue(components, message);
                    result.putObject("projectData", projectData);
                } else {
                    data = null;
                }
                result.putObject("componentData", data);
            } else {
                // projectData is reassigned so the preference write below saves the whole file,
                // while data stays the empty object set earlier.
                result.putObject("projectData", appData);
                projectData = appData;
            }
            // dataChanged is true on every path that parsed content, unlike ProjectDataLoader's
            // cached path, which copies the server's flag.
            result.putBoolean("dataChanged", true);
            SharedPreferences prefs;
            int prefsStep;
            if (Integer.parseInt("0") != 0) {
                nextState = "0";
                prefs = null;
                prefsStep = 12;
            } else {
                // Writes go to the app-wide default preferences, the same store ProjectDataLoader
                // reads.
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                prefsStep = 9;
            }
            SharedPreferences.Editor editorToCheck;
            SharedPreferences.Editor pendingEditor;
            if (prefsStep != 0) {
                editorToCheck = prefs.edit();
                pendingEditor = editorToCheck;
            } else {
                editStep = prefsStep + 6;
                editorToCheck = null;
                pendingEditor = null;
                state = nextState;
            }
            if (Integer.parseInt(state) != 0) {
                editStep += 13;
            } else {
                Intrinsics.checkNotNullExpressionValue(editorToCheck, "edit(...)");
                editStep += 4;
            }
            if (editStep != 0) {
                pendingEditor.putString("projectData", projectData.toString());
                editor = pendingEditor;
            }
            editor.putString("componentData", data.toString());
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so this method does not wait on storage.
            editor.apply();
        }
        return result;
    }
}
