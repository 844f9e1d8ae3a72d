// Stands in for the servers the app talks to and that can't be had here: the content server (the
// project JSON and its update check), the member API, and the card, offer, reward and program
// services. One HTTP server on 127.0.0.1 answers from BackendState, which the requests change.
// Layout under http://127.0.0.1:<port>/, matching the bases in src/main/assets/config.xml:
// content (contentUrl), api/ (apiUrl), service/ (serviceUrl), program/ (programUrl) and the root
// itself (baseUrl). Sign-in hands out plain tokens that the member calls must carry in a header.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public final class BackendServer {
    private static final String FR_RETAILER_ID = "10001";

    private final HttpServer server;
    private final File projectFile;
    final BackendState state;

    private BackendServer(HttpServer server, File projectFile, JSONObject catalog) {
        this.server = server;
        this.projectFile = projectFile;
        this.state = new BackendState(catalog);
    }

    /**
     * Starts the server on 127.0.0.1. port 0 takes any free port. projectFile holds the project
     * JSON (the App.json form, with or without a projectDetails wrapper); catalogFile, which may be
     * null, holds the lists the services serve: categories, offers, retailers, locations,
     * preferences, securityQuestions, catalogRewards, personalPrices, promotionCodes and the
     * objects settings, paymentCardConfig and paymentTerms.
     */
    public static BackendServer start(int port, File projectFile, File catalogFile) throws IOException {
        JSONObject catalog;
        try {
            catalog = catalogFile == null ? new JSONObject() : new JSONObject(read(catalogFile));
        } catch (JSONException e) {
            throw new IOException("catalog is not a JSON object: " + catalogFile, e);
        }
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer backend = new BackendServer(httpServer, projectFile, catalog);
        httpServer.createContext("/", backend::handle);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The security code last sent to the member, as the member would read it in the mail. */
    public String getSecurityCode(String userId) {
        BackendState.Member member = state.findByUserId(userId);
        return member == null ? null : member.securityCode;
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    private static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Call {
        final HttpExchange exchange;
        final String method;
        final List<String> path;
        final Map<String, String> query;
        final JSONObject body;

        Call(HttpExchange exchange, List<String> path, Map<String, String> query, JSONObject body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : "";
        }

        boolean is(String m, String... segments) {
            if (!method.equals(m) || path.size() != segments.length) {
                return false;
            }
            for (int i = 0; i < segments.length; i++) {
                if (!segments[i].equals("*") && !segments[i].equalsIgnoreCase(path.get(i))) {
                    return false;
                }
            }
            return true;
        }

        String q(String key) {
            String value = query.get(key);
            return value != null ? value : "";
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String raw = exchange.getRequestURI().getRawPath();
            List<String> path = new ArrayList<>();
            for (String part : raw.split("/")) {
                if (!part.isEmpty()) {
                    path.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String root = path.isEmpty() ? "" : path.get(0);
            List<String> rest = path.isEmpty() ? path : path.subList(1, path.size());
            switch (root) {
                case "content":
                    reply = content(new Call(exchange, rest, query, body));
                    break;
                case "api":
                    reply = api(new Call(exchange, rest, query, body));
                    break;
                case "service":
                    reply = service(new Call(exchange, rest, query, body));
                    break;
                case "program":
                    reply = program(new Call(exchange, rest, query, body));
                    break;
                default:
                    reply = root(new Call(exchange, path, query, body));
            }
            if (reply == null) {
                reply = new Reply(404, failure("NOT_FOUND", "No such path: " + raw));
            }
        } catch (JSONException e) {
            reply = new Reply(400, failure("BAD_REQUEST", String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.put(key, value);
        }
        return query;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("responseCode", "SUCCESS");
    }

    private static JSONObject failure(String code, String message) {
        try {
            JSONObject error = new JSONObject().put("errorCode", code).put("errorMessage", message);
            return new JSONObject().put("responseCode", "FAILURE").put("errors", new JSONArray().put(error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    private static Reply fail(String code, String message) {
        return new Reply(200, failure(code, message));
    }

    private static Reply unauthorized() {
        return new Reply(401, failure("UNAUTHORIZED", "A valid member token is required."));
    }

    /**
     * The member whose token the call carries. The app's header names are its own, so every
     * header value is tried, with or without a "Bearer " prefix.
     */
    private BackendState.Member caller(Call call) {
        for (List<String> values : call.exchange.getRequestHeaders().values()) {
            for (String value : values) {
                String token = value.startsWith("Bearer ") ? value.substring(7).trim() : value.trim();
                BackendState.Member member = state.memberForToken(token);
                if (member != null) {
                    return member;
                }
            }
        }
        return null;
    }

    /** The member named by account, if the call carries that member's token. */
    private BackendState.Member member(Call call, String accountNumber) {
        BackendState.Member member = caller(call);
        return member != null && member.accountNumber.equals(accountNumber) ? member : null;
    }

    /** For the API-auth calls that name the member in the body rather than in the path. */
    private BackendState.Member bodyMember(Call call) {
        String account = call.body.optString("accountNumber", call.q("accountNumber"));
        BackendState.Member member = state.membersByAccount.get(account);
        return member != null ? member : caller(call);
    }

    // ---------------------------------------------------------------------------------------
    // Content server

    private Reply content(Call call) throws JSONException {
        if (!call.method.equals("GET")) {
            return null;
        }
        String text;
        try {
            text = read(projectFile);
        } catch (IOException e) {
            return new Reply(500, failure("NO_CONTENT", String.valueOf(e.getMessage())));
        }
        JSONObject document = new JSONObject(text);
        JSONObject details = document.optJSONObject("projectDetails");
        if (details == null) {
            details = new JSONObject().put("projectContent", document).put("components", new JSONObject());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long modified = projectFile.lastModified() / 1000L * 1000L;
        details.put("modified_on", format.format(modified));
        boolean changed = true;
        if (!call.q("date").isEmpty() && !call.q("time").isEmpty()) {
            try {
                changed = modified > format.parse(call.q("date") + " " + call.q("time")).getTime();
            } catch (ParseException e) {
                changed = true;
            }
        }
        JSONObject reply = success().put("dataChanged", changed);
        if (changed) {
            reply.put("projectDetails", details);
        }
        return ok(reply);
    }

    // ---------------------------------------------------------------------------------------
    // Member API

    private Reply api(Call call) throws JSONException {
        if (call.is("POST", "token", "session")) {
            return ok(merge(success(), state.issueApiTokens()));
        }
        if (call.is("POST", "token", "refresh")) {
            if (!state.apiRefreshTokens.containsKey(call.body.optString("refreshToken"))) {
                return fail("INVALID_REFRESH_TOKEN", "The session has expired.");
            }
            return ok(merge(success(), state.issueApiTokens()));
        }
        if (call.is("POST", "members", "token", "refresh")) {
            BackendState.Member member = state.memberRefreshTokens.get(call.body.optString("memberRefreshToken"));
            if (member == null) {
                return fail("INVALID_REFRESH_TOKEN", "Please log in again.");
            }
            return ok(success().put("token", state.issueMemberTokens(member)));
        }
        if (call.is("POST", "members")) {
            return signUp(call);
        }
        if (call.is("POST", "login")) {
            return login(call);
        }
        if (call.is("PUT", "members", "password")) {
            return changePassword(call);
        }
        if (call.is("POST", "members", "password", "securitycode")) {
            BackendState.Member member = state.findByUserId(call.body.optString("userId"));
            if (member == null) {
                return fail("MEMBER_NOT_FOUND", "No member has this email address.");
            }
            member.securityCode = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
            return ok(success().put("userId", member.profile.optString("userId"))
                    .put("channel", call.body.optString("channel", "email")));
        }
        if (call.is("GET", "members", "mail", "*")) {
            return state.findByUserId(call.seg(2)) == null ? ok(success().put("emailAddress", call.seg(2)))
                    : fail("EMAIL_EXISTS", "This email address is already registered.");
        }
        if (call.is("GET", "members", "phone", "*")) {
            for (BackendState.Member member : state.membersByAccount.values()) {
                if (call.seg(2).equals(member.profile.optString("primaryPhone"))) {
                    return fail("PHONE_EXISTS", "This phone number is already registered.");
                }
            }
            return ok(success().put("phoneNumber", call.seg(2)));
        }
        if (call.is("GET", "members", "security", "questions")) {
            return ok(success().put("questions", state.list("securityQuestions")));
        }
        if (call.is("POST", "members", "security", "questions", "validate")) {
            return validateSecurityAnswers(call);
        }
        if (call.is("POST", "members", "cardlink")) {
            return linkLoyaltyCard(call);
        }
        if (call.is("POST", "members", "cardunlink")) {
            return unlinkLoyaltyCard(call);
        }
        if (call.is("POST", "members", "attributes")) {
            BackendState.Member member = bodyMember(call);
            if (member == null) {
                return unauthorized();
            }
            JSONArray attributes = call.body.optJSONArray("memberAttributes");
            for (int i = 0; attributes != null && i < attributes.length(); i++) {
                member.attributes.put(attributes.get(i));
            }
            return ok(success().put("memberAttributes", member.attributes));
        }
        if (call.is("GET", "categories")) {
            return ok(success().put("categories", state.list("categories")));
        }
        if (call.is("GET", "settings")) {
            JSONObject settings = state.catalog.optJSONObject("settings");
            return ok(merge(success(), settings != null ? settings : new JSONObject()));
        }
        if (call.is("GET", "offers") || call.is("GET", "retailer", "offers")) {
            return ok(success().put("offers", page(offers(call, caller(call)), call)));
        }
        if (call.is("GET", "offers", "*")) {
            JSONObject offer = state.findIn("offers", "offerId", call.seg(1));
            if (offer == null) {
                return fail("OFFER_NOT_FOUND", "This offer is no longer available.");
            }
            BackendState.Member member = state.membersByAccount.get(call.q("accountNumber"));
            return ok(merge(success(), withStatus(offer, member)));
        }
        if (call.is("GET", "locations")) {
            JSONArray locations = new JSONArray();
            JSONArray all = state.list("locations");
            for (int i = 0; i < all.length(); i++) {
                JSONObject location = all.getJSONObject(i);
                JSONArray offerIds = location.optJSONArray("offerIds");
                if (call.q("offerId").isEmpty() || (offerIds != null && offerIds.toString().contains("\"" + call.q("offerId") + "\""))) {
                    locations.put(location);
                }
            }
            return ok(success().put("locations", page(locations, call)));
        }
        if (call.is("GET", "promocodevalidation", "programid", "*", "promotionCode", "*")) {
            return ok(success().put("ValidCode", promotion(call.seg(4)) != null));
        }
        if (call.seg(0).equalsIgnoreCase("members") && call.path.size() >= 2) {
            return memberCall(call);
        }
        return null;
    }

    private Reply signUp(Call call) throws JSONException {
        String userId = call.body.optString("userId", "");
        if (userId.isEmpty() || call.body.optString("password", "").isEmpty()) {
            return fail("MISSING_FIELDS", "Email address and password are required.");
        }
        if (state.findByUserId(userId) != null) {
            return fail("EMAIL_EXISTS", "This email address is already registered.");
        }
        BackendState.Member member = state.createMember(call.body);
        return ok(success().put("accountNumber", member.accountNumber).put("userId", member.profile.optString("userId"))
                .put("nextStep", "login"));
    }

    private Reply login(Call call) throws JSONException {
        BackendState.Member member = state.findByUserId(call.body.optString("userId"));
        if (member == null || !member.password.equals(call.body.optString("password"))) {
            return fail("INVALID_CREDENTIALS", "The email address or password is incorrect.");
        }
        JSONObject reply = merge(success(), member.profile);
        reply.put("token", state.issueMemberTokens(member));
        return ok(reply);
    }

    private Reply changePassword(Call call) throws JSONException {
        BackendState.Member member = state.findByUserId(call.body.optString("userId"));
        if (member == null) {
            return fail("MEMBER_NOT_FOUND", "No member has this email address.");
        }
        String code = call.body.optString("securityCode");
        boolean byCode = member.securityCode != null && member.securityCode.equals(code);
        boolean byPassword = member.password.equals(call.body.optString("currentPassword", call.body.optString("password", "\u0000")));
        if (!byCode && !byPassword) {
            return fail("INVALID_SECURITY_CODE", "The security code is not valid.");
        }
        String newPassword = call.body.optString("newPassword");
        if (newPassword.isEmpty()) {
            return fail("MISSING_FIELDS", "A new password is required.");
        }
        member.password = newPassword;
        member.securityCode = null;
        return ok(success());
    }

    private Reply validateSecurityAnswers(Call call) throws JSONException {
        BackendState.Member member = state.findByUserId(call.body.optString("userId"));
        JSONArray stored = member == null ? null : member.profile.optJSONArray("questionsAndAnswers");
        JSONArray given = call.body.optJSONArray("questionsAndAnswers");
        if (stored == null || given == null || given.length() == 0) {
            return fail("INVALID_ANSWERS", "The answers do not match.");
        }
        for (int i = 0; i < given.length(); i++) {
            JSONObject answer = given.getJSONObject(i);
            boolean matched = false;
            for (int j = 0; j < stored.length(); j++) {
                JSONObject expected = stored.getJSONObject(j);
                if (expected.optString("questionId").equals(answer.optString("questionId"))
                        && expected.optString("answer").equalsIgnoreCase(answer.optString("answer"))) {
                    matched = true;
                }
            }
            if (!matched) {
                return fail("INVALID_ANSWERS", "The answers do not match.");
            }
        }
        member.securityCode = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        return ok(success().put("securityCode", member.securityCode));
    }

    private Reply linkLoyaltyCard(Call call) throws JSONException {
        BackendState.Member member = bodyMember(call);
        if (member == null) {
            return unauthorized();
        }
        String cardNumber = call.body.optString("cardNumber");
        if (cardNumber.isEmpty()) {
            return fail("MISSING_FIELDS", "A card number is required.");
        }
        for (int i = 0; i < member.cards.length(); i++) {
            if (cardNumber.equals(member.cards.getJSONObject(i).optString("cardNumber"))) {
                return fail("CARD_ALREADY_LINKED", "This card is already linked.");
            }
        }
        JSONObject card = new JSONObject(call.body.toString());
        card.remove("accountNumber");
        card.put("cardType", "loyalty");
        if (!card.has("retailerId")) {
            card.put("retailerId", call.body.optString("retailerId", state.catalog.optString("retailerId", "1")));
        }
        card.put("linkedOn", BackendState.now());
        member.cards.put(card);
        return ok(success().put("card", card));
    }

    private Reply unlinkLoyaltyCard(Call call) throws JSONException {
        BackendState.Member member = bodyMember(call);
        if (member == null) {
            return unauthorized();
        }
        String cardNumber = call.body.optString("cardNumber");
        int removed = removeCards(member, card -> !"payment".equalsIgnoreCase(card.optString("cardType"))
                && !FR_RETAILER_ID.equals(card.optString("retailerId"))
                && (cardNumber.isEmpty() || cardNumber.equals(card.optString("cardNumber"))));
        return removed > 0 ? ok(success()) : fail("CARD_NOT_FOUND", "No linked card was found.");
    }

    private interface CardTest {
        boolean matches(JSONObject card);
    }

    private static int removeCards(BackendState.Member member, CardTest test) throws JSONException {
        int removed = 0;
        for (int i = member.cards.length() - 1; i >= 0; i--) {
            if (test.matches(member.cards.getJSONObject(i))) {
                member.cards.remove(i);
                removed++;
            }
        }
        return removed;
    }

    /** Calls under members/{accountNumber}/..., which carry the member's token. */
    private Reply memberCall(Call call) throws JSONException {
        BackendState.Member member = member(call, call.seg(1));
        if (member == null) {
            return unauthorized();
        }
        if (call.is("GET", "members", "*")) {
            return ok(merge(success(), member.profile));
        }
        if (call.is("PUT", "members", "*")) {
            for (java.util.Iterator<String> keys = call.body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("accountNumber") && !key.equals("userId") && !key.equals("password")) {
                    member.profile.put(key, call.body.get(key));
                }
            }
            return ok(merge(success(), member.profile));
        }
        if (call.method.equals("DELETE") && call.path.size() >= 2) {
            state.removeMember(member);
            return ok(success());
        }
        if (call.is("PUT", "members", "*", "verify")) {
            member.profile.put("eligibilityVerified", true);
            for (java.util.Iterator<String> keys = call.body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                member.profile.put(key, call.body.get(key));
            }
            return ok(success().put("eligibilityVerified", true));
        }
        if (call.is("GET", "members", "*", "cards")) {
            return ok(success().put("retailerCards", member.cards));
        }
        if (call.is("POST", "members", "*", "retailers", "*", "cards")) {
            JSONArray cards = new JSONArray();
            for (int i = 0; i < member.cards.length(); i++) {
                JSONObject card = member.cards.getJSONObject(i);
                if (!"payment".equalsIgnoreCase(card.optString("cardType"))) {
                    cards.put(card);
                }
            }
            return ok(success().put("retailerCards", cards));
        }
        if (call.is("GET", "members", "*", "preferences")) {
            JSONArray preferences = new JSONArray();
            JSONArray known = state.list("preferences");
            for (int i = 0; i < known.length(); i++) {
                JSONObject preference = new JSONObject(known.getJSONObject(i).toString());
                String id = preference.optString("preferenceId");
                if (member.preferences.has(id)) {
                    preference.put("optin", member.preferences.get(id));
                }
                preferences.put(preference);
            }
            return ok(success().put("preferences", preferences));
        }
        if (call.is("POST", "members", "*", "preferences", "*")) {
            member.preferences.put(call.seg(3), call.body.opt("optin") != null ? call.body.get("optin") : true);
            return ok(success().put("preferenceId", call.seg(3)).put("optin", member.preferences.get(call.seg(3))));
        }
        if (call.is("GET", "members", "*", "attributes")) {
            return ok(success().put("memberAttributes", member.attributes));
        }
        if (call.is("GET", "members", "*", "balances")) {
            JSONObject balance = new JSONObject().put("balanceType", "points").put("balance", member.points);
            return ok(success().put("points", member.points).put("balances", new JSONArray().put(balance)));
        }
        if (call.is("GET", "members", "*", "balance", "details")) {
            return ok(success().put("points", member.points).put("transactions", member.transactions));
        }
        if (call.is("GET", "members", "*", "txnhistory")) {
            return ok(success().put("transactions", page(member.transactions, call)));
        }
        if (call.is("GET", "members", "*", "txndetail", "*")) {
            for (int i = 0; i < member.transactions.length(); i++) {
                JSONObject transaction = member.transactions.getJSONObject(i);
                if (call.seg(3).equals(transaction.optString("referenceId"))) {
                    return ok(merge(success(), transaction));
                }
            }
            return fail("TRANSACTION_NOT_FOUND", "No such transaction.");
        }
        if (call.is("POST", "members", "*", "convert")) {
            return redeem(call, member);
        }
        if (call.is("GET", "members", "*", "rewardsInProgress")) {
            boolean earned = "Y".equalsIgnoreCase(call.q("earnFlag"));
            JSONArray rewards = new JSONArray();
            for (Map.Entry<String, String> entry : member.offerStatus.entrySet()) {
                boolean isEarned = "EARNED".equalsIgnoreCase(entry.getValue());
                JSONObject offer = state.findIn("offers", "offerId", entry.getKey());
                if (offer != null && earned == isEarned) {
                    rewards.put(withStatus(offer, member));
                }
            }
            return ok(success().put("rewards", rewards));
        }
        if (call.is("POST", "members", "*", "offerids", "*")) {
            JSONObject offer = state.findIn("offers", "offerId", call.seg(3));
            if (offer == null) {
                return fail("OFFER_NOT_FOUND", "This offer is no longer available.");
            }
            member.offerStatus.put(call.seg(3), call.body.optString("offerOptStatus", "OPTIN"));
            return ok(merge(success(), withStatus(offer, member)));
        }
        if (call.is("GET", "members", "*", "retailers", "*", "catalog")
                || call.is("GET", "members", "*", "retailers", "*", "catalog", "rewards")) {
            return ok(success().put("points", member.points).put("rewards", state.list("catalogRewards")));
        }
        if (call.is("GET", "members", "*", "personalprice")) {
            return ok(success().put("personalPrices", state.list("personalPrices")));
        }
        if (call.method.equals("POST") && call.path.size() >= 3) {
            // Check-ins, sweepstakes entries and permission reports go to paths the content names;
            // each is kept as an activity of the member.
            JSONObject activity = new JSONObject(call.body.toString())
                    .put("activity", String.join("/", call.path.subList(2, call.path.size())))
                    .put("referenceId", state.nextReferenceId()).put("date", BackendState.now());
            member.transactions.put(activity);
            return ok(merge(success(), activity));
        }
        return null;
    }

    private Reply redeem(Call call, BackendState.Member member) throws JSONException {
        String rewardId = call.body.optString("rewardId", call.q("rewardId"));
        JSONObject reward = rewardId.isEmpty() ? null : state.findIn("catalogRewards", "rewardId", rewardId);
        int cost = reward != null ? reward.optInt("points") : call.body.optInt("points", 0);
        if (cost <= 0) {
            return fail("MISSING_FIELDS", "Nothing to redeem.");
        }
        if (cost > member.points) {
            return fail("INSUFFICIENT_POINTS", "You do not have enough points.");
        }
        member.points -= cost;
        JSONObject transaction = new JSONObject().put("referenceId", state.nextReferenceId())
                .put("type", "REDEEM").put("points", -cost).put("rewardId", rewardId).put("date", BackendState.now());
        member.transactions.put(transaction);
        return ok(merge(success(), transaction).put("balance", member.points));
    }

    private JSONArray offers(Call call, BackendState.Member caller) throws JSONException {
        BackendState.Member member = state.membersByAccount.get(call.q("accountNumber"));
        if (member == null) {
            member = caller;
        }
        List<String> categories = call.q("categoryIds").isEmpty() ? null : Arrays.asList(call.q("categoryIds").split(","));
        JSONArray result = new JSONArray();
        JSONArray all = state.list("offers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject offer = all.getJSONObject(i);
            if (categories != null && !categories.contains(offer.optString("categoryId"))) {
                continue;
            }
            if (!call.q("siteId").isEmpty() && offer.has("siteIds")
                    && !offer.getJSONArray("siteIds").toString().contains("\"" + call.q("siteId") + "\"")) {
                continue;
            }
            if (call.path.size() == 2 && !offer.has("retailerId")) {
                continue;
            }
            result.put(withStatus(offer, member));
        }
        return result;
    }

    private static JSONObject withStatus(JSONObject offer, BackendState.Member member) throws JSONException {
        JSONObject copy = new JSONObject(offer.toString());
        String status = member == null ? null : member.offerStatus.get(offer.optString("offerId"));
        copy.put("offerOptStatus", status != null ? status : "NOTOPTED");
        copy.put("optedIn", status != null && !status.equalsIgnoreCase("OPTOUT"));
        return copy;
    }

    /** pageNumber (from 1) and pageSize, when both are given. */
    private static JSONArray page(JSONArray list, Call call) throws JSONException {
        int number;
        int size;
        try {
            number = Integer.parseInt(call.q("pageNumber"));
            size = Integer.parseInt(call.q("pageSize"));
        } catch (NumberFormatException e) {
            return list;
        }
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, (number - 1) * size); i < list.length() && i < number * size; i++) {
            page.put(list.get(i));
        }
        return page;
    }

    private JSONObject promotion(String code) {
        return state.findIn("promotionCodes", "promotionCode", code);
    }

    // ---------------------------------------------------------------------------------------
    // Card and payment services

    private Reply service(Call call) throws JSONException {
        if (call.is("PUT", "cardlink")) {
            BackendState.Member member = bodyMember(call);
            if (member == null) {
                return unauthorized();
            }
            String cardNumber = call.body.optString("cardNumber");
            if (cardNumber.isEmpty()) {
                int removed = removeCards(member, card -> FR_RETAILER_ID.equals(card.optString("retailerId")));
                return ok(new JSONObject().put("linkResult", removed > 0 ? "unlinked" : "notLinked"));
            }
            JSONObject card = new JSONObject(call.body.toString());
            card.remove("accountNumber");
            card.put("retailerId", FR_RETAILER_ID).put("cardType", "loyalty").put("linkedOn", BackendState.now());
            member.cards.put(card);
            return ok(new JSONObject().put("linkResult", "linked"));
        }
        if (call.is("PUT", "cardfulfillment")) {
            BackendState.Member member = bodyMember(call);
            if (member == null) {
                return unauthorized();
            }
            JSONObject order = new JSONObject(call.body.toString()).put("activity", "cardfulfillment")
                    .put("referenceId", state.nextReferenceId()).put("date", BackendState.now());
            member.transactions.put(order);
            return ok(new JSONObject().put("Card Order Status", "Successful order").put("referenceId", order.get("referenceId")));
        }
        if (call.seg(0).equalsIgnoreCase("members") && call.path.size() >= 3) {
            BackendState.Member member = member(call, call.seg(1));
            if (member == null) {
                return unauthorized();
            }
            if (call.is("GET", "members", "*", "txntoken")) {
                String token = BackendState.newToken();
                member.profile.put("txnToken", token);
                return ok(success().put("txnToken", token));
            }
            if (call.is("POST", "members", "*", "paymentcard", "link")) {
                String cardNumber = call.body.optString("cardNumber");
                if (cardNumber.length() < 4) {
                    return fail("INVALID_CARD", "The card number is not valid.");
                }
                JSONObject card = new JSONObject();
                card.put("cardType", "payment").put("cardId", state.nextReferenceId())
                        .put("lastFourDigits", cardNumber.substring(cardNumber.length() - 4))
                        .put("expirationMonth", call.body.optString("expirationMonth"))
                        .put("expirationYear", call.body.optString("expirationYear"))
                        .put("enrollmentStatus", call.body.optString("enrollmentStatus", "OptOut"))
                        .put("linkedOn", BackendState.now());
                member.cards.put(card);
                return ok(merge(success(), card));
            }
            if (call.is("POST", "members", "*", "paymentcard", "unlink")) {
                String cardId = call.body.optString("cardId");
                int removed = removeCards(member, card -> "payment".equalsIgnoreCase(card.optString("cardType"))
                        && (cardId.isEmpty() || cardId.equals(card.optString("cardId"))));
                return removed > 0 ? ok(success()) : fail("CARD_NOT_FOUND", "No payment card is linked.");
            }
            if (call.is("PUT", "members", "*", "paymentcard", "opt") || call.is("PUT", "members", "*", "cards", "singleswipe")) {
                int changed = 0;
                for (int i = 0; i < member.cards.length(); i++) {
                    JSONObject card = member.cards.getJSONObject(i);
                    if ("payment".equalsIgnoreCase(card.optString("cardType"))) {
                        for (java.util.Iterator<String> keys = call.body.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            card.put(key, call.body.get(key));
                        }
                        changed++;
                    }
                }
                return changed > 0 ? ok(success().put("retailerCards", member.cards)) : fail("CARD_NOT_FOUND", "No payment card is linked.");
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Program services and the root

    private Reply program(Call call) throws JSONException {
        if (call.method.equals("GET") && call.seg(0).equalsIgnoreCase("retailers")) {
            return ok(success().put("retailers", state.list("retailers")));
        }
        if (call.is("GET", "retailer", "programid", "*", "retailerid", "*")) {
            JSONObject retailer = state.findIn("retailers", "retailerId", call.seg(4));
            return retailer != null ? ok(merge(success(), retailer)) : fail("RETAILER_NOT_FOUND", "No such retailer.");
        }
        if (call.is("GET", "promocodeactivation", "programid", "*", "accountNumber", "*", "promotionCode", "*")) {
            BackendState.Member member = state.membersByAccount.get(call.seg(4));
            JSONObject promotion = promotion(call.seg(6));
            if (member == null || promotion == null) {
                return ok(success().put("ValidCode", false));
            }
            String used = "promotion:" + call.seg(6);
            if (member.offerStatus.containsKey(used)) {
                return ok(failure("CODE_ALREADY_USED", "This code was already used.").put("ValidCode", false));
            }
            member.offerStatus.put(used, "USED");
            member.points += promotion.optInt("points");
            member.transactions.put(new JSONObject().put("referenceId", state.nextReferenceId()).put("type", "PROMOTION")
                    .put("promotionCode", call.seg(6)).put("points", promotion.optInt("points")).put("date", BackendState.now()));
            return ok(success().put("ValidCode", true).put("points", member.points));
        }
        return null;
    }

    private Reply root(Call call) throws JSONException {
        if (call.is("GET", "card", "config")) {
            JSONObject config = state.catalog.optJSONObject("paymentCardConfig");
            return ok(merge(success(), config != null ? config : new JSONObject()));
        }
        if (call.is("GET", "paymentcard", "terms")) {
            JSONObject terms = state.catalog.optJSONObject("paymentTerms");
            return ok(merge(success(), terms != null ? terms : new JSONObject()));
        }
        return null;
    }

    private static JSONObject merge(JSONObject target, JSONObject source) throws JSONException {
        for (java.util.Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
        return target;
    }
}
