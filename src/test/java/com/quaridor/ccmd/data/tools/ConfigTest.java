/*
 * Checks how the app configuration is chosen and then overridden. It covers config.xml alone, the
 * stored selection once the loader is initialised, and the AppConfiguration page in config.json
 * opened through AppHarness. Further tests cover content that sets text formats, the image CDN,
 * launch actions, externalized code and a content reload. Results are read through
 * ContentUtils.resolve, HttpRequest.buildUrl, ConfigManager and DataStore.
 */
package com.quaridor.ccmd.data.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.action2.ConfigManager;
import app.action2.DataStore;
import app.action2.JsonData;
import app.ui.BindingResolver;
import com.melvero.common.event.EventManager;
import com.quaridor.ccmd.ui.ActionDispatcher;
import requests.HttpRequest;
import start.AppHarness;
import start.CapturingJobScheduler;

/** config.xml and AppConfiguration pages, and the content pages that need no server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingJobScheduler.class)
public class ConfigTest {
    /**
     * The content file opened by every test here that needs a page.
     */
    private static final File CONTENT = new File("src/test/resources/content/config.json");

    @Test
    public void configXmlGivesCurrentAppConfig() {
        // common params merged into each section; production wins before the app is initialised
        assertEquals("production", ConfigManager.getConfigValue("configName"));
        // CurrentAppConfig in an expression reads the same chosen section.
        assertEquals("http", ContentUtils.resolve("|~ CurrentAppConfig.ccmdScheme ~|"));
        assertEquals("http://127.0.0.1:8765/api/members", HttpRequest.buildUrl("members"));
        assertEquals("http://127.0.0.1:8765/", DataStore.getInstance().getData("ConfigData").getString("baseUrl"));
    }

    @Test
    public void storedSelectionChoosesTheConfigOnceInitialised() {
        Context context = RuntimeEnvironment.getApplication();
        // After init, with nothing stored yet, the staging section is chosen.
        ConfigManager.loader.init(context, true);
        assertEquals("staging", ConfigManager.getConfigValue("configName"));
        // commit writes synchronously, so the very next lookup already sees production.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ConfigManager.getSelectedConfigIdKey(), "production").commit();
        assertEquals("production", ConfigManager.getConfigValue("configName"));
    }

    @Test
    public void appConfigurationPageOverridesTheConfigAndFiresItsEvents() throws Exception {
        List<String> events = new ArrayList<>();
        // The listeners are added before opening so that events fired while the page loads are
        // caught. The list keeps their order.
        EventManager.addEventTask("AppConfigurationConfigAvailable", () -> events.add("available"));
        EventManager.addEventTask("AppConfigurationConfigUpdate", () -> events.add("update"));
        AppHarness.open(CONTENT);

        // The page overrides the base URL, so the same call now gives the content host.
        assertEquals("http://content.test/api/members", HttpRequest.buildUrl("members"));
        // a "Closed|<base64>" value is decoded; a key config.xml lacks is added
        assertEquals("secret", ContentUtils.resolve("|~ CurrentAppConfig.partnerKey ~|"));
        assertEquals("secret", DataStore.getInstance().getData("ConfigData").getString("partnerKey"));
        // a value may use other config values
        assertEquals("http://127.0.0.1:8765/promo/", ConfigManager.getConfigValue("promoUrl"));
        // The available event comes before the update event, and each fires exactly once.
        assertEquals("[available, update]", events.toString());
    }

    @Test
    public void appPagesSetFormatsStylesImageCdnAndLaunchActions() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);

        // Finds the price label by its rendered text. Its first four characters carry a foreground
        // span of opaque red, 0xFFFF0000.
        TextView price = find(h.activity().getWindow().getDecorView(), "7.50");
        ForegroundColorSpan[] spans = ((Spanned) price.getText()).getSpans(0, 4, ForegroundColorSpan.class);
        assertEquals(0xFFFF0000, spans[0].getForegroundColor());
        // The CDN set by the content is prefixed to a relative image name.
        assertEquals("http://cdn.test/img/a.png", BindingResolver.resolveImageUrl("CDN", "a.png"));
        JsonData launch = DataStore.getInstance().getData("AppLaunchActionsData");
        // The logged-out launch list starts with a SETDATA action, and the logged-in list is
        // present but empty.
        assertEquals("SETDATA", ((JsonData) launch.getList("AppLoggedOutLaunchActions").get(0)).getString("cmd"));
        assertTrue(launch.getList("AppLoggedInLaunchActions").isEmpty());
    }

    @Test
    public void externalizedCodeKeepsOnlyKeysItFetched() throws Exception {
        // Seeds a persisted ExternalCodeData key that the page does not list.
        DataStore.getInstance().put("ExternalCodeData", new JsonData("{\"OldCode\":\"http://x.test/old.json\"}"), "persist");
        AppHarness.open(CONTENT);

        // a key no longer on the page and the page's key whose fetch failed are both dropped
        assertTrue(DataStore.getInstance().getData("ExternalCodeData").isEmpty());
        // Nothing is stored under the failed key's name either.
        assertNull(DataStore.getInstance().getData("RemoteOffers"));
    }

    @Test
    public void reloadContentRunsTheContentJobAgain() throws Exception {
        AppHarness h = AppHarness.open(CONTENT);
        // what an earlier fetch kept in the preferences; the update check cannot reach the server
        PreferenceManager.getDefaultSharedPreferences(h.activity()).edit()
                .putString("projectData", "{\"settings\":{\"loggedOutDefaultPage\":\"Home\"},\"children\":["
                        + "{\"name\":\"CommonComponents\",\"type\":\"ContainerVertical\",\"children\":[" + label("Old") + "]},"
                        + "{\"name\":\"Home\",\"type\":\"ContainerVertical\",\"children\":[" + label("Kept") + "]}]}")
                .putString("componentData", "{\"banner\":" + label("New") + "}").commit();
        // RELOADCONTENT builds the content again from these stored preferences.
        new ActionDispatcher(null, new JsonData("{\"cmd\":\"RELOADCONTENT\"}"), h.activity(), null).execute(null);
        h.settle();
        assertEquals("Kept", ContentUtils.resolve("|~ Content.Home.t.value ~|"));
        // the component data replaces the children of CommonComponents
        assertEquals("New", ContentUtils.resolve("|~ Content.CommonComponents.t.value ~|"));
    }

    /**
     * Builds a Label named t, so each container's label is reached as Content.<container>.t.value.
     */
    private static String label(String value) {
        return "{\"name\":\"t\",\"type\":\"Label\",\"value\":\"" + value + "\"}";
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string. It returns
     * null when nothing matches, for example at a leaf view that is not a TextView.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
