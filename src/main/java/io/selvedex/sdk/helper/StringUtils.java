package io.selvedex.sdk.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class StringUtils {
    /**
     * Base64 of the UTF-8 bytes, on one line: 25 bytes become 36 characters.
     */
    public static String encode(String value) {
        // NO_WRAP leaves out line breaks; a null value throws NullPointerException.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
