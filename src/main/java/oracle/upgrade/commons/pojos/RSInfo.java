/*
 * Records one rollback segment as seven final fields that the constructor fixes once: its
 * tablespace, segment name, status, and its extent and size figures; nothing here changes or
 * validates them afterwards.
 */
package oracle.upgrade.commons.pojos;

/**
 * A rollback segment, for databases with manual undo. Sizes in kB.
 */
public class RSInfo {

    private final String tsName;
    private final String segmentName;
    private final String status;
    private final long nextExtentKb;
    private final long maxExtents;
    private final long sizeKb;
    private final long autoKb;

    public RSInfo(String tsName, String segmentName, String status, long nextExtentKb, long maxExtents,
                  long sizeKb, long autoKb) {
        this.tsName = tsName;
        this.segmentName = segmentName;
        this.status = status;
        this.nextExtentKb = nextExtentKb;
        this.maxExtents = maxExtents;
        this.sizeKb = sizeKb;
        this.autoKb = autoKb;
    }
}
