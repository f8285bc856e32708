package oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * The work of one mode for a job.
 */
public interface IExecuteTask {

    void exec() throws AutoUpgException;
}
