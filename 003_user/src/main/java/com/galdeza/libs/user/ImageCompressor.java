/*
 * Re-encodes an image file as a JPEG at dest and always returns dest. When writing fails, any
 * partial output is removed, so callers have to look at the file, not the returned string.
 */
package com.galdeza.libs.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a picture again as a JPEG of the given quality (0-100).
 */
public class ImageCompressor {

    /**
     * Returns dest; the file there exists only when src could be decoded and written.
     */
    public static String compress(String src, String dest, int quality) {
        // decodeFile gives null when src cannot be decoded; dest is then left untouched and
        // returned.
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(dest)) {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    return dest;
                }
            } catch (IOException e) {
                Log.e("ImageCompressor", "", e);
            }
            // Runs after try-with-resources has closed the stream, either when compress returned
            // false or after an IOException was logged.
            new File(dest).delete();
        }
        return dest;
    }
}
