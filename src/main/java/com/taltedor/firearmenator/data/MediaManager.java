/*
 * Stores images for parent records in a SQLCipher database and reads them back, and starts the
 * camera and gallery flows that supply those images. addImage compresses a bitmap to JPEG and
 * writes one media row holding a thumbnail, the total length and the first chunk, with any
 * remaining chunks in numbered media_extra rows. openMediaStream and getRawMedia put those chunks
 * back together in segment order, and getRawMedia keeps the result in an LRU cache held by the
 * singleton. The camera helpers pick the system camera or the custom camera from a stored
 * preference, and PictureSaveCallback saves a captured frame through getInstance().addImage.
 */
package com.taltedor.firearmenator.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.LruCache;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.taltedor.firearmenator.CameraActivity;
import com.taltedor.firearmenator.CustomPhotoGalleryActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import unnamed.SessionLock;
import unnamed.AppPreferences;
import android.content.CursorLoader;
import unnamed.GunDatabase;
import unnamed.PermissionHelper;

public class MediaManager {
    /**
     * Largest JPEG slice kept in one row: 786,432 bytes. A 2,000,000-byte image is stored as
     * 786,432 bytes in media, 786,432 in segment 0 and 427,136 in segment 1.
     */
    private static final int maxSegmentBytes = 768 * 1024; // 768KB
    /**
     * Height in pixels of the thumbnail that addImage stores next to each full image.
     */
    private static final int THUMBNAIL_HEIGHT = 150;

    /**
     * Created on first use by getInstance and then shared by every caller, along with its caches.
     */
    private static MediaManager instance;
    /**
     * Maximum heap in KB. Each cache below gets an eighth of it, so a 256 MB heap (262,144 KB)
     * gives each cache 32,768 KB.
     */
    private final int maxHeapKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // LRU Bitmap Cache
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(maxHeapKb / 8) {
        // Entries are sized in KB so they match the KB limit passed to the constructor.
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return bitmapSize(key, value);
        }

        // Integer division, so a bitmap under 1 KB counts as zero toward the limit.
        protected int bitmapSize(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };

    // LRU raw media cache
    private final LruCache<String, byte[]> rawCache = new LruCache<String, byte[]>(maxHeapKb / 8) {
        // Sized in KB to match the limit. getRawMedia fills this cache with fully assembled
        // images.
        @Override
        protected int sizeOf(String key, byte[] value) {
            return byteArraySize(key, value);
        }

        // Integer division, so arrays under 1 KB count as zero.
        protected int byteArraySize(String key, byte[] value) {
            return value.length / 1024;
        }
    };

    /**
     * Private so that instances come only from getInstance.
     */
    private MediaManager() {
    }


    /**
     * Resizes a bitmap to a specified Maximum Height
     *
     * @param bitmap initial bitmap
     * @param height max height
     * @return A new image, scaled to fit the desired height.  The width is computed based
     * on the original aspect ratio
     */
    private Bitmap scaleToHeight(Bitmap bitmap, int height) {
        // A 1000x400 bitmap at height 150 gives ratio 2.67, so the result is 375x150. Bitmaps at or
        // under the height keep their size.
        float ratio = 1;
        if (bitmap.getHeight() > height) {
            ratio = (float) bitmap.getHeight() / height;
        }

        // The width is rounded while the height is capped at the target, so the aspect ratio is
        // kept to within one pixel.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() / ratio),
                Math.min(height, bitmap.getHeight()), true);
    }

    /**
     * Load the bitmap specified from an on-device file.
     *
     * @param imagePath           path to the filesystem resource
     * @param targetWidth         resized width
     * @param targetHeight        resized height
     * @param applyDefaultRotater apply the rotation given by the file's EXIF orientation
     * @return Bitmap
     */
    public static Bitmap loadSampledBitmap(String imagePath, int targetWidth, int targetHeight, boolean applyDefaultRotater) {
        // Decodes in two passes. The first reads only the dimensions, which lets the sample size
        // be chosen before any pixels are allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight.
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate the size of the bitmap
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

        // Must be cleared, or the real decode below would return no pixels.
        options.inJustDecodeBounds = false;

        if (applyDefaultRotater) {
            Matrix matrix = new Matrix();

            // Returns 0 when the EXIF data can't be read. That matches none of the rotation
            // constants, so the image is kept as it is.
            int exifOrientation = readExifOrientation(imagePath);
            if (ExifInterface.ORIENTATION_ROTATE_90 == exifOrientation) {
                matrix.postRotate(90);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            // Null when the file is missing or can't be decoded, and the caller then gets null as
            // well.
            Bitmap tmp = BitmapFactory.decodeFile(imagePath, options);
            if (tmp == null) {
                return null;
            }
            // Applies the rotation by building a new bitmap. With no EXIF rotation the matrix is
            // the identity.
            return Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
        } else {
            return BitmapFactory.decodeFile(imagePath, options);
        }
    }

    /**
     * Singleton Factory
     *
     * @return Returns the MediaManager which is used to retrieve and persist media.
     */
    public static synchronized MediaManager getInstance() {
        // The method is synchronized, so two threads calling it first at the same moment still
        // create only one instance.
        if (null == instance) {
            instance = new MediaManager();
        }

        return instance;
    }

    /**
     * File that receives the last picture taken with the system camera.
     *
     * @param context application or activity context to get the application data directory
     */
    public static File getLastPictureFile(Context context) {
        // Always the same file name in the app's external pictures directory, so each
        // system-camera capture overwrites the one before.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GunSafeLastPic.gsp");
    }


    /**
     * media holds one row per image: owner, order, kind, thumbnail, first chunk and the full byte
     * length. media_extra holds the rest of the chunks, keyed by (_id, segment).
     */
    public static void createMediaTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE media (_id TEXT PRIMARY KEY , " +
                "foreign_table TEXT NOT NULL, foreign_id TEXT NOT NULL, foreign_order INTEGER NOT NULL, " +
                "kind_of_media TEXT NOT NULL, thumbnail BLOB, media BLOB, media_length INTEGER NOT NULL );");
        db.execSQL("CREATE TABLE media_extra (_id TEXT NOT NULL , segment INTEGER NOT NULL, media BLOB, " +
                "PRIMARY KEY(_id, segment) );");

        // Matches the filter on foreign_table, foreign_id and kind_of_media used with the
        // foreign_order sort in listImageIds, getFirstImageId and nextForeignOrder.
        db.execSQL("CREATE INDEX MEDIA_INDEX_1 ON media( foreign_table , foreign_id , foreign_order , kind_of_media , _id );");
        db.execSQL("CREATE INDEX MEDIA_INDEX_2 ON media( _id );");
        db.execSQL("CREATE INDEX MEDIA_EXTRA_INDEX ON media_extra( _id , segment );");
    }

    /**
     * Databases older than 7 get media_extra rebuilt with the composite primary key and lose
     * orphaned chunks. Databases from 7 up to 24 get the three indexes.
     */
    public static void upgradeMediaTables(SQLiteDatabase db, int currentVersion, int targetVersion) {
        if (currentVersion < 7) {
            Log.i("GunSafe", "Upgrading MEDIA tables");
            // Renaming keeps the old rows available while the new table with the (_id, segment)
            // primary key is created under the original name.
            db.execSQL("ALTER TABLE media_extra RENAME TO temp_table");
            db.execSQL("CREATE TABLE media_extra (_id TEXT NOT NULL , segment INTEGER NOT NULL, media BLOB, " +
                    "PRIMARY KEY(_id, segment) );");
            Cursor cursor = db.query("temp_table",
                    new String[]{"_id", "segment"}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Log.i("GunSafe", "Upgrading a chunk of data");
                String mediaId = cursor.getString(cursor.getColumnIndex("_id"));
                String segment = cursor.getString(cursor.getColumnIndex("segment"));

                // Copies each (_id, segment) pair on its own. SELECT * depends on temp_table
                // having the same three columns in the same order.
                db.execSQL("INSERT INTO media_extra " +
                        "SELECT * " +
                        "FROM temp_table " +
                        "WHERE _id = ? AND segment = ?", new Object[]{mediaId, segment});
            }
            cursor.close();

            // Drop the renamed copy now that its rows have been moved.
            db.execSQL("DROP TABLE temp_table");
            Log.i("GunSafe", "Done with MEDIA table upgrades");
            // Removes chunks whose parent media row no longer exists.
            db.execSQL("DELETE FROM media_extra WHERE _id NOT IN (SELECT _id FROM media)");
            Log.i("GunSafe", "Any Spurious MEDIA chunks removed");
        } else if (currentVersion < 25) {
            // Only the version 7 to 24 branch creates these, so a database coming from below 7
            // takes the first branch instead.
            db.execSQL("CREATE INDEX MEDIA_INDEX_1 ON media( foreign_table , foreign_id , foreign_order , kind_of_media , _id );");
            db.execSQL("CREATE INDEX MEDIA_INDEX_2 ON media( _id );");
            db.execSQL("CREATE INDEX MEDIA_EXTRA_INDEX ON media_extra( _id , segment );");
            Log.i("GunSafe", "New indexes added");
        }
    }

    /**
     * Calculate an optimal sample size for a bitmap decode.
     *
     * @param options           Area to hold the height and width
     * @param requestedWidth    Requested width in Pixels
     * @param requestedHeight   Request height in Pixels
     * @return                  Largest sample size that will allow this.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // A requested dimension of -1 leaves that side unconstrained. The outer test is then
        // always true for that side, and the other ratio is used.
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within both limits keeps sample size 1.
        if (height > requestedHeight || width > requestedWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) requestedHeight);
            // For 4000x3000 with 2000x2000 requested, heightRatio = round(1.5) = 2 and widthRatio
            // = round(2.0) = 2, so the result is 2. A ratio can round down to 0, which
            // BitmapFactory treats like 1.
            final int widthRatio = Math.round((float) width / (float) requestedWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = requestedHeight == -1 ? widthRatio :
                    requestedWidth == -1 ? heightRatio :
                            heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // BitmapFactory rounds a sample size that is not a power of two down to the nearest power
        // of two. For example, 3 decodes as 2.
        return inSampleSize;
    }

    /**
     * Gets a temporary image Uri for the last picture taken.
     *
     * @return A Uri
     */
    private static Uri getTempImageUri(Context context) {
        // The FileProvider authority depends on SessionLock.isSuspended(). The URI points at
        // getLastPictureFile so the camera app writes into that file.
        return FileProvider.getUriForFile(context,
                SessionLock.isSuspended() ? "com.taltedor.firearmenator.free.tempimageprovider"
                        : "com.taltedor.firearmenator.tempimageprovider",
                getLastPictureFile(context));
    }

    /**
     * Clears both tables on the database passed in, so it takes part in whatever transaction the
     * caller has open.
     */
    public static void clearMediaTables(SQLiteDatabase trans) {
        trans.execSQL("DELETE FROM media");
        trans.execSQL("DELETE FROM media_extra");
    }

    /**
     * JPEG at quality 90. Used for both the thumbnail and the full image in addImage.
     */
    private byte[] compressToJpeg(Bitmap image) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * The dialog lets the user choose between the system camera and the custom camera,
     * saves the choice and opens the chosen camera.
     */
    private static void showSystemCameraDialog(Activity activity, String table, String id, boolean portrait) {
        // Both buttons save the choice through AppPreferences before launching, so later
        // openCamera calls skip this dialog and use the saved preference.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Use System Camera");
        builder.setMessage("You can use your device's default system camera for taking photos. Alternatively, you can use the Gun Safe custom camera.  The system camera is often more user friendly.  The Gun Safe custom camera is more secure, as it does not depend on external features. You can always change this option via the Preferences.");
        builder.setPositiveButton("Use System Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AppPreferences.setUseSystemCamera(activity, true);
                launchSystemCamera(activity);
            }
        });
        builder.setNegativeButton("Use Gun Safe Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                AppPreferences.setUseSystemCamera(activity, false);
                launchCustomCamera(activity, table, id, portrait);
            }
        });
        builder.show();
    }

    /**
     * Determines a guaranteed next order value such that the new media is in last position.
     *
     * @param table Media kind of media parent table
     * @param id    Entity Id return
     * @return Next Sequential order, starting from 0.
     */
    private int nextForeignOrder(String table, String id) {
        // Rows are sorted by ascending foreign_order, so the last row has the highest value.
        // Existing orders 0, 1 and 4 give 5, and no images gives 0.
        SQLiteDatabase db = GunDatabase.getInstance().openReadable();
        android.database.Cursor cursor = db.query("media",
                new String[]{"foreign_table", "foreign_id", "kind_of_media", "foreign_order"},
                "foreign_table = ? AND foreign_id = ? AND kind_of_media = ?",
                new String[]{table, id, "image"}, null, null, "foreign_order", null);
        try {
            if (!cursor.moveToLast()) {
                return 0;
            } else {
                // Only rows of kind image count, which matches the kind that addImage writes.
                return 1 + cursor.getInt(cursor.getColumnIndex("foreign_order"));
            }
        } finally {
            cursor.close();
        }
    }

    private static void launchCustomCamera(Activity activity, String table, String id, boolean portrait) {
        // Does nothing further when the permission helper returns false.
        if (!PermissionHelper.requestCameraPermission(activity)) return;
        Intent takePictureIntent = new Intent(activity, CameraActivity.class);
        takePictureIntent.putExtra("ID", id);
        takePictureIntent.putExtra("TABLE", table);
        takePictureIntent.putExtra("ORIENTATION", portrait ?
                "PORTRAIT" : "LANDSCAPE");
        // Uses request code 100, the same as launchSystemCamera, so the result for either camera
        // arrives under one code.
        activity.startActivityForResult(takePictureIntent, 100);
    }

    private static boolean shouldShowSystemCameraDialog(Activity activity) {
        // The flag is written on every call, so only the first call ever returns true, even if
        // that dialog is dismissed without a choice.
        SharedPreferences preferences = activity.getSharedPreferences("system_camera_info_shown", 0);
        boolean hasShownDialog = preferences.getBoolean("have_shown_dialog", false);

        SharedPreferences.Editor writeBack = preferences.edit();
        if (null != writeBack) {
            writeBack.putBoolean("have_shown_dialog", true);
            // commit writes synchronously, so the flag is stored before the dialog decision is
            // returned.
            writeBack.commit();
        }

        return !hasShownDialog;
    }

    /**
     * Opens a media stream, supports over-sized database BLOBs
     *
     * @param imageId ID of the image to be retrieved
     * @return Returns an Input Stream
     */
    private InputStream openMediaStream(final String imageId) {
        // Streams one image without building a single full-size array. It starts with the first
        // chunk from media, then reads the media_extra segments in ascending order, opening one
        // cursor per segment. The media row for imageId must exist, because the initializer reads
        // it right away.
        return new InputStream() {
            int                 mediaLength = 0;
            int                 position    = 0;
            byte[]              buffer;
            android.database.Cursor mediaCursor = GunDatabase.getInstance().openReadable().query("media",
                    new String[]{"_id", "media", "media_length"}, "_id = ?", new String[]{imageId}, null, null, null, null);
            android.database.Cursor segmentCursor;
            android.database.Cursor dataCursor;
            {
                // Reads the total length and the first chunk. The media cursor is closed here, and
                // only the segment cursors stay open.
                mediaCursor.moveToFirst();
                mediaLength = mediaCursor.getInt(mediaCursor.getColumnIndex("media_length"));
                buffer      = mediaCursor.getBlob(mediaCursor.getColumnIndex("media"));
                mediaCursor.close();
                // Lists this image's segment numbers in order. Each one is then fetched with its
                // own query in nextSegmentCursor.
                segmentCursor = GunDatabase.getInstance().openReadable().query("media_extra",
                        new String[]{"_id", "segment"}, "_id = ?", new String[]{imageId}, null, null, "segment");
                dataCursor = nextSegmentCursor();
            }
            // Moves to the next segment number and opens a cursor on that segment's data, or
            // returns null when no segments are left. Because (_id, segment) is the primary key,
            // each data cursor normally holds one row.
            android.database.Cursor nextSegmentCursor(){
                if(null != segmentCursor && segmentCursor.moveToNext()){
                    dataCursor = GunDatabase.getInstance().openReadable().query("media_extra",
                            new String[]{"_id", "segment", "media"}, "_id = ? AND segment = ?",
                            new String[]{imageId, String.valueOf(segmentCursor.getInt(segmentCursor.getColumnIndex("segment")))},
                                null, null, "segment");
                    return dataCursor;
                } else {
                    return null;
                }
            }
            @Override
            public int available() {
                // Starts at media_length and drops by one for each byte read, so it reports the
                // bytes still to come.
                return mediaLength;
            }

            // Returns the next blob from the current data cursor, or null when that cursor has no
            // more rows.
            byte[] nextSegmentBytes(){
                byte[] segmentBuffer = null;
                if(null != dataCursor && dataCursor.moveToNext()) {
                    segmentBuffer = dataCursor.getBlob(dataCursor.getColumnIndex("media"));
                }

                return segmentBuffer;
            }

            @Override
            public void close() {
                if(null != dataCursor) {
                    dataCursor.close();
                }
                if(null != segmentCursor){
                    segmentCursor.close();
                }
                buffer = null;
            }

            @Override
            public int read() throws IOException {
                // Refills when there is no buffer yet or the current one is used up, and restarts
                // the position at 0.
                if(null == buffer || position >= buffer.length){
                    position = 0;
                    buffer = nextSegmentBytes();

                    if(null != buffer) {
                        // Calls itself again to return the first byte of the new blob. An empty
                        // blob just causes another refill.
                        return read();
                    } else {
                        if(null != dataCursor) {
                            dataCursor.close();
                            dataCursor = null;
                        }
                        // Once the current segment's rows are used up, moves on to the next
                        // segment number. Returns -1 only when none are left.
                        dataCursor = nextSegmentCursor();
                        if(null != dataCursor) {
                            return read();
                        }
                        return -1;
                    }
                }

                // Counted before the byte is returned, which keeps available() in step with what
                // has been read.
                mediaLength--;

                try {
                    // The mask maps a signed byte to 0 through 255, so a stored 0xFF byte comes
                    // back as 255 rather than the -1 that means end of stream.
                    return buffer[position++] & 0xFF;
                } catch (Throwable t){
                    Log.d("GunSafe", "So T Happened", t);
                    throw new IOException(t);
                }
            }
        };
    }

    /**
     * Launch the Android System camera
     *
     * @param parent Activity can send us a Photo
     */
    private static void launchSystemCamera(Activity parent) {
        // Only checks the permission, without requesting it, and shows a toast when it is missing.
        if (PermissionHelper.hasCameraPermission(parent)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri = getTempImageUri(parent);
            // EXTRA_OUTPUT makes the camera app save the full image to the getLastPictureFile
            // location rather than returning a small preview.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            parent.startActivityForResult(takePictureIntent, 100);
        } else {
            Toast.makeText(parent, "You must enable Camera permission.", Toast.LENGTH_LONG).show();
        }
    }

    private static int readExifOrientation(String imagePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // Gives ORIENTATION_NORMAL when the tag is missing. The 0 below
            // (ORIENTATION_UNDEFINED) is returned only when reading fails.
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e("GunSafe", e.getMessage(), e);
        }

        return rotate;
    }

    /**
     * Helper Method to Rotate Thumbnails
     *
     * @param resolver Content resolver
     * @param id       media ID
     * @return Bitmap, correctly rotated
     */
    public Bitmap getRotatedThumbnail(ContentResolver resolver, long id) {
        // Looks up the file path for a MediaStore image id, reads that file's EXIF rotation, then
        // returns the system mini thumbnail turned upright.
        String[] retCol = {MediaStore.Images.Media.DATA};
        android.database.Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                retCol, MediaStore.Images.Media._ID + "=?",
                new String[]{String.valueOf(id)}, null);

        // Returns null when the resolver gives no cursor or no row for the id.
        if (null == cursor || cursor.getCount() <= 0) {
            return null;
        } else {
            cursor.moveToFirst();
            int rotationDegrees = 0;

            String imagePath = cursor.getString(0);
            cursor.close();

            try {
                ExifInterface exif = new ExifInterface(imagePath);
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                // Only the three plain rotations change the angle. Flipped or transposed
                // orientations fall through to default and stay unrotated.
                if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                    switch (exifOrientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotationDegrees = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotationDegrees = 270;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotationDegrees = 180;
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException e) {
                Log.e("GunSafe", "Error rotating image.", e);
            }
            Bitmap source = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);

            if (rotationDegrees != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotationDegrees);

                // A 90 or 270 degree rotation swaps width and height in the returned bitmap.
                return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            } else {
                return source;
            }
        }
    }

    /**
     * Light wrapper to Bitmap.createScaledBitmap
     * @param bitmap source pixels
     * @param maxLength max length in pixels.
     * @param filter true if should be AA filtered
     * @return a new, scaled to fit, bitmap
     */
    public Bitmap scaleToFit(Bitmap bitmap, float maxLength, boolean filter) {
        // Uses the smaller scale so both sides fit within maxLength, and scales small images up
        // too. 400x200 at 100 gives 0.25 and a 100x50 result; 50x20 at 100 gives 2 and a 100x40
        // result.
        float ratio = Math.min(maxLength / bitmap.getWidth(), maxLength / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(ratio * bitmap.getWidth()), Math.round(ratio * bitmap.getHeight()), filter);
    }

    /**
     * Turn a color image into grayscale
     * @param bmpOriginal a color image
     * @return A grayscale image
     */
    public Bitmap toGrayscale(Bitmap bmpOriginal){
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        // RGB_565 has no alpha channel, so transparent areas come out opaque. The original bitmap
        // is not changed.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps every pixel to gray as it is drawn onto the new bitmap.
        cm.setSaturation(0f);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Decodes the stored JPEG thumbnail written by addImage. A media row must exist for imageId.
     */
    public Bitmap getThumbnail(String imageId) {
        android.database.Cursor mediaCursor = GunDatabase.getInstance().openReadable().query("media",
                new String[]{"_id", "thumbnail"}, "_id = ?", new String[]{imageId}, null, null, null, null);
        mediaCursor.moveToFirst();
        byte[] bytes = mediaCursor.getBlob(mediaCursor.getColumnIndex("thumbnail"));
        mediaCursor.close();

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Returns null when either argument is null. Otherwise the path comes from the DATA column of
     * the first row.
     */
    public String getPathFromUri(Activity activity, Uri contentUri) {
        String path = null;
        if(null != activity && null != contentUri) {
            String[] proj = {MediaStore.Images.Media.DATA};
            CursorLoader loader = new CursorLoader(activity, contentUri, proj, null, null, null);
            // loadInBackground runs the query right away on the calling thread.
            android.database.Cursor cursor = loader.loadInBackground();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        }

        return path;
    }

    /**
     * Choose a new image from the system gallery.
     *
     * @param activity Outer Activity
     */
    public void pickSystemImage(Activity activity) {
        String message;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            // Request code 101. The return skips the toast, which appears only when no app can
            // handle the pick intent.
            activity.startActivityForResult(intent, 101);
            return;
        } catch (ActivityNotFoundException ignored) { }
        message = "Device does not support choosing images.";
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the camera for a given gun. Can show system camera if allowed.
     *
     * @param parent Host Activity for camera
     * @param foreignTable Table to save media to
     * @param foreignId ID to save camera to
     * @param portrait selects the orientation passed to the custom camera
     */
    public void openCamera(Activity parent, String foreignTable, String foreignId, boolean portrait) {
        // Order matters. The first call ever shows the dialog, whose buttons launch a camera, and
        // later calls follow the saved preference.
        if (shouldShowSystemCameraDialog(parent)) {
            showSystemCameraDialog(parent, foreignTable, foreignId, portrait);
            return;
        }

        if (AppPreferences.isUseSystemCamera(parent)) {
            // The system camera path receives neither foreignTable nor foreignId.
            launchSystemCamera(parent);
            return;
        }

        launchCustomCamera(parent, foreignTable, foreignId, portrait);
    }

    /**
     * Delete all images for a foreign ID.
     *
     * @param table Parent media table
     * @param foreignId Parent media Id
     */
    public void deleteImagesFor(String table, String foreignId) {
        // Runs the deletes in one transaction, so they are committed together or rolled back
        // together.
        try {
            GunDatabase.getInstance().openWritable().beginTransaction();
            // Chunks are removed first because this subquery finds their _id values through the
            // media rows that are deleted next.
            GunDatabase.getInstance().openWritable().delete("media_extra", "_id IN (SELECT _id FROM media WHERE foreign_table = ? AND foreign_id = ?)", new String[]{table, foreignId});
            GunDatabase.getInstance().openWritable().delete("media",
                "foreign_table = ? AND foreign_id = ?",
                new String[]{table, foreignId});
            GunDatabase.getInstance().openWritable().delete("media_extra", "media = ?", new String[]{foreignId});
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }

    /**
     * Adds an image to the GunSafe database with thumbnail and full image.
     *
     * @param foreignTable Parent Media Table Name
     * @param foreignId Parent Media ID
     * @param imageBitmap Image to be saved
     */
    public void addImage(String foreignTable, String foreignId, Bitmap imageBitmap) {
        // Compresses the image to JPEG and inserts it in one transaction, so a failure part way
        // leaves no partial record behind.
        byte[] imageBuffer, tempImageBuffer;
        String id;

        // A null bitmap only logs a warning, and nothing is written.
        if (null == imageBitmap) {
            Log.w("GunSafe", "Can't add null image.");
            return;
        }

        int position = 0;
        ContentValues values = new ContentValues();
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            values.clear();
            // A random UUID string becomes the _id of both the media row and all of its chunks.
            id = UUID.randomUUID().toString();
            values.put("_id", id);
            values.put("foreign_table", foreignTable);
            values.put("foreign_id", foreignId);
            values.put("kind_of_media", "image");
            // Places the new image after every existing image of the same owner.
            values.put("foreign_order", nextForeignOrder(foreignTable, foreignId));

            // Stores a JPEG of a copy scaled to at most 150 pixels high, for display without
            // loading the full image.
            values.put("thumbnail", compressToJpeg(scaleToHeight(imageBitmap, THUMBNAIL_HEIGHT)));

            imageBuffer = compressToJpeg(imageBitmap);

            // An image of up to 786,432 bytes fits whole in the media row, with no media_extra
            // rows.
            if (imageBuffer.length <= maxSegmentBytes) {
                values.put("media", imageBuffer);
                values.put("media_length", imageBuffer.length);
                GunDatabase.getInstance().openWritable().insert("media", null, values);
            } else {
                // Puts the first 786,432 bytes in the media row.
                tempImageBuffer = new byte[maxSegmentBytes];
                System.arraycopy(imageBuffer, position, tempImageBuffer, 0, maxSegmentBytes);
                position += maxSegmentBytes;
                values.put("media", tempImageBuffer);
                // Stores the full length, not the chunk length, because getRawMedia sizes its
                // output array from this value.
                values.put("media_length", imageBuffer.length);
                // add the record plus first chunk
                GunDatabase.getInstance().openWritable().insert("media", null, values);

                // Segments are numbered from 0, and readers fetch them in that order after the
                // first chunk.
                int segment = 0;
                values.clear();

                // deal with the rest
                while (position < imageBuffer.length) {
                    // Every slice except the last is full size. A 2,000,000-byte image leaves
                    // 1,213,568 bytes here, which become slices of 786,432 and 427,136 bytes.
                    int segmentBytes = Math.min(maxSegmentBytes, imageBuffer.length - position);
                    tempImageBuffer = new byte[segmentBytes];
                    System.arraycopy(imageBuffer, position, tempImageBuffer, 0, segmentBytes);
                    position += segmentBytes;

                    values.put("_id", id);
                    values.put("segment", segment);
                    values.put("media", tempImageBuffer);
                    GunDatabase.getInstance().openWritable().insert("media_extra", null, values);

                    values.clear();
                    ++segment;
                }
            }

            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }

    /**
     * Adds an Image to the database for a specific parent entity and table.
     *
     * @param table ParentMedia Table Name
     * @param id ParentMedia Table ID
     * @param imagePath The Temporary image
     */
    public void addImageFromPath(String table, String id, String imagePath) {
        // Decodes with sampling toward 2000x2000 and applies the EXIF rotation. If decoding fails,
        // nothing is stored and no error is reported.
        Bitmap bitmap = loadSampledBitmap(imagePath, 2000, 2000, true);
        if (null != bitmap) {
            addImage(table, id, bitmap);
        }
    }

    /**
     * Sets the display order of the given images to their position in the arguments.
     *
     * @param imageIds media ids in their new order
     */
    public synchronized void updateOrder(String... imageIds) {
        // Each id gets its index in the arguments as its foreign_order. Ids not passed keep their
        // old order, and an unknown id updates no row.
        GunDatabase.getInstance().openWritable().beginTransaction();
        ContentValues values = new ContentValues();

        try {
            for (int i = 0; i < imageIds.length; i++) {
                values.clear();
                values.put("foreign_order", i);
                GunDatabase.getInstance().openWritable().update("media",
                        values,
                        "_id = ?",
                        new String[]{imageIds[i]});
            }

            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }

    /**
     * Decodes the full stored image, reading all of its segments.
     *
     * @param id id of the media record
     * @return the decoded image
     */
    public Bitmap decodeMedia(String id) {
        BufferedInputStream bufferedInputStream = null;
        try {
            // The buffered wrapper reads ahead in blocks, so the decoder doesn't call the per-byte
            // read of the chunk stream directly.
            bufferedInputStream = new BufferedInputStream(openMediaStream(id));

            // Returns null when the stored bytes can't be decoded as an image.
            return BitmapFactory.decodeStream(bufferedInputStream);
        } finally {
            if(null != bufferedInputStream) {
                try {
                    // Closing also closes the wrapped chunk stream and its cursors.
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Camera openCameraDevice() {
        Camera camera = null;

        try {
            // Camera.open() returns the first back-facing camera, or null when the device has
            // none.
            camera = Camera.open();
        } catch (Exception exception) {
            // Any failure to open also gives null, so callers must check the result and release a
            // camera they get.
            Log.e(MediaManager.class.getSimpleName(), "Can't open camera", exception);
        }

        return camera;
    }

    public void openCustomGallery(Activity activity) {
        String message;
        // Checks the storage permission only, without requesting it, and shows a toast when it is
        // missing.
        if (PermissionHelper.hasStoragePermission(activity)) {
            Intent intent = new Intent(activity, CustomPhotoGalleryActivity.class);
            intent.setType("image/*");
            try {
                // Request code 102 tells this gallery's result apart from the system picker (101)
                // and the cameras (100).
                activity.startActivityForResult(intent, 102);
                return;
            } catch (ActivityNotFoundException ignored) {}
            message = "Device does not support choosing images.";
        } else {
            message = "You must enable Storage Permissions then try again.";
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }


    /**
     * List all Ids in a database describing an entity.  Querying this
     * list allows lazy-loading of images that may be very large
     *
     * @param parentMediaTable Parent DB Table
     * @param parentId Firearm ID
     * @return Array of Image Media Ids
     */
    public String[] listImageIds(String parentMediaTable, String parentId) {
        // Returns the ids of the owner's images in ascending foreign_order. Callers can load each
        // image later by id.
        SQLiteDatabase db = GunDatabase.getInstance().openReadable();
        android.database.Cursor cursor = db.query("media",
                new String[]{"_id", "foreign_table", "foreign_id", "kind_of_media", "foreign_order"},
                "foreign_table = ? AND foreign_id = ? AND kind_of_media = ?",
                new String[]{parentMediaTable, parentId, "image"}, null, null, "foreign_order", null);
        // Sized from the row count, so an owner with no images gives an empty array rather than
        // null.
        String[] imageIds = new String[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                imageIds[i] = cursor.getString(cursor.getColumnIndex("_id"));
                ++i;
            } while (cursor.moveToNext());
        }

        cursor.close();

        return imageIds;
    }

    /**
     * Get First Image record from Db
     * @param table parent table
     * @param id parent Id
     * @return OR represents the ID or NULL
     */
    public String getFirstImageId(String table, String id) {
        // Returns the image with the lowest foreign_order, or null when the owner has none.
        SQLiteDatabase db = GunDatabase.getInstance().openReadable();
        android.database.Cursor cursor = db.query("media",
                new String[]{"_id", "foreign_table", "foreign_id", "kind_of_media", "foreign_order"},
                "foreign_table = ? AND foreign_id = ? AND kind_of_media = ?",
                new String[]{table, id, "image"}, null, null, "foreign_order", null);
        String retVal;

        if(cursor.moveToFirst()) {
            retVal = cursor.getString(cursor.getColumnIndex("_id"));
        } else {
            retVal = null;
        }
        cursor.close();

        return retVal;
    }
    /**
     * Get the raw bytes of the media referenced in the database
     * @param imageId id of the media record
     * @return The complete stored image data
     */
    public byte[] getRawMedia(String imageId) {
        // A null id returns null without touching the cache or the database.
        if(null == imageId) return null;
        // Check the cache first
        byte[] imageData;
        // The returned array is the same object held in the cache, so callers must not change it.
        imageData = rawCache.get(imageId);
        if (null != imageData) {
            // cache-hit, serve from memory
            Log.i("GunSafe", "Cache Hit");
        } else {
            Log.i("GunSafe", "Cache MISS");
            android.database.Cursor cursor = GunDatabase.getInstance().openReadable().query("media",
                    new String[]{"_id", "media", "media_length"}, "_id = ?", new String[]{imageId}, null, null, null, null);
            cursor.moveToFirst();
            int totalLength = cursor.getInt(cursor.getColumnIndex("media_length"));
            // Sized from media_length. The first chunk is copied to the start, and each segment is
            // appended in ascending order at bufferPosition.
            imageData = new byte[totalLength];
            byte[] rawMedia = cursor.getBlob(cursor.getColumnIndex("media"));
            System.arraycopy(rawMedia, 0, imageData, 0, rawMedia.length);
            int bufferPosition = rawMedia.length;
            rawMedia = null;
            cursor.close();
            cursor = null;

            cursor = GunDatabase.getInstance().openReadable().query("media_extra",
                    new String[]{"_id", "segment"}, "_id = ?", new String[]{imageId}, null, null, "segment");

            while (cursor.moveToNext()) {
                android.database.Cursor extraMedia = GunDatabase.getInstance().openReadable().query("media_extra",
                        new String[]{"_id", "segment", "media"}, "_id = ? AND segment = ?",
                        new String[]{imageId, String.valueOf(cursor.getInt(cursor.getColumnIndex("segment")))}, null, null, "segment");
                // With 786,432 bytes already copied, segment 0 goes to offset 786,432 and segment
                // 1 to 1,572,864.
                while (extraMedia.moveToNext()) {
                    byte[] tempBuffer = extraMedia.getBlob(extraMedia.getColumnIndex("media"));
                    System.arraycopy(tempBuffer, 0, imageData, bufferPosition, tempBuffer.length);
                    bufferPosition += tempBuffer.length;
                }
                extraMedia.close();
                extraMedia = null;

            }
            cursor.close();
            cursor = null;
            Log.i("GunSafe", "Called RawBitmap");
            // Caches the full image under its id, charged at its size in KB against the rawCache
            // limit.
            rawCache.put(imageId, imageData);
        }

        return imageData;
    }

    public void deleteMedia(String id) {
        // Deletes the record and all its chunks in one transaction.
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            GunDatabase.getInstance().openWritable().delete("media", "_id = ?", new String[]{id});
            GunDatabase.getInstance().openWritable().delete("media_extra", "_id = ?", new String[]{id});
            // incremental_vacuum frees up to 1000 pages, and only has an effect when the database
            // uses incremental auto_vacuum.
            GunDatabase.getInstance().openWritable().execSQL("PRAGMA incremental_vacuum (1000);");
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }

    /**
     * Surface showing the live camera preview. If the preview cannot be shown, or the
     * surface goes away, the host activity is finished as cancelled.
     */
    public static class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * The context must be an Activity, because every failure path casts it to finish the host
         * as cancelled.
         */
        private SurfaceHolder holder;
        private Camera camera;

        public CameraPreview(Context context, Camera camera) {
            super(context);
            this.camera = camera;
            holder = getHolder();
            holder.addCallback(this);
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // Binds the camera to the new surface and starts the preview. A failure ends the host
            // activity with RESULT_CANCELED.
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (Exception e) {
                ((Activity) getContext()).setResult(Activity.RESULT_CANCELED, ((Activity) getContext()).getIntent());
                ((Activity) getContext()).finish();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Losing the surface always finishes the host as cancelled. The callback is removed
            // first so this view gets no further surface events.
            getHolder().removeCallback(this);
            ((Activity) getContext()).setResult(Activity.RESULT_CANCELED, ((Activity) getContext()).getIntent());
            ((Activity) getContext()).finish();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Nothing to rebind when the surface doesn't exist yet.
            if (null == holder.getSurface()) {
                return;
            }

            try {
                // The preview may not be running yet, so a failure to stop is ignored.
                camera.stopPreview();
            } catch (Exception ignored) {
            }

            try {
                // Restarts the preview on the resized surface. A failure cancels the host activity
                // the same way surfaceCreated does.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                ((Activity) getContext()).setResult(Activity.RESULT_CANCELED, ((Activity) getContext()).getIntent());
                ((Activity) getContext()).finish();
            }
        }
    }

    /**
     * Saves the captured frame for foreignTable and foreignId, then hands RESULT_OK with the ID
     * extra back to the host and finishes it.
     */
    public static class PictureSaveCallback implements Camera.PictureCallback {
        String foreignId;
        String foreignTable;
        Activity activity;
        boolean doRotate;

        public PictureSaveCallback(String foreignTable, String foreignId, Activity activity, boolean doRotate) {
            this.foreignId = foreignId;
            this.foreignTable = foreignTable;
            this.activity = activity;
            this.doRotate = doRotate;
        }

        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            Bitmap image = decodeBitmap(bytes);

            // decodeBitmap returns null when the data can't be decoded, and then nothing is saved.
            if (null == image) {
                Toast.makeText(activity, "Unable to take picture. Please email support@vendor.example", Toast.LENGTH_LONG).show();
                return;
            }

            if (doRotate) {
                Matrix rotate = new Matrix();
                // Rotates by 90 degrees, which swaps width and height.
                rotate.preRotate(90f);
                try {
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotate, true);
                } catch (OutOfMemoryError exception) {
                    // If rotating runs out of memory, the image is first shrunk to 30 percent. A
                    // 4000x3000 frame becomes 1200x900, and 900x1200 after rotation.
                    image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 0.3), (int) (image.getHeight() * 0.3), true);
                    image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotate, true);
                }
            }

            MediaManager.getInstance().addImage(foreignTable, foreignId, image);

            if (null != activity) {
                // Passes the owner id back through the host's own intent so the caller can tell
                // which record gained an image.
                activity.getIntent().putExtra("ID", foreignId);
                activity.setResult(Activity.RESULT_OK, activity.getIntent());
                activity.finish();
                // Cleared so that a second callback can't finish the same activity again.
                activity = null;
            }
        }

        /**
         * Tries up to three decodes, each smaller than the last after an out-of-memory error: full
         * size, sampled toward 40 percent, then sampled toward 100x100.
         */
        private Bitmap decodeBitmap(byte[] rawImageData) {
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();

            try {
                bitmap = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length);
            } catch (OutOfMemoryError oom1) {
                Toast.makeText(activity, "Problems getting image... still trying.", Toast.LENGTH_LONG).show();
                try {
                    options.inJustDecodeBounds = true;
                    // This pass reads only the dimensions, which the sample-size calculation
                    // needs.
                    BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length, options);
                    options.inJustDecodeBounds = false;
                    // A 4000x3000 frame requests 1600x1200, so both ratios are round(2.5) = 3. The
                    // decoder rounds that down to 2 and returns 2000x1500.
                    options.inSampleSize = calculateInSampleSize(options, (int) (options.outWidth * .4), (int) (options.outHeight * .4));
                    bitmap = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length, options);
                } catch (OutOfMemoryError oom2) {
                    options.inJustDecodeBounds = false;
                    Toast.makeText(activity, "Big problems getting image... still trying.", Toast.LENGTH_LONG).show();
                    // Uses the dimensions read in the second attempt. For 4000x3000 the ratios are
                    // 30 and 40, so the size is 30, which the decoder rounds down to 16 and
                    // returns 250 pixels wide.
                    options.inSampleSize = calculateInSampleSize(options, 100, 100);
                    bitmap = BitmapFactory.decodeByteArray(rawImageData, 0, rawImageData.length, options);
                }
            }

            return bitmap;
        }
    }
}
