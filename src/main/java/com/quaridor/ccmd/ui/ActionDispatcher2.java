/*
 * Routes an action to the action handlers that ModuleLoader supplies, and turns the first
 * non-empty reply back into JsonData. Both dispatch methods take the dispatcher's own activity
 * first and fall back to the static CcmdActivity.instance. They then convert the dispatcher's
 * result data and the passed data into maps and ask each handler in turn. While a handler runs, it
 * can send status strings back to the dispatcher through the matching callback object. Every
 * failure path returns an empty JsonData, and an exception is recorded in Crashlytics, wrapped in
 * InvalidActionException, instead of being thrown to the caller.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melvero.common.action.IActionHandler;
import com.melvero.common.exception.InvalidActionException;

import java.util.Map;

import app.bridge.MapConverter;
import app.bridge.ModuleLoader;
import app.action2.JsonData;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ActionDispatcher2 {
    /**
     * Shared single instance through which callers reach both dispatch methods.
     */
    public static final Dispatcher Companion = new Dispatcher(null);

    public static final class Dispatcher {

        private Dispatcher() {
        }

        public /* synthetic */ Dispatcher(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Handlers are asked in list order and the first non-empty map wins, so later handlers are
         * not called. Example: if handler one returns {} and handler two returns {status=ok}, the
         * result is JsonData built from {status=ok}.
         */
        public final JsonData dispatchCommand(ActionDispatcher actionDispatcher, JsonData jsonData) {
            Intrinsics.checkNotNullParameter(actionDispatcher, "action");
            Intrinsics.checkNotNullParameter(jsonData, "resultData");
            try {
                CcmdActivity activity = actionDispatcher.getCcmdActivity();
                if (activity == null) {
                    CcmdActivity current = CcmdActivity.instance;
                    // The instanceof test is false for null, so when no instance exists the
                    // activity stays null.
                    if (!(current instanceof Activity)) {
                        current = null;
                    }
                    activity = current;
                }
                // With no activity, no handler is asked and the caller gets an empty JsonData.
                if (activity == null) {
                    return new JsonData();
                }

                for (Object item : ModuleLoader.Companion.getActionHandlers()) {
                    IActionHandler handler = (IActionHandler) item;
                    // toMutableMap gives each handler call new map objects, so entries a handler
                    // adds or removes do not carry over to the next handler.
                    Map<String, Object> map = handler.executeCommand(MapsKt.toMutableMap(MapConverter.toMap(actionDispatcher.getResultData())), MapsKt.toMutableMap(MapConverter.toMap(jsonData)), new ExecuteCommandCallback(actionDispatcher), activity);
                    if (!map.isEmpty()) {
                        return MapConverter.toDataObject(map);
                    }
                }
                return new JsonData();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(actionDispatcher.toString(), e));
                return new JsonData();
            }
        }

        /**
         * Same activity lookup and first-non-empty rule as dispatchCommand, but it calls
         * executeApiAction and reports statuses through ExecuteApiActionCallback.
         */
        public final JsonData dispatchApiAction(ActionDispatcher actionDispatcher, JsonData jsonData) {
            Intrinsics.checkNotNullParameter(actionDispatcher, "action");
            Intrinsics.checkNotNullParameter(jsonData, "resultData");
            try {
                CcmdActivity activity = actionDispatcher.getCcmdActivity();
                if (activity == null) {
                    CcmdActivity current = CcmdActivity.instance;
                    if (!(current instanceof Activity)) {
                        current = null;
                    }
                    activity = current;
                }
                if (activity == null) {
                    return new JsonData();
                }

                for (Object item : ModuleLoader.Companion.getActionHandlers()) {
                    IActionHandler handler = (IActionHandler) item;
                    Map<String, Object> map = handler.executeApiAction(MapsKt.toMutableMap(MapConverter.toMap(actionDispatcher.getResultData())), MapsKt.toMutableMap(MapConverter.toMap(jsonData)), new ExecuteApiActionCallback(actionDispatcher), activity);
                    if (!map.isEmpty()) {
                        return MapConverter.toDataObject(map);
                    }
                }
                return new JsonData();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(actionDispatcher.toString(), e));
                return new JsonData();
            }
        }
    }
}
