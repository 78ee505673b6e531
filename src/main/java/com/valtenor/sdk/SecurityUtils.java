/*
 * Provides string encryption through native routines with Base64 transport, hex encoding, and
 * SHA-256 and SHA-1 digests. Blank input, a null native result or a digest exception all give null
 * rather than an error. The native methods throw UnsatisfiedLinkError if no loaded library
 * provides them.
 */
package com.valtenor.sdk;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

class SecurityUtils {

    private static Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static native Object nativeConverter(Object param1, Object param2);

    public static native Object nativeCompositor(byte param1, int param2, byte param3, byte param4, int param5, int param6, int param7, int param8);

    public static native byte[] nativeTransform(byte[] param1, byte[] param2, byte[] param3);

    public static String encrypt(String str) {
        byte[] encryptedData = null;
        String result = null;

        if (!TextUtils2.isBlank(str)) {
            // getBytes uses the platform default charset; the encrypted bytes are Base64-encoded
            // with NO_WRAP, so the result has no line breaks.
            encryptedData = nativeEncrypt(str.getBytes());
            if (encryptedData != null) {
                result = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
            }
        }

        return result;
    }

    public static String decrypt(String str) {
        byte[] decryptedData = null;
        String result = null;

        if (!TextUtils2.isBlank(str)) {
            // Base64.decode throws IllegalArgumentException on malformed input, which is not
            // caught here.
            decryptedData = nativeDecrypt(Base64.decode(str, Base64.NO_WRAP));
            if (decryptedData != null) {
                result = new String(decryptedData);
            }
        }

        return result;
    }

    private static native byte[] nativeEncrypt(byte[] data);

    private static native byte[] nativeDecrypt(byte[] data);

    /**
     * Uppercase digits, so toHex and sha256Hex return uppercase hex.
     */
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();



    public static String toHex(byte[] data) {
        String result = null;

        // Null or empty input gives null, not an empty string.
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                byte b = data[i];
                // Masking is needed because Java bytes are signed. For 0xAB (-85), (b & 0xf0) >> 4
                // is 10, giving 'A', and b & 0x0f is 11, giving 'B'.
                sb.append(HEX_DIGITS[(b & 0xf0) >> 4]);
                sb.append(HEX_DIGITS[b & 0x0f]);
            }
            if (sb.length() > 0) {
                result = sb.toString();
            }
        }

        return result;
    }

    /*
     ** Hash
     */
    public static String sha256Hex(String data) {
        // The 32-byte digest becomes 64 uppercase hex characters; any exception is swallowed and
        // null is returned.
        String result = null;

        if (data != null) {
            try {
                byte[] digest = null;
                byte[] byteData = data.getBytes(UTF8_CHARSET);
                digest = MessageDigest.getInstance("SHA-256").digest(byteData);

                // hex
                if (digest != null) {
                    result = toHex(digest);
                }

            } catch (Exception e) {
            }
        }

        return result;
    }

    public static String sha1Base64(byte[] data) {
        // The 20-byte SHA-1 digest Base64-encodes to 28 characters with no line breaks; failures
        // return null.
        String result = null;

        if (data != null) {

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                byte[] bytes = digest.digest(data);
                result = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (Exception e) {
            }
        }

        return result;
    }
}
