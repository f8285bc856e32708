package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.Serializable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * A database setting changed on the source for the upgrade and set back on the target.
 */
public interface DBStateItem extends Serializable {

    boolean fixStateOnSource() throws AutoUpgException;

    boolean resetStateOnTarget() throws AutoUpgException;

    void setLogger(UpgLogger logger);
}
