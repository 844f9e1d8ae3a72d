/*
 * Wraps and unwraps symmetric keys with an RSA key pair kept in the Android keystore under a
 * caller-chosen alias. The constructor loads the keystore, generates the pair the first time an
 * alias is seen, and holds both halves. wrapKey encrypts a SecretKey with the public half and
 * unwrapKey recovers it with the private half, so bytes from wrapKey only unwrap through a
 * KeyWrapper on that same alias.
 */
package app.ui2;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class KeyWrapper {
    private final KeyPair keyPair;
    /**
     * One cipher per instance; each wrap or unwrap call re-initialises it in its own mode first,
     * so the two calls can alternate on one object.
     */
    private final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

    public KeyWrapper(final Context context, final String keyAlias)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded before any lookup, and it takes no stream or
        // password.
        ks.load(null);

        if (!ks.containsAlias(keyAlias)) {
            createKeyPair(context, keyAlias);
        }

        // Assumes the alias holds a private-key entry; any other entry type makes this cast throw
        // ClassCastException.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(keyAlias, null);

        keyPair = new KeyPair(privateKeyEntry.getCertificate().getPublicKey(), privateKeyEntry.getPrivateKey());
    }

    private void createKeyPair(Context context, String keyAlias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The self-signed certificate runs from now for 100 years, so its validity window is no
        // practical limit.
        end.add(Calendar.YEAR, 100);
        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(new X500Principal("CN=" + keyAlias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    public SecretKey unwrapKey(final byte[] input, final String algorithm) throws InvalidKeyException, NoSuchAlgorithmException {
        cipher.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());

        @SuppressWarnings("WrongConstant")
        SecretKey key = (SecretKey) cipher.unwrap(input, algorithm, Cipher.SECRET_KEY);
        return key;
    }

    public byte[] wrapKey(final SecretKey key) throws InvalidKeyException, IllegalBlockSizeException {
        cipher.init(Cipher.WRAP_MODE, keyPair.getPublic());

        return cipher.wrap(key);
    }
}
