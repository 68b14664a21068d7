/*
 * Edits one target record: the gun and ammunition used, date, score, distance, hand, rounds fired
 * and a shot-feedback grade. onCreate builds every spinner adapter before loadTargetData runs,
 * because loading selects spinner positions by enum ordinal and by matching gun and ammo ids. A
 * target found by its "ID" extra is loaded as saved. Otherwise defaults are filled in, and when
 * the intent carries group-centre, spread and bullseye coordinates, classifyShot proposes a
 * feedback grade. Choosing a gun rebuilds the ammunition list for that gun's calibers, and
 * saveForm turns spinner positions back into enums and ids and saves through TargetRepository.
 */
package com.taltedor.firearmenator;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import unnamed.AppPreferences;
import unnamed.Ammo;
import unnamed.AmmoStore;
import unnamed.Gun;
import unnamed.GunRepository;
import unnamed.Target;
import unnamed.TargetRepository;

/**
 * An activity which deals with target sessions.
 * 
 */
public class NewEditTargetActivity extends AbstractFragmentActivity
{

	@Override
	protected String getOwnerId()
	{
		return "target_table";
	}

	/**
	 * Spinner adapter for use in lists of {@link Gun}s. Saved targets can
	 * choose from all {@link Gun}s, new targets only from the unsold ones.
	 * 
	 */
	class GunSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
	{
		private List<Gun> guns;

		/**
		 * Constructs the list of Guns to be used in the dropdown and prepends a
		 * blank placeholder. If targetId names a saved target, all Guns are listed,
		 * otherwise only the unsold ones.
		 */
		GunSpinnerAdapter(String targetId)
		{
			if (targetId != null && !targetId.isEmpty() && TargetRepository.getInstance().findById(targetId) != null)
			{
				guns = GunRepository.getInstance().getAll();
			}
			else
			{
				guns = GunRepository.getInstance().getUnsold();
			}

			// Position 0 is always this placeholder, so the list is never empty and
			// getSelectedItem() always returns a Gun. AmmoSpinnerAdapter recognises it by the
			// single-space name, so the two must agree. The repository list is changed in place
			// and has to be mutable.
			Gun blank = new Gun();
			blank.setName(" ");
			guns.add(0, blank);
		}

		@Override
		public int getCount()
		{
			return guns.size();
		}

		@Override
		public Object getItem(int position)
		{
			return guns.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new TextView is built on every call and convertView is never reused. The same view
			// serves both the closed spinner and its dropdown, because getDropDownView is not
			// overridden.
			TextView view = new TextView(getBaseContext());
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					AppPreferences.getThemeDimensionPixelSize(getBaseContext(), R.attr.font_medium));
			view.setTextColor(Color.BLACK);
			view.setPadding(10, 15, 5, 15);
			view.setText(GunRepository.getDisplayName((Gun)getItem(position)));
			return view;
		}
	}

	/**
	 * Spinner adapter for lists of {@link Ammo}, filtered by the
	 * selected {@link Gun}.
	 * 
	 */
	class AmmoSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
	{
		private List<Ammo> ammo;

		/**
		 * Constructs the list of ammo to be used in the dropdown and prepends a
		 * blank placeholder. If the gun is null or the placeholder, all ammo is
		 * listed, otherwise only ammo matching the gun's calibers.
		 */
		AmmoSpinnerAdapter(Gun g)
		{
			if (g != null && !" ".equals(g.getName()))
			{
				ammo = AmmoStore.getInstance().findByCalibers(g.getCaliber(), g.getSecondaryCaliber());
			}
			else
			{
				ammo = AmmoStore.getInstance().getAll();
			}

			// The placeholder shows a blank caliber and bullet type. As with the gun list, the
			// store's returned list is changed in place and has to be mutable.
			Ammo blank = new Ammo();
			blank.setCaliber(" ");
			blank.setBulletType(" ");
			ammo.add(0, blank);
		}

		@Override
		public int getCount()
		{
			return ammo.size();
		}

		@Override
		public Object getItem(int position)
		{
			return ammo.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = new TextView(getBaseContext());
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					AppPreferences.getThemeDimensionPixelSize(getBaseContext(), R.attr.font_medium));
			view.setTextColor(Color.BLACK);
			view.setPadding(10, 15, 5, 15);
			view.setText(AmmoStore.getDisplayName((Ammo)getItem(position)));
			return view;
		}
	}

	/**
	 * Set by saveForm. lastGunPosition is read only when a new target is loaded, where -1 means
	 * there was no earlier choice.
	 */
	int lastGunPosition = -1;
	int lastAmmoPosition = -1;

	/**
	 * Grades a shot by a box of xStd by yStd around (xCenter, yCenter) and the distance to
	 * point. PERFECT needs the point inside the box, under 25 away and both spreads under 20.
	 * Under 45 away is PRETTY_GOOD, and anything further is graded by direction.
	 */
	private Target.ShotFeedback classifyShot(int xCenter, int yCenter, int xStd, int yStd, Point point, Target.Hand hand)
	{
		Target.ShotFeedback fb = Target.ShotFeedback.BLANK;
		Rect shotGroup = new Rect();
		Point groupCenter = new Point(xCenter, yCenter);

		// Example: centre (100,100) with spreads 10 and 10 gives a box from 95 to 105 on both
		// axes; halves use integer division, so a spread of 11 also gives 5. Point (103,104) is
		// inside the box and 5 away, so it is PERFECT. Point (130,100) is 30 away, so it is
		// PRETTY_GOOD. Point (200,100) is 100 away at 270 degrees, which classifyAngle grades as
		// TOO_LITTLE_TRIGGER_FINGER for the right hand.
		shotGroup.set(xCenter - (xStd / 2), yCenter - (yStd / 2), xCenter + (xStd / 2), yCenter + (yStd / 2));
		float angle = angleBetween(groupCenter, point);

		// Rect.contains counts the left and top edges but not the right and bottom ones.
		if (shotGroup.contains(point.x, point.y) && distanceBetween(groupCenter, point) < 25.0 && xStd < 20 && yStd < 20)
		{
			fb = Target.ShotFeedback.PERFECT;
		}
		else if (distanceBetween(groupCenter, point) < 45.0)
		{
			fb = Target.ShotFeedback.PRETTY_GOOD;
		}
		else
		{
			fb = classifyAngle(angle, hand);
		}

		return fb;
	}

	private Target.ShotFeedback classifyAngle(float angle, Target.Hand hand)
	{
		// A null hand is graded as right-handed. A left hand mirrors the angle, so 90 becomes 270.
		// The bands are tested in order, so a shared boundary such as 55 falls into the earlier
		// band.
		if (hand != null && hand == Target.Hand.LEFT)
		{
			angle = 360 - angle;
		}
		// This band wraps around 0 degrees; a left-hand mirror of 0 gives 360, which it includes.
		if ((angle > 0.0f && angle < 15.0f) || (angle > 335.0f && angle <= 360.0f))
		{
			return Target.ShotFeedback.BREAKING_WRIST_DOWN_OR_DROOPING_HEAD;
		}
		if (angle >= 15.0f && angle <= 55.0f)
		{
			return Target.ShotFeedback.TIGHTENING_GRIP;
		}
		if (angle >= 55.0f && angle <= 105.0f)
		{
			return Target.ShotFeedback.THUMBING_OR_TOO_MUCH_TRIGGER_FINGER;
		}
		if (angle >= 105.0f && angle <= 150.0f)
		{
			return Target.ShotFeedback.HEELING;
		}
		if (angle >= 150.0f && angle <= 195.0f)
		{
			return Target.ShotFeedback.BREAKING_WRIST_UP;
		}
		if (angle >= 195.0f && angle <= 240.0f)
		{
			return Target.ShotFeedback.PUSHING;
		}
		if (angle >= 240.0f && angle <= 285.0f)
		{
			return Target.ShotFeedback.TOO_LITTLE_TRIGGER_FINGER;
		}
		if (angle >= 285.0f && angle <= 300.0f)
		{
			return Target.ShotFeedback.TIGHTENING_FINGERS;
		}
		if (angle >= 300.0f && angle <= 335.0f)
		{
			return Target.ShotFeedback.JERKING;
		}
		return Target.ShotFeedback.BLANK;
	}

	/**
	 * Selects the target's ammunition in the spinner; returns false if it is
	 * not listed
	 */
	private boolean selectAmmoInSpinner(Target target, Spinner s)
	{
		// The ammunition id is compared with getAmmoId(), where saveForm stores it.
		for (int i = 0; i < s.getCount(); ++i)
		{
			Object obj = s.getItemAtPosition(i);
			if (obj instanceof Ammo)
			{
				String id = ((Ammo)obj).getId();
				if (id != null && id.equals(target.getAmmoId()))
				{
					s.setSelection(i);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Loads the target with the given id into the fields, or fills in defaults
	 * if it is a new target
	 */
	private void loadTargetData(String targetId)
	{
		// A null or empty id leaves every field at its adapter default, sets no current id and
		// skips reloadImages.
		if (targetId != null && !targetId.isEmpty())
		{
			final Target target = TargetRepository.getInstance().findById(targetId);
			// The id is kept as current even when no target exists yet, so saveForm stores the new
			// target under the id it was launched with, such as the UUID from
			// NewEditRangeSessionActivity.
			setItemId(targetId);

			if (target != null)
			{
				// These pairs must mirror saveForm.
				setDateMillisById(R.id.date_target_shot, target.getDate());
				setTextById(R.id.score, String.valueOf(target.getScore()));
				setTextById(R.id.max_score, String.valueOf(target.getMaxScore()));
				setTextById(R.id.distance, String.valueOf(target.getDistance()));
				setTextById(R.id.target_notes, target.getNotes());
				setTextById(R.id.rounds_fired, String.valueOf(target.getRoundsFired()));

				// If no gun matches, the gun spinner keeps its current selection.
				Spinner guns = (Spinner)findViewById(R.id.gun);
				for (int i = 0; i < guns.getCount(); ++i)
				{
					Object obj = guns.getItemAtPosition(i);
					if (obj instanceof Gun)
					{
						String gunId = ((Gun)obj).getId();
						if (gunId != null && gunId.equals(target.getGunId()))
						{
							guns.setSelection(i);
							break;
						}
					}
				}

				Spinner ammo = (Spinner)findViewById(R.id.ammunition_used);
				// If the current ammo list, which may be filtered by a gun's calibers, lacks the
				// target's ammo, the spinner is reset to the full list and searched again. If that
				// also fails, the placeholder at position 0 stays selected.
				if (!selectAmmoInSpinner(target, ammo))
				{
					AmmoSpinnerAdapter adapter = new AmmoSpinnerAdapter(null);
					ammo.setAdapter(adapter);
					selectAmmoInSpinner(target, ammo);
				}
				((Spinner)findViewById(R.id.feet_meters_id)).setSelection(target.getDistanceUnits().ordinal());
				((Spinner)findViewById(R.id.hand_used)).setSelection(target.getHand().ordinal());
				((Spinner)findViewById(R.id.analysis_result)).setSelection(target.getFeedback().ordinal());
			}
			else
			// If it's a new target
			{
				// The hand default comes from the "hand_preference" setting and is also passed to
				// classifyShot, so a left-handed default mirrors the suggested grade.
				boolean leftHanded = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hand_preference", false);

				Spinner s = (Spinner)findViewById(R.id.hand_used);
				Target.Hand hand = leftHanded ? Target.Hand.LEFT : Target.Hand.RIGHT;

				s.setSelection(hand.ordinal());

				setDateMillisById(R.id.date_target_shot, Calendar.getInstance().getTimeInMillis());

				s = (Spinner)findViewById(R.id.gun);
				// A count of 1 means only the placeholder is listed. With real guns, the last
				// saved position is chosen, or else position 1, the first real gun.
				if (s.getCount() > 1)
				{

					if (lastGunPosition > -1)
						s.setSelection(lastGunPosition);
					else
						s.setSelection(1);

				}

				Target.ShotFeedback result = null;

				// The spread box is centred on the GROUPINGCENTER pair, and the CENTER pair is the
				// point being graded. The feedback therefore describes where the bullseye lies
				// seen from the group centre.
				if (getIntent().getExtras().get("CENTERX") != null && getIntent().getExtras().get("CENTERY") != null
						&& getIntent().getExtras().get("STDX") != null && getIntent().getExtras().get("STDY") != null)
				{
					Point bullseye = new Point();
					bullseye.x = (Integer)getIntent().getExtras().get("CENTERX");
					bullseye.y = (Integer)getIntent().getExtras().get("CENTERY");
					Point dStd = new Point();
					dStd.x = (Integer)getIntent().getExtras().get("STDX");
					dStd.y = (Integer)getIntent().getExtras().get("STDY");
					Point groupCenter = new Point();
					groupCenter.x = (Integer)getIntent().getExtras().get("GROUPINGCENTERX");
					groupCenter.y = (Integer)getIntent().getExtras().get("GROUPINGCENTERY");
					result = classifyShot(groupCenter.x, groupCenter.y, dStd.x, dStd.y, bullseye, hand);
				}

				if (result != null)
				{
					s = (Spinner)findViewById(R.id.analysis_result);
					s.setSelection(result.ordinal());
				}

				// Bundle.getInt returns 0 when "ROUNDS" is absent, so such a new target starts at
				// 0 rounds.
				setTextById(R.id.rounds_fired, String.valueOf(getIntent().getExtras().getInt("ROUNDS")));
			}

			reloadImages();
		}
	}

	/**
	 * Validates the target data; currently always passes
	 */
	private boolean isTargetValid()
	{
		return true;
	}

	/**
	 * Saves the fields of the current target
	 */
	@Override
	protected void saveForm()
	{
		if (isTargetValid())
		{
			final Target target = new Target();
			target.setId(getCurrentItemId() == null || getCurrentItemId().isEmpty() ? UUID.randomUUID().toString() : getCurrentItemId());
			target.setRangeId((String)getIntent().getExtras().get("RANGE_ID"));
			Spinner gun = (Spinner)findViewById(R.id.gun);
			// Both spinners always hold at least the placeholder, so the selected item is a Gun or
			// an Ammo. Choosing the placeholder saves the placeholder's id as the gun or ammo id.
			final Gun selectedGun = (Gun)gun.getSelectedItem();
			lastGunPosition = gun.getSelectedItemPosition();

			target.setGunId(selectedGun.getId());
			Spinner ammo = (Spinner)findViewById(R.id.ammunition_used);
			final Ammo selectedAmmo = (Ammo)ammo.getSelectedItem();
			lastAmmoPosition = ammo.getSelectedItemPosition();
			target.setAmmoId(selectedAmmo.getId());

			target.setDate(getDateMillisById(R.id.date_target_shot));
			target.setNotes(getTextById(R.id.target_notes));
			Spinner s = (Spinner)findViewById(R.id.feet_meters_id);
			target.setDistanceUnits(Target.DistanceUnit.values()[s.getSelectedItemPosition()]);

			s = (Spinner)findViewById(R.id.hand_used);
			target.setHand(Target.Hand.values()[s.getSelectedItemPosition()]);

			s = (Spinner)findViewById(R.id.analysis_result);
			target.setFeedback(Target.ShotFeedback.values()[s.getSelectedItemPosition()]);

			
			try
			{
				// Each numeric field falls back to 0 on text that Integer.parseInt rejects, such
				// as "" or "12.5". Values past the int range, like "3000000000", also become 0.
				target.setRoundsFired(Integer.parseInt(getTextById(R.id.rounds_fired)));
			}
			catch (NumberFormatException e)
			{
				target.setRoundsFired(0);
			}

			try
			{
				target.setScore(Integer.parseInt(getTextById(R.id.score)));
			}
			catch (NumberFormatException e)
			{
				target.setScore(0);
			}

			try
			{
				target.setMaxScore(Integer.parseInt(getTextById(R.id.max_score)));
			}
			catch (NumberFormatException e)
			{
				target.setMaxScore(0);
			}

			try
			{
				target.setDistance(Integer.parseInt(getTextById(R.id.distance)));
			}
			catch (NumberFormatException e)
			{
				target.setDistance(0);
			}			

			final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
			// Both flags default to true when never set and are passed unchanged to
			// TargetRepository.save.
			boolean decrementAmmoPref = pm.getBoolean("ammo_decremenent_preference", true);
			boolean recordRoundsFiredPref = pm.getBoolean("gun_increment_rounds_fired_preference", true);

			TargetRepository.getInstance().save(target, decrementAmmoPref, recordRoundsFiredPref);

			setItemId(null);

			setResult(RESULT_OK, getIntent());
			finish();
		}
		else
		{
			Toast.makeText(getApplicationContext(), R.string.warning_invalid_target_data, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean allowsMultiplePhotos()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!super.isUnlocked()) return;
		final String targetId = (String)getIntent().getExtras().get("ID");

		getTheme().applyStyle(AppPreferences.getTextSize(this).getStyleResId(), true);
		setContentView(R.layout.target_edit_view);
		if (getActionBar() != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Spinner s = (Spinner)findViewById(R.id.gun);
		s.setAdapter(new GunSpinnerAdapter(targetId));
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id)
			{
				// Each gun choice rebuilds the ammunition list for that gun and reselects the
				// earlier ammo by id if it is still listed. Otherwise the new list's placeholder
				// stays selected. Picking the gun placeholder lists all ammo.
				final Gun selectedGun = (Gun)parent.getItemAtPosition(pos);
				final Spinner sp = (Spinner)findViewById(R.id.ammunition_used);
				final Ammo previousAmmo = (Ammo)sp.getSelectedItem();
				AmmoSpinnerAdapter adapter = new AmmoSpinnerAdapter(selectedGun);
				sp.setAdapter(adapter);

				for (int i = 0; i < sp.getCount(); ++i)
				{
					Object obj = sp.getItemAtPosition(i);
					if (obj instanceof Ammo)
					{
						String ammoId = ((Ammo)obj).getId();
						if (ammoId != null && ammoId.equals(previousAmmo.getId()))
						{
							sp.setSelection(i);
							return;
						}
					}
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
				final Spinner sp = (Spinner)findViewById(R.id.ammunition_used);
				AmmoSpinnerAdapter adapter = new AmmoSpinnerAdapter(null);
				sp.setAdapter(adapter);
			}
		});

		s = (Spinner)findViewById(R.id.ammunition_used);
		// Starts unfiltered; the gun listener narrows the list once a gun is reported as selected.
		s.setAdapter(new AmmoSpinnerAdapter(null));

		s = (Spinner)findViewById(R.id.feet_meters_id);
		s.setAdapter(new ArrayAdapter<Target.DistanceUnit>(this, R.layout.list_item, Target.DistanceUnit.values()));

		s = (Spinner)findViewById(R.id.hand_used);
		s.setAdapter(new ArrayAdapter<Target.Hand>(this, R.layout.list_item, Target.Hand.values()));

		s = (Spinner)findViewById(R.id.analysis_result);
		s.setAdapter(new ArrayAdapter<Target.ShotFeedback>(this, R.layout.list_item, Target.ShotFeedback.values()));

		loadTargetData(targetId);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.target_analysis_edit, menu);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
			// finish() only schedules the close, so the item still reaches the superclass handler.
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
			case R.id.action_done:
				setResult(RESULT_OK, getIntent());
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public double distanceBetween(Point p1, Point p2)
	{
		// Euclidean distance in the points' own units; (0,0) to (3,4) gives 5.
		return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
	}

	public float angleBetween(Point c, Point p2)
	{
		// atan2 takes the x difference first. With c at (0,0), p2 at (0,-10) gives 0, (-10,0)
		// gives 90, (0,10) gives 180, and (10,0) gives -90, which is shifted to 270. The result
		// always lies from 0 up to but not including 360.
		float a = (float)Math.toDegrees(Math.atan2(c.x - p2.x, c.y - p2.y));

		if (a < 0.0f)
		{
			a = a + 360.0f;
		}
		return a;
	}
}
