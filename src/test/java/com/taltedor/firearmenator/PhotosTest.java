/*
 * Exercises how photos get into a gun record and what happens to them after: picking from the
 * gallery through a fake MediaStore provider, the system camera writing through a shared Uri, the
 * app's camera over a shadowed device Camera, the editor's thumbnail strip with drags that
 * reorder, share or delete, the full-screen pager, and storage of large images split across media
 * and media_extra rows. FakeMediaStore.files and the DeviceCamera fields are static, shared by the
 * provider, the shadow and the test, and tearDown resets them along with the singletons. Before
 * each test, login registers the fake provider under "media" and "streams" and opens the main
 * screen. Tests then open the editor for a random gun id, feed activity results back by hand, and
 * read the stored images through MediaManager.
 */
package com.taltedor.firearmenator;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.taltedor.firearmenator.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.image.FullScreenViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import unnamed.AppPreferences;
import unnamed.GunDatabase;
import unnamed.GunRepository;
import unnamed.Gun;

/** Adding photos to a record, viewing, reordering, sharing and deleting them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotosTest.DeviceCamera.class)
public class PhotosTest {

    /** The device's MediaStore ("media") over the images the test made; under "streams" they can only be opened. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Position i - 1 holds the file whose media id is i; static so both registered authorities
         * and the test see one list.
         */
        static final List<File> files = new ArrayList<>();

        /**
         * Returning true tells the framework the provider is ready.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Under "streams" no columns can be read, so a client has to fall back to opening the
            // content.
            if ("streams".equals(uri.getAuthority())) return null;
            // Picks one row by id: a numeric last segment wins, e.g. ".../media/3" gives "3";
            // otherwise the first selection argument; otherwise null means every row.
            String only = uri.getLastPathSegment().matches("\\d+") ? uri.getLastPathSegment() : args != null ? args[0] : null;
            MatrixCursor c = new MatrixCursor(projection);
            // Ids start at 1, matching the Uris that photo() hands out.
            for (int i = 1; i <= files.size(); i++) {
                if (only != null && !only.equals("" + i)) continue;
                Object[] row = new Object[projection.length];
                for (int k = 0; k < row.length; k++) {
                    // "_data" gets the file path and "_id" the 1-based id; any other requested
                    // column reads 0.
                    row[k] = projection[k].equals("_data") ? files.get(i - 1).getPath() : projection[k].equals("_id") ? i : 0;
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every Uri is reported as JPEG, the type the test files really are.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device camera: it delivers the test's JPEG on the main looper (the thread that opened it); absent when {@code jpeg} is null; a capture fails while {@code fails} or once released. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Null means no camera: open() throws, which the "Unable to start camera." test relies on.
         */
        static byte[] jpeg;
        /**
         * While true, each capture throws, so the retry path can be exercised.
         */
        static boolean fails;

        @Implementation
        protected static Camera open() {
            if (jpeg == null) throw new RuntimeException("Fail to connect to camera service");
            // With a picture set, the default shadowed Camera is returned.
            return ShadowCamera.open();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
            // A released camera also refuses, so a capture after a pause only works if the
            // activity opened the camera again.
            if (fails || isReleased()) throw new RuntimeException("takePicture failed");
            // Delivery is posted, not direct, so the callback runs only when the main looper next
            // runs, after the click returns.
            new Handler(Looper.getMainLooper()).post(() -> jpg.onPictureTaken(jpeg, null));
        }
    }

    ActivityController<MainActivity> main;
    /**
     * Random per test, so images and records of one test are keyed apart from any other.
     */
    final String gunId = UUID.randomUUID().toString();
    final MediaManager media = MediaManager.getInstance();

    @Before
    public void login() {
        // The camera permission is granted up front so no permission prompt comes between the
        // steps.
        grantStorage(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        Robolectric.setupContentProvider(FakeMediaStore.class, "streams");
        // Main stays open in every test; editor() pauses it and some tests resume it to check the
        // list.
        main = Robolectric.buildActivity(MainActivity.class, openSafeNowIntent()).setup();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.dropSingletons();
        // The static fields outlive the test instance and must be cleared by hand.
        FakeMediaStore.files.clear();
        DeviceCamera.jpeg = null;
        DeviceCamera.fails = false;
    }

    static Bitmap picture(int w, int h, boolean noise) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour keeps the JPEG small; with noise every pixel is replaced by random
        // values, which compress poorly and make the large image tests exceed one stored chunk.
        b.eraseColor(0xff336699);
        if (noise) {
            // Seeded with the width, so the same size always gives the same pixels and the same
            // encoded length.
            int[] px = new Random(w).ints(w * h).toArray();
            b.setPixels(px, 0, w, 0, 0, w, h);
        }
        return b;
    }

    static byte[] jpeg(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A photo in the device's gallery; returns its MediaStore Uri. */
    static Uri photo(int w, int h) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        // Named after the id it will get, e.g. the third photo is IMG_3.jpg with id 3.
        File f = new File(dir, "IMG_" + (FakeMediaStore.files.size() + 1) + ".jpg");
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(jpeg(picture(w, h, false)));
        }
        FakeMediaStore.files.add(f);
        // The numeric last segment is what FakeMediaStore.query and openFile use to find the file.
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + FakeMediaStore.files.size());
    }

    static int count(String where, String... args) {
        // The table and WHERE clause are spliced into the SQL; only the arguments are bound to its
        // question marks.
        Cursor c = GunDatabase.getInstance().openReadable().rawQuery("SELECT COUNT(*) FROM " + where, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The gun editor, opened from the main screen (which pauses). */
    ActivityController<NewEditGunActivity> editor() {
        // Pausing main mirrors it going to the background as the editor opens over it.
        main.pause();
        return Robolectric.buildActivity(NewEditGunActivity.class, new Intent().putExtra("ID", gunId)).setup();
    }

    /** Add Picture, then a button of "Where to get the photo?" (and of the dialog it opens); returns what the editor started for a result. */
    static IntentForResult addPicture(Activity editor, int... buttons) {
        // In "Where to get the photo?", the tests use positive for Take a Photo, negative for
        // choosing one existing image and neutral for the multi-select gallery; buttons are
        // pressed in order.
        shadowOf(editor).clickMenuItem(R.id.action_add_picture);
        for (int button : buttons) press(button);
        return started(editor);
    }

    static IntentForResult started(Activity a) {
        IntentForResult r;
        // Robolectric records plain startActivity calls with a negative request code; those are
        // skipped so the first real result request is returned, or null if none.
        do r = shadowOf(a).getNextStartedActivityForResult();
        while (r != null && r.requestCode < 0);
        return r;
    }

    /** The editor's image strip, laid out. */
    static RecyclerView strip(Activity editor) {
        // idle lets the adapter bind, and a RecyclerView has no child views until it is measured
        // and laid out, here 2000 by 600 so every thumbnail of the tests fits.
        idle();
        RecyclerView strip = (RecyclerView) ((ViewGroup) editor.findViewById(R.id.imageViewLayout)).getChildAt(0);
        strip.measure(0, 0);
        strip.layout(0, 0, 2000, 600);
        return strip;
    }

    static View thumbnail(RecyclerView strip, String mediaId) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Thumbnails are found by the media id in their tag, since their positions shift after
            // a drag.
            if (mediaId.equals(strip.getChildAt(i).getTag(R.id.tag_media_id))) return strip.getChildAt(i);
        }
        throw new AssertionError("no thumbnail " + mediaId);
    }

    /** A user's drag: a long press on the thumbnail, then the events the target view receives. */
    static void drag(View thumbnail, View target, int... actions) {
        // The long press starts the drag; each event then carries the thumbnail as its local state
        // so the target knows what was dropped.
        thumbnail.performLongClick();
        for (int action : actions) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(thumbnail).build());
        }
    }

    String[] images() {
        // Ids in their stored order, which the drag tests compare against.
        return media.listImageIds("guns", gunId);
    }

    @Test
    public void chooseExistingStoresThePickedImageAndShowsItsThumbnail() throws Exception {
        Uri picked = photo(400, 300);
        ActivityController<NewEditGunActivity> editor = editor();
        IntentForResult pick = addPicture(editor.get(), BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The pick returns the gallery Uri as data, as a gallery app would.
        shadowOf(editor.get()).receiveResult(pick.intent, RESULT_OK, new Intent().setData(picked));

        assertEquals(1, images().length);
        // The stored image keeps the picked photo's full 400-pixel width.
        assertEquals(400, media.decodeMedia(images()[0]).getWidth());
        ImageView thumb = (ImageView) strip(editor.get()).getChildAt(0);
        assertEquals(images()[0], thumb.getTag(R.id.tag_media_id));
        // Thumbnails load through Glide off the click, so the test waits for the drawable to
        // arrive.
        waitFor(() -> thumb.getDrawable() instanceof GlideBitmapDrawable);

        // A name is set so closing the editor stores a gun that the main list then shows with its
        // image.
        editor.get().setTextById(R.id.name, "Carry");
        editor.pause().stop().destroy();
        main.resume();
        RecyclerView list = list(main.get());
        ImageView row = list.getChildAt(0).findViewById(R.id.rowlayout_gunlist_image);
        waitFor(() -> row.getDrawable() instanceof GlideBitmapDrawable);
    }

    @Test
    public void chooseMultipleStoresTheImagesSelectedInTheGallery() throws Exception {
        photo(400, 300);
        photo(300, 200);
        photo(200, 100);
        // Without a stub, the gallery grid would have no device thumbnails to show.
        ShadowMediaStore.setStubBitmapForThumbnails(picture(96, 96, false)); // the device's thumbnails
        ActivityController<NewEditGunActivity> editor = editor();
        IntentForResult pick = addPicture(editor.get(), BUTTON_NEUTRAL);
        // The custom gallery is started with request code 102.
        assertEquals(102, pick.requestCode);
        CustomPhotoGalleryActivity gallery = Robolectric.buildActivity(CustomPhotoGalleryActivity.class, pick.intent).setup().get();
        GridView grid = gallery.findViewById(R.id.grdImages);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        // One grid cell per photo in the fake MediaStore.
        assertEquals(3, grid.getChildCount());
        ImageView lastThumb = (ImageView) ((ViewGroup) grid.getChildAt(2)).getChildAt(0);
        waitFor(() -> lastThumb.getDrawable() != null);

        gallery.findViewById(R.id.btnSelect).performClick();
        // Selecting with nothing checked is refused with a toast.
        assertEquals("Please select at least one image", ShadowToast.getTextOfLatestToast());
        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick(); // the thumbnail
        ((ViewGroup) grid.getChildAt(2)).getChildAt(1).performClick(); // the check box
        gallery.findViewById(R.id.btnSelect).performClick();

        Intent chosen = shadowOf(gallery).getResultIntent();
        assertEquals(RESULT_OK, shadowOf(gallery).getResultCode());
        // The result lists the chosen file paths, each followed by "|", here the first and third
        // photos.
        assertEquals(FakeMediaStore.files.get(0) + "|" + FakeMediaStore.files.get(2) + "|", chosen.getStringExtra("data"));
        shadowOf(editor.get()).receiveResult(pick.intent, RESULT_OK, chosen);
        assertEquals(2, strip(editor.get()).getAdapter().getItemCount());
        // The second stored image is the third photo, 200 pixels wide.
        assertEquals(200, media.decodeMedia(images()[1]).getWidth());
    }

    @Test
    public void takePhotoAsksOnceThenUsesTheChosenCamera() throws Exception {
        NewEditGunActivity editor = editor().get();
        IntentForResult camera = addPicture(editor, BUTTON_POSITIVE, BUTTON_POSITIVE); // Take a Photo, Use System Camera
        // The latest dialog is the second question, asking which camera to use.
        assertEquals("Use System Camera", title());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app writes its photo through the shared Uri.
        Uri shared = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app gets a Uri of the app's own provider to write into.
        assertEquals("com.taltedor.firearmenator.tempimageprovider", shared.getAuthority());
        try (OutputStream out = editor.getContentResolver().openOutputStream(shared)) {
            out.write(jpeg(picture(640, 480, false)));
        }
        // No data comes back; the app reads the photo from the file behind the shared Uri.
        shadowOf(editor).receiveResult(camera.intent, RESULT_OK, null);
        assertEquals(640, media.decodeMedia(images()[0]).getWidth());
        // The temporary capture file is removed once imported.
        assertFalse(MediaManager.getLastPictureFile(editor).exists());

        // Kept: no second question. After the Preferences switch, the app's own camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, addPicture(editor, BUTTON_POSITIVE).intent.getAction());
        // The latest dialog is still the first one, so the camera question was not asked again.
        assertEquals("Where to get the photo?", title());
        AppPreferences.setUseSystemCamera(editor, false);
        IntentForResult own = addPicture(editor, BUTTON_POSITIVE);
        assertEquals(CameraActivity.class.getName(), own.intent.getComponent().getClassName());
        // Must be set before the activity starts, or opening the camera throws.
        DeviceCamera.jpeg = jpeg(picture(320, 240, false));
        CameraActivity app = Robolectric.buildActivity(CameraActivity.class, own.intent).setup().get();
        app.findViewById(R.id.button_capture).performClick();
        // The picture arrives through the posted callback, so waiting lets the looper run until
        // the activity finishes.
        waitFor(app::isFinishing);
        assertEquals(RESULT_OK, shadowOf(app).getResultCode());
        // The camera activity's result is forwarded to the editor by hand, as the system would.
        shadowOf(editor).receiveResult(own.intent, RESULT_OK, shadowOf(app).getResultIntent());
        assertEquals(2, strip(editor).getAdapter().getItemCount());
        assertEquals(320, media.decodeMedia(images()[1]).getWidth());
    }

    @Test
    public void appCameraTakesThePhotoAfterAFailedCaptureAndAfterAPause() {
        DeviceCamera.jpeg = jpeg(picture(320, 240, false));
        DeviceCamera.fails = true;
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("ID", gunId).putExtra("TABLE", "guns").putExtra("ORIENTATION", "LANDSCAPE")).setup();
        View capture = camera.get().findViewById(R.id.button_capture);
        capture.performClick();
        // After the failed capture the button must come back, which the toast and closed dialog
        // below confirm.
        waitFor(capture::isClickable);
        assertEquals("Photo cancelled by device. Try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        DeviceCamera.fails = false;
        // After this pause and resume a capture still succeeds, which the shadow allows only on a
        // camera that is not released.
        camera.pause().resume(); // the screen turned off and on
        capture.performClick();
        waitFor(camera.get()::isFinishing);
        assertEquals(RESULT_OK, shadowOf(camera.get()).getResultCode());
        assertEquals(320, media.decodeMedia(images()[0]).getWidth());
    }

    @Test
    public void tappingAThumbnailPagesThroughTheRecordsImagesFullScreen() {
        // Widths 300, 200 and 100 tell the three images apart.
        for (int w : new int[]{300, 200, 100}) media.addImage("guns", gunId, picture(w, 100, false));
        NewEditGunActivity editor = editor().get();
        strip(editor).getChildAt(1).performClick();

        Intent full = waitForStarted(editor, FullScreenViewActivity.class);
        // The viewer gets the tapped image's id and every id of the record, in stored order.
        assertEquals(images()[1], full.getStringExtra("ID"));
        assertArrayEquals(images(), full.getStringArrayExtra("IDS"));
        FullScreenViewActivity viewer = Robolectric.buildActivity(FullScreenViewActivity.class, full).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens on the tapped image, position 1.
        assertEquals(1, pager.getCurrentItem());
        pager.findViewById(R.id.btnClose).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void draggingAThumbnailReordersSharesOrDeletesIt() throws Exception {
        media.addImage("guns", gunId, picture(300, 100, false));
        media.addImage("guns", gunId, picture(200, 100, false));
        // The noisy 1200 by 1200 picture is large enough to need media_extra rows, as the next
        // check shows.
        media.addImage("guns", gunId, picture(1200, 1200, true));
        String[] ids = images();
        assertTrue(count("media_extra WHERE _id = ?", ids[2]) > 0);
        NewEditGunActivity editor = editor().get();
        RecyclerView strip = strip(editor);

        // Dropping the third thumbnail on the first moves it to the front: [2, 0, 1].
        drag(strip.getChildAt(2), strip.getChildAt(0), DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP);
        waitFor(() -> Arrays.equals(new String[]{ids[2], ids[0], ids[1]}, images()));

        drag(thumbnail(strip(editor), ids[1]), editor.findViewById(R.id.imageControl_share), DragEvent.ACTION_DROP);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        // The share goes through a chooser wrapping the SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.taltedor.firearmenator.tempimageprovider", stream.getAuthority());
        try (InputStream in = editor.getContentResolver().openInputStream(stream)) {
            // The shared stream must carry exactly the stored bytes.
            assertArrayEquals(media.getRawMedia(ids[1]), in.readAllBytes());
        }

        drag(thumbnail(strip(editor), ids[2]), editor.findViewById(R.id.imageControl_delete), DragEvent.ACTION_DROP);
        waitFor(() -> images().length == 2);
        // Deleting the large image must also remove its extra rows.
        assertEquals(0, count("media_extra WHERE _id = ?", ids[2]));
        assertEquals(2, strip(editor).getChildCount());
    }

    @Test
    public void reorderingKeepsTheThumbnailsScrolledOutOfView() {
        // Eight images, widths 100 to 800.
        for (int w = 100; w <= 800; w += 100) media.addImage("guns", gunId, picture(w, 100, false));
        List<String> ids = new ArrayList<>(Arrays.asList(images()));
        RecyclerView strip = strip(editor().get());
        strip.scrollToPosition(7);
        // Scrolled to the end in a 400-pixel strip, the first visible child is not position 0.
        strip.layout(0, 0, 400, 600); // a narrow strip, scrolled to its end
        int first = ids.indexOf(strip.getChildAt(0).getTag(R.id.tag_media_id));
        assertTrue(first > 0);

        drag(thumbnail(strip, ids.get(7)), strip.getChildAt(0), DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP);
        // The expected order: the last id moves to the first visible index, e.g. with first at 5
        // it becomes [0, 1, 2, 3, 4, 7, 5, 6].
        ids.add(first, ids.remove(7));
        waitFor(() -> ids.equals(Arrays.asList(images())));
    }

    @Test
    public void deletingARecordDeletesItsImagesAndTheirSegments() {
        Gun gun = new Gun();
        gun.setId(gunId);
        gun.setName("Old");
        // The gun must be stored for the main list to show a row to long-press.
        GunRepository.getInstance().save(gun);
        media.addImage("guns", gunId, picture(1200, 1200, true));
        media.addImage("guns", gunId, picture(100, 100, false));
        // An image of a different gun, which deleting this one must leave alone.
        media.addImage("guns", "another gun", picture(100, 100, false));
        main.pause().resume();
        RecyclerView list = list(main.get());

        list.getChildAt(0).performLongClick();
        press(BUTTON_NEGATIVE); // Delete
        press(BUTTON_POSITIVE); // Delete (confirm)

        assertEquals(0, count("media WHERE foreign_id = ?", gunId));
        // Only the large image had extra rows, so the table must end up empty.
        assertEquals(0, count("media_extra"));
        assertEquals(1, media.listImageIds("guns", "another gun").length);
    }

    @Test
    public void aLargeImageIsStoredInSegmentsAndReadBackWhole() {
        Bitmap big = picture(1200, 1200, true);
        byte[] encoded = jpeg(big);
        media.addImage("guns", gunId, big);
        String id = images()[0];

        Cursor row = GunDatabase.getInstance().openReadable().rawQuery("SELECT length(media), media_length FROM media WHERE _id = ?", new String[]{id});
        row.moveToFirst();
        // The main row holds exactly the first 768 KiB; media_length records the full encoded
        // size.
        assertEquals(768 * 1024, row.getInt(0));
        assertEquals(encoded.length, row.getInt(1));
        row.close();
        Cursor segments = GunDatabase.getInstance().openReadable().rawQuery("SELECT segment, length(media) FROM media_extra WHERE _id = ? ORDER BY segment", new String[]{id});
        // Starts from the main row's share so the loop adds up the whole image.
        int stored = 768 * 1024;
        for (int s = 0; segments.moveToNext(); s++) {
            // Segments are numbered from 0 with no gaps, each at most 768 KiB.
            assertEquals(s, segments.getInt(0));
            stored += segments.getInt(1);
            assertTrue(segments.getInt(1) <= 768 * 1024);
        }
        assertTrue(segments.getCount() >= 1);
        segments.close();
        // Main row plus segments must add up to the encoded length, no byte lost or doubled.
        assertEquals(encoded.length, stored);

        assertArrayEquals(encoded, media.getRawMedia(id));
        assertEquals(1200, media.decodeMedia(id).getWidth());
        // Thumbnails are scaled to a height of 150.
        assertEquals(150, media.getThumbnail(id).getHeight());
    }

    @Test
    public void imagesFromASourceThatOnlyStreamsAreCopiedEach() throws Exception {
        photo(400, 300);
        photo(200, 100);
        ActivityController<NewEditGunActivity> editor = editor();
        IntentForResult pick = addPicture(editor.get(), BUTTON_NEGATIVE);
        // Under "streams" the fake provider returns no columns, so each image has to be copied by
        // opening its content.
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.parse("content://streams/1"), Uri.parse("content://streams/2")));
        shadowOf(editor.get()).receiveResult(pick.intent, RESULT_OK,
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));

        waitFor(() -> images().length == 2);
        int a = media.decodeMedia(images()[0]).getWidth(), b = media.decodeMedia(images()[1]).getWidth();
        // Widths 400 and 200 sum to 600 whatever order they were stored in.
        assertEquals(600, a + b);
    }

    @Test
    public void cameraCancelledOrMissingStoresNothing() {
        NewEditGunActivity editor = editor().get();
        IntentForResult own = addPicture(editor, BUTTON_POSITIVE, BUTTON_NEGATIVE); // Take a Photo, Use Gun Safe Camera
        // Choosing the app's camera turns the system-camera preference off.
        assertFalse(AppPreferences.isUseSystemCamera(editor));
        CameraActivity app = Robolectric.buildActivity(CameraActivity.class, own.intent).setup().get();
        // No picture is set, so opening the camera throws: the activity shows a toast and
        // finishes.
        assertEquals("Unable to start camera.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.isFinishing());
        shadowOf(editor).receiveResult(own.intent, RESULT_CANCELED, null);
        // The editor answers the cancelled result with a toast and stores nothing.
        assertEquals("Photo Canceled.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, images().length);
    }

    @Test
    public void thumbnailsFollowTheImageSizePreference() {
        Activity a = main.get();
        int screen = a.getResources().getDisplayMetrics().widthPixels;
        ImageView v = new ImageView(a);
        // A 1 by 1 placeholder size that displayImage must replace.
        v.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        // Each size sets the width to a share of the screen and a maximum height, e.g. a 480-pixel
        // screen gives 68, 160 and 240 wide.
        Object[][] sizes = {{"Small", screen / 7, 150}, {"Medium", screen / 3, 300}, {"Large", screen / 2, 500}};
        for (Object[] s : sizes) {
            prefs().edit().putString("image_size_preference", (String) s[0]).commit();
            // A null image still applies the size preference.
            unnamed.ScaledImageLoader.displayImage(v, null, a);
            assertEquals(s[1], v.getLayoutParams().width);
            assertEquals(s[2], v.getMaxHeight());
            assertEquals(View.VISIBLE, v.getVisibility());
        }
        prefs().edit().putString("image_size_preference", "Hidden").commit();
        unnamed.ScaledImageLoader.displayImage(v, null, a);
        // "Hidden" hides the view instead of sizing it.
        assertEquals(View.GONE, v.getVisibility());
    }
}
