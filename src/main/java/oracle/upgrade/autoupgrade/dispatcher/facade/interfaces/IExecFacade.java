package oracle.upgrade.autoupgrade.dispatcher.facade.interfaces;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * One stage of a job, run by ExecutionWrapper.
 */
public interface IExecFacade {

    void executeStage() throws AutoUpgException;
}
