/*
 * Callback receiving loaded response data, or an error message on failure.
 */
package app.action2;

public interface ContentListener {

    void onLoaded(String netRespData);
    void onFailed(String errorMessage);
}
