/*
 * Holds the "imagenes" folder inside the app's cache directory; clearCache deletes the files
 * directly inside it.
 */
package com.mivanix.app.util;

import android.content.Context;

import java.io.File;

public class ImageLoader {

    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "imagenes");
    }

    public void clearCache() {
        File[] files = cacheDir.listFiles();
        // listFiles gives null when the folder does not exist or is not a directory, so there is
        // nothing to delete.
        if (files == null) {
            return;
        }
        for (File f : files) {
            // The result is ignored; a non-empty subfolder fails to delete and stays.
            f.delete();
        }
    }
}
