/*
 * Compresses text into a gzip stream and back, UTF-8 inside and Base64 without line breaks
 * outside; malformed input surfaces as IllegalArgumentException.
 */
package org.teltarel.otaku.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** gzip compression of text: the compressed bytes travel as Base64 text. */
public class GzipUtil {

    public static String compress(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream at the end of the try writes the gzip trailer, so out is read only
        // after it.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException when the text is not what compress gives. */
    public static String uncompress(String compressed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // GZIPInputStream reads the header in its constructor, so data without a gzip header
        // already fails here, inside the catch.
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(compressed, Base64.DEFAULT)))) {
            // read gives -1 at the end; the compressed empty text ends at once and yields "".
            for (int count; (count = gzip.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
