package oracle.upgrade.commons.pojos;

/**
 * A data or temp file of a tablespace.
 */
public class TablespaceFile {

    private final String fileName;
    private final boolean autoExtendOn;

    public TablespaceFile(String fileName, boolean autoExtendOn) {
        this.fileName = fileName;
        this.autoExtendOn = autoExtendOn;
    }
}
