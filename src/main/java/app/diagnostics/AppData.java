package app.diagnostics;

/**
 * The app's build data carried by AppInfo; nothing reads its contents here.
 */
public final class AppData {
}
