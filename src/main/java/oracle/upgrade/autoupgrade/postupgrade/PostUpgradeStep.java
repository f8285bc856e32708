package oracle.upgrade.autoupgrade.postupgrade;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One step of the post-upgrade stage, with the text it reports.
 */
public interface PostUpgradeStep {

    void executeStep() throws AutoUpgException;

    String getMessage();

    String getDetails();

    String getENDetails();
}
