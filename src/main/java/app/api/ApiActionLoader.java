/*
 * Reads action definitions from asset files and fills in a request's parameter sections.
 * loadAction parses an asset file and picks out one named action. addParam and addParamData write
 * a string or an object into loadData's actionsData under a given section, both through
 * paramSection; addParam goes by way of postClient. getLocalIp scans the device's network
 * interfaces for an address.
 */
package app.api;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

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
            // An empty parse skips the lookup, and both that case and a missing name end in a new
            // empty JsonData, never null.
            JsonData action = fileData.isEmpty() ? null : fileData.getObject(actionName);
            return action != null ? action : new JsonData();
        }

        public final void addParam(JsonData loadData, String section, String key, String value) {
            postClient.post(loadData, section, key, value);
        }

        public final void addParamData(JsonData loadData, String section, String key, JsonData value) {
            paramSection(loadData, section).putObject(key, value);
        }

        /**
         * The first non-loopback address of this device, IPv4 only when asked; empty when there is
         * none.
         */
        public final String getLocalIp(boolean ipv4Only) {
            try {
                // getNetworkInterfaces can return null when the device has no interfaces;
                // Collections.list then throws the NullPointerException caught below, which also
                // gives an empty string.
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        // Interfaces and addresses are tried in the order the system lists them;
                        // with ipv4Only false the first non-loopback address wins, IPv6 included.
                        if (!address.isLoopbackAddress() && (!ipv4Only || address instanceof Inet4Address)) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (SocketException | NullPointerException e) {
                return "";
            }
            return "";
        }
    }

    /**
     * The request's parameters live in its actionsData, one object per section (postParams,
     * queryParams, pathParams); missing levels are created.
     */
    private static JsonData paramSection(JsonData loadData, String section) {
        // Each missing level is created and attached before going down a level, so a fresh
        // loadData with section "queryParams" gets both actionsData and its queryParams in one
        // call.
        JsonData actionsData = loadData.getObject("actionsData");
        if (actionsData == null) {
            actionsData = new JsonData();
            loadData.putObject("actionsData", actionsData);
        }
        JsonData params = actionsData.getObject(section);
        if (params == null) {
            params = new JsonData();
            actionsData.putObject(section, params);
        }
        return params;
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

        public final void post(JsonData loadData, String section, String key, String value) {
            paramSection(loadData, section).putString(key, value);
        }

        public final boolean matches(String cmdName, String name) {
            // A null cmdName never matches, and case is ignored, so "getOffers" matches
            // "GETOFFERS".
            return cmdName != null && cmdName.equalsIgnoreCase(name);
        }
    }
}
