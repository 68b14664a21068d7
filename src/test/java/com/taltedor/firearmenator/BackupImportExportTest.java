/*
 * Works the app under Robolectric to check database backups. It covers the export zip on external
 * storage and importing it from login or Backup Data, and copies kept in the files folder named
 * drive, with their import of the newest. It also covers the transfer ContentActivity hands out
 * and the daily alarm that schedules the export reminder notification. Each test opens a safe
 * through the login flow and seeds data with helpers from CsvImportExportTest and TestSupport. It
 * then clicks through the screens and waits for toasts or dialog titles, because imports and
 * exports finish off the main thread.
 */
package com.taltedor.firearmenator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.taltedor.firearmenator.CsvImportExportTest.*;
import static com.taltedor.firearmenator.TestSupport.*;

import android.app.*;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.widget.*;

import com.taltedor.firearmenator.alert.ExportAlertService;
import com.taltedor.firearmenator.drive.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import unnamed.*;

/** The database backup to a file, to the Drive stand-in and to the full edition. */
@RunWith(RobolectricTestRunner.class)
public class BackupImportExportTest {

    /**
     * Where the database export is written; tests read its zip entries, import it back or check
     * that it was not created.
     */
    private final File GSDB = new File(Environment.getExternalStorageDirectory(), "gunsafe/GunSafe.gsdb");

    @Before
    public void setUp() throws Exception {
        grantStorage();
        // Registers plenty of free blocks so the export's room check passes; one test lowers them
        // to force a refusal.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsoluteFile(), 100000, 50000, 50000);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.dropSingletons();
    }


    /** First run: "Protect with Password": the main screen it opens. */
    static MainActivity openSafeWithPassword(String password) {
        ActivityController<LoginActivity> login = startLogin(null);
        protectWithPassword(password, "");
        // The safe is protected with the given password, so later logins must type that same
        // password.
        return toMain(login).get();
    }

    /** The login screen the intent opens, the password typed: the main screen. */
    static MainActivity logIn(Intent intent) {
        ActivityController<LoginActivity> login = startLogin(intent);
        // Every safe in these tests is protected with "secret", so this helper only logs in to
        // safes opened that way.
        login.get().fillPasswordAndOpen("secret");
        return toMain(login).get();
    }

    static UtilityActivity openBackupData(MainActivity main) {
        // Backup Data is reached through the DatabaseUtilities section, which starts
        // UtilityActivity.
        section(main, MainActivity.Section.DatabaseUtilities);
        return startedScreen(main, UtilityActivity.class).get();
    }

    static String dialogTitle() {
        AlertDialog d = dialog();
        // Null when there is no dialog or the latest one is dismissed, so a wait keeps polling
        // until the wanted dialog is really on screen.
        return d == null || !d.isShowing() ? null : shadowOf(d).getTitle().toString();
    }

    /** ImportActivity asks the file chooser (1234), which answers with the file. */
    static ImportActivity chooseInImport(Activity from, File file) {
        ImportActivity ia = startedScreen(from, ImportActivity.class).get();
        ShadowActivity.IntentForResult chooser = shadowOf(ia).getNextStartedActivityForResult();
        // Pins the request code ImportActivity uses for its chooser, so the reply below reaches
        // the right handler.
        assertEquals(1234, chooser.requestCode);
        // Cleared first so later toast checks see only what the import reports.
        ShadowToast.reset();
        // Hands the file back as the chooser's result, which makes ImportActivity check and import
        // it.
        shadowOf(ia).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return ia;
    }

    @Test
    public void exportDatabaseThenImportItAtLoginBringsTheExportBack() throws Exception {
        MainActivity main = openSafeWithPassword("secret");
        twoGuns();
        UtilityActivity backup = openBackupData(main);
        long before = System.currentTimeMillis();
        backup.findViewById(R.id.export_database).performClick();
        // The test waits for this dialog before it inspects the file, so the zip is complete by
        // then.
        waitFor(() -> "Export Database Externally?".equals(dialogTitle()));
        assertEquals(StreamUtils.FileType.DATABASE, StreamUtils.detectFileType(GSDB.getPath()));
        // The export zip must hold exactly these entries in this order: both encrypted databases,
        // the hint and random files, CUF1.mt and the shared preferences file.
        assertEquals(List.of("guns_db_encrypted", "lock_db_encrypted", "hint.bin", "random.bin", "CUF1.mt",
                "com.taltedor.firearmenator_preferences.xml"),
                new ZipFile(GSDB).stream().map(ZipEntry::getName).collect(Collectors.toList()));
        long exported = DatabaseExportHelper.getLastExportTime(main);
        // The stored export time must lie between the click and now, so it is taken from the clock
        // during this export.
        assertTrue(exported >= before && exported <= System.currentTimeMillis());
        backup.finish();
        section(main, MainActivity.Section.Information);
        // The Information section must show that same time in the default date-time format.
        assertEquals(SimpleDateFormat.getDateTimeInstance().format(new Date(exported)),
                ((TextView) main.findViewById(R.id.time_database_exported)).getText().toString().trim());

        // Added after the export, so after import its absence proves that the file replaced the
        // live data.
        gun("g3", "Plinker", "SN3", false);
        main.onBackPressed();
        ActivityController<LoginActivity> login = startLogin(null);
        // Import is started from the login menu, before any password is typed.
        shadowOf(login.get()).clickMenuItem(R.id.action_import);
        ImportActivity ia = chooseInImport(login.get(), GSDB);
        assertEquals("Import this database and overwrite any existing data?", shadowOf(dialog()).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gun Safe Database Import Completed", waitForToast());
        assertTrue(ia.isFinishing());

        // The login screen is paused and resumed, as on return from the import, before the
        // password is entered again.
        login.pause().resume();
        login.get().fillPasswordAndOpen("secret");
        MainActivity imported = toMain(login).get();
        assertEquals(List.of("Carry", "Duty"), gunNames());
        imported.onBackPressed();

        // A new install finds the export at its first start; the screen is free while the import runs.
        main.getDatabasePath("guns_db_encrypted").delete();
        main.getDatabasePath("lock_db_encrypted").delete();
        login = startLogin(null);
        assertEquals("We found a previously exported Gun Safe database.  Would you like to import that database?", shadowOf(dialog()).getMessage().toString());
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch clicked = new CountDownLatch(1);
        // Each AsyncTask runs on a new thread that waits up to five seconds for the latch, so the
        // import cannot start before the dialog click has returned.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try { clicked.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            order.add("import");
            task.run();
        }).start());
        ShadowToast.reset();
        press(DialogInterface.BUTTON_POSITIVE);
        // Recorded after press returns; the expected order of clicked then import shows that the
        // click did not wait for the import.
        order.add("clicked");
        clicked.countDown();
        assertEquals("Gun Safe Database Import Completed", waitForToast());
        assertEquals(List.of("clicked", "import"), order);
        login.pause().resume();
        login.get().fillPasswordAndOpen("secret");
        toMain(login);
        assertEquals(List.of("Carry", "Duty"), gunNames());
    }

    @Test
    public void importRefusesAFileThatIsNotABackupAndExportNeedsRoom() throws Exception {
        MainActivity main = openSafeWithPassword("secret");
        twoGuns();
        UtilityActivity backup = openBackupData(main);
        File notBackup = new File(GSDB.getParentFile(), "notes.gsdb");
        notBackup.getParentFile().mkdirs();
        // Has the .gsdb extension but plain text inside, so only a check of the content can refuse
        // it.
        Files.write(notBackup.toPath(), "not a backup".getBytes());
        backup.findViewById(R.id.import_database).performClick();
        ImportActivity ia = chooseInImport(backup, notBackup);
        // The file is refused, the import screen finishes, and both guns are unchanged.
        assertEquals("Unable to import file type. It is not a Gun Safe Database.", ShadowToast.getTextOfLatestToast());
        assertTrue(ia.isFinishing());
        assertEquals(List.of("Carry", "Duty"), gunNames());

        // One free block is too little room, so export must refuse with a toast and write no file.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getAbsoluteFile(), 100000, 1, 1);
        backup.findViewById(R.id.export_database).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough room on External Storage for export. Need "));
        assertFalse(GSDB.exists());
    }

    @Test
    public void driveExportWhoseFileCannotBeWrittenFailsAndUploadsNothing() throws Exception {
        // A plain file sits where the export folder should be, so the folder cannot be created and
        // the Drive export has nothing to write.
        Files.write(GSDB.getParentFile().toPath(), "a file named as the export folder".getBytes());
        UtilityActivity backup = openBackupData(openSafeWithPassword("secret"));
        ShadowToast.reset();
        backup.findViewById(R.id.export_to_drive).performClick();
        startedScreen(backup, ExportDatabaseToDriveHelper.class);
        assertEquals("Error while editing contents", waitForToast());
        // The drive folder must exist (listFiles would otherwise return null) and be empty, so no
        // copy was kept.
        assertEquals(0, new File(backup.getFilesDir(), "drive").listFiles().length);
    }

    /** Backup Data -> Export to Google Drive, until the stand-in's activity reports and finishes. */
    private static void exportToDrive(UtilityActivity backup) {
        ShadowToast.reset();
        backup.findViewById(R.id.export_to_drive).performClick();
        ExportDatabaseToDriveHelper export = startedScreen(backup, ExportDatabaseToDriveHelper.class).get();
        // Success is reported by toast, and the helper activity finishes itself afterwards.
        assertEquals("Successfully exported Gun Safe data to Drive", waitForToast());
        assertTrue(export.isFinishing());
    }

    @Test
    public void driveKeepsTheFiveNewestExportsAndImportsTheNewest() throws Exception {
        MainActivity main = openSafeWithPassword("secret");
        UtilityActivity backup = openBackupData(main);
        backup.findViewById(R.id.import_from_drive).performClick();
        ImportDatabaseFromDriveHelper none = startedScreen(backup, ImportDatabaseFromDriveHelper.class).get();
        // With nothing exported yet, the import helper reports No Database Found, and its negative
        // button closes it.
        waitFor(() -> "No Database Found".equals(dialogTitle()));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(none.isFinishing());

        twoGuns();
        // Five exports, then a sixth after g3 is added; only five copies remain, so the oldest is
        // dropped.
        for (int i = 0; i < 5; i++) exportToDrive(backup);
        gun("g3", "Plinker", "SN3", false);
        exportToDrive(backup);
        // Each copy has a .meta file beside it, so only data files are counted.
        File[] copies = new File(main.getFilesDir(), "drive").listFiles((dir, name) -> !name.endsWith(".meta"));
        assertEquals(5, copies.length);

        // Added after the newest export, so importing that copy must bring back its three guns and
        // lose g4.
        gun("g4", "Hunter", "SN4", false);
        backup.findViewById(R.id.import_from_drive).performClick();
        ImportDatabaseFromDriveHelper drive = startedScreen(backup, ImportDatabaseFromDriveHelper.class).get();
        waitFor(() -> "Import Database".equals(dialogTitle()));
        ShadowToast.reset();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gun Safe Database Import Completed", waitForToast());
        assertTrue(drive.isFinishing());
        // After the import, the helper starts LoginActivity, and logging in there shows the
        // restored data.
        logIn(waitForStarted(drive, LoginActivity.class));
        assertEquals(List.of("Carry", "Duty", "Plinker"), gunNames());
    }

    @Test
    public void driveImportOfAZipWithoutTheDatabaseKeepsTheSafe() throws Exception {
        MainActivity main = openSafeWithPassword("secret");
        twoGuns();
        UtilityActivity backup = openBackupData(main);
        exportToDrive(backup);
        File copy = new File(main.getFilesDir(), "drive").listFiles((dir, name) -> !name.endsWith(".meta"))[0];
        // Replaces the copy with a zip holding only an empty hint.bin, so the database entries are
        // missing.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(copy))) {
            zip.putNextEntry(new ZipEntry("hint.bin"));
        }
        backup.findViewById(R.id.import_from_drive).performClick();
        startedScreen(backup, ImportDatabaseFromDriveHelper.class);
        waitFor(() -> "Import Database".equals(dialogTitle()));
        press(DialogInterface.BUTTON_POSITIVE);
        // The failed import must leave the existing databases as they were, which the login below
        // checks.
        waitFor(() -> "Import Failed".equals(dialogTitle()));
        main.onBackPressed();
        logIn(null);
        assertEquals(List.of("Carry", "Duty"), gunNames());
    }

    @Test
    public void transferFromTheFreeEditionImportsTheDatabaseContentActivityReturns() throws Exception {
        MainActivity main = openSafeWithPassword("secret");
        twoGuns();
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class,
                new Intent().setType("gunsafedata/gunsafedb")).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(content).getResultCode());
        Intent result = shadowOf(content).getResultIntent();
        Uri uri = Uri.parse("content://com.taltedor.firearmenator.tempimageprovider/internal_export/gunsafeinternal.gsdb");
        assertEquals(uri, result.getData());
        assertEquals(uri, result.getParcelableExtra(Intent.EXTRA_STREAM));
        // The result grants read permission on the content URI, so the app receiving it can open
        // the file.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        gun("g3", "Plinker", "SN3", false);
        main.onBackPressed();
        ActivityController<LoginActivity> login = startLogin(null);
        ShadowToast.reset();
        // The transfer arrives as the result for request code 4445, and LoginActivity imports the
        // database it points to.
        login.get().onActivityResult(4445, Activity.RESULT_OK, result);
        assertEquals("Gun Safe Database Import Completed", waitForToast());
        logIn(waitForStarted(login.get(), LoginActivity.class));
        assertEquals(List.of("Carry", "Duty"), gunNames());
    }

    /**
     * One day in milliseconds, used to place expiration and export times.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The daily alarm fires; AlarmReceiver reschedules the export reminder. */
    private static ShadowAlarmManager.ScheduledAlarm fireDaily(boolean reminders, String months, long lastExport) {
        // commit writes the settings synchronously, so the receiver reads them when the alarm
        // fires.
        prefs().edit()
                .putBoolean("use_export_reminders_alerts_preference", reminders)
                .putString("export_reminder_months", months).putLong("time_of_last_db_export", lastExport).commit();
        alarms().fireAlarm(alarm("periodic_alarm"));
        idle();
        // Null when no reminder was scheduled, as with reminders switched off.
        return alarm("ExportDatabaseAlert");
    }

    /** What the system does for the job AlarmReceiver enqueued: the service handles the work. */
    private static Notification runExportAlertService() throws Exception {
        handleWork(ExportAlertService.class, new Intent("ExportDatabaseAlert"));
        // The reminder is looked up under id Integer.MAX_VALUE - 32, and the result is null when
        // the service posted nothing.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Integer.MAX_VALUE - 32);
    }

    @Test
    public void dailyAlarmSchedulesTheExportReminderWhoseNotificationOpensBackupData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openSafeWithPassword("secret");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot broadcast must leave exactly one alarm, the daily periodic one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm("periodic_alarm").interval);

        Permit permit = new Permit();
        permit.setId("p1"); permit.setCategory(Permit.Category.Permit); permit.setAlertEnabled(true);
        // Expires in 90 days with a one-week reminder period, so its reminder time still lies
        // ahead.
        permit.setExpirationDate(System.currentTimeMillis() + 90 * DAY); permit.setPeriod(Permit.Period.One_Week.ordinal());
        PermitRepository.getInstance().savePermit(permit);
        PermitAlerts.updatePermitAlarm(main, "p1"); // as the permit editor does
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm("p1").operation); // lost, as on a reboot
        long lastExport = System.currentTimeMillis() - 40 * DAY;
        ShadowAlarmManager.ScheduledAlarm reminder = fireDaily(true, "1", lastExport);
        // Firing the daily alarm must restore the cancelled permit alarm at the permit's own
        // reminder time.
        assertEquals(permit.computeReminderTime(), alarm("p1").triggerAtTime);
        // Months count as 30 days, so with one month and a last export 40 days ago the reminder is
        // due at lastExport plus 30 days, already past.
        assertEquals(lastExport + 30 * DAY, reminder.triggerAtTime);
        alarms().fireAlarm(reminder);
        idle();
        // Firing the reminder enqueues job 27 for ExportAlertService instead of posting the
        // notification itself.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(27);
        assertEquals(ExportAlertService.class.getName(), job.getService().getClassName());
        Notification n = runExportAlertService();
        assertEquals("Data Export Reminder", n.extras.getString(Notification.EXTRA_TITLE));

        // Main is left first, so tapping the notification has to go through login.
        main.onBackPressed();
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // The tap carries GO_TO_ACTIVITY set to DATABASE_EXPORT, which leads to UtilityActivity
        // once the login is done.
        assertEquals("DATABASE_EXPORT", tap.getStringExtra("GO_TO_ACTIVITY"));
        waitForStarted(logIn(tap), UtilityActivity.class);
    }

    @Test
    public void bootSchedulesTheDailyAlarmAndTheReminderFollowsItsSettings() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().getScheduledAlarms().get(0).interval);
        long lastExport = System.currentTimeMillis() - DAY;
        // With reminders off, no reminder alarm is set and the service posts nothing.
        assertNull(fireDaily(false, "1", lastExport));
        assertNull(runExportAlertService());
        // Three months gives 90 days and twelve gives 360, at 30 days per month.
        assertEquals(lastExport + 90 * DAY, fireDaily(true, "3", lastExport).triggerAtTime);
        assertEquals(lastExport + 360 * DAY, fireDaily(true, "12", lastExport).triggerAtTime);
    }
}
