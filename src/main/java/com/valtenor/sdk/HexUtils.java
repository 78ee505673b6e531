/*
 * Converts between byte arrays and upper-case hexadecimal text. Both encoders go through
 * toHexStringSpaced, which writes two digits per byte followed by a run of spaces. fromHexString
 * reads digit pairs back into bytes, skipping single spaces between pairs.
 */
package com.valtenor.sdk;

class HexUtils {
    private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] value, boolean reversed) {
        return toHexStringSpaced(value, reversed, 0);
    }

    /**
     * Returns null for a null array; a negative spacing is treated as zero.
     */
    public static String toHexStringSpaced(byte[] value, boolean reversed, int spacing) {
        if (value == null) {
            return null;
        }
        if (spacing < 0) {
            spacing = 0;
        }

        int length = value.length;

        // Each byte takes 2 + spacing characters, so a spacer also follows the last byte: {0x0A,
        // 0xFF} with spacing 1 gives "0A FF " (six characters).
        char[] ch = new char[value.length * (2 + spacing)];
        int x;
        if (!reversed) {
            for (x = 0; x < value.length; ++x) {
                // Masking with 255 turns the signed byte into 0..255, so the high nibble indexes
                // 0..15 and -1 prints as "FF".
                int ix = value[x] & 255;
                ch[x * (2 + spacing)] = hexDigits[ix >>> 4];
                ch[x * (2 + spacing) + 1] = hexDigits[ix & 15];
                for (int i = 0; i < spacing; i++) {
                    ch[x * (2 + spacing) + 2 + i] = ' ';
                }
            }
        } else {
            for (x = length - 1; x >= 0; x--) {
                int ix = value[x] & 255;
                ch[x * 2] = hexDigits[ix >>> 4];
                ch[x * 2 + 1] = hexDigits[ix & 15];
                for (int i = 0; i < spacing; i++) {
                    ch[x * (2 + spacing) + 2 + i] = ' ';
                }
            }
        }


        return new String(ch);
    }

    /**
     * Separates bytes with one space, the form fromHexString accepts back.
     */
    public static String toSpacedHexString(byte[] value) {
        return toHexStringSpaced(value, false, 1);
    }

    /**
     * Expects pairs of hex digits with spaces only between pairs; the buffer is sized for len / 2
     * bytes.
     */
    public static byte[] fromHexString(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];

        int realLength = 0;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) != ' ') {
                data[realLength] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
                // Skips the second digit of the pair just consumed.
                i++;
                realLength++;
            }
        }

        // Spaces make the buffer too long, so it is trimmed: "AB  CD" has length 6, a 3-byte
        // buffer and 2 real bytes, so 2 bytes are copied out; "ABCD" returns the buffer as is.
        if (realLength != len / 2) {
            byte[] newData = new byte[realLength];
            System.arraycopy(data, 0, newData, 0, realLength);
            return newData;
        }

        return data;
    }
}
