package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The target_table table, one row per target shot at a range session, and the round counts taken
 * from it.
 */
public class ShotRepository {

    private static ShotRepository instance;

    public static synchronized ShotRepository getInstance() {
        if (instance == null) {
            instance = new ShotRepository();
        }
        return instance;
    }

    private ShotRepository() {
    }

    public enum SortKey implements SortOption {
        DB_ORDER
    }

    private List<RangeShot> query(String selection, String[] args) {
        final List<RangeShot> list = new ArrayList<RangeShot>();
        final Cursor c = GunDatabase.getInstance().openReadable().query("target_table", null,
                selection, args, null, null, null, null);
        try {
            while (c.moveToNext()) {
                final RangeShot shot = new RangeShot();
                shot.setName(c.getString(c.getColumnIndex("_id")));
                shot.setTag(c.getString(c.getColumnIndex("range_id")));
                shot.setComment(c.getString(c.getColumnIndex("gun")));
                shot.setConditions(c.getString(c.getColumnIndex("ammo_used_id")));
                shot.setTimestamp(c.getLong(c.getColumnIndex("date")));
                shot.setLocation(c.getString(c.getColumnIndex("notes")));
                shot.setUnit(RangeShot.DistanceUnit.values()[c.getInt(c.getColumnIndex("units"))]);
                shot.setHand(RangeShot.Hand.values()[c.getInt(c.getColumnIndex("hand"))]);
                shot.setFeedback(RangeShot.ShotFeedback.values()[c.getInt(c.getColumnIndex("analysis"))]);
                shot.setMisses(c.getInt(c.getColumnIndex("rounds_fired")));
                shot.setScore(c.getInt(c.getColumnIndex("score")));
                shot.setHits(c.getInt(c.getColumnIndex("max_score")));
                shot.setShotCount(c.getInt(c.getColumnIndex("distance")));
                list.add(shot);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Null when no row has this id.
     */
    public RangeShot findById(String id) {
        final List<RangeShot> list = query("_id = ?", new String[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<RangeShot> getTargetsForRange(String rangeId) {
        return query("range_id = ?", new String[]{rangeId});
    }

    public List<String> getTargetIds(String rangeId) {
        final List<String> ids = new ArrayList<String>();
        for (RangeShot shot : getTargetsForRange(rangeId)) {
            ids.add(shot.getName());
        }
        return ids;
    }

    /**
     * Inserts or updates the row. The rounds fired that were not counted before (all of them for a
     * new target, the change for a saved one) are taken from the ammunition's count when
     * decrementAmmo is set and added to the gun's rounds fired when addRoundsFired is set, so
     * saving the same target again moves nothing.
     */
    public void save(RangeShot shot, boolean decrementAmmo, boolean addRoundsFired) {
        final RangeShot previous = findById(shot.getName());
        final int rounds = shot.getMisses() - (previous == null ? 0 : previous.getMisses());
        final ContentValues values = new ContentValues();
        values.put("_id", shot.getName());
        values.put("range_id", shot.getTag());
        values.put("gun", shot.getComment());
        values.put("ammo_used_id", shot.getConditions());
        values.put("date", shot.getTimestamp());
        values.put("notes", shot.getLocation());
        values.put("units", shot.getUnit().ordinal());
        values.put("hand", shot.getHand().ordinal());
        values.put("analysis", shot.getFeedback().ordinal());
        values.put("rounds_fired", shot.getMisses());
        values.put("score", shot.getScore());
        values.put("max_score", shot.getHits());
        values.put("distance", shot.getShotCount());
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            if (previous == null) {
                GunDatabase.getInstance().openWritable().insert("target_table", null, values);
            } else {
                GunDatabase.getInstance().openWritable().update("target_table", values, "_id = ?",
                        new String[]{shot.getName()});
            }
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
        if (rounds == 0) {
            return;
        }
        // The editor's blank ammunition and gun entries have no id.
        if (decrementAmmo && shot.getConditions() != null) {
            AmmoStore.getInstance().removeRounds(shot.getConditions(), rounds);
        }
        final Gun gun = shot.getComment() == null ? null
                : GunRepository.getInstance().getGun(shot.getComment());
        if (addRoundsFired && gun != null) {
            gun.setRoundsFired(gun.getRoundsFired() + rounds);
            GunRepository.getInstance().save(gun);
        }
    }

    /**
     * Saves a copy under a new random id, counting its rounds as a new target.
     */
    public void copyShot(String id, boolean decrementAmmo, boolean addRoundsFired) {
        final RangeShot shot = findById(id);
        shot.setName(UUID.randomUUID().toString());
        save(shot, decrementAmmo, addRoundsFired);
    }

    /**
     * Removes the row and its images.
     */
    public void deleteShot(String id) {
        try {
            GunDatabase.getInstance().openWritable().beginTransaction();
            GunDatabase.getInstance().openWritable().delete("target_table", "_id = ?", new String[]{id});
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
        MediaManager.getInstance().deleteImagesFor("target_table", id);
    }

    /**
     * The rounds fired on targets shot at or after the given time.
     */
    public int countRoundsSince(long millis) {
        final Cursor c = GunDatabase.getInstance().openReadable().rawQuery(
                "SELECT SUM(rounds_fired) FROM target_table WHERE date >= ?",
                new String[]{String.valueOf(millis)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * The id of the gun with the most rounds fired on targets, or null when no target names a gun.
     */
    public String getFavoriteGunId() {
        final Cursor c = GunDatabase.getInstance().openReadable().rawQuery(
                "SELECT gun FROM target_table WHERE gun IS NOT NULL GROUP BY gun"
                        + " ORDER BY SUM(rounds_fired) DESC LIMIT 1", null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
