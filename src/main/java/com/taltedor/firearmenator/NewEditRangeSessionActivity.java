/*
 * Edits one range session and starts the creation of targets that belong to it. onCreate fills the
 * name suggestions, settles the session id from the "ID" extra (or a new random UUID), hands that
 * id to the target list fragment, and then loads any stored session into the fields. saveForm
 * writes the fields back through RangeRepository under that same id. A new target starts from a
 * dialog offering a camera photo, a picked picture or no photo. Photo results come back through
 * onActivityResult, which opens NewTargetAnalysisActivity with a stored image id or a file path,
 * tagged with this session's id as "RANGE_ID".
 */
package com.taltedor.firearmenator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;

import java.io.File;
import java.util.UUID;

import unnamed.AppPreferences;
import unnamed.RangeSession;
import unnamed.RangeRepository;

/**
 * An activity which deals with range sessions.
 * 
 */
public class NewEditRangeSessionActivity extends AbstractFragmentActivity
{
	@Override
	protected String getOwnerId()
	{
		return "range_table";
	}

	@Override
	protected void saveForm()
	{
		// The session is rebuilt from the form on every save rather than loaded and changed, so
		// each field it keeps must be read here. The id comes from loadTargetFragment, so a new
		// session and its targets share one id.
		RangeSession range = new RangeSession();
		range.setId(getCurrentItemId());
		range.setRangeName(getTextById(R.id.name));
		range.setDate(getDateMillisById(R.id.date_acquired_id));
		range.setNotes(getTextById(R.id.notes));

		RangeRepository.getInstance().saveRange(range);
	}

	@Override
	protected AppPreferences.ContinueCategory getContinueCategory()
	{
		return AppPreferences.ContinueCategory.RangeItem;
	}

	/**
	 * Used after a camera photo has been stored under targetId in the "target_table" media; a null
	 * id does nothing. Request code 5 is not one that onActivityResult below acts on.
	 */
	private void openTargetById(String targetId)
	{
		if (targetId != null)
		{
			Intent i = new Intent(this, NewTargetAnalysisActivity.class);
			i.putExtra("RANGE_ID", getCurrentItemId());
			i.putExtra("ID", targetId);
			startActivityForResult(i, 5);
		}
	}

	private void openTargetByPath(String path)
	{
		if (path != null)
		{
			Intent i = new Intent(this, NewTargetAnalysisActivity.class);
			i.putExtra("RANGE_ID", getCurrentItemId());
			i.putExtra("PATH", path);
			startActivityForResult(i, 5);
		}
	}

	/**
	 * Takes the range id from the intent, creating one if missing, and passes
	 * it to the target list fragment
	 */
	private void loadTargetFragment()
	{
		// The check reads getCurrentItemId rather than rangeId, so the value held after setItemId
		// decides whether a new id is needed. With no "ID" extra, a random UUID becomes the id of
		// a session that is not saved yet.
		String rangeId = (String)getIntent().getExtras().get("ID");
		setItemId(rangeId);
		if (getCurrentItemId() == null)
		{
			rangeId = UUID.randomUUID().toString();
			setItemId(rangeId);
		}

		try
		{
			// Lookup or cast failures are logged and skipped, so the screen still opens, but
			// without a range id in the target list.
			TargetAnalysisFragment targets = (TargetAnalysisFragment)getSupportFragmentManager().findFragmentById(R.id.targetListFragment);
			if (targets != null)
			{
				targets.setRangeId(rangeId);
			}
		}
		catch (Exception e)
		{
			Log.e("GunSafe", e.getMessage(), e);
		}
	}

	/**
	 * If there is a range session to edit, load it. Otherwise focus the name
	 * field
	 */
	private void populateRangeFields()
	{
		// Relies on loadTargetFragment having set the current id. A fresh UUID finds no session,
		// so a new session only gets focus on the name field.
		RangeSession range = RangeRepository.getInstance().getRange(getCurrentItemId());
		if (range != null)
		{
			setTextById(R.id.name, range.getRangeName());
			setDateMillisById(R.id.date_acquired_id, range.getDate());
			setTextById(R.id.notes, range.getNotes());
			reloadImages();
		}
		else
		{
			findViewById(R.id.name).requestFocus();
		}
	}

	/**
	 * Opens the editor for a new target without a photo
	 */
	private void startNewTargetEdit()
	{
		final Intent i = new Intent(this, NewEditTargetActivity.class);
		i.putExtra("RANGE_ID", getCurrentItemId());
		// A fresh random id has no saved target, so NewEditTargetActivity treats it as new: it
		// fills in defaults and offers only unsold guns.
		i.putExtra("ID", UUID.randomUUID().toString());
		startActivityForResult(i, 9);
	}

	/**
	 * Asks the user how a new target should be created: from a camera photo
	 * (if a camera is present), from a chosen picture, or without a photo
	 */
	public void showNewTargetDialog()
	{
		final boolean hasCamera = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.new_target_dialog_title);
		alertDialog.setMessage(R.string.new_target_dialog_message);

		if (hasCamera)
		{

			alertDialog.setPositiveButton(R.string.new_target_dialog_take_photo, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					MediaManager.getInstance()
							.openCamera(NewEditRangeSessionActivity.this, "target_table", UUID.randomUUID().toString(), true);
				}
			});
		}

		alertDialog.setNegativeButton(R.string.new_target_dialog_choose_photo, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MediaManager.getInstance().pickSystemImage(NewEditRangeSessionActivity.this);
			}
		});

		alertDialog.setNeutralButton(R.string.new_target_dialog_no_photo, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startNewTargetEdit();
			}

		});

		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String targetId = null;
		String toastMessage = "";

		// Code 100 is handled as a photo result and 101 as a picked picture; any other code,
		// including 5 and 9 started here, is ignored. Within 100, an intent with extras supplies
		// the target id, while a null intent means the picture is read from the last camera file.
		if (requestCode == 100)
		{
			if (resultCode == RESULT_OK)
			{
				if (data != null)
				{
					if (data.getExtras() != null)
					{
						targetId = (String)data.getExtras().get("ID");
					}
					else
					{
						// targetId stays null in this branch, so a second toast, "Unable to
						// retrieve photo data.", follows below.
						toastMessage = "Extras is null.";
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					final File file = MediaManager.getLastPictureFile(this);

					if (file != null)
					{
						// The file is copied into the target media under a new id, and the
						// temporary file is then deleted. A failed delete only logs, but a failed
						// import clears targetId, so no target is opened.
						targetId = UUID.randomUUID().toString();
						try
						{
							MediaManager.getInstance().addImageFromPath("target_table", targetId, file.getAbsolutePath());
							if (!file.delete())
							{
								Log.i("GunSafe", "Could not cleanup system camera pic.");
							}
						}
						catch (final Exception e)
						{
							Log.e("GunSafe", e.getMessage(), e);
							targetId = null;
							toastMessage = "Unable to load image. Images must be local.";
							Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
						}
					}

				}

				if (targetId != null)
				{
					openTargetById(targetId);
				}
				else
				{
					toastMessage = "Unable to retrieve photo data.";
					Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if (resultCode == RESULT_CANCELED)
				{
					toastMessage = "Photo Canceled";
				}
				else
				{
					toastMessage = "Unable to capture picture.";
				}

				Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			if (requestCode == 101)
			{
				if (resultCode == RESULT_OK)
				{
					// The URI is turned into a file path; when that gives null, the user sees a
					// toast and no analysis screen opens.
					final String path = MediaManager.getInstance().getPathFromUri(this, data.getData());

					if (path != null)
					{
						openTargetByPath(path);
					}
					else
					{
						toastMessage = "Unable to retrieve picture.";
						Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!super.isUnlocked()) return;
		getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
		setContentView(R.layout.range_session_edit_view);

		if (getActionBar() != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setItemsById(R.id.name, RangeRepository.getInstance().getRangeNames());

		// Must run before populateRangeFields, which looks up the session by the id this call
		// sets.
		loadTargetFragment();

		populateRangeFields();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.range_session, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_new:
				showNewTargetDialog();
				return true;
			case R.id.action_done:
				setResult(RESULT_OK, getIntent());
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
