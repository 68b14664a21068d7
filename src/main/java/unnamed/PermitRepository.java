/*
 * Maps Permit objects to rows of the permits table and back through the shared GunDatabase. All
 * reads go through one private query method that builds a Permit from each row; savePermit
 * compares the permit with the stored row and sets the timestamps before it writes. Deleting a
 * permit also clears its images and its alert, and refreshPermitAlerts gives PermitAlerts the ids
 * that should have alerts, then calls rescheduleAll. Sorted id lists come from GunDatabase.listIds
 * with a PermitSortOrder clause.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.taltedor.firearmenator.data.MediaManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The permits table. Permit is its row: expiration = expirationDate, type = category name,
 * alert_date = period, initial_create = createdTime, last_update = modifiedTime.
 */
public class PermitRepository {

    private static PermitRepository instance;

    /**
     * Synchronized lazy creation, so every caller shares one instance.
     */
    public static synchronized PermitRepository getInstance() {
        if (instance == null) {
            instance = new PermitRepository();
        }
        return instance;
    }

    private PermitRepository() {
    }

    /**
     * permits has had the same columns since it was created, so there is nothing to upgrade.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each constant holds an ORDER BY clause that is passed unchanged to GunDatabase.listIds;
     * DB_ORDER's is empty.
     */
    public enum PermitSortOrder implements SortOption {
        DB_ORDER(""),
        STATE("state COLLATE NOCASE ASC ,description COLLATE NOCASE ASC"),
        /**
         * type holds category names, so this sorts them as text (Organization, Other, Permit,
         * Range) and not in Category's declaration order.
         */
        TYPE("type ,description COLLATE NOCASE ASC"),
        DESCRIPTION("description COLLATE NOCASE ASC"),
        EXPIRATION("expiration ,description COLLATE NOCASE ASC"),
        /**
         * The only clause with DESC built in, so the newest created permit comes first; the
         * descending flag of listIds then flips that.
         */
        CREATE("initial_create DESC"),
        LAST_UPDATE("last_update");

        private final String orderClause;

        PermitSortOrder(String orderClause) {
            this.orderClause = orderClause;
        }
    }

    public static String getDefaultState() {
        return "";
    }

    /**
     * Other, and any category without its own case, gets "Other".
     */
    public static String getDescriptionFor(Permit.Category category) {
        switch (category) {
            case Permit:
                return "License/Permit";
            case Range:
                return "Range Membership";
            case Organization:
                return "Organization Membership";
            default:
                return "Other";
        }
    }

    /**
     * args must supply one value for each ? in selection; orderBy and limit go straight into the
     * SQL, and limit is a row count written as text.
     */
    private ArrayList<Permit> query(String selection, String[] args, String orderBy, String limit) {
        final ArrayList<Permit> list = new ArrayList<Permit>();
        final Cursor c = GunDatabase.getInstance().openReadable().query("permits", null,
                selection, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                final Permit p = new Permit();
                p.setId(c.getString(c.getColumnIndex("_id")));
                p.setState(c.getString(c.getColumnIndex("state")));
                p.setDescription(c.getString(c.getColumnIndex("description")));
                p.setExpirationDate(c.getLong(c.getColumnIndex("expiration")));
                // The type text must be exactly a Category name, as savePermit writes it with
                // name(); any other text makes valueOf throw IllegalArgumentException, and the
                // finally block still closes the cursor.
                p.setCategory(Permit.Category.valueOf(c.getString(c.getColumnIndex("type"))));
                p.setNotes(c.getString(c.getColumnIndex("notes")));
                p.setPeriod(c.getInt(c.getColumnIndex("alert_date")));
                // Only 1 reads as enabled; savePermit writes either 1 or 0.
                p.setAlertEnabled(c.getInt(c.getColumnIndex("alert_enabled")) == 1);
                p.setModifiedTime(c.getLong(c.getColumnIndex("last_update")));
                p.setCreatedTime(c.getLong(c.getColumnIndex("initial_create")));
                list.add(p);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Null when no row has this id.
     */
    public Permit getPermit(String id) {
        final List<Permit> list = query("_id = ?", new String[]{id}, null, null);
        // Only the first matching row is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<Permit> getPermits() {
        return query(null, null, null, null);
    }

    /**
     * The three permits with an expiration date that expire first, soonest first.
     */
    public ArrayList<Permit> getExpiringPermits() {
        // Rows whose expiration is exactly Long.MIN_VALUE are left out; "3" is the LIMIT, so fewer
        // come back when fewer rows qualify.
        return query("expiration > ?",
                new String[]{String.valueOf(Long.MIN_VALUE)}, "expiration ASC", "3");
    }

    /**
     * Inserts or updates the row keyed by the permit's id. An unchanged permit is not written, so
     * last_update only moves when something differs.
     */
    public void savePermit(Permit permit) {
        final Permit previous = getPermit(permit.getId());
        // equals also compares both timestamps, which the stored row carries, so a permit read
        // back and saved unchanged returns here; a null previous never matches.
        if (permit.equals(previous)) {
            return;
        }
        // Example: a new permit saved at time T gets modified and created time T; saved again with
        // changes at a later time U, it gets modified time U and keeps whatever createdTime the
        // permit object holds.
        permit.setModifiedTime(System.currentTimeMillis());
        if (previous == null) {
            permit.setCreatedTime(permit.getModifiedTime());
        }
        final ContentValues values = new ContentValues();
        values.put("_id", permit.getId());
        values.put("state", permit.getState());
        values.put("description", permit.getDescription());
        values.put("expiration", permit.getExpirationDate());
        // A null category throws NullPointerException here, before any write starts.
        values.put("type", permit.getCategory().name());
        values.put("notes", permit.getNotes());
        values.put("alert_date", permit.getPeriod());
        values.put("alert_enabled", permit.isAlertEnabled() ? 1 : 0);
        values.put("last_update", permit.getModifiedTime());
        values.put("initial_create", permit.getCreatedTime());
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            if (previous == null) {
                GunDatabase.getInstance().openWritable().insert("permits", null, values);
            } else {
                GunDatabase.getInstance().openWritable().update("permits", values, "_id = ?",
                        new String[]{permit.getId()});
            }
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
    }

    /**
     * Removes the row, its images and its alert.
     */
    public void deletePermit(Activity activity, String id) {
        // The row delete is committed first; if it throws, the exception leaves the method before
        // the images and the alert are touched.
        try {
            GunDatabase.getInstance().openWritable().beginTransaction();
            GunDatabase.getInstance().openWritable().delete("permits", "_id = ?", new String[]{id});
            GunDatabase.getInstance().openWritable().setTransactionSuccessful();
        } finally {
            GunDatabase.getInstance().openWritable().endTransaction();
        }
        MediaManager.getInstance().deleteImagesFor("permits", id);
        PermitAlerts.cancelPermit(activity, id);
    }

    /**
     * Saves a copy under a new random id.
     */
    public void clonePermit(String id) {
        final Permit permit = getPermit(id);
        // The copy still holds the old timestamps in memory, but no row has the new id, so
        // savePermit treats it as new and sets both timestamps to the current time.
        permit.setId(UUID.randomUUID().toString());
        savePermit(permit);
    }

    /**
     * With descending set, the list comes out in the reverse of the sort order.
     */
    public List<String> listIds(PermitSortOrder order, boolean descending) {
        return GunDatabase.getInstance().listIds("permits", null, null, order.orderClause, descending);
    }

    /**
     * Hands the dated permits with their alert on to PermitAlerts and sets their alarms anew.
     */
    public void refreshPermitAlerts(Activity activity) {
        final Set<String> ids = new HashSet<String>();
        for (Permit permit : getPermits()) {
            // Both tests must pass: the alert is on, and the expiration is above Long.MIN_VALUE,
            // the same bound getExpiringPermits uses.
            if (permit.isAlertEnabled() && permit.getExpirationDate() > Long.MIN_VALUE) {
                ids.add(permit.getId());
            }
        }
        // The id set is handed over before rescheduleAll is called.
        PermitAlerts.savePermits(activity, ids);
        PermitAlerts.rescheduleAll(activity);
    }
}
