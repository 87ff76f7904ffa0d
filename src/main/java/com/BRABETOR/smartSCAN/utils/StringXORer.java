package com.BRABETOR.smartSCAN.utils;

import android.util.Base64;

public class StringXORer {
    private String DEFAULT_KEY = "XOR_KEY_PLACEHOLDER";

    public String encode(String toEncode) {
       return encode(toEncode, DEFAULT_KEY);
    }

    public String decode(String toDecode) {
        return decode(toDecode, DEFAULT_KEY);
    }

    public String encode(String toEncode, String key) {
        // getBytes and new String use the platform default charset, so both ends must share it.
        byte[] toEncodeArr  = toEncode.getBytes();
        byte[] keyArr       = key.getBytes();

        // XOR both ([toEncode] XOR [key])
        byte[] toEncodeXorkeyArr = xorWithKey(toEncodeArr, keyArr);
        return base64Encode(toEncodeXorkeyArr);
    }

    public String decode(String toDecode, String key) {
        byte[] toDecodeArr  = base64Decode(toDecode);
        byte[] keyArr                   = key.getBytes();

        // Decode with XOR both ([toDecode] XOR [key])
        byte[] decodedString    = xorWithKey(toDecodeArr, keyArr);
        return new String(decodedString);
    }
    private byte[] xorWithKey(byte[] strArr, byte[] keyArr) {
        byte[] out = new byte[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            // The key repeats: byte i uses key byte i mod key length. For example, 5 input bytes
            // with a 3-byte key use key indexes 0, 1, 2, 0, 1. An empty key makes the modulo throw
            // ArithmeticException.
            out[i] = (byte) (strArr[i] ^ keyArr[i % keyArr.length]);
        }
        return out;
    }
    private byte[] base64Decode(String str) {
        try {
            return Base64.decode(str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 input surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
    private String base64Encode(byte[] bytes) {
        // Base64.DEFAULT breaks lines, and stripping all whitespace leaves one line, which
        // Base64.decode still accepts.
        return Base64.encodeToString(bytes, Base64.DEFAULT).replaceAll("\\s","");
    }
}
