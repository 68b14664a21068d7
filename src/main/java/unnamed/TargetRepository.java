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
public class TargetRepository {

    private static TargetRepository instance;

    public static synchronized TargetRepository getInstance() {
        if (instance == null) {
            instance = new TargetRepository();
        }
        return instance;
    }

    private TargetRepository() {
    }

    public enum SortKey implements SortOption {
        DB_ORDER
    }

    private List<Target> query(String selection, String[] args) {
        final List<Target> list = new ArrayList<Target>();
        final Cursor c = GunDatabase.getInstance().openReadable().query("target_table", null,
                selection, args, null, null, null, null);
        try {
            while (c.moveToNext()) {
                final Target shot = new Target();
                shot.setId(c.getString(c.getColumnIndex("_id")));
                shot.setRangeId(c.getString(c.getColumnIndex("range_id")));
                shot.setGunId(c.getString(c.getColumnIndex("gun")));
                shot.setAmmoId(c.getString(c.getColumnIndex("ammo_used_id")));
                shot.setDate(c.getLong(c.getColumnIndex("date")));
                shot.setNotes(c.getString(c.getColumnIndex("notes")));
                shot.setDistanceUnits(Target.DistanceUnit.values()[c.getInt(c.getColumnIndex("units"))]);
                shot.setHand(Target.Hand.values()[c.getInt(c.getColumnIndex("hand"))]);
                shot.setFeedback(Target.ShotFeedback.values()[c.getInt(c.getColumnIndex("analysis"))]);
                shot.setRoundsFired(c.getInt(c.getColumnIndex("rounds_fired")));
                shot.setScore(c.getInt(c.getColumnIndex("score")));
                shot.setMaxScore(c.getInt(c.getColumnIndex("max_score")));
                shot.setDistance(c.getInt(c.getColumnIndex("distance")));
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
    public Target findById(String id) {
        final List<Target> list = query("_id = ?", new String[]{id});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Target> getTargetsForRange(String rangeId) {
        return query("range_id = ?", new String[]{rangeId});
    }

    public List<String> getTargetIds(String rangeId) {
        final List<String> ids = new ArrayList<String>();
        for (Target shot : getTargetsForRange(rangeId)) {
            ids.add(shot.getId());
        }
        return ids;
    }

    /**
     * Inserts or updates the row. The rounds fired that were not counted before (all of them for a
     * new target, the change for a saved one) are taken from the ammunition's count when
     * decrementAmmo is set and added to the gun's rounds fired when addRoundsFired is set, so
     * saving the same target again moves nothing.
     */
    public void save(Target shot, boolean decrementAmmo, boolean addRoundsFired) {
        final Target previous = findById(shot.getId());
        final int rounds = shot.getRoundsFired() - (previous == null ? 0 : previous.getRoundsFired());
        final ContentValues values = new ContentValues();
        values.put("_id", shot.getId());
        values.put("range_id", shot.getRangeId());
        values.put("gun", shot.getGunId());
        values.put("ammo_used_id", shot.getAmmoId());
        values.put("date", shot.getDate());
        values.put("notes", shot.getNotes());
        values.put("units", shot.getDistanceUnits().ordinal());
        values.put("hand", shot.getHand().ordinal());
        values.put("analysis", shot.getFeedback().ordinal());
        values.put("rounds_fired", shot.getRoundsFired());
        values.put("score", shot.getScore());
        values.put("max_score", shot.getMaxScore());
        values.put("distance", shot.getDistance());
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            if (previous == null) {
                GunDatabase.getInstance().openWritable().insert("target_table", null, values);
            } else {
                GunDatabase.getInstance().openWritable().update("target_table", values, "_id = ?",
                        new String[]{shot.getId()});
            }
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
        if (rounds == 0) {
            return;
        }
        // The editor's blank ammunition and gun entries have no id.
        if (decrementAmmo && shot.getAmmoId() != null) {
            AmmoStore.getInstance().removeRounds(shot.getAmmoId(), rounds);
        }
        final Gun gun = shot.getGunId() == null ? null
                : GunRepository.getInstance().getGun(shot.getGunId());
        if (addRoundsFired && gun != null) {
            gun.setRoundsFired(gun.getRoundsFired() + rounds);
            GunRepository.getInstance().save(gun);
        }
    }

    /**
     * Saves a copy under a new random id, counting its rounds as a new target.
     */
    public void copyShot(String id, boolean decrementAmmo, boolean addRoundsFired) {
        final Target shot = findById(id);
        shot.setId(UUID.randomUUID().toString());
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
