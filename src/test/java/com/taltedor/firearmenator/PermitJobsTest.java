package com.taltedor.firearmenator;

import static com.taltedor.firearmenator.RangeJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltedor.firearmenator.alert.AlarmReceiver;
import com.taltedor.firearmenator.alert.AlertService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.ReminderEntry;

@RunWith(RobolectricTestRunner.class)
public class PermitJobsTest {

    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        TestSupport.dropSingletons();
    }

    static ActivityController<PermitEditActivity> newPermit(ActivityController<MainActivity> main) {
        ListView drawer = main.get().findViewById(R.id.left_drawer);
        drawer.performItemClick(null, MainActivity.Section.Permit.ordinal(), 0);
        shadowOf(main.get()).clickMenuItem(R.id.action_new);
        return startedFrom(main.get(), PermitEditActivity.class);
    }

    static void typeDate(PermitEditActivity e, long millis) {
        ((TextView) e.findViewById(R.id.date_permit_expiration_id).findViewById(R.id.date_acquired)).setText(date(e, millis));
    }

    static long midnightInDays(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    @Test
    public void permitOfEachTypeIsSavedListedAndReopenedWithItsDescription() {
        ActivityController<MainActivity> main = openMain();
        long expires = midnightInDays(400);
        for (ReminderEntry.Category type : ReminderEntry.Category.values()) {
            ActivityController<PermitEditActivity> editor = newPermit(main);
            PermitEditActivity e = editor.get();
            select(e, R.id.permit_type, type.ordinal());
            if (type == ReminderEntry.Category.Permit) type(e, R.id.permit_state_or_name, "Texas");
            type(e, R.id.permit_description, type + " card");
            typeDate(e, expires);
            type(e, R.id.permit_notes, "in wallet");
            editor.pause().stop().destroy();
        }
        main.pause().resume();
        texts(main.get(), 0);
        List<String> shown = new ArrayList<>();
        collectTexts(main.get().getWindow().getDecorView(), shown);
        for (ReminderEntry.Category type : ReminderEntry.Category.values()) assertTrue(shown.toString(), shown.contains(type + " card"));
        assertTrue(shown.contains("Texas"));
        assertTrue(shown.contains(date(main.get(), expires)));

        ViewGroup list = (ViewGroup) row(main.get(), R.id.permit_details_view).getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            PermitEditActivity e = startedFrom(main.get(), PermitEditActivity.class).get();
            texts(e, 0);
            int type = ((Spinner) e.findViewById(R.id.permit_type)).getSelectedItemPosition();
            assertEquals(ReminderEntry.Category.values()[type] + " card", text(e, R.id.permit_description));
            assertEquals(type == 0 ? "Texas" : "", text(e, R.id.permit_state_or_name));
            assertEquals(date(e, expires) + "|in wallet", texts(e, R.id.date_acquired).get(0) + "|" + text(e, R.id.permit_notes));
        }
    }
}
