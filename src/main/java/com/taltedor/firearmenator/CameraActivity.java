/*
 * Shows a live camera preview and takes one photo per button press, passing it to
 * MediaManager.PictureSaveCallback with the ID and TABLE extras from the launching intent.
 * onCreate checks the session lock, opens the camera and locks the screen orientation from the
 * ORIENTATION extra. It then places the preview beneath the capture button. onPause releases the
 * shared camera field and nulls it, and onResume reopens it and swaps in a new preview.
 * PhotoCaptureTask shows a progress dialog and calls takePicture off the UI thread. It re-enables
 * the button only when that call throws.
 */
package com.taltedor.firearmenator;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;

import unnamed.PermissionHelper;
import unnamed.SessionLock;

public class CameraActivity extends AbstractFragmentActivity {
    private MediaManager.CameraPreview preview;
    /**
     * Shared by the preview, the capture task and the lifecycle methods. It is null after onPause
     * until onResume reopens it.
     */
    private Camera camera;

    @Override
    protected String getOwnerId() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the lock check fails, setup stops with camera and preview still null. The null
        // preview also keeps onResume from opening a camera.
        if(!SessionLock.getInstance().enforceLock(this)) {
            return;
        }
        PermissionHelper.requestCameraPermission(this);
        camera = MediaManager.getInstance().openCameraDevice();

        if (camera == null) {
            Toast.makeText(this, "Unable to start camera.", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        String orientation = (String)getIntent().getExtras().get("ORIENTATION");
        // Any value other than exactly LANDSCAPE means portrait, including a missing ORIENTATION
        // extra. For example, null gives portrait = true.
        final boolean portrait = !"LANDSCAPE".equals(orientation);
        if(!portrait) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Rotates the preview image by 90 degrees to match the portrait lock. onResume repeats
            // this for a reopened camera because the setting belongs to the camera object.
            camera.setDisplayOrientation(90);
        }

        setContentView(R.layout.camera_preview);

        final String id = (String) getIntent().getExtras().get("ID");
        final String table = (String) getIntent().getExtras().get("TABLE");
        preview = new MediaManager.CameraPreview(this, camera);
        FrameLayout cameraPreview = (FrameLayout) findViewById(R.id.camera_preview);
        cameraPreview.addView(preview);

        final ImageButton captureButton = (ImageButton) findViewById(R.id.button_capture);
        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabled before the task starts so repeated presses don't launch
                        // overlapping captures. Only a failed capture turns it back on.
                        captureButton.setClickable(false);
                        new PhotoCaptureTask(id, table, portrait).execute(new String[0]);
                    }
                }
        );
        captureButton.setVisibility(View.VISIBLE);
        // Removing and re-adding the button makes it the frame's last child, so it is drawn above
        // the preview added just before.
        cameraPreview.removeView(captureButton);
        cameraPreview.addView(captureButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both callbacks are cleared before release. Exceptions from either step are only printed,
        // and the field is still nulled afterwards.
        if (camera != null){
            try{
                camera.setPreviewCallback(null);
                if (preview != null) {
                    try{
                        preview.getHolder().removeCallback(preview);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                camera.release();
            } catch(Exception e){
                e.printStackTrace();
            }
            // onResume tests this null to decide whether to reopen the camera.
            camera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause released the camera: it is opened again, behind a new preview, as in onCreate.
        if (camera == null && preview != null && !isFinishing()) {
            camera = MediaManager.getInstance().openCameraDevice();
            if (camera == null) {
                Toast.makeText(this, "Unable to start camera.", Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }
            // Same LANDSCAPE test as onCreate. The requested screen orientation persists, so only
            // the display rotation needs reapplying.
            if (!"LANDSCAPE".equals(getIntent().getExtras().get("ORIENTATION"))) {
                camera.setDisplayOrientation(90);
            }
            FrameLayout cameraPreview = (FrameLayout) findViewById(R.id.camera_preview);
            cameraPreview.removeView(preview);
            preview = new MediaManager.CameraPreview(this, camera);
            // Index 0 puts the new preview below the capture button, which stays on top.
            cameraPreview.addView(preview, 0);
        }
    }

    /**
     * Raw AsyncTask. The cast in doInBackground works because execute is given a String[], and
     * capturePhoto's Boolean reaches onPostExecute as an Object.
     */
    public class PhotoCaptureTask extends AsyncTask {
        /**
         * Created in onPreExecute. onPostExecute dismisses it only when the capture call threw.
         */
        private ProgressDialog progressDialog;
        String id;
        String table;
        boolean portrait;

        PhotoCaptureTask(String id, String table, boolean portrait) {
            this.id = id;
            this.table = table;
            this.portrait = portrait;
        }

        protected void updateMessage(String... msg) {
            // Shows only the first string, so the array must hold at least one element.
            progressDialog.setMessage(msg[0]);
        }

        protected Boolean capturePhoto(String... details) {
            boolean ret = true;
            try {
                // takePicture only starts the capture, and the image arrives later in
                // PictureSaveCallback. True here means the request was accepted, not that the
                // photo was saved.
                camera.takePicture(null, null, new MediaManager.PictureSaveCallback(table, id, CameraActivity.this, portrait));
            } catch (Exception e) {
                Log.e("GunSafe", e.getMessage(), e);
                // The toast is posted to the UI thread because this code runs inside
                // doInBackground.
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(CameraActivity.this, "Photo cancelled by device. Try again.", Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                };
                CameraActivity.this.runOnUiThread(run);
                return false;
            }
            return ret;
        }

        @Override
        protected Object doInBackground(Object[] details) {
            return capturePhoto((String[]) details);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CameraActivity.this);
            progressDialog.setTitle("Processing Image");
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Encrypting Image");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] message) {
            updateMessage((String[]) message);
        }

        @Override
        protected void onPostExecute(Object captured) {
            // A failed capture closes the dialog and lets the user press the button again.
            if (Boolean.FALSE.equals(captured)) {
                progressDialog.dismiss();
                findViewById(R.id.button_capture).setClickable(true);
            }
        }
    }
}
