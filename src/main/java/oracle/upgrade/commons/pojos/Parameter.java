/*
 * Carries one initialization parameter as read from a container, together with what the target
 * release says of it: its value, whether it is default or explicitly specified, and whether it is
 * obsolete, deprecated or renamed. Every field but minValue is final and set once by the
 * constructor; minValue alone can be changed afterwards through setMinValue.
 */
package oracle.upgrade.commons.pojos;

import java.util.Map;

/**
 * An initialization parameter of a container, with what the target release says of it.
 */
public class Parameter {

    private final String name;
    private final String value;
    private final String type;
    private final boolean isDefault;
    private final boolean isSpecified;
    private final boolean isObsoleted;
    private final boolean isDeprecated;
    private final boolean isRenamed;
    private final String newName;
    private final Map<String, String> oldToNewValues;
    private long minValue;

    public Parameter(String name, String value, String type, boolean isDefault, boolean isSpecified,
                     boolean isObsoleted, boolean isDeprecated, boolean isRenamed, String newName,
                     Map<String, String> oldToNewValues, long minValue) {
        this.name = name;
        this.value = value;
        this.type = type;
        this.isDefault = isDefault;
        this.isSpecified = isSpecified;
        this.isObsoleted = isObsoleted;
        this.isDeprecated = isDeprecated;
        this.isRenamed = isRenamed;
        this.newName = newName;
        // Keeps the caller's map itself rather than a copy, so later changes to that map show
        // through here.
        this.oldToNewValues = oldToNewValues;
        this.minValue = minValue;
    }

    public String getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public long getMinValue() {
        return minValue;
    }

    public void setMinValue(long minValue) {
        this.minValue = minValue;
    }

    public boolean isSpecified() {
        return isSpecified;
    }

    public boolean isObsoleted() {
        return isObsoleted;
    }

    public boolean isDeprecated() {
        return isDeprecated;
    }

    public boolean isRenamed() {
        return isRenamed;
    }

    /**
     * The constructor sets this independently of isRenamed, so check isRenamed before relying on
     * the name.
     */
    public String getNewName() {
        return newName;
    }
}
