package telugu.baibil;

import android.util.Base64;

import java.io.IOException;

/**
 * Decodes the standard Base64 that the stored texts and the stored key are kept in.
 */
public class Base64Decoder {

    public static byte[] decode(String s) throws IOException {
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad Base64 input", e);
        }
    }
}
