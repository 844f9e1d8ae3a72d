package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The backend replacement on its own: member, card, offer and content calls change its state. */
public class BackendServerTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        File project = File.createTempFile("project", ".json");
        Files.write(project.toPath(), "{\"projectDetails\":{\"projectContent\":{\"pages\":[]},\"components\":{}}}".getBytes(StandardCharsets.UTF_8));
        File catalog = File.createTempFile("catalog", ".json");
        Files.write(catalog.toPath(), ("{\"offers\":[{\"offerId\":\"O1\",\"categoryId\":\"FUEL\"}],"
                + "\"categories\":[{\"categoryId\":\"FUEL\"}]}").getBytes(StandardCharsets.UTF_8));
        server = BackendServer.start(0, project, catalog);
    }

    @After
    public void stop() {
        server.stop();
    }

    private JSONObject call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString("UTF-8"));
    }

    @Test
    public void memberSignsUpLogsInLinksACardAndOptsIntoAnOffer() throws Exception {
        assertEquals("SUCCESS", call("POST", "api/members", "{\"userId\":\"m@x.com\",\"password\":\"pw\"}", null).getString("responseCode"));
        assertTrue(call("POST", "api/login", "{\"userId\":\"m@x.com\",\"password\":\"wrong\"}", null).has("errors"));
        JSONObject login = call("POST", "api/login", "{\"userId\":\"m@x.com\",\"password\":\"pw\"}", null);
        String account = login.getString("accountNumber");
        String token = login.getJSONObject("token").getString("memberAccessToken");

        assertTrue(call("GET", "api/members/" + account, null, null).has("errors"));
        assertEquals("m@x.com", call("GET", "api/members/" + account, null, token).getString("userId"));

        call("POST", "api/members/cardlink", "{\"accountNumber\":\"" + account + "\",\"cardNumber\":\"42\"}", null);
        assertEquals("42", call("GET", "api/members/" + account + "/cards", null, token)
                .getJSONArray("retailerCards").getJSONObject(0).getString("cardNumber"));

        call("POST", "api/members/" + account + "/offerids/O1", "{\"offerOptStatus\":\"OPTIN\"}", token);
        assertTrue(call("GET", "api/offers/O1?accountNumber=" + account, null, null).getBoolean("optedIn"));
    }

    @Test
    public void contentUpdateCheckReportsChangesAfterTheGivenDate() throws Exception {
        JSONObject first = call("GET", "content?version=1", null, null);
        assertTrue(first.getBoolean("dataChanged"));
        String[] modified = first.getJSONObject("projectDetails").getString("modified_on").split(" ");
        assertFalse(call("GET", "content?date=" + modified[0] + "&time=" + modified[1], null, null).getBoolean("dataChanged"));
    }
}
