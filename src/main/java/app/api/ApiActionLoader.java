package app.api;

import android.content.Context;

import app.action2.JsonData;
import com.quaridor.ccmd.data.tools.ContentUtils;

/**
 * Loads API action definitions from asset files that are not bundled with the default action
 * lists, and holds the post-code client.
 */
public final class ApiActionLoader {
    public static final Companion Companion = new Companion();
    public static final PostClientImpl postClient = new PostClientImpl();

    private ApiActionLoader() {
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Reads the asset file and returns the action stored under actionName, or an empty action
         * when the file or the name is missing.
         */
        public final JsonData loadAction(String actionName, String fileName, Context context) {
            JsonData fileData = new JsonData(ContentUtils.readAssetFile(fileName, context));
            JsonData action = fileData.isEmpty() ? null : fileData.getObject(actionName);
            return action != null ? action : new JsonData();
        }
    }

    public static final class PostClientImpl {
        private PostClientImpl() {
        }

        /**
         * No post-code source is bundled, so no abbreviation is found and null is returned.
         */
        public final String getStateAbbreviation(Context context, String zipCode) {
            return null;
        }
    }
}
