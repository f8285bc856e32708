package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.StartupRACTarget;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.DbCreateSpFile;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The POSTUPGRADE stage of a job: the upgraded database restarts on an spfile made from the
 * after-upgrade pfile (a cluster database through the clusterware), its PDBs open, and the
 * database state the drain saved is set back.
 */
public class ExecutePostUpgrade extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecutePostUpgrade(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        updateAllFields(Stage.POSTUPGRADE, Operation.EXECUTING, Status.RUNNING, uc.getSID());
        Database target = Database.useTarget(logger, uc, Stage.POSTUPGRADE.name());
        // The target CDB a work option plugged the database into keeps its own spfile and runs on.
        boolean plugged = target.genEnv().getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB;
        BlockingQueue<String> errors = new ArrayBlockingQueue<>(1);
        if (!plugged && new DbCreateSpFile(uc, logger, ExecuteSql.execFromTarget(logger, uc), new CheckForErrors(), errors)
                .createSpfileFromAfterPfile() != 0) {
            throw new AutoUpgException(errors.poll());
        }
        if (uc.getRACInfo().isClusterwareResource()) {
            addJobContext(RollBackList.RAC_CREATED_SPFILE_IN_TARGET.name(), "");
            new StartupRACTarget(new DispatcherHelper.DispatcherHelperBuilder().db(target).uc(uc).logger(logger)
                    .job(getJob().getJobId()).build(), ExecutionEnv.SelectDB.TARGET).action();
            // A cluster step records its failure in the job, as "ERRORnnnn#text", and goes on.
            if (getJob().getStatus() == Status.ERROR) {
                throw new AutoUpgException(getJob().getMessage());
            }
        } else if (!plugged && target.dbOpenNormal(null) != 0 || target.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED) != 0) {
            throw new AutoUpgException(Constants.ERROR1500 + "#" + lang.txt("POSTUPGRADE_RESTART_FAILED", uc.getSID()));
        }
        PostUpgradeStep dbState;
        try {
            dbState = DBState.deserialize(logger, uc);
        } catch (AutoUpgException e) {
            // No drain saved a state (the upgrade mode has none): the placeholder skips the reset.
            dbState = new DBState();
        }
        logger.info(dbState.getMessage());
        dbState.executeStep();
        logger.info(dbState.getENDetails(), dbState.getDetails());
    }
}
