/*
 * Stand-in for the Google Play services Drive API's Metadata (not served; Drive is a server behind
 * sign-in). A stand-in Drive file's title, mime type and modified time live in a properties file
 * next to its contents; each write gives a modified time later than every earlier one.
 */
package com.google.android.gms.drive;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

public class Metadata {
    static final String SUFFIX = ".meta";
    private static long lastTime;
    private final File file;
    private final Properties values = new Properties();

    Metadata(File file) throws IOException {
        this.file = file;
        try (InputStream in = new FileInputStream(metaFile(file))) {
            values.load(in);
        }
    }

    static File metaFile(File file) {
        return new File(file.getPath() + SUFFIX);
    }

    static void write(File file, MetadataChangeSet changes) throws IOException {
        Properties values = metaFile(file).exists() ? new Metadata(file).values : new Properties();
        if (changes != null) {
            values.putAll(changes.values);
        }
        values.setProperty(SortableField.MODIFIED_DATE, String.valueOf(nextTime()));
        // Written aside, then renamed over the old one: a query running meanwhile reads either
        // the old or the new metadata, never a half-written file.
        File written = new File(metaFile(file).getPath() + ".new");
        try (OutputStream out = new FileOutputStream(written)) {
            values.store(out, null);
        }
        if (!written.renameTo(metaFile(file))) {
            throw new IOException("Could not store " + metaFile(file));
        }
    }

    private static synchronized long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    public String getTitle() {
        return values.getProperty(SearchableField.TITLE, "");
    }

    public Date getModifiedDate() {
        return new Date(Long.parseLong(values.getProperty(SortableField.MODIFIED_DATE)));
    }

    public long getFileSize() {
        return file.length();
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }

    /** The value a query filters or sorts by. */
    public Comparable<?> value(String field) {
        if (field.equals(SortableField.MODIFIED_DATE)) {
            return getModifiedDate();
        }
        if (field.equals(SearchableField.TITLE)) {
            return getTitle();
        }
        throw new IllegalArgumentException("Unknown field " + field);
    }
}
