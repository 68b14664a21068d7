package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

/**
 * Starts the fingerprint sensor and tells the user about failures, errors and help. Subclasses
 * handle a successful authentication.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    private Context context;

    public FingerprintCallback(Context context) {
        this.context = context;
    }

    /**
     * Listens for a fingerprint until it is recognised or the sensor gives up. Does nothing
     * without a fingerprint manager.
     */
    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        if (manager == null) {
            return;
        }
        manager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Toast.makeText(context, "Fingerprint Authentication error: " + errString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(context, "Fingerprint Authentication help: " + helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(context, "Fingerprint Authentication failed.", Toast.LENGTH_LONG).show();
    }
}
