/*
 * Builds a JsonData with projectData, componentData and dataChanged keys from one of two sources
 * chosen by contentUrl. With a URL it sends a JSON GET through the shared SessionManager; when the
 * reply has a non-empty projectDetails, it splits it into projectContent and components as
 * AppJsonImporter does, and otherwise it keeps the whole reply as projectData and takes
 * componentData from AppBootstrap's stored project data. Without a URL it asks AccountService
 * whether the project changed and rebuilds the result from the strings AppJsonImporter saved in
 * the default preferences. Either branch can return an empty JsonData when nothing is available.
 */
package com.quaridor.ccmd.data.content;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.account2.AccountService;

import app.action2.ApiResponse;
import app.action2.JsonData;

import requests.HttpRequest;

import app.network.okhttp.SessionManager;

import com.quaridor.ccmd.data.tools.AppBootstrap;

public final class ProjectDataLoader {
    private final String tag = ProjectDataLoader.class.getSimpleName();

    /**
     * Returns early with dataChanged true after any non-empty network reply; every other path
     * reaches the final return.
     */
    public JsonData loadProjectData(Context context, String contentUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String state = "0";
        int parseInt = Integer.parseInt("0");
        int requestStep = 12;
        int initStep;
        if (parseInt != 0) {
            initStep = 14;
            prefs = null;
        } else {
            initStep = 12;
        }
        int step = 0;
        JsonData result;
        boolean dataChanged;
        if (initStep != 0) {
            result = new JsonData();
            // dataChanged starts false, so the cached path reports no change unless the update
            // check says otherwise.
            dataChanged = false;
        } else {
            dataChanged = true;
            result = null;
        }
        boolean empty = TextUtils.isEmpty(contentUrl);
        int storedStep = 11;
        String nextState = "17";
        // A null or empty contentUrl selects the cached path in the else branch.
        if (!empty) {
            HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET);
            String requestState;
            if (Integer.parseInt("0") != 0) {
                requestState = "0";
                httpRequest = null;
            } else {
                httpRequest.setUrl(contentUrl);
                requestStep = 7;
                requestState = "17";
            }
            if (requestStep != 0) {
                httpRequest.putHeader("Content-Type", "application/json");
                requestState = "0";
            }
            String response;
            if (Integer.parseInt(requestState) != 0) {
                response = null;
            } else {
                response = SessionManager.getInstance().request(httpRequest);
            }
            // A null or empty reply skips parsing and falls through to return the still-empty
            // result, without consulting the cache.
            if (!TextUtils.isEmpty(response)) {
                JsonData responseData = new JsonData(response);
                if (Integer.parseInt("0") != 0) {
                    responseData = null;
                }
                JsonData projectDetails = responseData.getObject("projectDetails");
                if (projectDetails != null && !projectDetails.isEmpty()) {
                    JsonData data = projectDetails.getObject("projectContent");
                    int parseInt1 = Integer.parseInt("0");
                    String message = "getData(...)";
                    int contentStep;
                    String contentMessage;
                    JsonData content;
                    if (parseInt1 != 0) {
                        contentStep = 9;
                        nextState = "0";
                        contentMessage = null;
                        content = null;
                    } else {
                        content = data;
                        contentStep = 14;
                        contentMessage = "getData(...)";
                    }
                    JsonData projectData;
                    if (contentStep != 0) {
                        // Throws NullPointerException with the message getData(...) when
                        // projectContent is absent, so projectData is never stored as null on this
                        // path.
                        Intrinsics.checkNotNullExpressionValue(content, contentMessage);
                        JsonData nextComponents = projectDetails.getObject("components");
                        projectData = data;
                        data = nextComponents;
                    } else {
                        step = contentStep + 11;
                        state = nextState;
                        projectData = null;
                    }
                    JsonData components;
                    if (Integer.parseInt(state) != 0) {
                        step += 14;
                        components = null;
                        message = null;
                    } else {
                        step += 3;
                        components = data;
                    }
                    // state is still "0" on this path, so step is 3 and this branch runs.
                    if (step != 0) {
                        Intrinsics.checkNotNullExpressionValue(components, message);
                        result.putObject("projectData", projectData);
                    } else {
                        data = null;
                    }
                    result.putObject("componentData", data);
                } else {
                    AppBootstrap.BootstrapUtils companion = AppBootstrap.BootstrapUtils;
                    // Throws if context is null, since the stored data is read through it.
                    Intrinsics.checkNotNull(context);
                    JsonData storedData = companion.loadProjectData(context);
                    if (Integer.parseInt("0") != 0) {
                        storedData = null;
                    } else {
                        // The whole reply becomes projectData, while componentData is added only
                        // when the stored data has one, so that key may be absent.
                        result.putObject("projectData", responseData);
                    }
                    if (storedData.getObject("componentData") != null) {
                        result.putObject("componentData", storedData.getObject("componentData"));
                    }
                }
                // Any non-empty reply reports dataChanged true, whichever branch built the result.
                result.putBoolean("dataChanged", true);
                return result;
            }
        } else {
            ApiResponse response = AccountService.getInstance().checkProjectUpdates();
            // The server flag replaces the false default only for a successful response that
            // carries a dataChanged key; a null or failed response leaves it false.
            if (response != null && response.isSuccess() && response.hasKey("dataChanged")) {
                dataChanged = response.getBoolean("dataChanged");
            }
            // When no projectData string was saved, nothing is added, not even dataChanged, and
            // the result stays empty.
            if (!TextUtils.isEmpty(prefs.getString("projectData", ""))) {
                JsonData projectData = new JsonData(prefs.getString("projectData", ""));
                if (Integer.parseInt("0") != 0) {
                    nextState = "0";
                } else {
                    result.putObject("projectData", projectData);
                    storedStep = 2;
                }
                JsonData componentData;
                if (storedStep != 0) {
                    componentData = new JsonData(prefs.getString("componentData", ""));
                } else {
                    state = nextState;
                    componentData = null;
                }
                // storedStep is 2 here, so state is never reassigned and componentData is added on
                // this path.
                if (Integer.parseInt(state) == 0) {
                    result.putObject("componentData", componentData);
                }
                result.putBoolean("dataChanged", dataChanged);
            }
        }
        return result;
    }
}
