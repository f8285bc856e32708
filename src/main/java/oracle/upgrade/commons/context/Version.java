package oracle.upgrade.commons.context;

/**
 * Database releases the code compares against.
 */
public enum Version {
    V18("18"),
    V19("19"),
    V21("21");

    private final String zeroDotVal;

    Version(String zeroDotVal) {
        this.zeroDotVal = zeroDotVal;
    }

    /**
     * The release number with no dots, such as "19".
     */
    public String to0DotVal() {
        return zeroDotVal;
    }
}
