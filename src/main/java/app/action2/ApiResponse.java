/*
 * Wraps a JSON API response, decides whether it succeeded or failed, and pulls error codes from
 * the first entry of an "errors" array or from an "error" value. buildError turns those codes into
 * a title and message pair. It looks each code up in a caller-supplied map, checking the custom
 * code before the plain one. A mapped value is parsed by the AppBootstrap helper, and where the
 * map has no entry the text carried in the response itself is used instead. Both lookups treat "0"
 * as "no code".
 */
package app.action2;

import android.text.TextUtils;

import com.quaridor.ccmd.data.tools.AppBootstrap;

import app.ui2.DebugLog;

import java.util.List;

public class ApiResponse extends JsonData {
    public ApiResponse(String json) {
        super(json);
    }

    /**
     * Writes into the given object the first non-empty message among the root
     * "displayErrorMessage", "error.message" and the first errors entry's "errorMessage". If none
     * is found, whatever message the object already held (for example "System Error") stays. It
     * returns the same object it was given.
     */
    private JsonData fillMessage(JsonData jsonData) {
        DebugLog.logDebug(logTag,"Get error message without suppressing");

        if (!TextUtils.isEmpty(this.getStringOrEmpty("displayErrorMessage"))) {

            // Display this error message
            jsonData.putString("message", this.getStringOrEmpty("displayErrorMessage"));

        } else {

            // Display message from error object
            JsonData errorData = this.getObject("error");

            if (errorData != null && !TextUtils.isEmpty(errorData.getStringOrEmpty("message"))) {
                jsonData.putString("message", errorData.getStringOrEmpty("message"));
            } else {

                // No error message in the root. Search in errors array
                List<Object> errors = getList("errors");

                if (errors.size() > 0) {
                    // Only the first entry is read, and it is cast directly, so the list elements
                    // must be JsonData objects.
                    JsonData error = (JsonData) errors.get(0);

                    if (!TextUtils.isEmpty(error.getStringOrEmpty("errorMessage"))) {
                        jsonData.putString("message", error.getStringOrEmpty("errorMessage"));
                    }
                }
            }
        }

        return jsonData;
    }

    /**
     * Parses the mapped value into a title and message. A field equal to "default" (in any case)
     * keeps what jsonData already has; a default message instead falls back to the response's own
     * message via fillMessage.
     */
    private JsonData applyPipelineValue(JsonData jsonData, String value) {

        DebugLog.logDebug(logTag,"Get Parsed message for pipeline value");

        AppBootstrap.BootstrapUtils helper = AppBootstrap.BootstrapUtils;

        JsonData errorMessage = helper.parseErrorMessage(value);

        if (!errorMessage.getStringOrEmpty("title").equalsIgnoreCase("default")) {
            jsonData.putString("title", errorMessage.getStringOrEmpty("title"));
            DebugLog.logDebug(logTag, "Title --" + errorMessage.getStringOrEmpty("title"));
        }

        if (!errorMessage.getStringOrEmpty("message").equalsIgnoreCase("default")) {
            jsonData.putString("message", errorMessage.getStringOrEmpty("message"));
            DebugLog.logDebug(logTag, "Message --" + errorMessage.getStringOrEmpty("message"));
        } else {
            DebugLog.logDebug(logTag,"Get message from the API");
            fillMessage(jsonData);
        }

        return jsonData;
    }

    /**
     * isSuccess and isFailure are not complements: a response whose responseCode is "PENDING" and
     * which has no "error" or "errors" key is neither.
     */
    public boolean isSuccess() {
        return this.json != null && !this.hasKey("errors")
                && this.getStringOrEmpty("responseCode").equalsIgnoreCase("SUCCESS");
    }

    public boolean isFailure() {
        return this.json == null || this.hasKey("errors") || this.hasKey("error")
                || this.getStringOrEmpty("responseCode").equalsIgnoreCase("FAILURE");
    }

    /**
     * Returns "0" when there is no code. The "errors" array wins over "error", and an empty array
     * or a first entry without "errorCode" also yields "0". The "error" value is re-parsed as JSON
     * text and its "code" read.
     */
    public String getErrorCode() {
        if (this.hasKey("errors")) {
            List<Object> errors = this.getList("errors");

            return errors.size() > 0 ? ((JsonData) errors.get(0)).getString("errorCode", "0") : "0";
        } else if (this.hasKey("error")) {
            return (new JsonData(this.getStringOrEmpty("error")).getStringOrEmpty("code"));
        }

        return "0";
    }

    /**
     * Same lookup order as getErrorCode, but reads the "CustomErrorCodeKey" field of the first
     * errors entry.
     */
    public String getCustomErrorCode() {
        if (this.hasKey("errors")) {
            List<Object> errors = this.getList("errors");

            return errors.size() > 0 ? ((JsonData) errors.get(0)).getString("CustomErrorCodeKey", "0") : "0";
        } else if (this.hasKey("error")) {
            JsonData errorData = new JsonData(this.getStringOrEmpty("CustomErrorCodeKey"));
            return errorData.getStringOrEmpty("code");
        }

        return "0";
    }

    /**
     * Starts from the defaults "Error"/"System Error". A code found in errorMessages with an empty
     * value makes the whole call return null rather than a message. Example: custom code "0" and
     * error code "105" absent from the map returns the defaults unchanged.
     */
    public JsonData buildError(JsonData errorMessages) {
        JsonData jsonData = new JsonData();
        String customErrorCode = null, errorCode = null;

        // Set defaults
        jsonData.putString("title", "Error");
        jsonData.putString("message", "System Error");

        customErrorCode = getCustomErrorCode();
        errorCode = getErrorCode();

        DebugLog.logDebug(logTag, "Custom Error Code --> " + customErrorCode + " Error Code --> " + errorCode);

        // The custom code takes priority, and when the map lacks it control falls through to the
        // plain error code.
        if(customErrorCode != null && !customErrorCode.equalsIgnoreCase("0")) {

            DebugLog.logDebug(logTag,"Get message for Custom Error code");

            if(json != null && errorMessages != null && errorMessages.hasKeyIgnoreCase(customErrorCode)) {

                DebugLog.logDebug(logTag,"Custom Error Code available in Suppress container");

                String customErrorCodeMessage = errorMessages.getStringIgnoreCase(customErrorCode, "");

                if (!TextUtils.isEmpty(customErrorCodeMessage)) {

                    return applyPipelineValue(jsonData, customErrorCodeMessage);

                } else return null;

            } else {
                DebugLog.logDebug(logTag,"Custom Error Code not present in Suppress container");
            }
        }

        if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {

            if (json != null && errorMessages != null && errorMessages.hasKeyIgnoreCase(errorCode)) {
                // Get title and message for this error code from the given messages

                String errorCodeMessage = errorMessages.getStringIgnoreCase(errorCode, "");

                if (!TextUtils.isEmpty(errorCodeMessage)) {

                    return applyPipelineValue(jsonData, errorCodeMessage);

                } else
                    return null;

            } else {

                // Get message from the API
                if (json != null && !errorCode.equalsIgnoreCase("105")) {

                    // Reached only for a non-105 code with no mapping; an unmapped 105 skips this
                    // and keeps the default title and message.
                    return fillMessage(jsonData);
                }
            }
        }

        // Reached when both codes are "0" or an unmapped custom code is followed by an unmapped
        // 105 code, returning the untouched defaults.
        return jsonData;
    }
}
