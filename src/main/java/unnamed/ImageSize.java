/*
 * Lists the image size choices, stored by name under image_size_preference, each with a label and
 * a width divisor, Hidden's being 0.
 */
package unnamed;

public enum ImageSize {
    Hidden(  "Hidden",0),
    Small (  "Small", 7),
    Medium(  "Medium",3),
    Large (  "Large", 2);

    private int widthDivisor;
    private String label;

    ImageSize(String label, int widthDivisor) {
        this.widthDivisor = widthDivisor;
        this.label = label;
    }

    public int getWidthDivisor() {
        return widthDivisor;
    }
}
