package oracle.upgrade.autoupgrade.utils.rollback;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One step of a restore.
 */
@FunctionalInterface
public interface RestoreStep {

    void runStep() throws AutoUpgException;
}
