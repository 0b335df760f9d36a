/*
 * Reads a bundled asset completely into memory, in 4 KB chunks, decodes it with Constants.UTF8 and
 * parses it as one JSON object. The stream is closed even when reading or parsing fails.
 */
package com.amazon.dp.contacts.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for reading the app's files
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads a JSON object from an asset file.
     */
    public static JSONObject readJsonFile(final AssetManager assets, final String fileName)
            throws IOException, JSONException {
        final InputStream input = assets.open(fileName);
        try {
            final ByteArrayOutputStream contents = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int size;
            while ((size = input.read(buffer)) != -1) {
                contents.write(buffer, 0, size);
            }
            // Throws a JSONException when the text is not a single JSON object, for example a
            // top-level array.
            return new JSONObject(contents.toString(Constants.UTF8));
        } finally {
            input.close();
        }
    }
}
