package oracle.upgrade.commons.pojos;

/**
 * Database edition: Enterprise, Standard or Express.
 */
public enum DbEdition {
    EE("EE"),
    SE("SE"),
    XE("XE");

    private final String prefix;

    DbEdition(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
