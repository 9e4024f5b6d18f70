/*
 * A value holder for one price that keeps every amount as text. The package-private constructor
 * and toBundle copy it to and from a Bundle under short keys. applyMultiplier rescales the credits
 * in place, and getLabel and getDescription format the price for display. Short code and keyword
 * can be set only from within the package.
 */
package mobilepay.lib.model;

import android.os.Bundle;

/**
 * One price of a service: what the user pays, the credits it buys and what its payment needs.
 */
public final class Price {
    private String priceId;
    private String creditAmount;
    private String currency;
    private String amount;
    private boolean fallback;
    private String creditName;
    private String displayString;
    private String shortCode;
    private String keyword;

    public Price() {
    }

    /**
     * Missing keys give null strings and a false fallback flag, which are Bundle's defaults.
     */
    Price(Bundle b) {
        priceId = b.getString("id");
        creditAmount = b.getString("credits");
        currency = b.getString("currency");
        amount = b.getString("amount");
        fallback = b.getBoolean("fallback");
        creditName = b.getString("credit_name");
        displayString = b.getString("display");
        shortCode = b.getString("shortcode");
        keyword = b.getString("keyword");
    }

    /**
     * Uses the same keys as the Bundle constructor, so a round trip keeps every field.
     */
    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("id", priceId);
        b.putString("credits", creditAmount);
        b.putString("currency", currency);
        b.putString("amount", amount);
        b.putBoolean("fallback", fallback);
        b.putString("credit_name", creditName);
        b.putString("display", displayString);
        b.putString("shortcode", shortCode);
        b.putString("keyword", keyword);
        return b;
    }

    public void setPriceId(String priceId) {
        this.priceId = priceId;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public void setDisplayString(String displayString) {
        this.displayString = displayString;
    }

    void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getPriceId() {
        return priceId;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }

    public boolean isFallback() {
        return fallback;
    }

    public String getCreditName() {
        return creditName;
    }

    public String getDisplayString() {
        return displayString;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Scales the credit amount, rounding to whole credits: 10 credits times 1.5 give 15.
     */
    public void applyMultiplier(double multiplier) {
        // A null credit amount is left alone; a non-numeric one makes parseDouble throw.
        if (creditAmount != null) {
            // Math.round yields a long, so the text never has a decimal part, and halves round up:
            // 3 times 1.5 is 4.5, which gives 5. Calls compound: 10 times 1.5 twice gives 15, then
            // 23.
            creditAmount = String.valueOf(Math.round(Double.parseDouble(creditAmount) * multiplier));
        }
    }

    /**
     * The credits bought, e.g. "15 gold", or the display string when the price buys none.
     */
    public String getLabel() {
        // Both the credit name and the credit amount must be set. Otherwise the display string is
        // returned, which may itself be null.
        return creditName != null && creditAmount != null ? creditAmount + " " + creditName : displayString;
    }

    /**
     * The amount with its currency, e.g. "0.99 EUR".
     */
    public String getDescription() {
        return amount + " " + currency;
    }
}
