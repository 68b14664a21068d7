/*
 * Robolectric tests that save permits, range sessions and targets through their repositories, read
 * them back and check each sort order in both directions, which permits count as expiring, and how
 * saving a target moves rounds between an ammo record and a gun. Each test begins unlocked with a
 * new safe's empty password and ends by dropping the singletons.
 */
package unnamed;

import static org.junit.Assert.assertEquals;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import com.taltedor.firearmenator.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Permits, range sessions and targets through their repositories, on the safe the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RangeAndPermitStoresTest {

    /**
     * GunSafe initialises the two databases for each test; the sandbox keeps static singletons, so
     * they are dropped after each test for the next one's GunSafe.
     */
    @After
    public void dropSingletons() throws Exception {
        TestSupport.dropSingletons();
    }

    @Before
    public void unlockNewSafe() {
        // As LoginActivity does for a new safe, whose password is "".
        SessionLock.getInstance().unlock("");
        LockDatabase.getInstance().setPassword("");
    }

    /**
     * Notes derive from the id, the period is -14 and alerts are on, so read-back checks cover
     * those fields too; the pause after saving orders the timestamps that CREATE and LAST_UPDATE
     * sort on.
     */
    private static Permit permit(String id, String state, Permit.Category type,
                                        String description, long expiration) throws Exception {
        Permit p = new Permit();
        p.setId(id);
        p.setState(state);
        p.setCategory(type);
        p.setDescription(description);
        p.setExpirationDate(expiration);
        p.setNotes("serial " + id);
        p.setPeriod(-14);
        p.setAlertEnabled(true);
        PermitRepository.getInstance().savePermit(p);
        Thread.sleep(2); // distinct initial_create and last_update
        return p;
    }

    /**
     * The descending list must be exactly the ascending one reversed, so any tie in a sort key
     * must be broken the same way in both directions.
     */
    private static void assertOrder(List<String> expected, List<String> ids, List<String> reversed) {
        assertEquals(expected, ids);
        List<String> reverse = new ArrayList<String>(expected);
        Collections.reverse(reverse);
        assertEquals(reverse, reversed);
    }

    @Test
    public void permitsReadBackSortInEachOrderAndExpireByDate() throws Exception {
        PermitRepository repo = PermitRepository.getInstance();
        Permit a = permit("A", "Texas", Permit.Category.Permit, "a", 300L);
        Permit b = permit("B", "alaska", Permit.Category.Range, "c", 100L);
        Permit c = permit("C", "Ohio", Permit.Category.Organization, "b", Long.MIN_VALUE);
        assertEquals(b, repo.getPermit("B"));
        // Saving A again with new notes must update it rather than add a row, and gives A the
        // latest update time.
        a.setNotes("renewed");
        repo.savePermit(a);
        assertEquals(a, repo.getPermit("A"));

        // Ascending ids per order, traced from the data: STATE puts "alaska" before "Ohio" and
        // "Texas", so case is ignored; TYPE runs Organization, Permit, Range; descriptions a, b, c
        // give A, C, B; EXPIRATION starts with C's Long.MIN_VALUE, then 100 and 300; CREATE lists
        // the newest of saves A, B, C first; LAST_UPDATE lists the oldest first, with A last after
        // its second save.
        String[][] expected = {
                {"STATE", "B", "C", "A"}, {"TYPE", "C", "A", "B"}, {"DESCRIPTION", "A", "C", "B"},
                {"EXPIRATION", "C", "B", "A"}, {"CREATE", "C", "B", "A"}, {"LAST_UPDATE", "B", "C", "A"}};
        for (String[] row : expected) {
            PermitRepository.PermitSortOrder order = PermitRepository.PermitSortOrder.valueOf(row[0]);
            assertOrder(Arrays.asList(row).subList(1, 4), repo.listIds(order, false), repo.listIds(order, true));
        }
        // DB_ORDER is checked only for holding all three ids and for its descending list being the
        // ascending one reversed.
        List<String> dbOrder = repo.listIds(PermitRepository.PermitSortOrder.DB_ORDER, false);
        assertEquals(new HashSet<String>(Arrays.asList("A", "B", "C")), new HashSet<String>(dbOrder));
        Collections.reverse(dbOrder);
        assertEquals(dbOrder, repo.listIds(PermitRepository.PermitSortOrder.DB_ORDER, true));

        // Only B (100) and A (300) are expected as expiring, in that order; C, whose expiration is
        // Long.MIN_VALUE, is not listed.
        assertEquals(Arrays.asList(b, a), repo.getExpiringPermits());
    }

    @Test
    public void rangesReadBackAndSortInEachOrder() {
        RangeRepository repo = RangeRepository.getInstance();
        String[][] ranges = {{"r1", "Zeta", "200"}, {"r2", "alpha", "100"}, {"r3", "Mid", "300"}};
        for (String[] r : ranges) {
            RangeSession range = new RangeSession();
            range.setId(r[0]);
            range.setRangeName(r[1]);
            range.setDate(Long.parseLong(r[2]));
            range.setNotes("notes " + r[0]);
            repo.saveRange(range);
        }
        RangeSession read = repo.getRange("r2");
        assertEquals(Arrays.asList("alpha", 100L, "notes r2"),
                Arrays.<Object>asList(read.getRangeName(), read.getDate(), read.getNotes()));

        // NAME gives alpha, Mid, Zeta with case ignored, DATE runs from newest (300) to oldest
        // (100), and OLDEST the other way.
        String[][] expected = {{"NAME", "r2", "r3", "r1"}, {"DATE", "r3", "r1", "r2"}, {"OLDEST", "r2", "r1", "r3"}};
        for (String[] row : expected) {
            RangeRepository.RangeSortOrder order = RangeRepository.RangeSortOrder.valueOf(row[0]);
            assertOrder(Arrays.asList(row).subList(1, 4), repo.listIds(order, false), repo.listIds(order, true));
        }
    }

    @Test
    public void savingATargetMovesAmmoAndGunRoundsOnceThenByTheDifference() {
        Ammo ammo = new Ammo();
        ammo.setId("ammo");
        ammo.setQuantity(50);
        AmmoStore.getInstance().save(ammo);
        Gun gun = new Gun();
        gun.setId("gun");
        gun.setRoundsFired(100);
        GunRepository.getInstance().save(gun);

        Target shot = new Target();
        shot.setId("t1");
        shot.setRangeId("r1");
        shot.setGunId("gun");
        shot.setAmmoId("ammo");
        shot.setDate(1000L);
        shot.setNotes("windy");
        shot.setDistanceUnits(Target.DistanceUnit.METERS);
        shot.setHand(Target.Hand.LEFT);
        shot.setFeedback(Target.ShotFeedback.HEELING);
        shot.setScore(45);
        shot.setMaxScore(50);
        shot.setDistance(25);
        // Each row is rounds fired, then the expected ammo quantity and gun rounds. From 50 and
        // 100, the first save of 10 gives 40 and 110; saving 10 again moves nothing; 15 moves the
        // 5 extra (35, 115), and 12 gives 3 back (38, 112).
        int[][] roundsThenExpected = {{10, 40, 110}, {10, 40, 110}, {15, 35, 115}, {12, 38, 112}};
        for (int[] step : roundsThenExpected) {
            shot.setRoundsFired(step[0]);
            TargetRepository.getInstance().save(shot, true, true);
            assertEquals(step[1], AmmoStore.getInstance().findById("ammo").getQuantity());
            assertEquals(step[2], GunRepository.getInstance().getGun("gun").getRoundsFired());
        }

        Target read = TargetRepository.getInstance().findById("t1");
        assertEquals(Arrays.<Object>asList("r1", "gun", "ammo", 1000L, "windy", Target.DistanceUnit.METERS,
                        Target.Hand.LEFT, Target.ShotFeedback.HEELING, 12, 45, 50, 25),
                Arrays.<Object>asList(read.getRangeId(), read.getGunId(), read.getAmmoId(), read.getDate(),
                        read.getNotes(), read.getDistanceUnits(), read.getHand(), read.getFeedback(), read.getRoundsFired(),
                        read.getScore(), read.getMaxScore(), read.getDistance()));
        // Targets are listed by their range id, here r1 with only t1.
        assertEquals(Collections.singletonList("t1"), TargetRepository.getInstance().getTargetIds("r1"));
    }
}
