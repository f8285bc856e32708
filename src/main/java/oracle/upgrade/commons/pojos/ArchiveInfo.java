package oracle.upgrade.commons.pojos;

/**
 * The archive log destination the upgrade writes to, and the archive log it generates (bytes).
 */
public class ArchiveInfo {

    private String destName;
    private String destination;
    private String status;
    private long minArchiveGen;
    private final long destAvailable;

    public ArchiveInfo(String destName, String destination, String status, long minArchiveGen,
                       long destAvailable) {
        this.destName = destName;
        this.destination = destination;
        this.status = status;
        this.minArchiveGen = minArchiveGen;
        this.destAvailable = destAvailable;
    }

    public String getDestName() {
        return destName;
    }

    public void setDestName(String destName) {
        this.destName = destName;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMinArchiveGen(long minArchiveGen) {
        this.minArchiveGen = minArchiveGen;
    }
}
