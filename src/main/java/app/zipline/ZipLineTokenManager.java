/*
 * Builds and sends ZipLine token requests and reads stored token data. Each request method adds
 * fields under "postParams" in the action's load data through ApiActionLoader. It then calls the
 * inherited sendCommand with a command name and a new ZiplineResponseHandler, and returns the load
 * data. The transaction-token request depends on a user token and a public key already being
 * present in stored values; without them it sends nothing. isTokenValid reads the
 * ZipLineUserTokenData record straight from the DataStore singleton. Checked exceptions are turned
 * into unchecked ones through rethrow.
 */
package app.zipline;

import android.util.Base64;

import app.api.ApiActionLoader;

import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;

import app.member.tasks.ZipLineCommandSender;

import kotlin.text.StringsKt;

import app.ralrero.ZiplineResponseHandler;

import app.action2.DataStore;
import app.action2.JsonData;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

public final class ZipLineTokenManager extends ZipLineCommandSender {

    private String paymentTokenKey = "RalreRoAuthTokenData.Token";
    private String paymentSessionIdKey = "RalreRoAuthTokenData.SessionID";
    /**
     * The ZipLineUserTokenData prefix names the same record that isTokenValid reads directly from
     * DataStore.
     */
    private String keyIdKey = "ZipLineUserTokenData.KeyID";
    private String publicKeyKey = "ZipLineUserTokenData.PublicKey";
    private String publicKeyXmlKey = "ZipLineUserTokenData.PublicKeyXML";
    private String userTokenKey = "ZipLineUserTokenData.UserToken";
    private String tokenExpirationKey = "ZipLineUserTokenData.TokenExpiration";

    // Encrypts the text with the PEM public key (RSA) and returns it Base64-encoded.
    private final String encryptWithKey(String text, String publicKey) {
        try {
            String newLine;
            String key;
            Charset charset;
            // Header, footer, CR and LF are stripped so only the Base64 body of the PEM remains;
            // false means the matches are case-sensitive.
            newLine = StringsKt.replace(publicKey, "-----BEGIN PUBLIC KEY-----", "", false);
            newLine = StringsKt.replace(newLine, "-----END PUBLIC KEY-----", "", false);
            newLine = StringsKt.replace(newLine, "\r", "", false);
            key = StringsKt.replace(newLine, "\n", "", false);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // The decoded bytes must be an X.509 SubjectPublicKeyInfo structure, the form a BEGIN
            // PUBLIC KEY block holds; otherwise generatePublic throws.
            PublicKey publicKeyObj = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)));

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            // 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, publicKeyObj);
            charset = StandardCharsets.UTF_8;

            // PKCS#1 v1.5 padding limits the plaintext to the key size minus 11 bytes; for a
            // 2048-bit key that is 256 − 11 = 245 UTF-8 bytes, and longer text makes doFinal
            // throw.
            byte[] doFinal = cipher.doFinal(text.getBytes(charset));

            newLine = Base64.encodeToString(doFinal, Base64.NO_WRAP);

            return newLine;
        } catch (Throwable thrown) {
            // rethrow throws before it can return; the throw keyword only tells the compiler that
            // this branch ends.
            throw rethrow(thrown);
        }
    }

    public final String getKeyId() {
        return getStoredValue(keyIdKey);
    }

    public final String getPublicKey() {
        return getStoredValue(publicKeyKey);
    }

    public final String getUserToken() {
        return getStoredValue(userTokenKey);
    }

    public final boolean isTokenValid() {
        try {
            JsonData data = DataStore.getInstance().getData("ZipLineUserTokenData");
            if (data == null || data.isEmpty()) {
                return true;
            }
            String expirationDate = data.getStringOrEmpty("TokenExpiration");
            // yyyyMMdd parses to midnight at the start of that day in the default time zone, so
            // the token counts as valid only up to that moment, not through the named day. An
            // empty or malformed value makes parse throw a ParseException, which is rethrown
            // unchecked.
            Date parse = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(expirationDate);
            return System.currentTimeMillis() <= parse.getTime();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final JsonData requestPaymentAuthToken(ActionDispatcher action) {
        ApiActionLoader.Companion apiLoader = ApiActionLoader.Companion;
        JsonData postParams = action.getLoadData();
        // The email comes from a new ZipLineCardController and is added under postParams.
        apiLoader.addParam(postParams, "postParams", "Email", new ZipLineCardController().getEmail());
        JsonData location = new JsonData();
        // GPSTimestamp is filled by resolving the |~ System.now ~| expression through
        // ContentUtils.resolve, not by a location lookup here.
        location.putString("GPSTimestamp", ContentUtils.resolve("|~ System.now ~|"));
        location.putString("IP", ApiActionLoader.Companion.getLocalIp(true));

        ApiActionLoader.Companion apiActionLoader = ApiActionLoader.Companion;
        JsonData loadData = action.getLoadData();
        // The location is nested as a single CustomerLocation object through addParamData rather
        // than added as separate fields.
        apiActionLoader.addParamData(loadData, "postParams", "CustomerLocation", location);

        sendCommand(action.getActivity(), "ZipLineGetPaymentAuthToken", action.getLoadData(), new ZiplineResponseHandler());

        JsonData result = action.getLoadData();
        return result;
    }

    public final JsonData requestTransactionToken(ActionDispatcher action) {
        String encryptWithKey;
        ApiActionLoader.Companion apiLoader;
        JsonData resultData;

        // Unless both a stored user token and a stored public key are non-empty, nothing is added
        // or sent, and the load data is returned as it was.
        if (getUserToken().length() > 0 && getPublicKey().length() > 0) {
            // The user token is sent only in RSA-encrypted form, paired with the stored KeyID.
            encryptWithKey = encryptWithKey(getUserToken(), getPublicKey());
            apiLoader = ApiActionLoader.Companion;
            resultData = action.getLoadData();
            apiLoader.addParam(resultData, "postParams", "EncryptedUserToken", encryptWithKey);

            apiLoader = ApiActionLoader.Companion;
            resultData = action.getLoadData();
            apiLoader.addParam(resultData, "postParams", "KeyID", getKeyId());

            CcmdActivity activity = action.getActivity();
            resultData = action.getLoadData();
            sendCommand(activity, "ZipLineGetTransactionToken", resultData, new ZiplineResponseHandler());
        }

        resultData = action.getLoadData();
        return resultData;
    }

    public final JsonData requestUserToken(ActionDispatcher action) {
        ApiActionLoader.Companion apiActionLoader = ApiActionLoader.Companion;
        JsonData emailData = action.getLoadData();
        apiActionLoader.addParam(emailData, "postParams", "Email", new ZipLineCardController().getEmail());
        ApiActionLoader.Companion apiActionLoader2 = ApiActionLoader.Companion;
        JsonData pinData = action.getLoadData();
        // The PIN is read from stored values under the key that the card controller supplies, so
        // that key name is defined there.
        apiActionLoader2.addParam(pinData, "postParams", "PIN", getStoredValue(new ZipLineCardController().getPinKey()));
        CcmdActivity activity = action.getActivity();
        JsonData commandData = action.getLoadData();
        sendCommand(activity, "ZipLineGetUserToken", commandData, new ZiplineResponseHandler());
        JsonData result = action.getLoadData();
        return result;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable, checked or not, propagates
        // unchanged; the RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
