/* Stand-in for the platform vendor's SDK (not the real library): only the members this project calls. */
package com.crystaldecisions.celib.stringhandler;

/** Binary to ASCII: lower-case hex, two digits a byte. */
public class BinToAscii {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String ToAscii(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
