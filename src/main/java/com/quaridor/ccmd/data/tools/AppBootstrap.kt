/*
 * Loads and prepares the app's content data at startup and keeps it in the shared DataStore
 * singleton. The companion reads project and component JSON from SharedPreferences, falling back
 * to bundled assets, and applies settings to the format, style and expression helpers. It also
 * persists launch actions and branch parameters, walks dotted paths into stored data, and offers
 * small parsing and decoding helpers. Each EventTask class acts only when its page is present in
 * ContentCache. ExternalizedCodeTask fetches remote JSON in parallel and blocks until every fetch
 * has finished before it saves the map of resolved keys.
 */
package com.quaridor.ccmd.data.tools

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64
import app.account2.EventBus
import app.action.ViewHelper
import app.action2.ContentCache
import app.action2.DataLoader2
import app.action2.DataStore
import app.action2.ResponseManipulator
import requests.HttpRequest
import app.network.okhttp.SessionManager
import app.ui.BindingResolver
import app.ui2.DebugLog
import app.ui2.FieldDefinition
import app.ui2.StyleSpanner
import app.action2.JsonData as Data
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melvero.common.event.EventManager
import com.melvero.common.event.EventTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CountDownLatch

/**
 * Has no state of its own: it only groups the event tasks and the BootstrapUtils companion that
 * the rest of the app calls statically.
 */
abstract class AppBootstrap {

    /**
     * Refreshes remotely hosted JSON, one entry per key, and drops any key that has no URL or
     * whose download is not usable.
     */
    class ExternalizedCodeTask : EventTask {
        override fun onEvent() {
            if (ContentCache.getInstance().hasPage("ExternalizedCode")) {
                // The parsed page maps each key to the URL that holds its JSON.
                val externalizedCode = ViewHelper.parsePageItems("|~ StaticContent.ExternalizedCode ~|") ?: Data()
                // ExternalCodeData is the map of keys that succeeded on the previous run, so keys
                // that have since left the page can be found and removed.
                val externalCodeData = DataStore.getInstance().getData("ExternalCodeData") ?: Data()
                val resolvedCode = Data()
                // After the merge, the loop visits both old and new keys; an old key with no URL
                // on the page falls through to removal.
                externalCodeData.merge(externalizedCode)
                // One count per key; each coroutine counts down once whether it stored or removed
                // its key, so the await below ends only after every key is handled.
                val latch = CountDownLatch(externalCodeData.size())
                val keyIterator: Iterator<String> = externalCodeData.keys()
                while (keyIterator.hasNext()) {
                    val key = keyIterator.next()
                    // Each key gets its own IO scope, so fetches run in parallel off the calling
                    // thread.
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        var removeKey = true
                        // A key known only from the stored ExternalCodeData has no URL here and is
                        // removed.
                        if (externalizedCode.hasKey(key)) {
                            val json = fetchRemoteJson(
                                scope = this,
                                url = externalizedCode.getString(key),
                                contentType = "application/json",
                                body = null,
                            ).await()
                            // Only a non-empty body that starts with '{' counts as a JSON object;
                            // an empty string from a failed request, or an array, leads to
                            // removal.
                            if (json.isNotEmpty() && json.first() == '{') {
                                val jsonData = Data(json)
                                if (!jsonData.isEmpty) {
                                    // Drops the httpCode field before storing, so only the payload
                                    // is persisted under the key.
                                    jsonData.remove("httpCode")
                                    DataStore.getInstance().put(key, jsonData, "persist")
                                    resolvedCode.putString(key, externalizedCode.getString(key))
                                    removeKey = false
                                }
                            }
                        }
                        // Clears the key from both the in-memory store and preferences, so stale
                        // content does not outlive its entry on the page.
                        if (removeKey) {
                            DataStore.getInstance().remove(key)
                            DataStore.getInstance().removePrefsKey(key)
                        }
                        latch.countDown()
                    }
                }

                try {
                    // Blocks the thread that fired the event until all downloads finish;
                    // resolvedCode is only complete after this.
                    latch.await()
                    // Replaces the stored map with only the keys that succeeded this run, which
                    // the next run uses to find dropped keys.
                    DataStore.getInstance().put("ExternalCodeData", resolvedCode, "persist")
                }
                catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object BootstrapUtils {
        /**
         * Resolves to the simple class name, "AppBootstrap".
         */
        private val logTag: String = AppBootstrap::class.java.simpleName
        val version: String
            get() = "1.31.2"

        /**
         * Runs a GET request in the given scope and yields the response text, or "" when the
         * session returns null; a body is attached only when non-empty, and the Content-Type
         * header is always set.
         */
        fun fetchRemoteJson(scope: CoroutineScope, url: String, contentType: String, body: String?): Deferred<String> {
            return scope.async {
                val req = HttpRequest(HttpRequest.HttpMethod.GET)
                req.setUrl(url)
                req.putHeader("Content-Type", contentType)
                if (!body.isNullOrEmpty()) {
                    req.setBody(body)
                }
                SessionManager.getInstance().request(req).orEmpty()
            }
        }

        /**
         * Reads the cached copy from preferences and returns it only when its "projectData" object
         * exists and is non-empty; otherwise it returns the bundled asset defaults in full, so any
         * cached componentData is dropped as well.
         */
        fun loadProjectData(context: Context): Data {
            var data = Data()
            if (data.isEmpty) {
                data = loadLocalCachedData(context)
            }
            return if (data.getObject("projectData") == null || data.getObject("projectData")!!.isEmpty) {
                loadLocalDefaultData(context)
            } else {
                data
            }
        }



        /**
         * Builds a Data with "projectData" and "componentData" entries from the matching
         * preference strings; each entry is added only when its parsed value is non-empty, so the
         * result may be empty.
         */
        private fun loadLocalCachedData(context: Context): Data {
            val result = Data()
            var composer = Data()
            var projectData = Data()

            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val pData = prefs.getString("projectData", "")
            if(!TextUtils.isEmpty(pData)) {
                // composer holds the "projectData" preference, while the variable named
                // projectData holds the "componentData" preference.
                composer = Data(pData!!)
                // Posts the JSON_VERSION of the cached data with the base params, so listeners
                // know the cache was used.
                Bundle().run {
                    this.putString("JSONVersion", composer.getString("JSON_VERSION", "no json version found"))
                    this.putString("versionInfo", ContentUtils.buildBaseParams(context).toString())
                    EventBus.getInstance().post("load_local_cached_JSON", this);
                }
            }
            val cData = prefs.getString("componentData", "")
            if (!TextUtils.isEmpty(cData)) {
                projectData = Data(cData!!)
                Bundle().run {
                    this.putString("versionInfo", ContentUtils.buildBaseParams(context).toString())
                    EventBus.getInstance().post("load_local_cached_JSON", this);
                }
            }

            if(!composer.isEmpty) result.putObject("projectData", composer)
            if(!projectData.isEmpty) result.putObject("componentData", projectData)

            return result
        }

        /**
         * Same shape as loadLocalCachedData but read from the App.json and Default_Component.json
         * assets, posting separate event names for each file.
         */
        private fun loadLocalDefaultData(context: Context): Data {
            val result = Data()
            var composer = Data()
            var projectData = Data()

            val pData = ContentUtils.readAssetFile("App.json", context)
            if(!TextUtils.isEmpty(pData)) {
                composer = Data(pData!!)
                Bundle().run {
                    this.putString("JSONVersion", composer.getString("JSON_VERSION", "no json version found"))
                    this.putString("versionInfo", ContentUtils.buildBaseParams(context).toString())
                    EventBus.getInstance().post("load_local_default_JSON", this);
                }
            }

            val defComponentData = ContentUtils.readAssetFile("Default_Component.json", context)
            if(!TextUtils.isEmpty(defComponentData)) {
                projectData = Data(defComponentData!!)
                Bundle().run {
                    this.putString("versionInfo", ContentUtils.buildBaseParams(context).toString())
                    EventBus.getInstance().post("load_local_default_component_JSON", this);
                }
            }

            if(!composer.isEmpty) result.putObject("projectData", composer)
            if(!projectData.isEmpty) result.putObject("componentData", projectData)
            return result
        }

        /**
         * Parses the named asset, or uses an empty Data when no name is given, and stores it under
         * dmKey with the store's own mode.
         */
        private fun initDataManagerKey(dmKey: String, jsonFileName: String?): Data {
            val data = if (jsonFileName == null || jsonFileName.isEmpty()) {
                Data()
            } else {
                Data(ContentUtils.readAssetFile(jsonFileName, DataLoader2.getAppContext()))
            }
            DataStore.getInstance().putWithStoredMode(dmKey, data)
            return data
        }

        /**
         * Prefers the root's "settings" object and otherwise falls back to the static AppSettings
         * container; formats and styles are loaded only when present, and operators are always
         * re-initialised afterwards.
         */
        fun applySettings(projectRootData: Data) {
            val settings = (if (projectRootData.hasKey("settings")) {
                projectRootData.getObject("settings")
            } else {
                ViewHelper.parsePageItems("|~ StaticContent.AppSettings.Container.SettingsContainer ~|")
            }) ?: Data()

            val formats = if ((settings.hasKey("formats"))) settings.getObject("formats") else null
            if (formats != null) FieldDefinition.loadFormats(formats)

            val styles = if (settings.hasKey("styles")) settings.getObject("styles") else null
            if (styles != null) StyleSpanner.loadStyles(styles)

            ExpressionEvaluator.initOperators()
        }

        /**
         * Rebuilds both launch action lists from static content on top of the previously saved
         * data; an empty resolved string stores an empty list, so older actions never linger under
         * either key.
         */
        fun saveLaunchActions() {
            val launchActions = DataStore.getInstance().loadFromPrefs("AppLaunchActionsData") ?: Data()
            val loggedInActions = ContentUtils.resolveWithData("|~ StaticContent.AppLaunchActions.AppLoggedInLaunchActions.actions ~|", null)!!
            if (loggedInActions.isNotEmpty()) {
                launchActions.putArrayFromString("AppLoggedInLaunchActions", loggedInActions)
            } else {
                launchActions.putList("AppLoggedInLaunchActions", emptyList<Any>())
            }

            val loggedOutActions = ContentUtils.resolveWithData("|~ StaticContent.AppLaunchActions.AppLoggedOutLaunchActions.actions ~|", null)!!
            if (loggedOutActions.isNotEmpty()) {
                launchActions.putArrayFromString("AppLoggedOutLaunchActions", loggedOutActions)
            } else {
                launchActions.putList("AppLoggedOutLaunchActions", emptyList<Any>())
            }

            val dataStore = DataStore.getInstance()
            dataStore.put("AppLaunchActionsData", launchActions, "persist")
        }

        /**
         * Merges data into the existing BranchParamData, stripping one leading '$', '+' or '~'
         * from each key; for example "$campaign" is saved as "campaign". If "$a" and "a" both
         * appear, the one iterated later wins.
         */
        fun saveBranchParams(data: Data) {
            val dataStore = DataStore.getInstance()
            var branchParams = dataStore.getData("BranchParamData")
            if (branchParams == null) {
                branchParams = Data()
            }
            for (key in data.keys()) {
                if (key.startsWith("$") || key.startsWith("+") || key.startsWith("~")) {
                    branchParams.putString(key.substring(1), data.getString(key))
                } else {
                    branchParams.putString(key, data.getString(key))
                }
            }
            dataStore.put("BranchParamData", branchParams, "no")
        }

        // Walks a dotted path such as "key.child[0].leaf" and returns the list stored under its last segment.
        fun findDataListByPath(target: String): List<Data?> {
            // The segment before the first dot names the DataStore entry. A path without a dot, or
            // one that starts with a dot, skips the walk and returns an empty list.
            val firstDot = target.indexOf('.')
            val lastDot = target.lastIndexOf('.')
            if (firstDot > 0 && lastDot > 0) {
                var current = DataStore.getInstance().getData(target.substring(0, firstDot))
                val lastElem = target.substring(lastDot + 1)
                // For "Offers.items[2].tags" the root is getData("Offers") and the tokens are
                // "items[2]" and "tags".
                val tokens = target.substring(firstDot + 1).split('.')
                for (i in tokens.indices) {
                    val token = tokens[i]
                    if (current == null) {
                        break
                    }
                    // The last token is always equal to lastElem, so this branch fires only on the
                    // final step and reads the list stored under that name.
                    if (i == tokens.size - 1 && token == lastElem) {
                        return current.getList(token) as List<Data?>
                    } else if (token.endsWith("]")) {
                        val listKey = token.substring(0, token.indexOf('['))
                        val arrIdx = token.substring(token.indexOf('[') + 1, token.indexOf(']'))
                        // "items[2]" reads the list "items" and takes element 2 as the next
                        // object.
                        current = current.getList(listKey)[arrIdx.toInt()] as Data?
                    } else {
                        current = current.getObject(token)
                    }
                }
            }
            // Also reached when any step along the path yields null.
            return ArrayList()
        }

        // Walks a dotted path such as "key.child[0].leaf" and returns the object at its last segment.
        fun findDataByPath(target: String): Data {
            // Follows the same path rules as findDataListByPath, but it ends on an object or on an
            // indexed list element.
            val firstDot = target.indexOf('.')
            val lastDot = target.lastIndexOf('.')
            if (firstDot > 0 && lastDot > 0) {
                var current = DataStore.getInstance().getData(target.substring(0, firstDot))
                val lastElem = target.substring(lastDot + 1)
                val tokens = target.substring(firstDot + 1).split('.')
                for (i in tokens.indices) {
                    val token = tokens[i]
                    if (current == null) {
                        break
                    }
                    if (i == tokens.size - 1 && token == lastElem) {
                        // For a final "rows[1]", this returns element 1 of "rows", or an empty
                        // Data if the current object has no "rows" key.
                        if (token.endsWith("]")) {
                            val listKey = token.substring(0, token.indexOf('['))
                            val arrIdx = token.substring(token.indexOf('[') + 1, token.indexOf(']'))
                            return if (current.hasKey(listKey)) {
                                current.getList(listKey)[arrIdx.toInt()] as Data
                            } else {
                                Data()
                            }
                        }
                        return current.getObject(token) ?: Data()
                    }
                    current = if (token.endsWith("]")) {
                        val listKey = token.substring(0, token.indexOf('['))
                        val arrIdx = token.substring(token.indexOf('[') + 1, token.indexOf(']'))
                        current.getList(listKey)[arrIdx.toInt()] as Data?
                    } else {
                        current.getObject(token)
                    }
                }
            }
            // Reached when the path has no usable dot, or when a step yields null; either way the
            // whole target string is used as a plain DataStore key.
            val dataStore = DataStore.getInstance()
            return dataStore.getData(target) ?: Data()
        }

        /**
         * Treats "closed|<base64>" (case- and space-insensitive before the first '|') as UTF-8
         * text encoded in Base64 and returns it decoded; any other value is returned unchanged.
         */
        fun decodeClosedValue(value: String): String {
            return if (value.substringBefore("|").trim().lowercase(Locale.getDefault()) == "closed") {
                base64Decode(value.substringAfter("|"))
            } else {
                value
            }
        }

        /**
         * Returns the settings' loggedInDefaultPage when credentials exist, and
         * loggedOutDefaultPage otherwise.
         */
        fun getDefaultPage(projectData: Data): String {
            var str = ""
            val loggedIn = ViewHelper.hasCredentials()
            val settings = ViewHelper.getSettings(projectData)
            if (loggedIn) {
                str = settings.getString("loggedInDefaultPage")
            } else if (!loggedIn) {
                str = settings.getString("loggedOutDefaultPage")
            }
            return str
        }

        /**
         * Groups flat keys that contain "excPartnerAttributes" and "_" into one Data per partner.
         * For "A_color_excPartnerAttributes" the partner is "A" and the attribute is "color".
         * Partners keep their first-seen order, attribute order within a partner is not kept, and
         * the partner id itself is not copied into the output.
         */
        fun groupPartnerAttributes(data: Data): ArrayList<Data> {
            val partnerDataArr = ArrayList<Data>()
            val jsonString = data.toString()
            // Cheap early exit: if the serialized data never mentions the marker, no key can
            // match.
            if (!jsonString.contains("excPartnerAttributes")) {
                return partnerDataArr
            }
            val partnerDataMap = LinkedHashMap<String, HashMap<String, String>>()
            for (key in data.keys()) {
                if (key.contains("excPartnerAttributes") && key.contains("_")) {
                    val partnerID = key.split("_")[0]
                    val attributeName = key.split("_")[1]
                    val partnerMap = partnerDataMap[partnerID]
                    if (partnerMap != null) {
                        partnerMap.put(attributeName, data.getString(key))
                    } else {
                        val newPartnerMap = HashMap<String, String>()
                        newPartnerMap[attributeName] = data.getString(key)
                        partnerDataMap[partnerID] = newPartnerMap
                    }
                }
            }
            for ((_, value) in partnerDataMap) {
                val partnerData = Data()
                for ((key, value1) in value) {
                    partnerData.putString(key, value1)
                }
                partnerDataArr.add(partnerData)
            }
            return partnerDataArr
        }

        /**
         * Splits "Title|Message" into trimmed title and message. A blank part becomes "default",
         * text after a second '|' is ignored, and input without '|' gets the title "default" with
         * the whole trimmed text as its message.
         */
        fun parseErrorMessage(errorMessage: String): Data {
            val result = Data()

            if(errorMessage.contains("|")){
                val returnMessage = errorMessage.split("|")
                DebugLog.logDebug(getLogTag(), "Title received: $returnMessage[0]")
                DebugLog.logDebug(getLogTag(), "Message received: $returnMessage[1]")
                result.putString("title",
                    if (!TextUtils.isEmpty(returnMessage[0].trim())) returnMessage[0].trim() else "default")
                result.putString("message",
                    if (!TextUtils.isEmpty(returnMessage[1].trim())) returnMessage[1].trim() else "default")
            }
            else {
                result.putString("title", "default")
                result.putString("message",
                    if (!TextUtils.isEmpty(errorMessage.trim())) errorMessage.trim() else "default")
            }

            return result
        }

        /**
         * Looks only at the top level of the assets folder and needs an exact file name, so files
         * in subfolders are never found.
         */
        fun assetExists(context: Context, fileName: String): Boolean {
            val assetManager = context.resources.assets
            val files = assetManager.list("")
            return files!!.contains(fileName)
        }

        internal fun isNetworkConnected(context: Context): Boolean {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE; activeNetworkInfo is
            // null when there is no default network.
            val connManager = context.getSystemService("connectivity") as ConnectivityManager
            val networkInfo = connManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

        /**
         * Returns a new list; sortedWith is stable, so items that DataKeyComparator finds equal
         * keep their input order.
         */
        fun sortByKey(offerData: List<Data>, key: String, ascending: Boolean): List<Data> {
            return offerData.sortedWith(createComparator(key, ascending))
        }

        private fun createComparator(key: String, ascending: Boolean): Comparator<Data> {
            return DataKeyComparator(key, ascending)
        }

        /**
         * Returns the stored data for dmKey when it exists and is non-empty; otherwise it loads
         * loadFile from assets and overwrites the store entry.
         */
        fun getOrLoadData(dmKey: String, loadFile: String?): Data {
            return if (DataStore.getInstance().cache.containsKey(dmKey)) {
                var data = DataStore.getInstance().getData(dmKey)
                if (data == null || data.isEmpty) {
                    data = initDataManagerKey(dmKey, loadFile)
                }
                data
            } else {
                initDataManagerKey(dmKey, loadFile)
            }
        }

        fun base64Decode(value: String): String {
            try {
                // Flag 0 is Base64.DEFAULT; invalid input is reported to Crashlytics and yields
                // "".
                val bytes = Base64.decode(value.trim(), 0)
                return String(bytes!!, StandardCharsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                return ""
            }
        }

        /**
         * Expects "neLat:neLng:swLat:swLng", as written by formatLatLngBounds; "10:20:5:15" gives
         * southwest (5,15) and northeast (10,20), since LatLngBounds takes southwest first.
         */
        fun parseLatLngBounds(latLngString: String): LatLngBounds {
            val latLngBounds = latLngString.split(":")
            return LatLngBounds(
                LatLng(latLngBounds[2].toDouble(), latLngBounds[3].toDouble()),
                LatLng(latLngBounds[0].toDouble(), latLngBounds[1].toDouble()))
        }

        fun formatLatLngBounds(latLng: LatLngBounds): String {
            return "${latLng.northeast.latitude}:${latLng.northeast.longitude}:" +
                "${latLng.southwest.latitude}:${latLng.southwest.longitude}"
        }

        fun getDeepLinkPath(launchData: Data): String {
            return getDeepLinkUri(launchData).path!!.replace("/","")
        }

        fun getDeepLinkUri(launchData: Data): Uri {
            return Uri.parse(launchData.getString("launchDeepLinkUri"))
        }

        /**
         * Builds a one-element JSON array with the device type, mode, OS release and model, with
         * newlines removed; returns "" if building fails.
         */
        fun getDeviceInfoJson(): String {
            var returnString = ""
            try {
                val deviceInfoArray = JSONArray()
                val deviceInfo = JSONObject()
                deviceInfo.put("deviceType", "and")
                deviceInfo.put("deviceModeType", "cons")
                deviceInfo.put("deviceOSVer", Build.VERSION.RELEASE)
                deviceInfo.put("DeviceID", Build.MODEL)
                deviceInfoArray.put(deviceInfo)
                returnString = deviceInfoArray.toString().replace("\n", "")
            }
            catch (e: JSONException) {
                DebugLog.logException("DeviceTag", "Caught JSONException", e)
            }
            return returnString
        }

        internal fun getLogTag(): String {
            return logTag
        }

        internal fun registerAvailabilityEvent(appPageName: String, apiActionData: Data) {
            // The task runs when the event "<page>Available" fires, for example "HomeAvailable"
            // for page "Home".
            EventManager.addEventTask("${appPageName}Available", ApiActionTask(appPageName = appPageName, data = apiActionData))
        }

        /**
         * On the event, rewrites the response stored under data's dataManagerKey with the
         * apiAction manipulation and writes it back in place; it does nothing when no response is
         * stored yet.
         */
        class ApiActionTask(private val appPageName: String, private val data: Data): EventTask {
            override fun onEvent() {
                val dmKey = data.getString("dataManagerKey")
                val responseData = DataStore.getInstance().getData(dmKey)
                if (responseData != null) {
                    val newResponseData = ResponseManipulator.manipulateResponse(data.getString("apiAction"), responseData, null)
                    DataStore.getInstance().putWithStoredMode(dmKey, newResponseData)
                }
            }

        }
    }

    /**
     * Reloads formats from the AppFormats page and re-initialises operators, but only once project
     * data is loaded; it parallels the formats part of applySettings.
     */
    class AppFormatsTask : EventTask {
        override fun onEvent() {
            if (ContentCache.getInstance().hasPage("AppFormats")) {
                val projectData = DataStore.getInstance().getProjectData(null)
                if (!projectData.isEmpty) {
                    val formatsData = ViewHelper.parsePageItems("|~ StaticContent.AppFormats.Container.FormatsContainer ~|")
                    if (formatsData != null) FieldDefinition.loadFormats(formatsData)
                    ExpressionEvaluator.initOperators()
                }
            }
        }
    }

    /**
     * Reloads styles from the AppStyles page, but only when project data is present.
     */
    class AppStylesTask : EventTask {
        override fun onEvent() {
            if (ContentCache.getInstance().hasPage("AppStyles")) {
                val projectData = DataStore.getInstance().getProjectData(null)
                if (!projectData.isEmpty) {
                    val stylesData = ViewHelper.parsePageItems("|~ StaticContent.AppStyles.Container.StylesContainer ~|")
                    if (stylesData != null) StyleSpanner.loadStyles(stylesData)
                }
            }
        }
    }

    /**
     * Loads the image CDN setup with the given context only when the AppImageCDN page is cached.
     */
    class AppImageCacheTask(private val context: Context): EventTask {
        override fun onEvent() {
            if (ContentCache.getInstance().hasPage("AppImageCDN")) {
                BindingResolver.loadImageCdn(context)
            }
        }
    }
}

/**
 * Sorts values that parse as floats before all others in both directions; only numeric pairs are
 * ordered by value, and all non-numeric pairs compare equal. Ascending ["3","x","1"] gives
 * "1","3","x", and descending gives "3","1","x".
 */
class DataKeyComparator(private val key: String, private val ascending: Boolean): Comparator<Data> {
    override fun compare(o1: Data, o2: Data): Int {
        var value1 =  o1.getString(key)
        var value2 =  o2.getString(key)
        // Starts by placing o1 after a numeric o2, which holds when o1 itself is not numeric; an
        // empty string never counts as numeric.
        var result = if (value2.isNotEmpty() && ContentUtils.isFloat(value2)) 1 else 0
        if (value1.isNotEmpty() && ContentUtils.isFloat(value1)) {
            // With o1 numeric, a non-numeric o2 puts o1 first (-1); otherwise the float values
            // decide the order, reversed when ascending is false.
            result = if (value2.isNotEmpty() && ContentUtils.isFloat(value2)) {
                if (ascending) value1.toFloat().compareTo(value2.toFloat()) else value2.toFloat().compareTo(value1.toFloat())
            } else -1
        }
        return result
    }
}
