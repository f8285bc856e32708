/*
 * Holds the flashback on/off state and the recovery-area figures as plain mutable fields. The
 * constructor sets all eight at once, and each setter then replaces one field without any range or
 * null check, so a caller can update a single figure, such as used, after a new query without
 * building a new object.
 */
package oracle.upgrade.commons.pojos;

/**
 * Flashback state and the recovery area it writes to (bytes).
 */
public class FlashbackInfo {

    private boolean active;
    private String name;
    private long limit;
    private long used;
    private long reclaimable;
    private long files;
    private String fileDest;
    private long dSize;

    public FlashbackInfo(boolean active, String name, long limit, long used, long reclaimable, long files,
                         String fileDest, long dSize) {
        this.active = active;
        this.name = name;
        this.limit = limit;
        this.used = used;
        this.reclaimable = reclaimable;
        this.files = files;
        this.fileDest = fileDest;
        this.dSize = dSize;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public void setReclaimable(long reclaimable) {
        this.reclaimable = reclaimable;
    }

    public void setFiles(long files) {
        this.files = files;
    }

    /**
     * Writes fileDest; callers reach it by this snake-case name, not as setFileDest.
     */
    public void set_file_dest(String fileDest) {
        this.fileDest = fileDest;
    }

    public void setDSize(long dSize) {
        this.dSize = dSize;
    }
}
