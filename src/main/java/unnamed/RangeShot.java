package unnamed;

/**
 * Holder for one target_table row. Columns: _id = name, range_id = tag, gun = comment,
 * ammo_used_id = conditions, date = timestamp, notes = location, units = unit, hand = hand,
 * analysis = feedback, rounds_fired = misses, score = score, max_score = hits, distance = shotCount.
 * The enums are stored as ordinals, which are also their spinner positions, so their order is
 * fixed; toString is the spinner label.
 */
public class RangeShot {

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

    private String name;
    private String tag;
    private String comment;
    private String conditions;
    private long timestamp;
    private String location;
    private DistanceUnit unit;
    private Hand hand;
    private ShotFeedback feedback;
    private int misses;
    private int score;
    private int hits;
    private int shotCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public DistanceUnit getUnit() {
        return unit;
    }

    public void setUnit(DistanceUnit unit) {
        this.unit = unit;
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

    public int getMisses() {
        return misses;
    }

    public void setMisses(int misses) {
        this.misses = misses;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public int getShotCount() {
        return shotCount;
    }

    public void setShotCount(int shotCount) {
        this.shotCount = shotCount;
    }
}
