package unnamed;

/**
 * Constant names are stored in preferences, so renaming one breaks valueOf.
 */
public enum ImageSize {
    Hidden(  "Hidden",0),
    Small (  "Small", 7),
    Medium(  "Medium",3),
    Large (  "Large", 2);

    private int code;
    private String label;

    ImageSize(String label, int code) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }
}
