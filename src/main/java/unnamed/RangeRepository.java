/*
 * Maps RangeSession objects to rows of range_table through the shared GunDatabase. A private query
 * method builds the sessions from rows, and saveRange looks up the id to choose between update and
 * insert. deleteRange removes the session's targets through TargetRepository, then its own row,
 * then its images; copyRange saves a session read back from the table under a new id. Sorted id
 * lists come from GunDatabase.listIds with a RangeSortOrder clause.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The range_table table, one row per range session.
 */
public class RangeRepository {

    private static RangeRepository instance;

    public static synchronized RangeRepository getInstance() {
        if (instance == null) {
            instance = new RangeRepository();
        }
        return instance;
    }

    private RangeRepository() {
    }

    /**
     * DATE and OLDEST order the same column in opposite directions, and the reverse flag of
     * listIds flips either one.
     */
    public enum RangeSortOrder implements SortOption {
        DB_ORDER(""),
        NAME("range_name COLLATE NOCASE ASC"),
        DATE("date DESC"),
        OLDEST("date ASC");

        private final String orderClause;

        RangeSortOrder(String orderClause) {
            this.orderClause = orderClause;
        }
    }

    private List<RangeSession> query(String selection, String[] args) {
        final List<RangeSession> list = new ArrayList<RangeSession>();
        // No ORDER BY is given, so getRanges returns rows in whatever order the database yields;
        // ordered lists come from listIds.
        final Cursor c = GunDatabase.getInstance().openReadable().query("range_table", null,
                selection, args, null, null, null, null);
        try {
            while (c.moveToNext()) {
                final RangeSession range = new RangeSession();
                range.setId(c.getString(c.getColumnIndex("_id")));
                range.setRangeName(c.getString(c.getColumnIndex("range_name")));
                range.setDate(c.getLong(c.getColumnIndex("date")));
                range.setNotes(c.getString(c.getColumnIndex("notes")));
                list.add(range);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Null when no row has this id.
     */
    public RangeSession getRange(String id) {
        final List<RangeSession> list = query("_id = ?", new String[]{id});
        // Only the first matching row is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<RangeSession> getRanges() {
        return query(null, null);
    }

    public String[] getRangeNames() {
        return DistinctQueries.distinctWithExtra(new String[0], "range_table", "range_name");
    }

    /**
     * Inserts the session, or updates the row with its id.
     */
    public void saveRange(RangeSession range) {
        // A separate read, made before the transaction starts, decides between update and insert.
        final boolean exists = getRange(range.getId()) != null;
        final ContentValues values = new ContentValues();
        values.put("_id", range.getId());
        values.put("date", range.getDate());
        values.put("range_name", range.getRangeName());
        values.put("notes", range.getNotes());
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            if (exists) {
                GunDatabase.getInstance().openWritable().update("range_table", values, "_id = ?",
                        new String[]{range.getId()});
            } else {
                GunDatabase.getInstance().openWritable().insert("range_table", null, values);
            }
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }

    /**
     * Removes the session with its targets and images.
     */
    public void deleteRange(String id) {
        // Each target id of this session goes to deleteShot first; if one of those calls throws,
        // the session row and its images are left in place.
        for (String targetId : TargetRepository.getInstance().getTargetIds(id)) {
            TargetRepository.getInstance().deleteShot(targetId);
        }
        try {
            GunDatabase.getInstance().openWritable().beginTransaction();
            GunDatabase.getInstance().openWritable().delete("range_table", "_id = ?", new String[]{id});
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
        // Runs only when the row delete has finished without throwing.
        MediaManager.getInstance().deleteImagesFor("range_table", id);
    }

    /**
     * Saves a copy of the session, without its targets, under a new random id.
     */
    public void copyRange(String id) {
        final RangeSession range = getRange(id);
        // Date, name and notes are kept; only the id changes, so the row the session was read from
        // stays as it is.
        range.setId(UUID.randomUUID().toString());
        saveRange(range);
    }

    /**
     * With reverse set, the list comes out in the reverse of the sort order.
     */
    public List<String> listIds(RangeSortOrder order, boolean reverse) {
        return GunDatabase.getInstance().listIds("range_table", null, null, order.orderClause, reverse);
    }
}
