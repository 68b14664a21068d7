/*
 * Inflates the backup screen and gives each of its six buttons a listener. Each listener either
 * hands the host activity to a helper or starts another activity, and the fragment holds no state
 * of its own.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltedor.firearmenator.ImportActivity;
import com.taltedor.firearmenator.R;
import com.taltedor.firearmenator.drive.ExportDatabaseToDriveHelper;
import com.taltedor.firearmenator.drive.ImportDatabaseFromDriveHelper;

/**
 * The backup buttons of the "Backup Data" screen. The listeners are set here, since an XML
 * onClick would be sent to the activity.
 */
public class UtilitiesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container;
        // attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.utilities_view, container, false);

        view.findViewById(R.id.export_database).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room check and the export are left to DatabaseExportHelper; the fragment
                // only passes its activity.
                DatabaseExportHelper.startExportIfRoomAvailable(getActivity());
            }
        });
        view.findViewById(R.id.import_database).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ImportActivity.class));
            }
        });
        view.findViewById(R.id.export_to_drive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Drive export and import helpers are started with an explicit Intent, so each
                // must be an Activity declared in the manifest.
                startActivity(new Intent(getActivity(), ExportDatabaseToDriveHelper.class));
            }
        });
        view.findViewById(R.id.import_from_drive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ImportDatabaseFromDriveHelper.class));
            }
        });
        view.findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is the host while the fragment is attached, which is when its
                // views can be clicked, and both dialogs are built on that activity.
                PasswordDialogs.showChangePasswordDialog(getActivity());
            }
        });
        view.findViewById(R.id.purge_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurgeDialog.showPurgeDialog(getActivity());
            }
        });
        return view;
    }
}
