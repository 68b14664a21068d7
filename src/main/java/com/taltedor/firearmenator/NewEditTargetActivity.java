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
import unnamed.DeviceProfile;
import unnamed.GunDatabase2;
import unnamed.RangeShot;
import unnamed.ShotRepository;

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
	 * Spinner adapter for use in lists of {@link DeviceProfile}s. Saved targets can
	 * choose from all {@link DeviceProfile}s, new targets only from the unsold ones.
	 * 
	 */
	class GunSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
	{
		private List<DeviceProfile> guns;

		/**
		 * Constructs the list of Guns to be used in the dropdown and prepends a
		 * blank placeholder. If targetId names a saved target, all Guns are listed,
		 * otherwise only the unsold ones.
		 */
		GunSpinnerAdapter(String targetId)
		{
			if (targetId != null && !targetId.isEmpty() && ShotRepository.getInstance().findById(targetId) != null)
			{
				guns = GunDatabase2.getInstance().getAll();
			}
			else
			{
				guns = GunDatabase2.getInstance().getUnsold();
			}

			// Position 0 is always this placeholder, so the list is never empty and
			// getSelectedItem() always returns a DeviceProfile. AmmoSpinnerAdapter recognises it by the
			// single-space brand, so the two must agree. The repository list is changed in place
			// and has to be mutable.
			DeviceProfile blank = new DeviceProfile();
			blank.setBrand(" ");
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
			// Ids are positions, so they shift whenever the list is rebuilt.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// BaseAdapter uses getView for dropdown rows too, so both look the same.
			TextView view = new TextView(getBaseContext());
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					AppPreferences.getThemeDimensionPixelSize(getBaseContext(), R.attr.font_medium));
			view.setTextColor(Color.BLACK);
			view.setPadding(10, 15, 5, 15);
			view.setText(GunDatabase2.getDisplayName((DeviceProfile)getItem(position)));
			return view;
		}
	}

	/**
	 * Spinner adapter for lists of {@link Ammo}, filtered by the
	 * selected {@link DeviceProfile}.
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
		AmmoSpinnerAdapter(DeviceProfile g)
		{
			if (g != null && !" ".equals(g.getBrand()))
			{
				ammo = AmmoStore.getInstance().findByCalibers(g.getLabel(), g.getDescription());
			}
			else
			{
				ammo = AmmoStore.getInstance().getAll();
			}

			// Same placeholder rule as the gun list: position 0 is blank, so the spinner is never
			// empty.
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
	 * -1 means no gun has been saved from this instance yet. It is set on save and used as the
	 * default for new targets.
	 */
	int lastGunPosition = -1;
	int lastAmmoPosition = -1;

	/**
	 * Grades a shot by a box of xStd by yStd around (xCenter, yCenter) and the distance to
	 * point. PERFECT needs the point inside the box, under 25 away and both spreads under 20.
	 * Under 45 away is PRETTY_GOOD, and anything further is graded by direction.
	 */
	private RangeShot.ShotFeedback classifyShot(int xCenter, int yCenter, int xStd, int yStd, Point point, RangeShot.Hand hand)
	{
		RangeShot.ShotFeedback fb = RangeShot.ShotFeedback.BLANK;
		Rect shotGroup = new Rect();
		Point groupCenter = new Point(xCenter, yCenter);

		// Halves use integer division, so xStd 15 gives ±7. Rect.contains excludes right and
		// bottom, and an empty rect contains nothing, so spreads of 0 or 1 never give PERFECT.
		// Example: center (100,100) with spreads of 10 gives a box of 95..105. A point at
		// (100,130) is 30 away and outside the box, so it gets PRETTY_GOOD.
		shotGroup.set(xCenter - (xStd / 2), yCenter - (yStd / 2), xCenter + (xStd / 2), yCenter + (yStd / 2));
		float angle = angleBetween(groupCenter, point);

		if (shotGroup.contains(point.x, point.y) && distanceBetween(groupCenter, point) < 25.0 && xStd < 20 && yStd < 20)
		{
			fb = RangeShot.ShotFeedback.PERFECT;
		}
		else if (distanceBetween(groupCenter, point) < 45.0)
		{
			fb = RangeShot.ShotFeedback.PRETTY_GOOD;
		}
		else
		{
			fb = classifyAngle(angle, hand);
		}

		return fb;
	}

	/**
	 * Left hands get the mirrored angle, so 90 becomes 270, and a null hand counts as right.
	 * Shared bounds such as 55 go to the earlier band because the checks run in order. An angle of
	 * exactly 0 for the right hand matches no band and returns BLANK.
	 */
	private RangeShot.ShotFeedback classifyAngle(float angle, RangeShot.Hand hand)
	{
		if (hand != null && hand == RangeShot.Hand.LEFT)
		{
			angle = 360 - angle;
		}
		if ((angle > 0.0f && angle < 15.0f) || (angle > 335.0f && angle <= 360.0f))
		{
			return RangeShot.ShotFeedback.BREAKING_WRIST_DOWN_OR_DROOPING_HEAD;
		}
		if (angle >= 15.0f && angle <= 55.0f)
		{
			return RangeShot.ShotFeedback.TIGHTENING_GRIP;
		}
		if (angle >= 55.0f && angle <= 105.0f)
		{
			return RangeShot.ShotFeedback.THUMBING_OR_TOO_MUCH_TRIGGER_FINGER;
		}
		if (angle >= 105.0f && angle <= 150.0f)
		{
			return RangeShot.ShotFeedback.HEELING;
		}
		if (angle >= 150.0f && angle <= 195.0f)
		{
			return RangeShot.ShotFeedback.BREAKING_WRIST_UP;
		}
		if (angle >= 195.0f && angle <= 240.0f)
		{
			return RangeShot.ShotFeedback.PUSHING;
		}
		if (angle >= 240.0f && angle <= 285.0f)
		{
			return RangeShot.ShotFeedback.TOO_LITTLE_TRIGGER_FINGER;
		}
		if (angle >= 285.0f && angle <= 300.0f)
		{
			return RangeShot.ShotFeedback.TIGHTENING_FINGERS;
		}
		if (angle >= 300.0f && angle <= 335.0f)
		{
			return RangeShot.ShotFeedback.JERKING;
		}
		return RangeShot.ShotFeedback.BLANK;
	}

	/**
	 * Selects the target's ammunition in the spinner; returns false if it is
	 * not listed
	 */
	private boolean selectAmmoInSpinner(RangeShot target, Spinner s)
	{
		// The ammunition id is compared with getConditions(), where saveForm stores it.
		for (int i = 0; i < s.getCount(); ++i)
		{
			Object obj = s.getItemAtPosition(i);
			if (obj instanceof Ammo)
			{
				String id = ((Ammo)obj).getId();
				if (id != null && id.equals(target.getConditions()))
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
		// A null or empty id leaves every field untouched.
		if (targetId != null && !targetId.isEmpty())
		{
			final RangeShot target = ShotRepository.getInstance().findById(targetId);
			setItemId(targetId);

			if (target != null)
			{
				// These pairs must mirror saveForm: max_score holds hits, distance holds
				// shot count, target_notes holds location, rounds_fired holds misses, and the gun
				// is matched by device id against the comment.
				setDateMillisById(R.id.date_target_shot, target.getTimestamp());
				setTextById(R.id.score, String.valueOf(target.getScore()));
				setTextById(R.id.max_score, String.valueOf(target.getHits()));
				setTextById(R.id.distance, String.valueOf(target.getShotCount()));
				setTextById(R.id.target_notes, target.getLocation());
				setTextById(R.id.rounds_fired, String.valueOf(target.getMisses()));

				Spinner guns = (Spinner)findViewById(R.id.gun);
				for (int i = 0; i < guns.getCount(); ++i)
				{
					Object obj = guns.getItemAtPosition(i);
					if (obj instanceof DeviceProfile)
					{
						String gunId = ((DeviceProfile)obj).getDeviceId();
						if (gunId != null && gunId.equals(target.getComment()))
						{
							guns.setSelection(i);
							break;
						}
					}
				}

				Spinner ammo = (Spinner)findViewById(R.id.ammunition_used);
				// If the saved ammunition is not in the current list, the unfiltered list is put
				// in and the search repeated.
				if (!selectAmmoInSpinner(target, ammo))
				{
					AmmoSpinnerAdapter adapter = new AmmoSpinnerAdapter(null);
					ammo.setAdapter(adapter);
					selectAmmoInSpinner(target, ammo);
				}
				((Spinner)findViewById(R.id.feet_meters_id)).setSelection(target.getUnit().ordinal());
				((Spinner)findViewById(R.id.hand_used)).setSelection(target.getHand().ordinal());
				((Spinner)findViewById(R.id.analysis_result)).setSelection(target.getFeedback().ordinal());
			}
			else
			// If it's a new target
			{
				boolean leftHanded = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hand_preference", false);

				Spinner s = (Spinner)findViewById(R.id.hand_used);
				// A true preference selects the left hand.
				RangeShot.Hand hand = leftHanded ? RangeShot.Hand.LEFT : RangeShot.Hand.RIGHT;

				s.setSelection(hand.ordinal());

				setDateMillisById(R.id.date_target_shot, Calendar.getInstance().getTimeInMillis());

				s = (Spinner)findViewById(R.id.gun);
				// More than one entry means at least one real gun after the placeholder. The last
				// saved position wins, otherwise the first real gun.
				if (s.getCount() > 1)
				{

					if (lastGunPosition > -1)
						s.setSelection(lastGunPosition);
					else
						s.setSelection(1);

				}

				RangeShot.ShotFeedback result = null;

				// Only these four extras are checked. GROUPINGCENTERX and GROUPINGCENTERY are
				// unboxed directly and must come with them.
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
					// The grouping center is passed as the box center and the bullseye as the
					// point. The box therefore spans the group's spread, and the angle runs
					// between group and bullseye.
					result = classifyShot(groupCenter.x, groupCenter.y, dStd.x, dStd.y, bullseye, hand);
				}

				if (result != null)
				{
					s = (Spinner)findViewById(R.id.analysis_result);
					s.setSelection(result.ordinal());
				}

				// getInt gives 0 when ROUNDS is absent.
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
			final RangeShot target = new RangeShot();
			// A null or empty id gets a fresh UUID, so a target is never saved without a name.
			target.setName(getCurrentItemId() == null || getCurrentItemId().isEmpty() ? UUID.randomUUID().toString() : getCurrentItemId());
			target.setTag((String)getIntent().getExtras().get("RANGE_ID"));
			Spinner gun = (Spinner)findViewById(R.id.gun);
			// The placeholder keeps the list non-empty, so this is never null.
			final DeviceProfile selectedGun = (DeviceProfile)gun.getSelectedItem();
			lastGunPosition = gun.getSelectedItemPosition();

			target.setComment(selectedGun.getDeviceId());
			Spinner ammo = (Spinner)findViewById(R.id.ammunition_used);
			final Ammo selectedAmmo = (Ammo)ammo.getSelectedItem();
			lastAmmoPosition = ammo.getSelectedItemPosition();
			target.setConditions(selectedAmmo.getId());

			target.setTimestamp(getDateMillisById(R.id.date_target_shot));
			target.setLocation(getTextById(R.id.target_notes));
			Spinner s = (Spinner)findViewById(R.id.feet_meters_id);
			// Relies on spinner position equalling enum ordinal.
			target.setUnit(RangeShot.DistanceUnit.values()[s.getSelectedItemPosition()]);

			s = (Spinner)findViewById(R.id.hand_used);
			target.setHand(RangeShot.Hand.values()[s.getSelectedItemPosition()]);

			s = (Spinner)findViewById(R.id.analysis_result);
			target.setFeedback(RangeShot.ShotFeedback.values()[s.getSelectedItemPosition()]);

			
			try
			{
				// Empty, null or non-numeric text is stored as 0, since parseInt throws
				// NumberFormatException for each of them.
				target.setMisses(Integer.parseInt(getTextById(R.id.rounds_fired)));
			}
			catch (NumberFormatException e)
			{
				target.setMisses(0);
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
				target.setHits(Integer.parseInt(getTextById(R.id.max_score)));
			}
			catch (NumberFormatException e)
			{
				target.setHits(0);
			}

			try
			{
				target.setShotCount(Integer.parseInt(getTextById(R.id.distance)));
			}
			catch (NumberFormatException e)
			{
				target.setShotCount(0);
			}			

			final SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
			// Both options count as on when the user has never set them.
			boolean decrementAmmoPref = pm.getBoolean("ammo_decremenent_preference", true);
			boolean recordRoundsFiredPref = pm.getBoolean("gun_increment_rounds_fired_preference", true);

			ShotRepository.getInstance().save(target, decrementAmmoPref, recordRoundsFiredPref);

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
		// Read before the adapters are built, because GunSpinnerAdapter uses it to choose between
		// all guns and only unsold ones.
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
				final DeviceProfile selectedGun = (DeviceProfile)parent.getItemAtPosition(pos);
				final Spinner sp = (Spinner)findViewById(R.id.ammunition_used);
				// Read before setAdapter replaces the list. If the same ammunition is in the new
				// list it is reselected; otherwise the new adapter's first entry stays selected.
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
		// Starts with all ammunition so the gun listener finds a selected Ammunition when it first
		// fires.
		s.setAdapter(new AmmoSpinnerAdapter(null));

		s = (Spinner)findViewById(R.id.feet_meters_id);
		s.setAdapter(new ArrayAdapter<RangeShot.DistanceUnit>(this, R.layout.list_item, RangeShot.DistanceUnit.values()));

		s = (Spinner)findViewById(R.id.hand_used);
		s.setAdapter(new ArrayAdapter<RangeShot.Hand>(this, R.layout.list_item, RangeShot.Hand.values()));

		s = (Spinner)findViewById(R.id.analysis_result);
		s.setAdapter(new ArrayAdapter<RangeShot.ShotFeedback>(this, R.layout.list_item, RangeShot.ShotFeedback.values()));

		// Runs last because it selects positions in the adapters set above.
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
		// Squares are taken as int before sqrt. For example, (0,0) to (3,4) gives 5.
		return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
	}

	public float angleBetween(Point c, Point p2)
	{
		// atan2 takes the x difference first, so 0 degrees means p2 is straight above c (screen y
		// grows downward) and 90 means p2 is to its left. Example: c (100,100) with p2 (140,100)
		// gives -90, which is shifted to 270, so results fall in [0, 360).
		float a = (float)Math.toDegrees(Math.atan2(c.x - p2.x, c.y - p2.y));

		if (a < 0.0f)
		{
			a = a + 360.0f;
		}
		return a;
	}
}
