/*
 * Keeps one process-wide set of named configurations and works out which one is active. `init`
 * stores the application context, resets the shared static maps and then calls
 * `mergeAndPersist(true)`, which reads `config.xml` from the assets into `applicationConfigMap`,
 * merges the active entry into the persisted "ConfigData" record and records values that contain
 * "|~" expressions. `loadConfigFromJson` later merges server or project JSON into that record,
 * resolves expressions again, writes the result back and fires per-name events. Every path reads
 * the static fields through their getters and throws `UninitializedPropertyAccessException` if
 * `init` has not run first.
 */
package app.action2;

import app.action.ViewHelper;
import app.crypto.XorStringReader;
import app.ui2.DebugLog;
import kotlin.jvm.internal.Intrinsics;
import auth.ConfigListener;
import kotlin.collections.SetsKt;
import com.quaridor.ccmd.data.tools.AppBootstrap;
import com.quaridor.ccmd.data.tools.ContentUtils;
import com.melvero.common.event.EventManager;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import streams.StreamUtils;

public abstract class ConfigManager {
    /**
     * The only instance created here, because the constructor is private; every static helper on
     * the outer class forwards to it.
     */
    public static final ConfigLoader loader = new ConfigLoader();
    
    /**
     * Preference key read by `findActiveConfigId`; a string stored under it overrides the default
     * staging choice.
     */
    private static final String selectedConfigIdKey = "DpcServerConfigurationController.selectedConfigId";
    /**
     * Maps each config's "configName" value to its parameter object, built by `loadConfigFile`;
     * stays null until `init` replaces it.
     */
    private static Map applicationConfigMap;
    private static Context context;
    /**
     * Maps a key to its original unresolved "|~" expression, so that `loadConfigFromJson` can
     * resolve it again after the stored values are overwritten.
     */
    private static Map configParamsWithExpressionSet;
    /**
     * Names containing "AppConfiguration" that were seen since the last successful JSON load.
     * `init` does not reset it; `loadConfigFromJson` empties it after firing events.
     */
    private static Set configNames = new LinkedHashSet<>();
    private static Set listeners;
    /**
     * When false, `findActiveConfigId` returns the first config named "production" before it looks
     * at preferences.
     */
    private static boolean initialized;
    /**
     * Guards `loadConfigFromJson` against being entered again while a load is running; it is
     * cleared in that method's finally block.
     */
    private static boolean loading;
    
    public static final Map getConfigParamsWithExpressionSet() {
        return configParamsWithExpressionSet;
    }
    
    public static final Map getApplicationConfigMap() {
        return applicationConfigMap;
    }
    
    public static final Context getContext() {
        return context;
    }
    
    public static final Set getListeners() {
        return listeners;
    }
    
    public static final Set getConfigNames() {
        return configNames;
    }
    
    public static final boolean getInitialized() {
        return initialized;
    }
    
    public static final String getSelectedConfigIdKey() {
        return selectedConfigIdKey;
    }
    
    public static final boolean getLoading() {
        return loading;
    }
    
    public static final void setConfigParamsWithExpressionSet(Map configParamsWithExpressionSet) {
        ConfigManager.configParamsWithExpressionSet = configParamsWithExpressionSet;
    }
    
    public static final void setApplicationConfigMap(Map applicationConfigMap) {
        ConfigManager.applicationConfigMap = applicationConfigMap;
    }
    
    public static final void setContext(Context context) {
        ConfigManager.context = context;
    }
    
    public static final void setListeners(Set listeners) {
        ConfigManager.listeners = listeners;
    }
    
    public static final void setConfigNames(Set configNames) {
        ConfigManager.configNames = configNames;
    }
    
    public static final void setInitialized(boolean initialized) {
        ConfigManager.initialized = initialized;
    }
    
    public static final void setLoading(boolean loading) {
        ConfigManager.loading = loading;
    }
    
    /**
     * These static entry points only forward to the loader, so they need `loader.init` to have run
     * first.
     */
    public static final void addListener(ConfigListener listener) {
        loader.addListener(listener);
    }
    
    public static final JsonData getActiveConfig() {
        return loader.getActiveConfig();
    }
    
    public static final String getConfigValue(String key) {
        return loader.getConfigValue(key);
    }
    
    public static final void loadConfigFromJson(List configArrayData) {
        loader.loadConfigFromJson(configArrayData);
    }
    
    public static final class ConfigLoader {
        private ConfigLoader() {
        }
        
        /**
         * Builds one JsonData from the settings page of each config object; names that contain
         * "AppConfiguration" are also cached as pages and queued for the events that
         * `loadConfigFromJson` fires.
         */
        private final JsonData parseConfigs(List data) {
            JsonData responseData = new JsonData();
            for (Object obj : data) {
                JsonData config = (JsonData) obj;
                String confName = config.getStringOrEmpty("name");
                Intrinsics.checkNotNull(confName);
                // The match is case-sensitive, because `ignoreCase` is false.
                if (StringsKt.contains(confName, "AppConfiguration", false)) {
                    ContentCache.getInstance().loadPage(confName, config);
                    // SetsKt.plus builds a new set, so the field is reassigned rather than
                    // mutated.
                    ConfigManager.setConfigNames(SetsKt.plus(ConfigManager.getConfigNames(), confName));
                }
                
                // Runs for every config, including those that did not match, so each name
                // contributes its settings entries to the result.
                putConfigName(responseData, confName);
            }
            
            return responseData;
        }
        
        /**
         * Default-argument bridge: when bit 0 of the mask is set, the list becomes null and
         * `loadConfigFromJson` falls back to the project data.
         */
        public static void loadConfigFromJson$default(ConfigLoader loader, List configArrayData, int mask, Object unused) {
            if ((mask & 1) != 0) {
                configArrayData = null;
            }
            
            loader.loadConfigFromJson(configArrayData);
        }
        
        /**
         * When bit 1 is set, the config argument is replaced by the active config. Callers pass
         * mask 2 with a null config to read from the active one.
         */
        public static String getConfigString$default(ConfigLoader loader, String key, JsonData config, int mask, Object unused) {
            if ((mask & 2) != 0) {
                config = loader.getActiveConfig();
            }
            
            return loader.getConfigString(key, config);
        }
        
        /**
         * Returns the children of the "projectData" object from the bootstrap helper, or null when
         * that object is absent.
         */
        private final List getConfigsFromProject() {
            AppBootstrap.BootstrapUtils helper = AppBootstrap.BootstrapUtils;
            Context context = ConfigManager.getContext();
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mContext");
            }
            
            JsonData projectData = helper.loadProjectData(context).getObject("projectData");
            return projectData != null ? projectData.getChildren() : null;
        }
        
        /**
         * Chooses the key of the active config in `applicationConfigMap`. When not initialized,
         * the first "production" entry (case-insensitive) wins at once. Otherwise the default is
         * the last "staging" entry, and a string stored under the selected-config preference key
         * replaces it.
         */
        private final String findActiveConfigId() {
            String match;
            if (!this.isInitialized()) {
                Map configMap = ConfigManager.getApplicationConfigMap();
                if (configMap == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                }
                
                Iterator entries = configMap.entrySet().iterator();
                
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    String confName = ConfigManager.loader.getConfigString("configName", (JsonData) entry.getValue());
                    String lowerName = confName.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerName, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                    // Comparison uses the lower-cased name, so "Production" and "PRODUCTION" both
                    // match.
                    if (Intrinsics.areEqual(lowerName, "production")) {
                        return (String) entry.getKey();
                    }
                }
            }
            
            Context context = ConfigManager.getContext();
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mContext");
            }
            
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            match = "";
            Map configMap = ConfigManager.getApplicationConfigMap();
            if (configMap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
            }
            
            Iterator entries = configMap.entrySet().iterator();
            
            // No break in this loop, so with several staging entries the last one in map order
            // becomes the default.
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                String confName = ConfigManager.loader.getConfigString("configName", (JsonData) entry.getValue());
                String lowerName = confName.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerName, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                if (Intrinsics.areEqual(lowerName, "staging")) {
                    match = (String) entry.getKey();
                }
            }
            
            // A non-string value under the preference key throws ClassCastException, and the
            // staging default is then kept.
            try {
                match = preferences.getString(this.getSelectedConfigId(), match);
            } catch (ClassCastException ignored) {
            }
            
            // Reached when there is no staging entry and no stored selection, or when the stored
            // selection is the empty string.
            if (StringsKt.equals(match, "", false)) {
                throw new RuntimeException("no config found");
            } else {
                Intrinsics.checkNotNull(match);
                return match;
            }
        }
        
        /**
         * Reloads `config.xml`, then writes the active config into "ConfigData". With `overlay` it
         * is written over the stored data; without it, over an empty object, which drops the
         * previously stored keys. Nothing is written when the file yielded no configs.
         */
        private final void mergeAndPersist(boolean overlay) {
            this.loadConfigFile();
            Map configMap = ConfigManager.getApplicationConfigMap();
            if (configMap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
            }
            
            if (!configMap.isEmpty()) {
                JsonData activeConfigJson = this.getActiveConfig();
                JsonData mergedJson = overlay ? this.loadConfigData() : new JsonData();
                mergedJson.putAll(activeConfigJson);
                // The first store keeps the unresolved values; the second store, after the loop,
                // replaces them with resolved ones.
                DataStore.getInstance().put("ConfigData", mergedJson, "persist");
                Iterator keys = activeConfigJson.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = activeConfigJson.getStringOrEmpty(key);
                    Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                    // Any value containing "|~" is treated as an expression. The raw text is
                    // recorded in `configParamsWithExpressionSet`, and the resolved text replaces
                    // it inside the active config object, which is the instance held in the map.
                    if (StringsKt.contains(value, "|~", false)) {
                        Map expressionParams = ConfigManager.getConfigParamsWithExpressionSet();
                        if (expressionParams == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("configParamsWithExpressionSet");
                        }
                        
                        Intrinsics.checkNotNull(key);
                        String expression = activeConfigJson.getStringOrEmpty(key);
                        Intrinsics.checkNotNullExpressionValue(expression, "getString(...)");
                        expressionParams.put(key, expression);
                        activeConfigJson.putString(key, ContentUtils.resolve(activeConfigJson.getStringOrEmpty(key)));
                    }
                }
                
                mergedJson.putAll(activeConfigJson);
                DataStore.getInstance().put("ConfigData", mergedJson, "persist");
            }
        }
        
        /**
         * Fills `applicationConfigMap` from `<string>` resources in `config.xml`. Each resource is
         * filed under a config group or under "common", and each group is then overlaid on the
         * common values. Any throwable, including checked reflection and I/O exceptions, is
         * rethrown unchanged through `sneakyThrow`.
         */
        private final void loadConfigFile() {
            try {
                Context context = ConfigManager.getContext();
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mContext");
                }
                
                AssetManager assets = context.getAssets();
                // the asset is opened through reflection with encoded class and method names
                int seed = XorStringReader.randomKey();
                String className = seed * 5 % seed != 0
                        ? XorStringReader.decodeRaw("\ud825\udf19", 24)
                        : "gil{ebh#m`~ew}`;drk7[hoxjRaocdaw";
                className = XorStringReader.decodeRaw(className, 6);
                Class assetClass = Class.forName(className);
                int methodSeed = XorStringReader.randomKey();
                String methodName = methodSeed * 5 % methodSeed == 0
                        ? "kuci"
                        : XorStringReader.decodeRaw("\\FVmXlB,TNVePJR0", 17);
                methodName = XorStringReader.decodeRaw(methodName, 4);
                Object value = assetClass.getMethod(methodName, String.class).invoke(assets, "config.xml");
                // The opened asset stream is wrapped and parsed as UTF-8 with a namespace-aware
                // pull parser.
                InputStream reader = StreamUtils.wrap((InputStream) value);
                Intrinsics.checkNotNullExpressionValue(reader, "open(...)");
                
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(reader, "UTF-8");
                // Group name mapped to the JsonData of its parameters; "common" holds entries that
                // do not name a group.
                HashMap paramMap = new HashMap<>();
                
                try {
                    int eventType = parser.getEventType();
                    String attribName = "";
                    String text = "";
                    
                    // Pull-parser event codes: 1 is END_DOCUMENT, 2 START_TAG, 3 END_TAG and 4
                    // TEXT. Text is kept until the next end tag, which consumes it.
                    for (; eventType != 1; eventType = parser.next()) {
                        if (eventType != 2) {
                            if (eventType != 3) {
                                if (eventType == 4) {
                                    text = parser.getText();
                                    Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
                                }
                            } else {
                                // Only end tags that follow a `<string>` start tag carry a name.
                                // Other end tags just clear it, so the text of other elements is
                                // never stored.
                                if (attribName.length() > 0) {
                                    if (StringsKt.startsWith(attribName, "ccmd_", false)) {
                                        // names look like ccmd_<config>_<param>
                                        int firstSeparator = StringsKt.indexOf(attribName, "_", 0, false);
                                        int secondSeparator = StringsKt.indexOf(attribName, "_", firstSeparator + 1, false);
                                        // For "ccmd_prod_api_url", firstSeparator is 4 and
                                        // secondSeparator is 9, which gives group "prod" and param
                                        // "api_url". For "ccmd_x" the second search returns -1, so
                                        // the whole name goes to "common".
                                        if (secondSeparator > 0) {
                                            String configName = attribName.substring(firstSeparator + 1, secondSeparator);
                                            Intrinsics.checkNotNullExpressionValue(configName, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                                            String paramName = attribName.substring(secondSeparator + 1);
                                            Intrinsics.checkNotNullExpressionValue(paramName, "this as java.lang.String).substring(startIndex)");
                                            this.addParam(configName, paramName, text, paramMap);
                                        } else {
                                            this.addParam("common", attribName, text, paramMap);
                                        }
                                    } else {
                                        this.addParam("common", attribName, text, paramMap);
                                    }
                                }
                                
                                // Reset so that a later end tag cannot store the same value again.
                                attribName = "";
                            }
                        } else {
                            String tagName = parser.getName();
                            Intrinsics.checkNotNullExpressionValue(tagName, "getName(...)");
                            attribName = "";
                            text = "";
                            // Takes the first attribute whatever its name, so the resource's name
                            // must be its first attribute.
                            if (Intrinsics.areEqual("string", tagName)) {
                                attribName = parser.getAttributeValue(0);
                                Intrinsics.checkNotNullExpressionValue(attribName, "getAttributeValue(...)");
                            }
                        }
                    }
                } catch (XmlPullParserException ex) {
                    // A parse error ends the loop, but the parameters collected so far are still
                    // turned into configs below.
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                
                // Worked case: common {a:1, b:2} and group "prod" {b:3, configName:Staging} give
                // map key "Staging" with {a:1, b:3, configName:Staging}.
                if (!paramMap.isEmpty()) {
                    JsonData commonParams = (JsonData) paramMap.get("common");
                    if (commonParams == null) {
                        commonParams = new JsonData();
                    }
                    // Removed so that "common" does not become a config of its own.
                    paramMap.remove("common");
                    Iterator iterator = paramMap.entrySet().iterator();
                    
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        // Each group starts from a copy of the common values, so merging does not
                        // leak one group's values into the next.
                        JsonData paramsObj = commonParams.copy();
                        paramsObj.merge((JsonData) entry.getValue());
                        Intrinsics.checkNotNull(paramsObj);
                        String configName = ConfigManager.loader.getConfigString("configName", paramsObj);
                        Map configMap = ConfigManager.getApplicationConfigMap();
                        if (configMap == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                        }
                        
                        // The key is the merged "configName" value, not the group name from the
                        // resource. Groups with the same configName overwrite each other, and
                        // HashMap iteration order decides which one is left.
                        configMap.put(configName, paramsObj);
                    }
                }
            } catch (Throwable thrown) {
                // `sneakyThrow` is declared to return RuntimeException so that this line can be
                // written as `throw`; the original throwable is what actually propagates.
                throw sneakyThrow(thrown);
            }
        }
        
        /**
         * For confName "XAppConfiguration" and active configName "Staging", the text parsed is "|~
         * StaticContent.XAppConfiguration.Staging.Settings ~|". It needs a non-empty
         * `applicationConfigMap`, because it reads the active config.
         */
        private final void putConfigName(JsonData data, String confName) {
            String paramsStr = StringsKt.replace("|~ StaticContent.CONFIGPAGENAME.ENVIRONMENTNAME.Settings ~|", "CONFIGPAGENAME", confName, false);
            String environmentName = getConfigString$default(this, "configName", null, 2, null);
            data.putAll(ViewHelper.parsePageItems(StringsKt.replace(paramsStr, "ENVIRONMENTNAME", environmentName, false)));
        }
        
        private final void addParam(String configName, String paramName, String value, HashMap paramMap) {
            // Underscores are removed from the parameter name, so "api_url" is stored as "apiurl".
            // A second value with the same resulting key in the same group overwrites the first.
            String key = StringsKt.replace(paramName, "_", "", false);
            JsonData params = (JsonData) paramMap.get(configName);
            if (params == null) {
                params = new JsonData();
            }
            
            params.putString(key, value);
            paramMap.put(configName, params);
        }
        
        public final void addListener(ConfigListener listener) {
            Intrinsics.checkNotNullParameter(listener, "listener");
            Set listenerSet = ConfigManager.getListeners();
            if (listenerSet == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mListeners");
            }
            
            listenerSet.add(listener);
        }
        
        /**
         * Returns a new empty object when nothing is stored under "ConfigData".
         */
        public final JsonData loadConfigData() {
            JsonData data = DataStore.getInstance().getData("ConfigData");
            return data != null ? data : new JsonData();
        }
        
        public final String getConfigValue(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            // Reads from the active config, which runs `findActiveConfigId` on every call.
            return getConfigString$default(this, key, null, 2, null);
        }
        
        public final String getConfigString(String key, JsonData config) {
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(config, "config");
            String value = config.getStringOrEmpty(key);
            Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
            return value;
        }
        
        /**
         * `findActiveConfigId` runs before the emptiness check, so an empty map can fail with its
         * "no config found" first. A chosen id missing from the map falls back to the key
         * "Staging"; matching is case-sensitive, and a null entry fails `checkNotNull`.
         */
        public final JsonData getActiveConfig() {
            String configId = this.findActiveConfigId();
            Map configMap = ConfigManager.getApplicationConfigMap();
            if (configMap == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
            }
            
            if (configMap.keySet().size() <= 0) {
                throw new RuntimeException("no config found");
            } else {
                Map lookupMap = ConfigManager.getApplicationConfigMap();
                if (lookupMap == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                }
                
                Object config;
                if (lookupMap.containsKey(configId)) {
                    Map sourceMap = ConfigManager.getApplicationConfigMap();
                    if (sourceMap == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                    }
                    
                    config = sourceMap.get(configId);
                } else {
                    Map sourceMap = ConfigManager.getApplicationConfigMap();
                    if (sourceMap == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                    }
                    
                    config = sourceMap.get("Staging");
                }
                
                Intrinsics.checkNotNull(config);
                return (JsonData) config;
            }
        }
        
        public final String getSelectedConfigId() {
            return selectedConfigIdKey;
        }
        
        /**
         * Must run before any other method. It keeps the application context rather than the given
         * one, resets the listener set and both maps, and loads and persists the asset config over
         * the stored data.
         */
        public final void init(Context context, boolean initStatic) {
            Intrinsics.checkNotNullParameter(context, "context");
            Context appContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
            ConfigManager.setContext(appContext);
            ConfigManager.setInitialized(initStatic);
            ConfigManager.setListeners((Set) (new LinkedHashSet()));
            ConfigManager.setApplicationConfigMap((Map) (new LinkedHashMap()));
            ConfigManager.setConfigParamsWithExpressionSet((Map) (new LinkedHashMap()));
            this.mergeAndPersist(true);
        }
        
        public final boolean isInitialized() {
            return ConfigManager.getInitialized();
        }
        
        public final void loadConfigFromJson(List configArrayData) {
            DebugLog.logDebug("ConfigurationManag", "loadConfigFromJson called");
            // A call made while another load is running returns at once and does nothing.
            if (ConfigManager.getLoading()) {
                return;
            }
            
            ConfigManager.setLoading(true);
            try {
            // A null argument means "read from project data". An empty or missing list returns
            // early, and the finally block still clears `loading`.
            if (configArrayData == null) {
                configArrayData = this.getConfigsFromProject();
            }
            
            if (configArrayData == null || ((Collection) configArrayData).isEmpty()) {
                return;
            }
            
            JsonData parsedConfigs = this.parseConfigs(configArrayData);
            // Rebuilds and persists the asset config without overlay, then merges the parsed
            // values into that fresh record.
            if (parsedConfigs != null && !parsedConfigs.isEmpty()) {
                this.mergeAndPersist(false);
                JsonData configData = this.loadConfigData();
                Iterator parsedKeys = parsedConfigs.keys();
                boolean updated = false;
                
                while (parsedKeys.hasNext()) {
                    String key = (String) parsedKeys.next();
                    String rawValue = parsedConfigs.getStringOrEmpty(key);
                    AppBootstrap.BootstrapUtils helper = AppBootstrap.BootstrapUtils;
                    Intrinsics.checkNotNull(rawValue);
                    String value = helper.decodeClosedValue(rawValue);
                    // Only a changed existing key marks `updated`. For example, stored "x" against
                    // parsed "y" fires ConfigUpdate, while keys that are new only fire
                    // ConfigAvailable.
                    if (configData.hasKey(key)) {
                        if (!configData.getStringOrEmpty(key).equals(value)) {
                            configData.putString(key, value);
                            updated = true;
                        }
                        continue;
                    }
                    
                    configData.putString(key, value);
                }
                
                Iterator storedKeys = configData.keys();
                Intrinsics.checkNotNullExpressionValue(storedKeys, "keys(...)");
                
                while (storedKeys.hasNext()) {
                    String key = (String) storedKeys.next();
                    String value = configData.getStringOrEmpty(key);
                    Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                    // Resolves any expression still present after the merge, including expressions
                    // that arrived in the parsed values.
                    if (StringsKt.contains(value, "|~", false)) {
                        configData.putString(key, ContentUtils.resolve(configData.getStringOrEmpty(key)));
                    }
                }
                
                JsonData configDataWithSelectedConfig = this.getActiveConfig();
                // Parsed values override the active config. The recorded expressions are then
                // resolved again and written over them, so expression-backed keys keep their
                // computed value.
                configDataWithSelectedConfig.putAll(configData);
                Map expressionParams = ConfigManager.getConfigParamsWithExpressionSet();
                if (expressionParams == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("configParamsWithExpressionSet");
                }
                
                Iterator entries = expressionParams.entrySet().iterator();
                
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    configDataWithSelectedConfig.putString((String) entry.getKey(), ContentUtils.resolve((String) entry.getValue()));
                }
                
                Map configMap = ConfigManager.getApplicationConfigMap();
                if (configMap == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mApplicationConfigurationMap");
                }
                
                // Stores the merged object back under the active id and copies it into configData,
                // so the persisted record and the in-memory map hold the same values.
                configMap.put(this.findActiveConfigId(), configDataWithSelectedConfig);
                configData.putAll(configDataWithSelectedConfig);
                DataStore.getInstance().put("ConfigData", configData, "persist");
                Iterator names = ConfigManager.getConfigNames().iterator();
                
                while (names.hasNext()) {
                    String confName = (String) names.next();
                    // Every queued name gets "<name>ConfigAvailable", and "<name>ConfigUpdate" as
                    // well when any existing value changed.
                    EventManager.executeEvent(confName + "ConfigAvailable");
                    if (updated) {
                        EventManager.executeEvent(confName + "ConfigUpdate");
                    }
                }
                
                // Subtracting the set from itself leaves it empty, so the same names are not
                // announced again on the next load.
                ConfigManager.setConfigNames(SetsKt.minus(ConfigManager.getConfigNames(), ConfigManager.getConfigNames()));
                return;
            }
            } finally {
                ConfigManager.setLoading(false);
            }
        }
        
        /**
         * The unchecked cast to T compiles because of erasure, which lets a checked throwable
         * leave a method that does not declare it.
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
