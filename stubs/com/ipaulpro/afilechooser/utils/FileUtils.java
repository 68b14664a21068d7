/*
 * Stand-in for aFileChooser's com.ipaulpro.afilechooser.utils.FileUtils (not served by Maven Central): only
 * getFile, for the file Uris the FileChooserActivity stand-in returns.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUtils {

    /** The file a file: Uri names, or null for any other Uri. */
    public static File getFile(Context context, Uri uri) {
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        return null;
    }
}
