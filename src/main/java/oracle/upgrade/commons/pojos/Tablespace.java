/*
 * Holds one tablespace's space figures in MB, its files, and its kind (temp, undo, locally
 * managed, contents) as final fields set once by the constructor. Readers get back only the
 * available space, the amount to increase, and the minimum space needed for the upgrade.
 */
package oracle.upgrade.commons.pojos;

import java.util.List;

/**
 * Space of one tablespace, in MB: what it uses and holds now, and what the upgrade needs.
 */
public class Tablespace {

    private final String name;
    private final long inUse;
    private final long allocated;
    private final long autoExtendAvail;
    private final long available;
    private final long reqForUpgrade;
    private final long toIncrease;
    private final long minReqForUpgrade;
    private final long addAllocForUpgrade;
    private final List<TablespaceFile> files;
    private final boolean isTemp;
    private final boolean isUndo;
    private final boolean isLocallyManaged;
    private final String contents;

    /**
     * The eight long arguments come in a fixed order and share one type, so mixing them up still
     * compiles; the files list is stored as passed, not copied, so later changes to it by the
     * caller show here.
     */
    public Tablespace(String name, long inUse, long allocated, long autoExtendAvail, long available,
                      long reqForUpgrade, long toIncrease, long minReqForUpgrade, long addAllocForUpgrade,
                      List<TablespaceFile> files, boolean isTemp, boolean isUndo, boolean isLocallyManaged,
                      String contents) {
        this.name = name;
        this.inUse = inUse;
        this.allocated = allocated;
        this.autoExtendAvail = autoExtendAvail;
        this.available = available;
        this.reqForUpgrade = reqForUpgrade;
        this.toIncrease = toIncrease;
        this.minReqForUpgrade = minReqForUpgrade;
        this.addAllocForUpgrade = addAllocForUpgrade;
        this.files = files;
        this.isTemp = isTemp;
        this.isUndo = isUndo;
        this.isLocallyManaged = isLocallyManaged;
        this.contents = contents;
    }

    public long getAvailable() {
        return available;
    }

    public long getToIncrease() {
        return toIncrease;
    }

    public long getMinReqForUpgrade() {
        return minReqForUpgrade;
    }
}
