/*
 * Base activity that owns one GoogleApiClient for the Drive API, with file and app-folder scopes,
 * and registers itself for its connection callbacks. The client is built on the first onResume,
 * connected on every resume and disconnected on every pause, so subclasses start their Drive work
 * from onConnected. A failed connection that has a resolution launches it under request code 1,
 * and onActivityResult reconnects only when that request returns RESULT_OK. Without a resolution,
 * the Play services error dialog is shown.
 */
package com.taltedor.firearmenator.drive;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class AbstractDriveHelperActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener {
    //region Fields
    private GoogleApiClient googleApiClient;
    //endregion

    //region Methods
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    @Override
    public void onConnectionSuspended (int cause) {
        Log.i("GunSafe", "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("GunSafe", "GoogleApiClient connected");
    }

    public void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    //endregion

    //region Overridden Methods
    @Override
    public void onConnectionFailed (ConnectionResult result) {
        Log.i("GunSafe", "GoogleApiClient connection failed: " + result.toString());
        // Errors the user cannot resolve end here with the standard Play services dialog, and the
        // activity stays open but unconnected.
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, result.getErrorCode(), 0).show();
            return;
        }
        try {
            // Request code 1 is the value onActivityResult matches to retry the connection.
            result.startResolutionForResult(this, 1);
        } catch (IntentSender.SendIntentException e) {
            Log.e("GunSafe", "Exception while starting resolution activity", e);
        }
    }

    @Override
    protected void onActivityResult (final int requestCode,
                                     final int resultCode,
                                     final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    googleApiClient.connect();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The client is built once and reused, so later resumes only reconnect the same client.
        if(googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        googleApiClient.connect();
    }
    //endregion
}
