package unnamed;

public class PriceFormatter {

    /**
     * A blank price gives "". A number gets the locale's currency symbol ("$" when the locale has
     * no currency) and two decimals. Any other text is returned as it is.
     */
    public static String formatPrice(String price) {
        if (price == null || price.trim().isEmpty()) {
            return "";
        }
        float value;
        try {
            value = Float.parseFloat(price.trim());
        } catch (NumberFormatException e) {
            return price;
        }
        return AppPreferences.getLocaleCurrencySymbol() + String.format("%.2f", value);
    }
}
