/*
 * Gives item-editing screens shared form helpers, a photo strip for the current item, and
 * session-lock handling. Form fields are read and written by view id, and date fields convert
 * between the locale's medium date text and a day/month/year string. Images come back through
 * onActivityResult from the camera, the gallery or a multi-pick. They pass through loadImage and
 * the cache-copy helpers into MediaManager under getOwnerId() and the id set with setItemId.
 * reloadImages then rebuilds a horizontal RecyclerView whose thumbnails can be dragged to share,
 * trash or reorder. onResume enforces the lock and starts an inactivity timer thread, and onPause
 * interrupts that thread and saves the form while a password is set.
 */
package com.taltedor.firearmenator;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.image.FullScreenViewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import unnamed.AppPreferences;
import unnamed.DatabaseExportHelper;
import unnamed.StreamUtils;
import unnamed.HelpDialogs;
import unnamed.LockDatabase;
import unnamed.ScaledImageLoader;
import unnamed.SessionLock;

/**
 * Subclasses supply getOwnerId and may override saveForm, getContinueCategory,
 * allowsMultiplePhotos and getNowMillis. Every media call is keyed on getOwnerId together with the
 * item id set through setItemId.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity {

	/**
	 * Returns the owner id under which the media of this screen is stored.
	 */
	protected abstract String getOwnerId();

	// the ID of the item in focus.
	private String itemId;
	/**
	 * Set while a dropped thumbnail is being deleted in the background. makeVisible does nothing
	 * while it is true, so the deleted thumbnail is not shown again before the adapter refreshes.
	 */
	private boolean isDeleting = false;
	/**
	 * Works like isDeleting, for the background save of a new image order. It is cleared on the UI
	 * thread just before the dragged thumbnail is shown again.
	 */
	private boolean isReordering = false;
	/**
	 * Timer thread started in onResume when the inactivity lock is enabled. It is interrupted and
	 * cleared on pause and before a new one starts, so at most one runs for this activity.
	 */
	private Thread autoLogOffThread;

	/**
	 * Copies the bytes at imageUri into the cache directory under uniqueFileName and returns the
	 * copy's absolute path. It returns null when the URI is refused or any step throws. loadImage
	 * reaches it through copyToCache from background threads.
	 */
	private String copyUriToFile(String uniqueFileName, Uri imageUri) {

		// the copy is temporary, so it stays in the app's own cache
		File cacheDir = this.getCacheDir();

		// If the directory still does not exist, opening the output stream below throws and the
		// method returns null.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		File destination = new File(cacheDir, uniqueFileName);

		try {

			InputStream is = null;

			// Content URIs must be read through the content resolver (java.net.URL has no content
			// scheme). Any other URI is opened as a java.net.URL.
			if ("content".equals(imageUri.getScheme())) {
				is= getContentResolver().openInputStream(imageUri);
			} else {
					String scheme = imageUri.getScheme();
					// Refused here: jar URIs, and file URIs whose canonical path is inside the
					// app's data directory or that have no path, so files from the app's own data
					// directory are not imported as images. Every other scheme goes to
					// java.net.URL, which throws for a scheme it has no handler for.
					if ("jar".equalsIgnoreCase(scheme)
							|| ("file".equalsIgnoreCase(scheme) && isInAppDataDir(imageUri))) {
						Log.w("GunSafe", "Unsupported image location: " + imageUri);
						return null;
					}
					URL imageUrl = new URL(imageUri.toString());
	
					is = imageUrl.openStream();
	
			}
			// Both streams close, after the copy or a failed read or write.
			try (InputStream in = is; OutputStream os = new FileOutputStream(destination)) {
				// 1 KB buffer. read returns -1 at end of stream, and the last partial chunk is
				// written with its real length.
				byte[] buffer = new byte[1024];
				int length;
				while ((length = in.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
			}

			return destination.getAbsolutePath();
		} catch (Exception e) {
			// Any exception from opening, reading or writing is logged, and the method ends with
			// null.
			Log.e("GunSafe", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns true when the URI path equals the app's data directory or lies below it. The path is
	 * first resolved with getCanonicalPath, which removes ".." segments. A null path also counts
	 * as inside, so the caller refuses it. Appending the separator before startsWith keeps a
	 * sibling from matching: with data dir /d/app, /d/app/files/a.jpg is inside but /d/appx/a.jpg
	 * is not.
	 */
	private boolean isInAppDataDir(Uri uri) throws IOException {
		String path = uri.getPath();
		if (path == null) {
			return true;
		}
		String file = new File(path).getCanonicalPath();
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		return file.equals(dataDir) || file.startsWith(dataDir + File.separator);
	}

	protected String getCurrentItemId() {
		return itemId;
	}

	/**
	 * The month is zero-based, as in Calendar and DatePicker, so day 5, month 0 and year Y give
	 * "5/1/Y". chooseDate and setDateById split this form back into its parts.
	 */
	protected String formatDate(int day, int month, int year) {

		return day + "/" + (month + 1) + "/" + year;
	}

	/**
	 * Collects all views with the target id below the given parent. Spinners
	 * are not searched into.
	 */
	private void collectViewsById(ViewGroup parent, List<View> result,
			int targetId) {
		// Children are walked from last to first, so matches come out in reverse layout order. A
		// non-Spinner ViewGroup is only descended into and its own id is never compared. Spinners
		// are treated as leaves and can match.
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			View view = parent.getChildAt(i);

			if (!(view instanceof Spinner) && view instanceof ViewGroup) {
				collectViewsById((ViewGroup) view, result, targetId);
			} else if (view != null && view.getId() == targetId) {
				result.add(view);
			}
		}

	}

	/**
	 * Finds all views that match a given id.
	 */
	protected List<View> findViewsById(int id) {
		// Starts from the first child of the content frame, which is the root of the layout set
		// with setContentView. A root that is not a ViewGroup makes the cast throw
		// ClassCastException.
		View contentRoot = ((ViewGroup) findViewById(android.R.id.content))
				.getChildAt(0);
		List<View> result = new ArrayList<View>();

		collectViewsById((ViewGroup) contentRoot, result, id);
		return result;
	}

	/**
	 * Writes dateMillis in the locale's medium date format into the date_acquired text of the
	 * field view fieldId. Long.MIN_VALUE, the no-date value from getDateMillisById, leaves the
	 * text empty. A missing field view is only logged.
	 */
	protected void setDateMillisById(int fieldId, long dateMillis) {
		Date caDate = new Date(dateMillis);
		String caDateStr = "";

		if (dateMillis > Long.MIN_VALUE) {
			caDateStr = android.text.format.DateFormat
					.getMediumDateFormat(this).format(caDate);
		}

		View v = findViewById(fieldId);
		if (v != null) {
			((TextView) v.findViewById(R.id.date_acquired))
					.setText(caDateStr);
		} else {
			Log.i("GunSafe", "The view was null for id: " + fieldId);
		}
	}

	/**
	 * A null checked value throws NullPointerException when it is unboxed for setChecked.
	 */
	protected void setCheckBoxChecked(int optionId, Boolean checked) {
		((CheckBox) findViewById(optionId)).setChecked(checked);
	}

	protected boolean isCheckBoxChecked(int optionId) {
		return ((CheckBox) findViewById(optionId)).isChecked();
	}

	protected void setTextById(int fieldId, String text) {
		((TextView) findViewById(fieldId)).setText(text);
	}

	/**
	 * The text is made clickable and enabled only when it is an EditText. The chooser and clearer
	 * buttons are always toggled, between VISIBLE and GONE, so a disabled field takes no space for
	 * them.
	 */
	protected void setDateFieldsEnabled(int id, boolean enabled) {
		View fieldParent = findViewById(id);
		if (null != fieldParent) {
			View v = fieldParent.findViewById(R.id.date_acquired);
			if (v instanceof EditText) {
				v.setClickable(enabled);
				v.setEnabled(enabled);
			}
			fieldParent.findViewById(R.id.date_chooser).setVisibility(
					(enabled) ? View.VISIBLE : View.GONE);
			fieldParent.findViewById(R.id.date_clearer).setVisibility(
					(enabled) ? View.VISIBLE : View.GONE);
		} else {
			Log.i("GunSafe", "The view was null for id: " + id);
		}
	}

	/**
	 * Click handler for the chooser button, which sits inside the date field container whose id
	 * names the field. The picker opens at the field's current date when that text converts to
	 * three d/m/y parts, and at today otherwise. It cannot go past getNowMillis.
	 */
	public void chooseDate(View v) {
		String dateString = getDateStringById(((View) v.getParent()).getId());
		final String[] parts = dateString.split("/");
		int month;
		int day;
		int year;
		if (parts.length == 3) {
			// For example "5/1/Y" gives day 5, month index 0 and year Y, because DatePickerDialog
			// expects a zero-based month.
			year = Integer.valueOf(parts[2]);
			month = Integer.valueOf(parts[1]) - 1;
			day = Integer.valueOf(parts[0]);
		} else {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		// Launch Date Picker Dialog
		DatePickerDialog dpd = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker picker, int year,
							int monthOfYear, int dayOfMonth) {
						// Display Selected date in gun info view.
						setDateById(((View) v.getParent()).getId(),
								formatDate(dayOfMonth, monthOfYear, year));
					}
				}, year, month, day);
		dpd.getDatePicker().setMaxDate(getNowMillis());
		dpd.show();
	}

	/**
	 * Empties the field that contains the clicked button. getDateMillisById then reads it as
	 * Long.MIN_VALUE and getDateStringById as "".
	 */
	public void clearDate(View v) {
		View root = findViewById(((View) v.getParent()).getId());
		if (root != null) {
			((TextView) root.findViewById(R.id.date_acquired)).setText("");
		}
	}

	protected void setItemsById(int fieldId, String[] items) {
		View v = findViewById(fieldId);
		setItems(v, items);
	}

	/**
	 * Handles an image data for the media store.
	 * 
	 * @param photoUri
	 *            the URI of a photo to handle. This is a content:// path
	 */
	protected void loadImage(Uri photoUri) {

		// Handle photos from the google photos gallery, first try rotating.
		if (photoUri != null
				&& photoUri.toString().startsWith(
						"content://com.google.android.apps.photos.content")
				&& saveRotatedImage(getOwnerId(), getCurrentItemId(), photoUri.toString())) {
			// Google Photos content is first decoded and rotated to its stored orientation. The
			// method falls through to the generic paths only when that attempt throws.
			return;
		}

		// This is faster, and gets the data column.
		String[] filePathColumn = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME };
		// When the provider has a local file path, the DATA column holds it. DISPLAY_NAME is only
		// checked in the gallery3d branch. A null URI gives no cursor and ends at the "not
		// supported" toast.
		Cursor cursor = photoUri != null ? getContentResolver().query(photoUri,
				filePathColumn, null, null, null) : null;
		// Fixes a bug connecting the photos provider to the gallery.
		if (photoUri != null
				&& photoUri.toString().startsWith(
						"content://com.android.gallery3d.provider")) {
			// The authority is rewritten after the query, so the query used the original URI, and
			// only the gallery3d check below sees the rewritten one.
			photoUri = Uri
					.parse(photoUri.toString().replace(
							"com.android.gallery3d",
							"com.google.android.gallery3d"));
		}
		if (cursor != null) {

			cursor.moveToFirst();
			int columnIndex = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);

			// Gallery3d images are copied to the cache on a worker thread. On the UI thread they
			// are then added to MediaManager, the temp copy is deleted and the strip reloaded. The
			// method returns before the image is stored.
			if (photoUri.toString().startsWith(
					"content://com.google.android.gallery3d")) {

				int columnIndexName = cursor
						.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);

				if (columnIndexName == -1) {
					return;
				}
				final Uri imageUri = photoUri;
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {

						final String absolutePath = copyToCache(imageUri);
						Runnable r = new Runnable() {

							@Override
							public void run() {
								MediaManager.getInstance().addImageFromPath(
										getOwnerId(), getCurrentItemId(),
										absolutePath);
								try {
									// clean up the temp file
									File toDelete = new File(
											absolutePath);
									toDelete.delete();
								} catch (Exception e) {
								}
								reloadImages();
							}
						};
						runOnUiThread(r);
					}
				});
				t.start();
				return;
			} else {
				// For other providers, the DATA path goes straight to MediaManager on the calling
				// thread. Any failure ends in a toast.
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				// Save the ID here.
				try {
					MediaManager.getInstance().addImageFromPath(getOwnerId(),
							getCurrentItemId(), picturePath);
				} catch (Exception e) {
					Log.e("GunSafe", e.getMessage(), e);

					Toast.makeText(this,
							"Unable to load image. Images must be local.",
							Toast.LENGTH_LONG).show();
				}
			}
		} else {

			// Without a cursor, any non-empty URI is copied on a worker thread. The same
			// add-and-delete sequence follows on the UI thread, here with the reload before the
			// delete.
			if (photoUri != null && photoUri.toString().length() > 0) {
				final Uri imageUri = photoUri;
				// copy it to temp, then add the image
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						final String absolutePath = copyToCache(imageUri);
						Runnable r = new Runnable() {

							@Override
							public void run() {
								MediaManager.getInstance().addImageFromPath(
										getOwnerId(), getCurrentItemId(),
										absolutePath);
								reloadImages();
								try {
									// clean up the temp file
									File toDelete = new File(
											absolutePath);
									toDelete.delete();
								} catch (Exception e) {
								}
							}
						};
						runOnUiThread(r);
					}
				});
				t.start();

				return;
			}
			Toast.makeText(this,
					"Sorry, that photo source is not supported yet.",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Decodes the whole image at uriString, rotates it by the ORIENTATION column when that value
	 * is positive, and stores the bitmap through MediaManager.addImage. Returns true only when
	 * decoding and storing finish without an exception, otherwise false, and loadImage then tries
	 * its other paths.
	 */
	private boolean saveRotatedImage(String ownerId, String itemId,
			String uriString) {
		// -1 marks an orientation that could not be read. A failed query leaves m null, and both
		// cases store the image unrotated.
		int o = -1;
		Matrix m = null;
		try {
			String[] orientationColumn = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor c = this.getContentResolver().query(Uri.parse(uriString),
					orientationColumn, null, null, null);
			if (c != null && c.moveToFirst()) {
				o = c.getInt(c.getColumnIndex(orientationColumn[0]));
			}

			m = new Matrix();
			m.postRotate(o);
		} catch (Exception e) {
		}

		InputStream is = null;
		try {
			is = this.getContentResolver().openInputStream(Uri.parse(uriString));
			try {
				Bitmap b = BitmapFactory.decodeStream(is);
				
				// For example, an orientation of 90 rotates the bitmap by 90 degrees. createBitmap
				// sizes the result to the rotated bounds, so a 400x300 image becomes 300x400, with
				// filtering on.
				if (m != null && o > 0) {
					b = Bitmap.createBitmap(b, 0, 0,
					b.getWidth(),
				b.getHeight(), m, true);
				}
				
				MediaManager.getInstance().addImage(ownerId, itemId, b);
			} finally {
				if (is != null) {
					is.close();
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Copies the image at a given URI to cache storage.
	 * 
	 * @param imageUri
	 *            the Uri of an image to cache.
	 * @return the path to the cached file.
	 */
	private String copyToCache(Uri imageUri) {
		// Each cached copy gets its own name, so the parallel copies of a multiple pick do not
		// overwrite each other.
		return copyUriToFile("image_file_name" + UUID.randomUUID() + ".jpg", imageUri);
	}

	/**
	 * Binds the given items to an auto-complete text view or a spinner.
	 */
	protected void setItems(View v, String[] items) {
		// Views of any other type are left unchanged. showDefaultsDropdown later casts the adapter
		// to ArrayAdapter, which holds for adapters bound here.
		if (v instanceof AutoCompleteTextView) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, items);
			AutoCompleteTextView a = (AutoCompleteTextView) v;
			a.setAdapter(adapter);
		} else if (v instanceof Spinner) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, items);
			Spinner s = (Spinner) v;
			s.setAdapter(adapter);
		}
	}

	/**
	 * Sets the current ID being edited.
	 */
	protected void setItemId(String itemId) {
		// Media operations, the saved instance state and the continue-where-left-off value all
		// read this id.
		this.itemId = itemId;
	}

	protected String getTextById(int fieldId) {
		TextView textView = (TextView) findViewById(fieldId);
		// String.valueOf on a null CharSequence returns the four characters "null", so a missing
		// view yields "null" and never a null reference.
		return String.valueOf(textView == null ? null : textView.getText());
	}

	protected void setDateById(int dateId, String caDate) {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		if (caDate == null) {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);

			caDate = android.text.format.DateFormat.getMediumDateFormat(this)
					.format(c.getTime());
		} else if ("".equals(caDate)) {
			// leave it empty.
		} else {
			// naive parsing, numeric only.
			final String[] parts = caDate.split("/");

			year = Integer.valueOf(parts[2]);
			month = Integer.valueOf(parts[1]) - 1;
			day = Integer.valueOf(parts[0]);
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);

			caDate = android.text.format.DateFormat.getMediumDateFormat(this)
					.format(c.getTime());
		}

		View v = findViewById(dateId);
		if (v != null) {
			((TextView) v.findViewById(R.id.date_acquired))
					.setText(caDate);
		} else {
			Log.w("GunSafe", "The view was null for id: " + dateId);
		}
	}

	public void shareImage(String mediaId) {
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		try {
			// store a cached version to copy from
			File copy = StreamUtils.copyToDir(
					this,
					new ByteArrayInputStream(MediaManager.getInstance().getRawMedia(
							mediaId)), "Picture.jpg");
			Uri imageUri = DatabaseExportHelper.getShareableUri(this,
					copy);
			share.putExtra(Intent.EXTRA_STREAM, imageUri);
		} catch (IOException e) {
			Log.e("GunSafe", e.getMessage(), e);
		}
		share.setType("image/jpeg");
		startActivity(Intent.createChooser(share,
				getResources().getText(R.string.share_image)));
	}

	protected boolean allowsMultiplePhotos() {
		return false;
	}

	/**
	 * Empty text gives null. Text that is not a whole number, such as "1.5", makes Integer.valueOf
	 * throw NumberFormatException, which is not caught here.
	 */
	protected Number getIntValueById(int id) {
		final String text = getTextById(id);
		Number finalResult = null;

		if (text != null && text.length() != 0) {
			finalResult = Integer.valueOf(text);
		}
		return finalResult;
	}

	/**
	 * Same contract using Float.valueOf: "1.5" gives 1.5f, and "abc" throws NumberFormatException.
	 */
	protected Number getFloatValueById(int id) {
		final String text = getTextById(id);
		Number finalResult = null;

		if (text != null && text.length() != 0) {
			finalResult = Float.valueOf(text);
		}
		return finalResult;
	}

	/**
	 * Shows the help for this activity.
	 */
	 protected void showHelp() {
		HelpDialogs.showActivityHelp(this);
	}

	protected boolean isUnlocked() {
		// Returns what SessionLock.enforceLock reports. onResume makes the same call and stops
		// resuming when it is false.
		return SessionLock.getInstance().enforceLock(this);
	}

	/**
	 * Click handler for a dropdown button. It acts on the first AutoCompleteTextView among the
	 * button's siblings and does nothing if there is none.
	 */
	public void showChoices(View v) {
		ViewGroup parent = (ViewGroup)v.getParent();
		if (parent == null) {
			return;
		}
		for (int i = 0; i < parent.getChildCount(); i++) {
		View child = parent.getChildAt(i);
		if (!(child instanceof AutoCompleteTextView)) {
			continue;
		}
		AutoCompleteTextView tv = (AutoCompleteTextView)child;
		showDefaultsDropdown(tv);
		break;
		}
	}
	
	/**
	 * Filters the adapter with an empty constraint, which an ArrayAdapter answers with all of its
	 * items. When filtering completes, the callback lists them in a dialog titled with the field's
	 * hint.
	 */
	private void showDefaultsDropdown(final AutoCompleteTextView view) {
		android.widget.Filter.FilterListener listener = new Filter.FilterListener() {

			public void onFilterComplete(int count) {
				// With no items, a short toast appears instead of an empty dialog.
				if (count == 0) {
					Toast.makeText(AbstractFragmentActivity.this, "No defaults",
							Toast.LENGTH_SHORT).show();

					return;
				}
				final CharSequence[] listItems = getDropdownItems(view);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AbstractFragmentActivity.this);
				builder.setTitle(view.getHint());

				builder.setItems(listItems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {

								ArrayAdapter<String> a = (ArrayAdapter<String>) view
										.getAdapter();

								// detach the adapter so setting the text does not filter
								view.setAdapter(null);
								view.setText(listItems[item]);
								// The same adapter is put back, so later typing still shows
								// suggestions from it.
								view.setAdapter(a);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}

		};

		ArrayAdapter<String> a = (ArrayAdapter<String>) view.getAdapter();

		a.getFilter().filter("", listener);
	}

	private CharSequence[] getDropdownItems(AutoCompleteTextView view) {
		// Called after the empty-constraint filter, so the adapter's count covers all items. Each
		// entry is converted with toString.
		CharSequence[] s = new CharSequence[view.getAdapter().getCount()];
		for (int i = 0; i < s.length; i++) {
			s[i] = view.getAdapter().getItem(i).toString();
		}
		return s;
	}
	
	/**
	 * The item view is the ImageView itself, built by the reloadImages adapter without a wrapper
	 * layout.
	 */
	public static class ImageViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;

		public ImageViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView;
		}
	}

	@Override
	public void onPause() {
		// The form is saved before activity is recorded and the timer stopped. Interrupting the
		// thread ends its sleep with InterruptedException, so this timer cannot finish the
		// activity while it is paused.
		super.onPause();

		// Pending edits are saved only when a non-empty password is set.
		if (LockDatabase.getInstance().getPassword() != null
				&& !LockDatabase.getInstance().getPassword().isEmpty()) {
			saveForm();
		}

		SessionLock.recordActivity();

		if (autoLogOffThread != null) {
			autoLogOffThread.interrupt();
			autoLogOffThread = null;
		}
	}

	/**
	 * Called on pause while a password is set.
	 */
	protected void saveForm() {
	}

	/**
	 * A missing view, empty text or text that cannot be parsed all give Long.MIN_VALUE, the "no
	 * date" value that setDateMillisById renders as empty.
	 */
	protected long getDateMillisById(int id) {
		View root = findViewById(id);
		int dateId = R.id.date_acquired;
		if (root == null) {
			return Long.MIN_VALUE;
		}
		TextView v = (TextView) root.findViewById(dateId);
		String text = v.getText().toString();

		Date d = null;
		if (!text.isEmpty()) {
			try {
				// Parsed with the same medium date format that setDateMillisById and setDateById
				// write.
				d = android.text.format.DateFormat
						.getMediumDateFormat(this).parse(text);
			} catch (ParseException e) {
				Log.e("GunSafe", e.getMessage(), e);
			}
		}

		return (d != null) ? d.getTime() : Long.MIN_VALUE;
	}

	/**
	 * @return the date of the given date field as day/month/year, or an empty
	 *         string if there is no such data.
	 */
	protected String getDateStringById(int id) {
		// Turns the medium-format display text back into day/month/year, the form chooseDate
		// splits. For example, the display text for the 5th of January of year Y gives "5/1/Y".
		// Text that fails to parse is logged and gives "".
		View dateField = findViewById(id);
		TextView v = (TextView) dateField.findViewById(R.id.date_acquired);

		Date d = null;
		try {
			String dateStr = v.getText().toString();
			if (!dateStr.isEmpty()) {
				d = android.text.format.DateFormat
						.getMediumDateFormat(this).parse(dateStr);
			}
		} catch (ParseException e) {
			Log.e("GunSafe", e.getMessage(), e);
		}
		final Calendar c = Calendar.getInstance();
		String dateStr = "";
		if (d != null) {
			c.setTime(d);
			// Calendar.MONTH is zero-based, hence the + 1.
			dateStr = ("" + c.get(Calendar.DAY_OF_MONTH) + '/'
					+ (c.get(Calendar.MONTH) + 1) + '/' + c.get(Calendar.YEAR));
		}
		return dateStr;
	}

	private void makeVisible(final View v) {
		// Skipped while a delete or reorder is running. The reorder path calls this again after
		// clearing its flag, and the delete path never does. The posted runnable runs on the
		// view's next UI pass.
		if (!isDeleting && !isReordering) {
			v.post(new Runnable() {

				@Override
				public void run() {
					v.setVisibility(View.VISIBLE);
				}
			});

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item id is saved under "ID" only when one is set.
		if (getCurrentItemId() != null) {
			outState.putString("ID", getCurrentItemId());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getString returns null when "ID" was not saved, which resets the item id to null.
		String str = savedInstanceState.getString("ID");
		setItemId(str);
	}

	/**
	 * The category remembered for continuing where the user left off.
	 */
	protected AppPreferences.ContinueCategory getContinueCategory() {
		// Returns None rather than null, so saveContinueWhereLeftOff still writes a category.
		// Returning null skips both writes.
		return AppPreferences.ContinueCategory.None;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the lock check fails, resume stops here. No timer starts, the image controls stay
		// as they were and the continue position is not saved.
		if (!SessionLock.getInstance().enforceLock(this)) {
			return;
		}

		// Any older timer is interrupted first, so a repeated resume never leaves two timers
		// running.
		if (autoLogOffThread != null) {
			autoLogOffThread.interrupt();
			autoLogOffThread = null;
		}

		if (AppPreferences.isInactivityLockEnabled(this)) {
			autoLogOffThread = new Thread(autoLogOffTask);
			// Marked daemon so this thread alone does not keep the runtime running, and named
			// "Auto Log Off".
			autoLogOffThread.setDaemon(true);
			autoLogOffThread.setName("Auto Log Off");
			autoLogOffThread.start();
		}
		final View imageControl = findViewById(R.id.imageControl);
		if (imageControl != null) {
			// The image control panel is hidden once the view runs its queue, so a panel left open
			// by an unfinished drag starts hidden.
			imageControl.post(new Runnable() {

				@Override
				public void run() {
					imageControl.setVisibility(View.GONE);
				}
			});
		}
		// Runs on every resume that passes the lock, so the stored item is the one shown at the
		// latest resume.
		saveContinueWhereLeftOff();
	}

	/**
	 * Stores the category and item so the app can continue where the user
	 * left off.
	 */
	private void saveContinueWhereLeftOff() {
		if (getContinueCategory() != null) {
			AppPreferences.setContinueWhereLeftOffCategory(this,
					getContinueCategory());
			AppPreferences.setContinueWhereLeftOffValue(this,
					getCurrentItemId());
		}
	}

	protected long getNowMillis() {
		return System.currentTimeMillis();
	}

	// -----------------------------------------------------------------
	// Events and actions.
	// -----------------------------------------------------------------

	/**
	 * Automatically finish if the user is idle for a certain amount of time.
	 */
	Runnable autoLogOffTask = new Runnable() {
		public void run() {
			try {
				// Sleeps one full timeout at a time, and keeps sleeping while
				// SessionLock.isDisabled() is true. The first wake-up with the lock enabled leaves
				// the loop. For example, with a timeout of T ms and the lock disabled for the
				// first two wake-ups, the activity is finished after about 3T.
				while (true) {

					Thread.sleep(SessionLock.getTimeoutMillis());
					if (!SessionLock.isDisabled()) {
						break;
					}
				}

				// Thread.interrupted also clears the flag. An interrupt during sleep throws
				// InterruptedException instead, which ends the thread without finishing the
				// activity.
				if (!Thread.interrupted()) {
					// Check the preferences - don't run if the user
					// has turned off this setting.
					if (AppPreferences
							.isInactivityLockEnabled(AbstractFragmentActivity.this)) {
						// The preference is read again because it can change while the thread
						// sleeps. requestFinish is called on this worker thread, and only finish
						// is posted to the UI thread, where any exception it throws is dropped.
						SessionLock.getInstance().requestFinish();

						AbstractFragmentActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								try {
									AbstractFragmentActivity.this.finish();
									Log.i("GunSafe", "Locked and Finished - afa");
								} catch (Exception e) {
								}
							}
						});
					}
				}
			} catch (InterruptedException ex) {
			}
		}
	};

	protected boolean showPhotoSourceDialog() {
		// While SessionLock.isSuspended() is true, an item with 2 or more images gets the upgrade
		// offer and a false result instead of the dialog. Otherwise true is returned as soon as
		// the dialog shows, before any choice. Each button starts a MediaManager flow whose result
		// comes back to onActivityResult.
		if (SessionLock.isSuspended()) {
			// lite edition - check their limits before trying to add media
			int imageCount = MediaManager.getInstance().listImageIds(
							getOwnerId(), getCurrentItemId()).length;

			if (imageCount >= 2) {
				showUpgradeOffer();
				return false;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Where to get the photo?");
		builder.setMessage("You can take a new photo or choose one from the gallery.");

		// Set up the buttons
		builder.setPositiveButton("Take a Photo",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// allowsMultiplePhotos is passed through to the camera flow. This class
						// answers false.
						MediaManager.getInstance().openCamera(
								AbstractFragmentActivity.this, getOwnerId(),
								getCurrentItemId(), allowsMultiplePhotos());
					}
				});

		builder.setNegativeButton("Choose Existing",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MediaManager.getInstance().pickSystemImage(
								AbstractFragmentActivity.this);
					}
				});

		builder.setNeutralButton("Choose Multiple",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MediaManager.getInstance().openCustomGallery(
								AbstractFragmentActivity.this);
					}
				});

		builder.show();

		return true;
	}
	
	protected void showUpgradeOffer() {
		try {
			// Loads the helper class by name and calls its static showUpgradeOffer(Context), hence
			// the null target in invoke. When the class or method is absent, the exception is
			// logged and nothing is shown.
			Class<?> helper = Class
					.forName("com.taltedor.firearmenator.free.activityhelper.UpgradeHelper");
			Method show = helper.getMethod("showUpgradeOffer",
					new Class[] { Context.class });
			show.invoke(null, this);
		} catch (ClassNotFoundException e) {
			Log.e("GunSafe", e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			Log.e("GunSafe", e.getMessage(), e);
		} catch (IllegalAccessException e) {
			Log.e("GunSafe", e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Log.e("GunSafe", e.getMessage(), e);
		} catch (InvocationTargetException e) {
			Log.e("GunSafe", e.getMessage(), e);
		}
	}

	/**
	 * Tells the user that a feature is locked in this edition, then shows the upgrade offer.
	 */
	protected void showFeatureLockedMessage() {
		Toast.makeText(this, "This feature is only available in the Full Version",
				Toast.LENGTH_LONG).show();
		showUpgradeOffer();
	}

	/**
	 * Rebuilds the photo strip from scratch: all children of imageViewLayout are removed. A new
	 * horizontal RecyclerView is added only when the item has at least one image and the first id
	 * is non-null, so an item without images leaves the layout empty. Without imageViewLayout, the
	 * method returns at once.
	 */
	protected void reloadImages() {
		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.imageViewLayout);

		if (imageLayout == null) {
			return;
		}

		imageLayout.removeAllViews();
		String[] ids = MediaManager.getInstance().listImageIds(getOwnerId(),
				getCurrentItemId());

		if (ids != null && ids.length != 0 && ids[0] != null) {
			// With exactly one image, the whole layout also takes drops, so dropping that
			// thumbnail anywhere on the layout shows it again.
			if (ids.length == 1) {
				// set a full layout, which could possibly handle a drop too.
				imageLayout.setOnDragListener(new LayoutDragListener());
			}
			RecyclerView recyclerView = new RecyclerView(this);
			LinearLayoutManager llm = new LinearLayoutManager(this,
					LinearLayoutManager.HORIZONTAL, false);
			recyclerView.setLayoutManager(llm);
			
			recyclerView.setAdapter(new RecyclerView.Adapter() {
				// Builds one thumbnail view. It has a border and 5 px padding, hides the keyboard
				// on touch, accepts reorder drops, opens the full-screen viewer on click and
				// starts a drag on long press. The media id tag is set later, in bindImageHolder.
				public ImageViewHolder createImageHolder(ViewGroup parent,
						int viewType) {
					ImageView imageView = new ImageView(parent.getContext());
					imageView.setPadding(5, 5, 5, 5);
					imageView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					GradientDrawable background = (GradientDrawable) getResources()
							.getDrawable(R.drawable.image_view_border);

					// setBackground is only available from Jelly Bean on
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						imageView.setBackgroundDrawable(background);
					} else {
						imageView.setBackground(background);
					}
					imageView.setOnTouchListener(new HideKeyboardListener());
					imageView.setOnDragListener(new ReorderDragListener());
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(
									AbstractFragmentActivity.this,
									FullScreenViewActivity.class);
							// The viewer gets the tapped id under "ID" and the whole ordered id
							// list under "IDS", read fresh at click time.
							i.putExtra("ID",
									v.getTag(R.id.tag_media_id).toString());
							i.putExtra("IDS", MediaManager.getInstance()
									.listImageIds(getOwnerId(), getCurrentItemId()));

							startActivity(i);
						}
					});
					// Long press starts dragging the image onto the image controls.
					imageView
							.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(final View v) {
									// The clip carries no data. Every drop listener takes the
									// dragged thumbnail from the local state, the third startDrag
									// argument.
									ClipData data = ClipData.newPlainText("",
											"");
									View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
											v) {

										@Override
										public void onProvideShadowMetrics(
												Point outShadowSize, Point outShadowTouchPoint) {
											super.onProvideShadowMetrics(
													outShadowSize,
													outShadowTouchPoint);
										}

									};

									v.startDrag(data, shadowBuilder, v, 0);
									// The thumbnail stays invisible for the drag. makeVisible in
									// the drop and end handlers brings it back, except while a
									// delete is running.
									v.setVisibility(View.INVISIBLE);
									View imageControl = findViewById(R.id.imageControl);
									if (imageControl != null) {
										// New trash and share listeners are attached at each drag
										// start.
										showWithAnimation(imageControl);
										(findViewById(R.id.imageControl_delete))
												.setOnDragListener(new TrashDragListener());
										(findViewById(R.id.imageControl_share))
												.setOnDragListener(new ShareDragListener());
									}

									return true;

								}
							});

					return new ImageViewHolder(imageView);
				}

				public void bindImageHolder(ImageViewHolder holder, int position) {
					// Ids are listed again on every bind, so after notifyDataSetChanged a new
					// order or a removed image shows without rebuilding the strip. The id is
					// stored as the tag that the click and drop handlers read.
					String[] ids = MediaManager.getInstance().listImageIds(
							getOwnerId(), getCurrentItemId());
					ScaledImageLoader.displayImage(holder.imageView,
							ids[position], AbstractFragmentActivity.this);
					holder.imageView.setTag(R.id.tag_media_id, ids[position]);

				}

				@Override
				public int getItemCount() {
					String[] ids = null;
					// Both the owner id and the item id must be set; otherwise the count is 0.
					if (getOwnerId() != null && getCurrentItemId() != null) {
						ids = MediaManager.getInstance().listImageIds(
								getOwnerId(), getCurrentItemId());
					}
					if (ids == null)
						return 0;
					return ids.length;
				}

				@Override
				public void onBindViewHolder(
						RecyclerView.ViewHolder viewHolder, int i) {
					bindImageHolder((ImageViewHolder) viewHolder, i);
				}

				@Override
				public RecyclerView.ViewHolder onCreateViewHolder(
						ViewGroup viewGroup, int i) {
					return createImageHolder(
							viewGroup, i);
				}
			});
			imageLayout.addView(recyclerView);
		} // no else. The empty gallery shouldn't show a warning.

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode,
				i);
		// Results come in under three request codes: 101 for a gallery pick (one URI or a
		// SEND_MULTIPLE stream list), 102 for the multi-pick gallery returning file paths, and 100
		// for the camera. Nothing is stored while no item id is set.
		if (getCurrentItemId() == null) {
			return;
		}

		if (requestCode == 101) {
			if (resultCode == RESULT_OK && i != null) {
				// Load the image at the path specified by the Uri.
				if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())
						&& i.hasExtra(Intent.EXTRA_STREAM)) {
					ArrayList<Parcelable> list = i
							.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (list != null) {
						for (Parcelable curImageUrl : list) {
							loadImage((Uri) curImageUrl);
						}
					}
				} else {
					loadImage(i.getData());
				}
				// This reload runs at once. Images that loadImage copies on worker threads reload
				// the strip again once their copy is stored.
				reloadImages();
			}
		} else if (requestCode == 102) {
			if (i != null) {

				String filePathStr = i.getStringExtra("data");
				if (filePathStr != null) {

					// The paths come as one string joined by '|'. The bar is escaped because split
					// takes a regex, so "a.jpg|b.jpg" gives two paths and a string without a bar
					// gives one.
					String[] files = filePathStr.split("\\|");
					if (files != null && files.length > 0) {
						for (String curPath : files) {
							MediaManager.getInstance().addImageFromPath(
									getOwnerId(), getCurrentItemId(), curPath);
						}
						reloadImages();
					}
				}
			}
		}

		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				File cameraImage = MediaManager
						.getLastPictureFile(this);
				// The image is read from the file MediaManager.getLastPictureFile returns, and
				// only when no result intent came back. Once added, that file is deleted.
				if (i == null && cameraImage != null) {
					try {
						MediaManager.getInstance().addImageFromPath(
								getOwnerId(), getCurrentItemId(),
								cameraImage.getAbsolutePath());
						// delete the camera's copy of the file
						if (!cameraImage.delete()) {
							Log.i("GunSafe", "Could not cleanup system camera pic.");
						}
					} catch (Exception e) {
						Log.e("GunSafe", e.getMessage(), e);

						Toast.makeText(this,
								"Unable to load image. Images must be local.",
								Toast.LENGTH_LONG).show();
					}
				}
				reloadImages();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "Photo Canceled.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// ---------------------------------------------------------
	// Event handlers and listeners go here.
	// ---------------------------------------------------------
	class ShareDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View target, DragEvent event) {
			// The local state is the dragged thumbnail, carrying its media id as a tag.
			final View v = (View) event.getLocalState();
			Drawable drawable;
			switch (event.getAction()) {

			// Returning true for every action, DRAG_STARTED included, keeps this button receiving
			// the rest of the drag's events.
			case DragEvent.ACTION_DRAG_STARTED:
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				drawable = getResources().getDrawable(
						R.drawable.ic_social_share_open);

				((Button) target).setCompoundDrawablesWithIntrinsicBounds(
						drawable, null, null, null);
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				drawable = getResources().getDrawable(
						R.drawable.ic_social_share);

				((Button) target).setCompoundDrawablesWithIntrinsicBounds(
						drawable, null, null, null);
				break;
			// A drop shows the thumbnail again and opens the share chooser for its tagged media
			// id. It then hides the controls and restores the closed icon.
			case DragEvent.ACTION_DROP:
				makeVisible(v);
				shareImage(v.getTag(R.id.tag_media_id).toString());
				final View toHide = findViewById(R.id.imageControl);
				if (toHide != null) {
					hideWithAnimation(target, toHide);
					drawable = getResources().getDrawable(
							R.drawable.ic_social_share);

					((Button) target).setCompoundDrawablesWithIntrinsicBounds(
							drawable, null, null, null);
				}

				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// DRAG_ENDED comes wherever the drag finished. The posted runnable shows the
				// thumbnail and hides the controls, which also covers drops that landed elsewhere.
				v.post(new Runnable() {

					@Override
					public void run() {
						makeVisible(v);
						final View toHide = findViewById(R.id.imageControl);
						if (toHide != null) {
							hideWithAnimation(target, toHide);
						}
					}
				});
				break;

			default:
				break;
			}
			return true;
		}

	}

	class TrashDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View target, DragEvent event) {
			final View v = (View) event.getLocalState();
			Drawable drawable;
			switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_STARTED:
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				drawable = getResources().getDrawable(
						R.drawable.ic_trash_can_open);

				((Button) target).setCompoundDrawablesWithIntrinsicBounds(
						drawable, null, null, null);
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				drawable = getResources().getDrawable(R.drawable.ic_trash_can);

				((Button) target).setCompoundDrawablesWithIntrinsicBounds(
						drawable, null, null, null);
				break;
			case DragEvent.ACTION_DROP:
				// isDeleting is set before the task starts, so makeVisible calls made as the drag
				// ends leave the deleted thumbnail hidden.
				isDeleting = true;
				// deleteMedia runs in doInBackground, off the UI thread. onPostExecute, on the UI
				// thread, refreshes the adapter of the RecyclerView holding the thumbnail and
				// clears isDeleting.
				AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

					protected Void deleteImage(String... mediaIds) {

						MediaManager.getInstance().deleteMedia(mediaIds[0]);
						return null;
					}

					protected void onDeleted(Void dummy) {
						RecyclerView parent = (RecyclerView) v.getParent();
						parent.getAdapter().notifyDataSetChanged();
						isDeleting = false;
					}

					@Override
					protected Void doInBackground(String... mediaIds) {
						return deleteImage(mediaIds);
					}

					@Override
					protected void onPostExecute(Void dummy) {
						onDeleted(dummy);
					}

				};
				// This is where the image gets removed.
				task.execute(v.getTag(R.id.tag_media_id).toString());
				final View toHide = findViewById(R.id.imageControl);
				if (toHide != null) {
					hideWithAnimation(target, toHide);
					drawable = getResources().getDrawable(R.drawable.ic_trash_can);

					((Button) target).setCompoundDrawablesWithIntrinsicBounds(
							drawable, null, null, null);
				}

				break;
			case DragEvent.ACTION_DRAG_ENDED:
				// Only the controls are hidden here. Unlike the share button, this handler never
				// shows the thumbnail again.
				v.post(new Runnable() {

					@Override
					public void run() {
						
						final View toHide = findViewById(R.id.imageControl);
						if (toHide != null) {
							hideWithAnimation(target, toHide);
						}
						
					}
				});
				

				break;

			default:
				break;
			}
			return true;
		}

	}

	/**
	 * Shows the image controls with a slide and fade in animation.
	 * 
	 * @param imageControl
	 */
	private void showWithAnimation(final View imageControl) {

		// Made visible first so that the animation is drawn.
		imageControl.setVisibility(View.VISIBLE);

		final ScrollView scrollView = (ScrollView) findViewById(R.id.layoutScrollView);

		// Scales only vertically, from 0 to full height, about a pivot at the bottom edge (y
		// equals the measured height), so the panel grows upward. fillAfter keeps the end state.
		final ScaleAnimation slideAnimation = new ScaleAnimation(1.0f, 1.0f,
				0.0f, 1.0f, 0, imageControl.getMeasuredHeight());

		slideAnimation.setDuration(300);
		slideAnimation.setFillAfter(true);

		Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(500);

		final AnimationSet slideFadeAnimation = new AnimationSet(true);
		slideFadeAnimation.addAnimation(slideAnimation);
		slideFadeAnimation.addAnimation(fadeInAnimation);

		imageControl.startAnimation(slideFadeAnimation);

		// Over the same 300 ms, the scroll view's bottom padding grows from 0 to the panel's
		// measured height while it stays scrolled to the bottom, so the panel does not cover the
		// end of the form.
		ValueAnimator animation = ValueAnimator.ofInt(0,
				imageControl.getMeasuredHeight());
		animation.setDuration(300);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();

				scrollView.setPadding(0, 0, 0, value);
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		animation.start();
	}

	class HideKeyboardListener implements View.OnTouchListener {
		private HideKeyboardListener() {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (mgr != null) {
				mgr.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			// Returns false so the touch still reaches the thumbnail's click and long-click
			// handling.
			return false;
		}
	}

	/**
	 * Reorders thumbnails by drag and drop. hoverView is the last thumbnail the drag entered, and
	 * the drop places the dragged image in front of it. For example, with children A, B, C,
	 * dropping C on A gives the id order [C, A, B]. Dropping a
	 * thumbnail on itself leaves the order unchanged, because its id is added once at its own
	 * position.
	 */
	class ReorderDragListener implements View.OnDragListener {
		/**
		 * Each thumbnail has its own listener, so once a drag enters it, hoverView holds that
		 * listener's own thumbnail, and it stays set afterwards.
		 */
		private View hoverView;

		@Override
		public boolean onDrag(View target, DragEvent event) {

			View v = event.getLocalState() instanceof View ? (View) event
					.getLocalState() : null;

			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				// do nothing
				break;
			case DragEvent.ACTION_DRAG_ENTERED: {

				hoverView = target;

				break;
			}
			case DragEvent.ACTION_DRAG_EXITED:
				// do nothing
				break;
			case DragEvent.ACTION_DROP:
				// Gets the item containing the dragged data
				if (v == null) {
					return true;
				}
				// The drop target's parent is the RecyclerView whose adapter is refreshed once the
				// new order is saved.
				final ViewGroup parent = (ViewGroup) target.getParent();

				// Every stored image takes part, the thumbnails scrolled out of view too.
				String[] stored = MediaManager.getInstance().listImageIds(getOwnerId(), getCurrentItemId());
				List<String> list = new ArrayList();
				for (int i = 0; i < stored.length; i++) {

					// the dragged item goes in front of the hovered one
					if (hoverView != null && stored[i].equals(hoverView.getTag(R.id.tag_media_id))) {
						list.add(v.getTag(R.id.tag_media_id).toString());
					}
					// keep every other thumbnail in its order
					if (!stored[i].equals(v.getTag(R.id.tag_media_id))) {
						list.add(stored[i]);
					}
				}

				final String[] ids = list.toArray(new String[0]);
				// Set before the save starts, and cleared on the UI thread before makeVisible,
				// because makeVisible does nothing while the flag is true.
				isReordering = true;
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						// updateOrder runs on a plain worker thread. The adapter refresh is posted
						// back to the UI thread.
						MediaManager.getInstance().updateOrder(ids);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								((RecyclerView) parent).getAdapter()
										.notifyDataSetChanged();
								isReordering = false;
								makeVisible(v);

							}
						});
					}
				});
				t.start();

				break;
			case DragEvent.ACTION_DRAG_ENDED:
				break;
			default:
				// Do nothing
				break;
			}
			return true;

		}
	}

	/**
	 * Set on the image layout only when the item has one image. A drop or drag end there makes the
	 * dragged thumbnail visible again.
	 */
	class LayoutDragListener implements View.OnDragListener {

		@Override
		public boolean onDrag(View target, DragEvent event) {
			final View v = event.getLocalState() instanceof View ? (View) event
					.getLocalState() : null;

			switch (event.getAction()) {
			case DragEvent.ACTION_DROP:
			case DragEvent.ACTION_DRAG_ENDED:
				// show the dragged photo again
				if (v != null) {
					makeVisible(v);
				}
				break;
			default:
				// Do nothing
				break;
			}
			return true;

		}
	}

	/**
	 * Hides the image controls with a slide and fade out animation.
	 * 
	 * @param imageControl
	 */
	private void hideWithAnimation(final View v, final View imageControl) {
		// Mirrors showWithAnimation: a vertical scale from full height to 0 about the bottom edge,
		// with a 500 ms fade out.
		final ScaleAnimation slideAnimation = new ScaleAnimation(1.0f, 1.0f,
				1.0f, 0.0f, 0, imageControl.getMeasuredHeight());

		slideAnimation.setDuration(300);
		slideAnimation.setFillAfter(true);

		Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(500);
		imageControl.startAnimation(fadeOutAnimation);

		final AnimationSet slideFadeAnimation = new AnimationSet(true);
		slideFadeAnimation.addAnimation(slideAnimation);
		slideFadeAnimation.addAnimation(fadeOutAnimation);

		imageControl.startAnimation(slideFadeAnimation);

		// Bottom padding shrinks from the panel height back to 0 over 300 ms, still keeping the
		// view scrolled to the bottom.
		ValueAnimator animation = ValueAnimator.ofInt(
				imageControl.getMeasuredHeight(), 0);
		animation.setDuration(300);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.layoutScrollView);

		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				int value = (Integer) animation.getAnimatedValue();

				scrollView.setPadding(0, 0, 0, value);
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});

		animation.start();
		// GONE is set after 500 ms, the length of the fade, so the panel stops taking layout space
		// only once it is fully transparent.
		imageControl.postDelayed(new Runnable() {

			@Override
			public void run() {
				imageControl.setVisibility(View.GONE);
			}
		}, 500L);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The help item opens this activity's help. All other items go to the default handling.
		switch (item.getItemId()) {
		case R.id.menu_help:
			showHelp();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
