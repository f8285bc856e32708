package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * How a database is plugged into a CDB: a copy of its files, or the files in place.
 */
public class PdbConversionOption implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum BaseOption {
        COPY,
        NOCOPY
    }

    private final BaseOption baseOption;

    public PdbConversionOption(BaseOption baseOption) {
        this.baseOption = baseOption;
    }

    public BaseOption getBaseOption() {
        return baseOption;
    }

    public static PdbConversionOption createNoCopyInstanceForEmptyConfigFile() {
        return new PdbConversionOption(BaseOption.NOCOPY);
    }
}
