/*
 * Reads a text asset through the application's AssetManager into one string, ending every line
 * with CRLF whatever the original terminator, so "a\nb" becomes "a\r\nb\r\n". A missing asset or
 * read error propagates as IOException.
 */
package org.teltarel.otaku.utils;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.teltarel.otaku.MyApplication;

public class FileUtil {

    public static String getAssetsStringFile(String path) throws IOException {
        AssetManager assetManager =  MyApplication.getInstance().getAssets();
        InputStreamReader inputStreamReader = new InputStreamReader(assetManager.open(path));
        BufferedReader bufReader = new BufferedReader(inputStreamReader);
        StringBuilder result = new StringBuilder();

        String line;
        while((line = bufReader.readLine()) != null) {
            result.append(line);
            result.append("\r\n");
        }

        inputStreamReader.close();
        bufReader.close();
        return result.toString();
    }
}
