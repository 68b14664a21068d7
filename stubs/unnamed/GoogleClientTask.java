/*
 * Stand-in for the Google Drive samples' ApiClientAsyncTask over the Play services Drive API (not
 * served; Drive is a server behind sign-in). Connects its own stand-in client in the background,
 * runs doInBackgroundConnected, then disconnects.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

public abstract class GoogleClientTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final GoogleApiClient client;

    public GoogleClientTask(Context context) {
        client = new GoogleApiClient.Builder(context).addApi(Drive.API).build();
    }

    @Override
    protected final Result doInBackground(Params... params) {
        client.connect();
        try {
            return doInBackgroundConnected(params);
        } finally {
            client.disconnect();
        }
    }

    protected abstract Result doInBackgroundConnected(Params... params);

    protected GoogleApiClient getClient() {
        return client;
    }
}
