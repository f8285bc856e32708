package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The GRP stage: creates the guaranteed restore point of a job on the source, before anything
 * changes, and records its name in the job under the key Job.getGrpName reads. A job that
 * resumes keeps the restore point it already made.
 */
public class ExecuteGRP extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private volatile boolean stopped = false;

    public ExecuteGRP(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        updateAllFields(Stage.GRP, Operation.EXECUTING, Status.RUNNING, uc.getSID());
        String name = getJob().getGrpName(uc);
        if (name != null) {
            logger.info(lang.entxt("GRP_EXISTS", name, uc.getSID()));
            return;
        }
        if (stopped) {
            throw new JobAbortRequest();
        }
        name = "AUTOUPGRADE_" + getJob().getJobId() + "_" + uc.getDbName().toUpperCase();
        try {
            ExecuteSql.execFromSource(logger, uc).simpleQuery("CREATE RESTORE POINT " + name
                    + " GUARANTEE FLASHBACK DATABASE;");
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_FAILED", uc.getSID(), e.getMessage()), e, lang.txt("GRP_FAILED", uc.getSID(), e.getMessage()));
            throw new AutoUpgException(Constants.ERROR1200 + "#" + lang.txt("GRP_FAILED", uc.getSID(), e.getMessage()));
        }
        addGrpName(uc.isCdb() ? Constants.CDBROOT : uc.getSID().toUpperCase(), name);
    }

    /**
     * The restore point is one statement: a stop before it keeps it from being made.
     */
    public void killSwitch() {
        stopped = true;
    }
}
