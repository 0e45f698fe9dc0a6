/*
 * Compresses text with zlib at the best level and back: zipString turns its UTF-8 bytes into
 * Base64 of the zlib stream, and unzipString undoes each step.
 */
package org.teltarel.otaku.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** zlib compression of text: the compressed bytes travel as Base64 text. */
public class DeflaterUtil {

    public static String zipString(String text) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            // finish() above is what lets finished() turn true once the whole stream has been
            // written out in 1024-byte pieces.
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException when the text is not what zipString gives. */
    public static String unzipString(String zipped) {
        Inflater inflater = new Inflater();
        // DEFAULT decoding also accepts the line breaks that NO_WRAP leaves out.
        inflater.setInput(Base64.decode(zipped, Base64.DEFAULT));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A zero count while wanting input or a dictionary means the data stops short or
                // needs a preset dictionary; without this check the loop would never end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("Incomplete zlib data");
                }
                out.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException(e);
        } finally {
            // In finally so the native zlib state is freed on errors too.
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
