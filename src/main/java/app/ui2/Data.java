/*
 * Encrypted key-value store over SharedPreferences. A subclass names the preferences file and key
 * alias, gives the key id and creates the vault. Both prefs() and vault() are built lazily on
 * first use and then reused. getString decrypts and putString encrypts with the vault's key, using
 * the same transform and charset in both directions.
 */
package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import javax.crypto.SecretKey;

/**
 * SharedPreferences store whose values are encrypted with the key of the vault a subclass
 * provides. The file and the key alias are named by getCommandName(), the key id by
 * getSchemaVersion().
 */
public abstract class Data {
    /**
     * Reads and writes must use the same transform and charset, or stored values no longer
     * decrypt.
     */
    private static final String TRANSFORM = "AES/CBC/PKCS5Padding";
    private static final String CHARSET = "UTF-8";

    /**
     * Holds the data key.
     */
    public interface Vault {
        void init(Context context, String namespace, String secret, String keyAlias, int keyId, int saltLength);

        SecretKey getKey();

        boolean isReady();
    }

    private final Context context;
    private SharedPreferences prefs;
    private Vault vault;

    public Data(Context context) {
        // Keeps the application context when there is one, so the store does not hold on to an
        // activity; otherwise the given context is used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected abstract String getCommandName();

    protected abstract int getSchemaVersion();

    protected abstract Vault createCipherProvider();

    private synchronized SharedPreferences prefs() {
        if (prefs == null) {
            // Opened once, on first use; getCommandName() must return the same name on every call.
            prefs = context.getSharedPreferences(getCommandName(), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * The vault is set up on first use: SHA-256 of the key material gives an AES key.
     */
    private synchronized Vault vault() {
        if (vault == null) {
            vault = createCipherProvider();
            // The vault gets the command name as key alias, the schema version as key id and a
            // salt length of 32; init runs once, before any getKey call.
            vault.init(context, "SHA-256", "AES", getCommandName(), getSchemaVersion(), 32);
        }
        return vault;
    }

    /**
     * The stored value, or the default when there is none or it cannot be decrypted.
     */
    public String getString(String key, String defaultValue) {
        String enc = prefs().getString(key, null);
        // A missing value and a vault that is not ready both give the default, without trying to
        // decrypt.
        if (enc == null || !vault().isReady()) {
            return defaultValue;
        }
        try {
            String value = CryptoUtils.decrypt(vault().getKey(), enc, CHARSET, TRANSFORM);
            return value != null ? value : defaultValue;
        } catch (CryptoUtils.DecryptionException e) {
            return defaultValue;
        }
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs().edit();
        // When the vault is not ready, or encryption returns null, enc is null and the existing
        // entry is removed rather than written as plain text.
        String enc = value != null && vault().isReady()
                ? CryptoUtils.encrypt(vault().getKey(), value, CHARSET, TRANSFORM) : null;
        if (enc == null) {
            editor.remove(key);
        } else {
            editor.putString(key, enc);
        }
        // apply() writes in the background; the in-memory preferences already hold the change for
        // the next getString.
        editor.apply();
    }
}
