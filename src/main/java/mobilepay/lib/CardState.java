/*
 * A fixed table of 51 billing regions, the 50 US states plus the District of Columbia, each with
 * an upper-case name and a two-letter code. The constructor is private, so code outside the class
 * can only get instances through getAll.
 */
package mobilepay.lib;

/**
 * A US state (or DC) a card can be billed in: its name in upper case and its postal code.
 */
public final class CardState {
    /**
     * Keep new entries in alphabetical order of name, since getAll hands out this order unchanged;
     * DISTRICT OF COLUMBIA sits between DELAWARE and FLORIDA.
     */
    private static final CardState[] ALL = {
        new CardState("ALABAMA", "AL"),
        new CardState("ALASKA", "AK"),
        new CardState("ARIZONA", "AZ"),
        new CardState("ARKANSAS", "AR"),
        new CardState("CALIFORNIA", "CA"),
        new CardState("COLORADO", "CO"),
        new CardState("CONNECTICUT", "CT"),
        new CardState("DELAWARE", "DE"),
        new CardState("DISTRICT OF COLUMBIA", "DC"),
        new CardState("FLORIDA", "FL"),
        new CardState("GEORGIA", "GA"),
        new CardState("HAWAII", "HI"),
        new CardState("IDAHO", "ID"),
        new CardState("ILLINOIS", "IL"),
        new CardState("INDIANA", "IN"),
        new CardState("IOWA", "IA"),
        new CardState("KANSAS", "KS"),
        new CardState("KENTUCKY", "KY"),
        new CardState("LOUISIANA", "LA"),
        new CardState("MAINE", "ME"),
        new CardState("MARYLAND", "MD"),
        new CardState("MASSACHUSETTS", "MA"),
        new CardState("MICHIGAN", "MI"),
        new CardState("MINNESOTA", "MN"),
        new CardState("MISSISSIPPI", "MS"),
        new CardState("MISSOURI", "MO"),
        new CardState("MONTANA", "MT"),
        new CardState("NEBRASKA", "NE"),
        new CardState("NEVADA", "NV"),
        new CardState("NEW HAMPSHIRE", "NH"),
        new CardState("NEW JERSEY", "NJ"),
        new CardState("NEW MEXICO", "NM"),
        new CardState("NEW YORK", "NY"),
        new CardState("NORTH CAROLINA", "NC"),
        new CardState("NORTH DAKOTA", "ND"),
        new CardState("OHIO", "OH"),
        new CardState("OKLAHOMA", "OK"),
        new CardState("OREGON", "OR"),
        new CardState("PENNSYLVANIA", "PA"),
        new CardState("RHODE ISLAND", "RI"),
        new CardState("SOUTH CAROLINA", "SC"),
        new CardState("SOUTH DAKOTA", "SD"),
        new CardState("TENNESSEE", "TN"),
        new CardState("TEXAS", "TX"),
        new CardState("UTAH", "UT"),
        new CardState("VERMONT", "VT"),
        new CardState("VIRGINIA", "VA"),
        new CardState("WASHINGTON", "WA"),
        new CardState("WEST VIRGINIA", "WV"),
        new CardState("WISCONSIN", "WI"),
        new CardState("WYOMING", "WY")
    };

    /**
     * Both fields are final and set only by the constructor, so an entry never changes once the
     * table is built.
     */
    public final String name;
    public final String code;

    private CardState(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * All of them, in alphabetical order of name.
     */
    public static CardState[] getAll() {
        // This is the table itself, not a copy, so callers must not write into the array; any
        // change would be seen by every later caller.
        return ALL;
    }
}
