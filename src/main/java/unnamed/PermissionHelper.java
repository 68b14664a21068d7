/*
 * Checks and requests the storage and camera runtime permissions through ActivityCompat. A request
 * method asks only when the permission is missing, then reads the status again, shows a toast if
 * it is still not granted and returns that status. A has method only reads the status. Storage is
 * judged by WRITE_EXTERNAL_STORAGE alone, although read and write are requested together.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

public class PermissionHelper {
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String[] cameraPermissions = {
            Manifest.permission.CAMERA
    };
    public static boolean requestStoragePermission(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 marks storage requests, and code 2 marks camera requests, in the
        // activity's onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
        }

        permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "Unable to perform task until permission is granted.", Toast.LENGTH_LONG).show();
        }
        // The result is the status read after the request call; false comes with the toast above.
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean requestCameraPermission(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        // Only CAMERA is requested, and its status after the request call is returned.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, cameraPermissions, 2);
        }

        permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        if(permission != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, "Unable to use Camera until permission is granted.", Toast.LENGTH_LONG).show();
        }

        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only reports whether the permission is granted; nothing is requested or shown.
     */
    public static boolean hasStoragePermission(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
}
