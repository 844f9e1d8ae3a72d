package app.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.SparseArray;

import java.util.Locale;

/**
 * Manage persistent key salt preferences.
 */
public abstract class SaltCache {

    /**
     * A process-wide cache keyed by key ID. It is empty after a restart and refilled from
     * preferences, and it is not synchronized.
     */
    private static SparseArray cache = new SparseArray<byte[]>();
    private static String saltName(final int id) {
        // For example, id 7 gives "NaCl-7". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "NaCl-%1$d", id);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("NaCl", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order is memory, then preferences, then generation if allowed. A salt of the wrong
     * length counts as absent. Returns null when no valid salt exists and generation is not
     * allowed.
     */
    public static byte[] getSalt(Context context, final int keyId, final RandomBytes random, int saltLength, boolean allowGeneration) {
        byte[] salt = null;
        final String name = saltName(keyId);

        // Try to get the cached salt
        salt = getCached(keyId);

        // If salt not found or invalid length
        if (isInvalid(salt, saltLength)) {
            // Check the shared prefs
            salt = loadStored(context, name, saltLength);
            // A null result is cached too, which replaces a cached salt of the wrong length.
            putCached(keyId, salt);
        }

        // If we didn't find the salt
        if (isInvalid(salt, saltLength)) {
            if (allowGeneration) {
                // Generate a new salt
                salt = random.randomBytes(saltLength);
                // Save the salt to preferences
                storeSalt(context, name, salt, saltLength);
                // Cache the salt for the session
                putCached(keyId, salt);
            }
        }

        return salt;
    }


    private static byte[] getCached(int keyId) {
        return (byte[])cache.get(keyId);
    }
    private static boolean isInvalid(final byte[] salt, final int length) {
        return salt == null || salt.length != length;
    }

    private static byte[] loadStored(Context context, String name, int length) {
        byte[] salt = null;

        // Try to load from shared prefs
        String saltStored = getPrefs(context).getString(name, null);

        // If we have a stored salt
        if (saltStored != null) {
            try {
                salt = Base64.decode(saltStored, Base64.DEFAULT);
            } catch (IllegalArgumentException ignored) {
                return null;
            }

            // If not the expected length
            if (isInvalid(salt, length)) {
                // Throw it away
                salt = null;
            }
        }
        return salt;
    }

    private static void storeSalt(Context context, String name, byte[] salt, int length) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();

        if (isInvalid(salt, length)) {
            editor.remove(name);
        } else {
            editor.putString(name, Base64.encodeToString(salt, Base64.DEFAULT));
        }

        // commit() writes synchronously, so the salt is on disk before getSalt returns it.
        editor.commit();
    }

    private static void putCached(final int keyId, final byte[] salt) {
        cache.put(keyId, salt);
    }

    /**
     * A null or wrong-length salt removes both the stored and the cached entry.
     */
    public static void saveSalt(Context context, int keyId, byte[] salt, int saltLength) {
        storeSalt(context, saltName(keyId), salt, saltLength);
        if (isInvalid(salt, saltLength)) {
            putCached(keyId, null);
        } else {
            putCached(keyId, salt);
        }
    }

}
