/*
 * Static helpers for building query URLs, encrypting and decrypting text with a key, measuring
 * distance between coordinates, and parsing duration strings, with no shared state. Encryption
 * runs encrypt, then encryptBytes, which uses the Cipher, then wrapWithHeader and concat, then
 * Base64. Decryption runs the same path in reverse: Base64, decryptBytes, unwrapHeader, then the
 * Cipher. Text round-trips only when decrypt gets the same key, transform and charset that encrypt
 * used. encryptAes writes raw ciphertext with no header, so its output does not have the layout
 * that decrypt parses.
 */
package app.ui2;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {

    /**
     * Returns the url unchanged when params is null or empty. Otherwise each pair is appended as
     * "k=v&" in the map's key order, and the final "&" is cut off; for example "a" with {x:"1"}
     * becomes "a?x=1". The one-argument URLEncoder.encode uses the platform default charset.
     */
    public static String addQueryParams(String url, Map<String,String> params){
        if (url == null){
            return null;
        }
        if (params != null && params.size() != 0) {
            String u = url + "?";
            StringBuilder sb = new StringBuilder(u);
            for (String k : params.keySet()) {
                sb.append(
                        URLEncoder.encode(k) + "=" + URLEncoder.encode(params.get(k)) + "&"
                );
            }
            url = sb.subSequence(0,sb.length()-1).toString();
        }
        return url;
    }

    /**
     * A checked exception, since it extends Throwable, so callers of decrypt must catch or declare
     * it; only the cause is passed to the superclass.
     */
    public static class DecryptionException extends Throwable{

        public DecryptionException(String message, Throwable cause) {
            super(cause);
        }
    }
    /**
     * Copies full and then last into a new array sized to both; for example, inputs of 3 and 2
     * bytes give a 5-byte result. Neither argument may be null.
     */
    public static byte[] concat(byte[] full, byte[] last) {
        byte[] b = null;
        int n1, n2;
        n1 = full.length;
        n2 = last.length;
        b = new byte[n1 + n2];
        System.arraycopy(full, 0, b, 0, full.length);
        System.arraycopy(last, 0, b, full.length, last.length);
        return b;
    }
    /**
     * Builds the 6-byte header followed by the IV, so the result is always 6 bytes longer than the
     * IV; a 16-byte IV gives 22 bytes.
     */
    private static byte[] wrapWithHeader(byte[] bytes){

        /**
         *   +-----------+------------+-------------+--------------------+
         *   |  Version  |   Subtype  |   IV length |         IV         |
         *   +-----------+------------+-------------+--------------------+
         *   | 1 byte:   | 1 byte:    |   4 bytes   |  Length depends    |
         *   | always    | always     |  Serialized |     on cipher /    |
         *   |    0x79   |    0x01    |  big-end.   |      IV size       |
         *   +-----------+------------+-------------+--------------------+
         **/

        ByteBuffer bb = ByteBuffer.allocate(bytes.length + 6);

        bb.put((byte) 0x79);
        bb.put((byte) 0x01);
        // ByteBuffer writes big-endian by default, so a length of 16 is stored as 00 00 00 10,
        // which is the order unwrapHeader reads back.
        bb.putInt(bytes.length);
        /** IV bytes follow their length **/
        bb.put(bytes);

        return bb.array();
    }

    /**
     * Returns null, without touching the cipher, when unwrapHeader rejects the input. Cipher and
     * padding errors propagate to decrypt.
     */
    private static byte[] decryptBytes(
            SecretKey key, byte[] enc, String transform
    ) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {

        byte[] decrypted = null;

        Cipher cipher = Cipher.getInstance(transform);
        androidx.core.util.Pair<byte[], byte[]> unwrapped =
                unwrapHeader(enc);
        if (unwrapped != null){
            // A zero IV length in the header comes back as a null IV, so the cipher is initialised
            // without an IvParameterSpec, matching ciphers that produced no IV when encrypting.
            if (unwrapped.first == null){
                cipher.init(Cipher.DECRYPT_MODE,key);
            } else {
                cipher.init(
                        Cipher.DECRYPT_MODE,
                        key,
                        new IvParameterSpec(unwrapped.first)
                );
            }
            decrypted = cipher.doFinal(unwrapped.second);
        }

        return decrypted;

    }

    /**
     * Converts degrees to radians; for example, 180 gives π. The boxed Double parameter means
     * callers' primitive doubles are autoboxed.
     */
    private static double toRadians(Double n) {
        return n * Math.PI / 180;
    }


    /**
     * Returns null for null input or for a header that does not parse. A bad Base64 string raises
     * DecryptionException, while key, padding, algorithm and charset failures are swallowed and
     * also return null.
     */
    public static String decrypt(
            SecretKey key, String enc, String charset, String transform
    ) throws DecryptionException {

        String decrypted = null;

        if (enc == null){
            return null;
        }
        try {
            byte[] decryptedBytes = decryptBytes(key,Base64.decode(enc,Base64.DEFAULT), transform);
            if (decryptedBytes != null) {
                decrypted = new String(decryptedBytes, charset);
            }
        } catch (IllegalArgumentException e){
            throw new DecryptionException("Encrypted String was not base64 encoded.",e);
        } catch (InvalidKeyException |
                 InvalidAlgorithmParameterException |
                 UnsupportedEncodingException |
                 BadPaddingException |
                 IllegalBlockSizeException |
                 NoSuchPaddingException |
                 NoSuchAlgorithmException ignored) {}
        return decrypted;
    }

    /**
     * Method to encrypt a string with a key.
     *
     * @param key The SecretKey key
     * @param str The string to encrypt
     * @param charset The charset used to turn the string into bytes
     * @param transform The cipher to use
     * @return String of bytes encoded to a base64 string, or null on failure
     */
    public static String encrypt(
            SecretKey key, String str, String charset, String transform
    ) {

        String enc = null;
        if (str == null){
            return null;
        }

        try {
            byte[] encryptedBytes = encryptBytes(key, str.getBytes(charset),transform);
            // Base64.DEFAULT inserts line breaks into long output; decrypt decodes with the same
            // flag, so it accepts them.
            enc = Base64.encodeToString(encryptedBytes,Base64.DEFAULT);
        } catch (InvalidKeyException |
                 UnsupportedEncodingException |
                 BadPaddingException |
                 IllegalBlockSizeException |
                 NoSuchPaddingException |
                 NoSuchAlgorithmException ignored) {
        }

        return enc;

    }

    /**
     * Method to encrypt bytes with a key.
     *
     * @param key The SecretKey key
     * @param what The byte array to encrypt
     * @param transform The cipher to use
     * @return byte array of the header, the IV and the encrypted bytes
     * @throws InvalidKeyException InvalidKeyException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws BadPaddingException BadPaddingException
     * @throws IllegalBlockSizeException IllegalBlockSizeException
     * @throws NoSuchPaddingException NoSuchPaddingException
     */
    private static byte[] encryptBytes(
            SecretKey key, byte[] what, String transform
    )
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        byte[] encrypted, iv;

        Cipher cipher = Cipher.getInstance(transform);
        // No IV is supplied, so for modes that need one the provider creates it, and getIV returns
        // it after doFinal; that IV is stored in the header so decryptBytes can reuse it.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        encrypted = cipher.doFinal(what);
        iv = cipher.getIV();
        // Ciphers without an IV are stored with an IV length of zero
        if (iv == null) {
            iv = new byte[0];
        }

        // The output layout is header, then IV, then ciphertext, which is exactly what
        // unwrapHeader splits apart.
        return concat(wrapWithHeader(iv),encrypted);

    }

    /**
     * Simple method to encrypt some byte array using a key. Supports text.
     *
     * @param enc65 Base64-encoded key to use
     * @param plainText What to encrypt
     * @return Base64-encoded bytes of encrypted text
     */
    public static String encryptAes(
            String enc65, String plainText
    ) {

        String encryptedPassword = null;
        try {
            // The key is the Base64-decoded bytes, so their length must be a valid AES key size or
            // init throws. Any exception, including a null plainText, is swallowed and null is
            // returned.
            byte[] encKey =  Base64.decode(enc65,Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES");
            SecretKeySpec key = new SecretKeySpec(encKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedTextBytes = cipher.doFinal(plainText.getBytes(Charset.forName("UTF-8")));
            encryptedPassword = Base64.encodeToString(encryptedTextBytes, Base64.DEFAULT);
        } catch (Exception ignored) {
        }
        return encryptedPassword;

    }

    /**
     * Haversine great-circle distance in the unit of R. With R = 6371000 and points one degree of
     * latitude apart on the same meridian, c ≈ 0.0174533 and the result is about 111195.
     */
    private static double haversineDistance(
            double R, double lat1, double lon1, double lat2, double lon2
    ) {
        double dLat = toRadians(lat2 - lat1);
        double dLon = toRadians(lon2 - lon1);

        lat1 = toRadians(lat1);
        lat2 = toRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    public static double earthDistance(
            double lat1, double lon1, double lat2, double lon2
    ){
        // A mean Earth radius in metres, so earthDistance returns metres.
        double R = 6371000d;
        return CryptoUtils.haversineDistance(R,lat1,lon1,lat2,lon2);
    }

    private static androidx.core.util.Pair<byte[], byte[]> unwrapHeader(byte[] bytes){

        if (bytes == null){ return null; }

        ByteBuffer bb = ByteBuffer.wrap(bytes);

        // Anything of 6 bytes or fewer is rejected, because even an empty IV needs at least one
        // ciphertext byte after the 6-byte header.
        if (bytes.length <= 6){ return null; }

        byte magic = bb.get();
        if (magic != (byte) 0x79){
            return null;
        }
        byte aType = bb.get();
        if (aType != (byte) 0x01){
            return null;
        }
        // Reads back the big-endian IV length written by wrapWithHeader. A value of 0 leaves iv
        // null, which tells decryptBytes to skip the IV.
        int ivLength = bb.getInt();
        byte[] iv = null;
        if (ivLength > 0) {
            iv = new byte[ivLength];
            bb.get(iv,0,iv.length);
        }

        // The ciphertext is whatever follows the header and IV; for example, 54 bytes with a
        // 16-byte IV leave 32 bytes.
        byte[] encrypted = new byte[bytes.length - (ivLength + 6)];
        bb.get(encrypted,0,encrypted.length);

        return new androidx.core.util.Pair<>(iv,encrypted);
    }
    /**
     * Parses a duration ending in "ms", "s", "mi", "hr", "d" or "w"
     * (seconds when there is no suffix) into milliseconds.
     * Returns 0 when the value cannot be parsed.
     */

    public static long parseDurationMillis(String duration){

        // Stays 0 when parsing fails, including a null duration, whose NullPointerException is
        // caught below.
        Double i = 0d;

        try {
            // "ms" must be tested before "s", because "5ms" also ends with "s"; reversing the
            // order would leave "5m" and fail to parse.
            if (duration.endsWith("ms")) {
                String numberOnly = duration.replace("ms", "");
                i = Double.parseDouble(numberOnly);
            }
            else if (duration.endsWith("s")){
                String numberOnly = duration.replace("s","");
                i = Double.parseDouble(numberOnly) * 1000;
            }
            else if (duration.endsWith("mi")) {
                String numberOnly = duration.replace("mi", "");
                i = Double.parseDouble(numberOnly) * 1000 * 60;
            }
            else if (duration.endsWith("hr")){
                String numberOnly = duration.replace("hr","");
                i = Double.parseDouble(numberOnly) * 1000 * 60 * 60;
            }
            else if (duration.endsWith("d")){
                String numberOnly = duration.replace("d","");
                i = Double.parseDouble(numberOnly) * 1000 * 60 * 60 * 24;
            }
            else if (duration.endsWith("w")){
                String numberOnly = duration.replace("w","");
                i = Double.parseDouble(numberOnly) * 1000 * 60 * 60 * 24 * 7;
            } else {
                // A string with no recognised suffix is read as seconds; for example, "90" gives
                // 90000.
                i = Double.parseDouble(duration) * 1000;
            }
        } catch (Exception ignored){
        }
        // longValue truncates toward zero, so "1.5hr" gives 5400000 and "0.0005s" gives 0.
        return i.longValue();
    }


}
