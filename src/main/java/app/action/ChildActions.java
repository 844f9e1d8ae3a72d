package app.action;

import app.action2.JsonData;
import app.util.Checks;

public abstract class ChildActions {
    public static final Merger instance = new Merger();

    public final static class Merger {

        private Merger() {
        }

        /**
         * Changes childActionData in place and returns it; parameters come from the parent's
         * actionsData.
         */
        public final JsonData mergeParams(JsonData childActionData, JsonData parentActionData) {
            Checks.checkNotNullParameter(childActionData, "childActionData");
            Checks.checkNotNullParameter(parentActionData, "parentActionData");
            JsonData actionData = parentActionData.getObject("actionsData");
            if (actionData != null && actionData.hasKey("postParams")) {
                childActionData.putObject("postParams", actionData.getObject("postParams"));
            }
            // Every branch writes postParams, so a later key replaces an earlier one: pathParams
            // beats queryParams, which beats postParams.
            if (actionData != null && actionData.hasKey("queryParams")) {
                childActionData.putObject("postParams", actionData.getObject("queryParams"));
            }
            if (actionData != null && actionData.hasKey("pathParams")) {
                childActionData.putObject("postParams", actionData.getObject("pathParams"));
            }
            if (actionData != null && actionData.hasKey("pathParams")) {
                childActionData.putObject("postParams", actionData.getObject("pathParams"));
            }
            // Always set, even when the parent has no file name.
            childActionData.putString("apiActionsFileName", parentActionData.getStringOrEmpty("apiActionsFileName"));
            return childActionData;
        }
    }
}
