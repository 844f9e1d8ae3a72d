// Stands in for the data behind the content server, the member API and the card, offer and reward
// services that the app talks to, which can't be had here: members, their tokens, cards,
// preferences, attributes, offer opt-ins and transactions, kept in memory and changed by requests.
// The offer, category, retailer and location catalog comes from a JSON file the caller gives.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class BackendState {
    static final int TOKEN_TTL_SECONDS = 3600;

    /** One member and everything the member's requests change. */
    static final class Member {
        final String accountNumber;
        final JSONObject profile;
        String password;
        final JSONArray cards = new JSONArray();
        final JSONObject preferences = new JSONObject();
        final JSONArray attributes = new JSONArray();
        final Map<String, String> offerStatus = new LinkedHashMap<>();
        final JSONArray transactions = new JSONArray();
        int points;
        String securityCode;

        Member(String accountNumber, JSONObject profile, String password) {
            this.accountNumber = accountNumber;
            this.profile = profile;
            this.password = password;
        }
    }

    final JSONObject catalog;
    final Map<String, Member> membersByAccount = new LinkedHashMap<>();
    final Map<String, Member> membersByUserId = new HashMap<>();
    final Map<String, Member> memberTokens = new HashMap<>();
    final Map<String, Member> memberRefreshTokens = new HashMap<>();
    final Map<String, String> apiRefreshTokens = new HashMap<>();
    final Map<String, String> apiTokens = new HashMap<>();
    private int nextAccount = 100001;
    private int nextReference = 1;

    BackendState(JSONObject catalog) {
        this.catalog = catalog;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    synchronized Member createMember(JSONObject body) throws JSONException {
        String userId = body.optString("userId", "").toLowerCase(Locale.ROOT);
        String accountNumber = String.valueOf(nextAccount++);
        JSONObject profile = new JSONObject();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password") && !key.equals("tcAction")) {
                profile.put(key, body.get(key));
            }
        }
        profile.put("userId", userId);
        profile.put("emailAddress", userId);
        profile.put("accountNumber", accountNumber);
        profile.put("memberIdStatus", "ACT");
        Member member = new Member(accountNumber, profile, body.optString("password", ""));
        membersByAccount.put(accountNumber, member);
        membersByUserId.put(userId, member);
        return member;
    }

    synchronized Member findByUserId(String userId) {
        return userId == null ? null : membersByUserId.get(userId.toLowerCase(Locale.ROOT));
    }

    synchronized void removeMember(Member member) {
        membersByAccount.remove(member.accountNumber);
        membersByUserId.values().remove(member);
        memberTokens.values().removeIf(m -> m == member);
        memberRefreshTokens.values().removeIf(m -> m == member);
    }

    /** Issues a member token pair, shaped as the login answer's "token" object. */
    synchronized JSONObject issueMemberTokens(Member member) throws JSONException {
        String access = newToken();
        String refresh = newToken();
        memberTokens.put(access, member);
        memberRefreshTokens.put(refresh, member);
        JSONObject token = new JSONObject();
        token.put("memberAccessToken", access);
        token.put("memberRefreshToken", refresh);
        token.put("ttl", TOKEN_TTL_SECONDS);
        return token;
    }

    synchronized JSONObject issueApiTokens() throws JSONException {
        String access = newToken();
        String refresh = newToken();
        apiTokens.put(access, refresh);
        apiRefreshTokens.put(refresh, access);
        JSONObject tokens = new JSONObject();
        tokens.put("accessToken", access);
        tokens.put("refreshToken", refresh);
        tokens.put("expiresIn", TOKEN_TTL_SECONDS);
        return tokens;
    }

    /**
     * A token is accepted here for as long as its member exists, even after the TOKEN_TTL_SECONDS
     * ttl it was issued with, whereas a service that hands out a ttl refuses the token once that
     * time has passed.
     */
    synchronized Member memberForToken(String token) {
        return memberTokens.get(token);
    }

    synchronized String nextReferenceId() {
        return "TXN" + (nextReference++);
    }

    /** A catalog list by name, or an empty list when the catalog has none. */
    JSONArray list(String name) {
        JSONArray list = catalog.optJSONArray(name);
        return list != null ? list : new JSONArray();
    }

    JSONObject findIn(String listName, String idKey, String id) {
        JSONArray list = list(listName);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && id.equals(item.optString(idKey))) {
                return item;
            }
        }
        return null;
    }
}
