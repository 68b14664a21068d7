/*
 * Lists every image in the external MediaStore, newest first, as a grid of thumbnails with
 * checkboxes, and returns the chosen file paths as one string. onCreate copies IDs and paths into
 * parallel arrays indexed by grid position, and the adapter's click listeners flip the shared
 * selected array at that position. Each thumbnail loads in its own AsyncTask stored in the
 * ImageView tag. ViewHolder.reset uses that tag to cancel the load and recycle the old bitmap when
 * a cell is reused.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;

import unnamed.PermissionHelper;

public class CustomPhotoGalleryActivity extends Activity {

	private GridView gridView;
	private Button selectButton;
	private GalleryAdapter adapter;
	private int count;
	/**
	 * Parallel arrays of length count: imageIds[i], paths[i] and selected[i] all describe the
	 * image at grid position i.
	 */
	private int[] imageIds;
	private String[] paths;
	private boolean[] selected;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_gallery);

		gridView = (GridView) findViewById(R.id.grdImages);
		selectButton = (Button) findViewById(R.id.btnSelect);

		// Without permission the grid stays empty. count is 0, no adapter is set and the select
		// button gets no listener.
		if(!PermissionHelper.requestStoragePermission(this)) {
			Toast.makeText(this, "You must enable Storage Permissions then try again.", Toast.LENGTH_LONG).show();
			return;
		}

		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATE_TAKEN };
		// Sorted by date taken, newest first, so position 0 is the most recent image.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, // Which
																							// columns
																							// to
																							// return
				null, // Return all rows
				null, "datetaken DESC");
		int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
		count = cursor.getCount();
		paths = new String[this.count];
		imageIds = new int[count];
		this.selected = new boolean[this.count];
		// Each row is copied out by position so the cursor can be closed once the arrays are
		// filled.
		for (int i = 0; i < this.count; i++) {
			cursor.moveToPosition(i);
			int id = cursor.getInt(columnIndex);
			imageIds[i] = id;
			int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			paths[i] = cursor.getString(dataColumnIndex);
		}
		adapter = new GalleryAdapter();
		gridView.setAdapter(adapter);
		cursor.close();
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int len = selected.length;
				// Chosen paths are joined in grid order, each followed by "|". Selecting positions
				// 0 and 2 of /a.jpg, /b.jpg, /c.jpg gives "/a.jpg|/c.jpg|", trailing separator
				// included.
				String selectedPaths = "";
				int selectedCount = 0;
				for (int i = 0; i < len; i++) {
					if (selected[i]) {
						selectedCount++;
						selectedPaths = selectedPaths + paths[i] + "|";
					}
				}
				if (selectedCount == 0) {
					Toast.makeText(getApplicationContext(), "Please select at least one image", Toast.LENGTH_LONG).show();
				} else {
					Intent i = new Intent();
					i.putExtra("data", selectedPaths);

					setResult(Activity.RESULT_OK, i);

					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Reports a cancel so the caller can tell backing out apart from a selection.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Starts one background load per call. The task is kept in the view's tag so a reused cell can
	 * cancel it, and a cancelled task recycles the bitmap it produced instead of showing it.
	 */
	private void loadThumbnail(final ImageView view, final int imageId) {
		AsyncTask<Void, Integer, Bitmap> task = new AsyncTask<Void, Integer, Bitmap>() {
			
			protected Bitmap loadBitmap(Void... params) {
				return MediaManager.getInstance().getRotatedThumbnail(CustomPhotoGalleryActivity.this.getApplicationContext().getContentResolver(), imageId);
			}
			
			protected void showBitmap(Bitmap bitmap) {
				super.onPostExecute(bitmap);
		        view.setImageBitmap(bitmap);
			}
			
			protected void recycleBitmap(Bitmap bitmap) {
				// The instanceof test also filters out a null result.
				if (bitmap instanceof Bitmap) {
		            bitmap.recycle();
		        }
			}
			
			@Override
		    protected Bitmap doInBackground(Void... params) {
				return loadBitmap(params);
		    }
			
			@Override
			protected void onCancelled(Bitmap bitmap) {
		        recycleBitmap(bitmap);
		    }

            @Override
			protected void onPostExecute(Bitmap bitmap) {
				showBitmap(bitmap);
			}
		};
		view.setTag(task);
		task.execute();
	}
	
	public class GalleryAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public GalleryAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * One cell per MediaStore row read in onCreate.
		 */
		public int getCount() {
			return count;
		}

		/**
		 * Items are identified only by position, and the arrays hold the data.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A recycled cell first has its pending load cancelled and its bitmap recycled by
			// reset.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.custom_gallery_item, null);
				holder.thumb = (ImageView) convertView.findViewById(R.id.imgThumb);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkImage);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.reset();
			}
			// The position is stored as the view id, and both listeners read it back from the
			// checkbox to index selected.
			holder.checkBox.setId(position);
			holder.thumb.setId(position);
			// Sets the box from the array rather than from its own toggled state, so the box and
			// selected stay in step whichever of the two views is tapped.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					if (selected[id]) {
						cb.setChecked(false);
						selected[id] = false;
					} else {
						cb.setChecked(true);
						selected[id] = true;
					}
				}
			});
			holder.thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = holder.checkBox;
					int id = cb.getId();
					if (selected[id]) {
						cb.setChecked(false);
						selected[id] = false;
					} else {
						cb.setChecked(true);
						selected[id] = true;
					}

				}
			});
			// Load failures are swallowed, leaving the cell blank.
			try {
				loadThumbnail(holder.thumb, imageIds[position]);
			} catch (Throwable e) {
			}
			// Restores the stored choice, since a reused cell may still show another position's
			// check.
			holder.checkBox.setChecked(selected[position]);
			holder.position = position;
			return convertView;
		}

	}

	/**
	 * Cached child views of one grid cell, kept in the cell's tag.
	 */
	class ViewHolder {
		ImageView thumb;
		CheckBox checkBox;
		int position;

		public void reset() {
			// cancel(true) means the stale task's onPostExecute won't run, so a load for an
			// earlier position cannot set its bitmap on this reused view.
			if (thumb.getTag() instanceof AsyncTask) {
				((AsyncTask)thumb.getTag()).cancel(true);
				thumb.setTag(null);
			}
			if (thumb.getDrawable() instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();

				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			// Clears the view so it no longer refers to the bitmap just recycled.
			thumb.setImageBitmap(null);
		}
	}
}
