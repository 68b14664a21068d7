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
 * The permits table. ReminderEntry is its row: _id = name, state = notes, description = owner,
 * expiration = date, type = category name, notes = serial, alert_date = period, alert_enabled =
 * notified, initial_create = createdTime, last_update = modifiedTime.
 */
public class PermitRepository {

    private static PermitRepository instance;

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

    public enum PermitSortOrder implements SortOption {
        DB_ORDER(""),
        STATE("state COLLATE NOCASE ASC ,description COLLATE NOCASE ASC"),
        TYPE("type ,description COLLATE NOCASE ASC"),
        DESCRIPTION("description COLLATE NOCASE ASC"),
        EXPIRATION("expiration ,description COLLATE NOCASE ASC"),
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

    public static String getDescriptionFor(ReminderEntry.Category category) {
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

    private ArrayList<ReminderEntry> query(String selection, String[] args, String orderBy, String limit) {
        final ArrayList<ReminderEntry> list = new ArrayList<ReminderEntry>();
        final Cursor c = GunDatabase.getInstance().openReadable().query("permits", null,
                selection, args, null, null, orderBy, limit);
        try {
            while (c.moveToNext()) {
                final ReminderEntry p = new ReminderEntry();
                p.setName(c.getString(c.getColumnIndex("_id")));
                p.setNotes(c.getString(c.getColumnIndex("state")));
                p.setOwner(c.getString(c.getColumnIndex("description")));
                p.setDate(c.getLong(c.getColumnIndex("expiration")));
                p.setCategory(ReminderEntry.Category.valueOf(c.getString(c.getColumnIndex("type"))));
                p.setSerial(c.getString(c.getColumnIndex("notes")));
                p.setPeriod(c.getInt(c.getColumnIndex("alert_date")));
                p.setNotified(c.getInt(c.getColumnIndex("alert_enabled")) == 1);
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
    public ReminderEntry getPermit(String id) {
        final List<ReminderEntry> list = query("_id = ?", new String[]{id}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<ReminderEntry> getPermits() {
        return query(null, null, null, null);
    }

    /**
     * The three permits with an expiration date that expire first, soonest first.
     */
    public ArrayList<ReminderEntry> getExpiringPermits() {
        return query("expiration > ?",
                new String[]{String.valueOf(Long.MIN_VALUE)}, "expiration ASC", "3");
    }

    /**
     * Inserts or updates the row keyed by the permit's name. An unchanged permit is not written, so
     * last_update only moves when something differs.
     */
    public void savePermit(ReminderEntry permit) {
        final ReminderEntry previous = getPermit(permit.getName());
        if (permit.equals(previous)) {
            return;
        }
        permit.setModifiedTime(System.currentTimeMillis());
        if (previous == null) {
            permit.setCreatedTime(permit.getModifiedTime());
        }
        final ContentValues values = new ContentValues();
        values.put("_id", permit.getName());
        values.put("state", permit.getNotes());
        values.put("description", permit.getOwner());
        values.put("expiration", permit.getDate());
        values.put("type", permit.getCategory().name());
        values.put("notes", permit.getSerial());
        values.put("alert_date", permit.getPeriod());
        values.put("alert_enabled", permit.isNotified() ? 1 : 0);
        values.put("last_update", permit.getModifiedTime());
        values.put("initial_create", permit.getCreatedTime());
        GunDatabase.getInstance().openWritable().beginTransaction();
        try {
            if (previous == null) {
                GunDatabase.getInstance().openWritable().insert("permits", null, values);
            } else {
                GunDatabase.getInstance().openWritable().update("permits", values, "_id = ?",
                        new String[]{permit.getName()});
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
        final ReminderEntry permit = getPermit(id);
        permit.setName(UUID.randomUUID().toString());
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
        for (ReminderEntry permit : getPermits()) {
            if (permit.isNotified() && permit.getDate() > Long.MIN_VALUE) {
                ids.add(permit.getName());
            }
        }
        PermitAlerts.savePermits(activity, ids);
        PermitAlerts.rescheduleAll(activity);
    }
}
