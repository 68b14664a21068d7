/*
 * Plain holder for one target record, with three label enums for the spinners; it does no checking
 * of its own. TargetRepository.query builds one per cursor row and looks each enum up with
 * values()[stored int]. TargetRepository.save reads every field back out and calls ordinal() on
 * all three enums, so distanceUnits, hand and feedback must be set before a Target is saved.
 */
package unnamed;

/**
 * Holder for one target_table row. Columns: range_id = rangeId, gun = gunId, ammo_used_id = ammoId,
 * units = distanceUnits, analysis = feedback.
 * The enums are stored as ordinals, which are also their spinner positions, so their order is
 * fixed; toString is the spinner label.
 */
public class Target {

    /**
     * BLANK comes first and has an empty label, so a stored 0 in the analysis column reads back as
     * no feedback rather than as Perfect.
     */
    public enum ShotFeedback {
        BLANK(""), PERFECT("Perfect"), PRETTY_GOOD("Pretty Good"),
        BREAKING_WRIST_DOWN_OR_DROOPING_HEAD("Breaking Wrist Down or Drooping Head"),
        TIGHTENING_GRIP("Tightening Grip"),
        THUMBING_OR_TOO_MUCH_TRIGGER_FINGER("Thumbing or Too Much Trigger Finger"),
        HEELING("Heeling"), BREAKING_WRIST_UP("Breaking Wrist Up"), PUSHING("Pushing"),
        TOO_LITTLE_TRIGGER_FINGER("Too Little Trigger Finger"),
        TIGHTENING_FINGERS("Tightening Fingers"), JERKING("Jerking");

        private final String label;

        ShotFeedback(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Stored as 0 for LEFT and 1 for RIGHT; any other stored value makes values()[i] in
     * TargetRepository.query throw ArrayIndexOutOfBoundsException.
     */
    public enum Hand {
        LEFT("Left"), RIGHT("Right");

        private final String label;

        Hand(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The distance field is a bare int, so this unit is the only thing that says whether a
     * distance of 25 means feet or meters.
     */
    public enum DistanceUnit {
        FEET("Feet"), METERS("Meters");

        private final String label;

        DistanceUnit(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * TargetRepository.save looks this id up to choose between insert and update, and copyShot
     * swaps in a random UUID so that the copy inserts a new row.
     */
    private String id;
    private String rangeId;
    private String gunId;
    private String ammoId;
    private long date;
    private String notes;
    private DistanceUnit distanceUnits;
    private Hand hand;
    private ShotFeedback feedback;
    /**
     * Save moves only the difference from the stored value. Stored 50 and saved again as 60 moves
     * 10 rounds out of the ammunition and onto the gun; saved as 40, it moves minus 10.
     */
    private int roundsFired;
    private int score;
    private int maxScore;
    private int distance;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRangeId() {
        return rangeId;
    }

    public void setRangeId(String rangeId) {
        this.rangeId = rangeId;
    }

    public String getGunId() {
        return gunId;
    }

    public void setGunId(String gunId) {
        this.gunId = gunId;
    }

    public String getAmmoId() {
        return ammoId;
    }

    public void setAmmoId(String ammoId) {
        this.ammoId = ammoId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public DistanceUnit getDistanceUnits() {
        return distanceUnits;
    }

    public void setDistanceUnits(DistanceUnit distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    public Hand getHand() {
        return hand;
    }

    public void setHand(Hand hand) {
        this.hand = hand;
    }

    public ShotFeedback getFeedback() {
        return feedback;
    }

    public void setFeedback(ShotFeedback feedback) {
        this.feedback = feedback;
    }

    public int getRoundsFired() {
        return roundsFired;
    }

    public void setRoundsFired(int roundsFired) {
        this.roundsFired = roundsFired;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}
