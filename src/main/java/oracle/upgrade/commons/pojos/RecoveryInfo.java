/*
 * Holds a fixed snapshot of the fast recovery area and of the sizes the upgrade needs there; the
 * constructor sets all fourteen values and nothing changes them afterwards. Callers read back only
 * whether the area is set, the new space limit, the additional size, and whether archive logs go
 * to the area.
 */
package oracle.upgrade.commons.pojos;

/**
 * The fast recovery area and the space the upgrade needs in it (bytes).
 */
public class RecoveryInfo {

    private final String name;
    private final long spaceLimit;
    private final long spaceUsed;
    private final long destSize;
    private final long reclaimable;
    private final long files;
    private final long avail;
    private final long minArchiveGen;
    private final long minFlashbackGen;
    private final long newSpaceLimit;
    private final long minFreespaceReqd;
    private final long additionalSize;
    private final boolean archivelogInFra;
    private final boolean fraSet;

    /**
     * Eleven longs and two booleans follow the name in a fixed order, so swapping two of them,
     * such as spaceLimit and spaceUsed, still compiles; keep every call site in this order.
     */
    public RecoveryInfo(String name, long spaceLimit, long spaceUsed, long destSize, long reclaimable, long files,
                        long avail, long minArchiveGen, long minFlashbackGen, long newSpaceLimit,
                        long minFreespaceReqd, long additionalSize, boolean archivelogInFra, boolean fraSet) {
        this.name = name;
        this.spaceLimit = spaceLimit;
        this.spaceUsed = spaceUsed;
        this.destSize = destSize;
        this.reclaimable = reclaimable;
        this.files = files;
        this.avail = avail;
        this.minArchiveGen = minArchiveGen;
        this.minFlashbackGen = minFlashbackGen;
        this.newSpaceLimit = newSpaceLimit;
        this.minFreespaceReqd = minFreespaceReqd;
        this.additionalSize = additionalSize;
        this.archivelogInFra = archivelogInFra;
        this.fraSet = fraSet;
    }

    public boolean get_db_fra_set() {
        return fraSet;
    }

    public long getNewSpaceLimit() {
        return newSpaceLimit;
    }

    public long getAdditionalSize() {
        return additionalSize;
    }

    public boolean isArchivelogInFra() {
        return archivelogInFra;
    }
}
