/*
 * Runs the drain stage for a job by handing the work to AutoUpgDrainActions and marking
 * Stage.DRAIN running and then finished. It also offers Windows-only cleanup (reinstating services
 * and deleting the upgrade service), which does nothing on other platforms, plus a Stoppable hook
 * that forwards a stop request to the same drain actions.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.drain.AutoUpgDrainActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.Stoppable;

public class ExecuteDrain extends BackBone implements IExecFacade, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final AutoUpgDrainActions drainActions;


    public ExecuteDrain( UpgradeConfig uc, UpgLogger logger, int jobId ) {
        setJobId( jobId );
        this.uc = uc;
        this.logger = logger;
        // Reads the job id back through getJob(), so setJobId must run first.
        this.drainActions = new AutoUpgDrainActions( uc, logger, this.getJob().getJobId() );
    }

    @Override
    public void executeStage() throws AutoUpgException {
        try {
            // If runDrainActions throws, the FINISHED update is skipped and the stage is left
            // RUNNING. The error is logged with the exception and rethrown.
            updateAllFields( Stage.DRAIN, Operation.EXECUTING, Status.RUNNING, uc.getSID() );
            logger.info( lang.entxt( "STARTIMG_DRAIN" ) );
            drainActions.runDrainActions();
            updateAllFields( Stage.DRAIN, Operation.EXECUTING, Status.FINISHED, uc.getSID() );
        }
        catch( AutoUpgException e ) {
            logger.error( lang.entxt( "FINISH_DRAIN_ERROR", e.toString() ), e, lang.txt( "FINISH_DRAIN_ERROR",
                    e.toString() ) );
            throw e;
        }
        logger.info( lang.entxt( "FINISH_DRAIN_SUCCESSFULLY" ) );
    }

    /**
     * Does nothing unless the platform is Windows.
     */
    public void reinstateWindowsServices() throws AutoUpgException {
        if( Constants.IS_WINDOWS ) {
            drainActions.windowsWorkReinstate();
        }
    }

    public void deleteUpgService() throws AutoUpgException {
        if( Constants.IS_WINDOWS ) {
            drainActions.deleteUpgService();
        }
    }

    /**
     * Forwards the stop to the drain actions that runDrainActions uses.
     */
    @Override
    public void stopNow() {
        drainActions.stopNow();
    }

}
