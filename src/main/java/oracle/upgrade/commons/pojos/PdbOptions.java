package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * How one database becomes a PDB of the target CDB: its name there and how its files are taken.
 */
public class PdbOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String targetName;
    private final PdbConversionOption conversionOption;

    public PdbOptions(String targetName, PdbConversionOption conversionOption) {
        this.targetName = targetName;
        this.conversionOption = conversionOption;
    }

    public String getTargetName() {
        return targetName;
    }

    public PdbConversionOption getConversionOption() {
        return conversionOption;
    }
}
