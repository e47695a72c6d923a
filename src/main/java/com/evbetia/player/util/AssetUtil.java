/*
 * Reads a text asset with the platform default charset and returns it prefixed by a header.
 */
package com.evbetia.player.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AssetUtil {

    public static String readTextAsset(Context context, String assetName, String header) throws IOException {
        InputStream inputStream = context.getAssets().open(assetName);

        try {
            List<String> lines = IOUtils.readLines(inputStream, Charset.defaultCharset());
            StringBuilder stringBuilder = new StringBuilder(header);

            // Each line gets a trailing newline, so header "H:" and lines a, b give "H:a\nb\n"; an
            // empty asset returns just the header.
            for(String string : lines) {
                stringBuilder.append(string).append('\n');
            }

            return stringBuilder.toString();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
