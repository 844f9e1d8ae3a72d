/*
 * Copies request parameters from a parent action's data into a child action's data. mergeParams
 * reads the parent's "actionsData" object and moves postParams, queryParams and pathParams from it
 * into the child when present, always sets apiActionsFileName, and returns the same child object
 * it changed.
 */
package app.action;

import app.action2.JsonData;
import kotlin.jvm.internal.Intrinsics;

public abstract class ChildActions {
    public static final Merger instance = new Merger();

    public final static class Merger {

        private Merger() {
        }

        /**
         * Both arguments must be non-null or Intrinsics throws. Existing child keys with these
         * names are overwritten; apiActionsFileName is always written, using the parent's
         * getStringOrEmpty value.
         */
        public final JsonData mergeParams(JsonData childActionData, JsonData parentActionData) {
            Intrinsics.checkNotNullParameter(childActionData, "childActionData");
            Intrinsics.checkNotNullParameter(parentActionData, "parentActionData");
            JsonData actionData = parentActionData.getObject("actionsData");
            if (actionData != null && actionData.hasKey("postParams")) {
                childActionData.putObject("postParams", actionData.getObject("postParams"));
            }
            if (actionData != null && actionData.hasKey("queryParams")) {
                childActionData.putObject("queryParams", actionData.getObject("queryParams"));
            }
            if (actionData != null && actionData.hasKey("pathParams")) {
                childActionData.putObject("pathParams", actionData.getObject("pathParams"));
            }
            childActionData.putString("apiActionsFileName", parentActionData.getStringOrEmpty("apiActionsFileName"));
            return childActionData;
        }
    }
}
