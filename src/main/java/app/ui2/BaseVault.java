package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles storing and loading the data encryption key from preferences.
 */
public abstract class BaseVault implements Data.Vault {
    
    /**
     * Static helpers for building key material from raw bytes.
     */
    public static abstract class KeyUtil {
        /**
         * Concat data bytes with salt bytes.
         */
        public static byte[] concat(byte[] data, byte[] salt) {
            // The result is data followed by salt. For example, 3 data bytes and 2 salt bytes give
            // 5 bytes, with the salt at index 3 and 4.
            byte[] allBytes = new byte[data.length + salt.length];
            System.arraycopy(data, 0, allBytes, 0, data.length);
            System.arraycopy(salt, 0, allBytes, data.length, salt.length);
            return allBytes;
        }

        /**
         * The key length equals the digest length, for example 32 bytes for SHA-256. An unknown
         * digest name throws NoSuchAlgorithmException.
         */
        public static SecretKeySpec hashKey(byte[] data, String digest, String alias) throws NoSuchAlgorithmException {
            MessageDigest sha256 = MessageDigest.getInstance(digest);

            return new SecretKeySpec(sha256.digest(data), alias);
        }
    }

    protected SecretKey key;
    protected String secret;
    protected int saltLength;
    protected int keyId;
    protected String namespace;
    protected Context context;
    protected String keyAlias;

    private final byte[] salt;
    private final RandomBytes random;

    public BaseVault(RandomBytes random, String salt) {
        this.random = random;
        // getBytes() with no charset uses the platform default encoding.
        this.salt = salt.getBytes();
    }

    /**
     * Get the salt bytes this vault was created with.
     */
    protected byte[] getSalt() {
        return salt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Context context, String namespace, String secret, String keyAlias,
                     int keyId, int saltLength) {
        // Only the application context is kept, so the vault never holds on to an activity.
        this.context = context.getApplicationContext();
        this.namespace = namespace;
        this.secret = secret;
        this.keyId = keyId;
        this.saltLength = saltLength;
        this.keyAlias = keyAlias;

        key = loadKey(context, keyAlias, secret);

        // If the stored key is absent or fails to unwrap, a new key is made, and its blob
        // overwrites the old one under the same preference key.
        if (key == null) {
            initKey();
        }
    }

    protected void storeKey() {
        // Clearing the salt drops the stored and cached salt for this key ID,
        // so a new one is generated on the next lookup that allows it.
        SaltCache.saveSalt(context, keyId, null, saltLength);
    }

    /**
     * If deriveSecretKey throws, key keeps its previous value, which is null when called from init, and
     * nothing is stored.
     */
    protected void initKey() {
        try {
            // Generate a new random key
            key = deriveSecretKey();
        } catch (NoSuchAlgorithmException ignored) { }

        if (key != null) {
            // Save the wrapped key bytes
            if (saveWrappedKey(context, keyAlias, key)) {
                // Reset the salt for this key
                storeKey();
            }
        }
    }

    protected abstract SecretKey deriveSecretKey() throws NoSuchAlgorithmException;
    
    /**
     * Get or generate salt bytes.
     * @param allowGeneration If true, salt will be generated if
     * one wasn't already stored at the given id.
     * @return Salt bytes.
     */
    protected byte[] loadSalt(boolean allowGeneration) {
        return SaltCache.getSalt(context, keyId, getRandomSource(), saltLength, allowGeneration);
    }

    /**
     * @return The source of random bytes used for salt generation.
     */
    protected RandomBytes getRandomSource() {
        return random;
    }

    /**
     * Get the SharedPreferences key for the given key alias
     * @param key The preference key to look for
     * @return The value prefixed with "vaultedBlob."
     */
    protected String prefKey(final String key) {
        return new StringBuilder()
                .append("vaultedBlob.")
                .append(key)
                .toString();
    }

    /**
     * Get the shared preferences to store this
     * @param context The application/activity context
     * @return The SharedPreferences object
     */
    protected SharedPreferences getPrefs(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SecretKey getKey() {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReady() {
        return getKey() != null;
    }
    

    /**
     * Returns null both when nothing is stored under the alias and when decoding or unwrapping
     * fails for any reason. Callers treat both as no key.
     */
    protected SecretKey loadKey(Context context, String keyAlias, String password) {
        final String iv_b64 = getPrefs(context).getString(
                prefKey(keyAlias),
                null
        );

        if (iv_b64 != null) {
            try {
                final byte[] iv = Base64.decode(iv_b64, Base64.DEFAULT);

                return new KeyWrapper(context, keyAlias).unwrapKey(iv, password);
            } catch (GeneralSecurityException |IOException | RuntimeException ex) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns true only when a non-null key was wrapped and queued for writing. A null key removes
     * the entry and returns false.
     */
    protected boolean saveWrappedKey(Context context, String keyAlias, SecretKey key) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();

        if (key != null) {
            try {
                byte[] iv = new KeyWrapper(context, keyAlias).wrapKey(key);

                editor
                        .putString(
                                prefKey(keyAlias),
                                Base64.encodeToString(iv, Base64.DEFAULT)
                        );
            } catch (GeneralSecurityException |IOException | RuntimeException ex) {
                return false;
            }
        } else {
            editor.remove(prefKey(keyAlias));
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        return key != null;
    }
}
