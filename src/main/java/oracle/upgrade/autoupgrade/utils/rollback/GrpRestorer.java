/*
 * Rolls an upgrade job back by running an ordered list of restore steps on a worker thread. The
 * constructor resolves the job, its pfile locations and the source, target and target-CDB database
 * handles from the upgrade config. run() picks the steps for the job's work option, adds a shared
 * tail of cleanup steps and runs them in order, stopping at the first failure. Each step reads and
 * updates the tracked source and target status fields, so later steps can skip work that is
 * already done. Progress goes to the job's stage, status and details, the JSON status file and the
 * shared work queue.
 */
package oracle.upgrade.autoupgrade.utils.rollback;

import static oracle.upgrade.commons.pojos.DBStatus.CLOSED;
import static oracle.upgrade.commons.pojos.DBStatus.MOUNTED;
import static oracle.upgrade.commons.pojos.DBStatus.OPEN;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.RACAwareness;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceRestorer;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.actions.RevertAfterAction;
import oracle.upgrade.autoupgrade.utils.rollback.actions.RevertBeforeAction;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Default restore class. It will attempt to
 * perform all steps needed to rollback the job with the given [jobId].
 */
public final class GrpRestorer extends BackBone implements Runnable {

    private final Language lang = Language.getInstance();
    private final Job job;
    private final UpgradeConfig uc;
    private final WorkOption workOption;
    private final int jobId;
    private final UpgLogger logger;
    private final Map<Integer, TaskState> workQueue;
    private final List<Container> containers;
    private final Database dbSource;
    private final Database dbTarget;
    private final Database dbTargetCDB;
    /**
     * Last known state of the source database, first read in initialize and then set by each step
     * that changes it, so later steps can skip a shutdown or mount.
     */
    private DBStatus sourceStatus;
    /**
     * Set to CLOSED when there is no target handle or on Windows, which makes shutdownTarget skip
     * the shutdown call.
     */
    private DBStatus targetStatus;
    /**
     * English and localized error texts, set by a step just before it throws AutoUpgException; the
     * catch block in run() logs and reports them. They stay null when the failure came from
     * elsewhere.
     */
    private String msgeng = null;
    private String msgloc = null;
    private final String grpName;
    private final String beforeUpgPFile;
    private final String afterUpgPfile;
    /**
     * Stage written to the job when the restore finishes; only openTarget changes it, to
     * NONCDBTOPDB.
     */
    private Stage finalStage = Stage.SETUP;
    /**
     * numPhases is the total step count and stepNum the zero-based index of the running step;
     * phase methods read both for their progress messages.
     */
    private int numPhases;
    private int stepNum = 0;

    public GrpRestorer(UpgradeConfig uc, int jobId, Map<Integer, TaskState> workQueue, UpgLogger logger) {
        // getJob takes no argument, so the job id is given to the base class before the job is
        // looked up.
        setJobId(jobId);
        this.uc = uc;
        this.workOption = uc.getWorkOption();
        this.job = getJob();
        this.jobId = jobId;
        this.logger = logger;
        this.workQueue = workQueue;

        this.grpName = job.getGrpName(uc);
        this.beforeUpgPFile = PFileLocation.getBeforePFileLocation(uc);
        this.afterUpgPfile = PFileLocation.getAfterPFileLocation(uc);
        // True when no container in the PDB option map is plugged in; in that case no target CDB
        // handle is opened.
        boolean noPlugins = uc.getPdbOptionMap().keySet().stream().noneMatch(Container::isPluggedIn);

        this.dbSource = Database.useSource(logger, uc, Stage.GRP.name());
        // A target handle exists only for the normal and noncdb2pdb options; for example,
        // sameverpdb leaves dbTarget null and initialize then treats the target as CLOSED.
        this.dbTarget = workOption != WorkOption.normal && workOption != WorkOption.noncdb2pdb ?
                null : Database.useTarget(logger, uc, Stage.GRP.name());
        this.dbTargetCDB = noPlugins ? null : Database.useTargetCDB(logger, uc, Stage.GRP.name());

        // Only plugged-in containers whose conversion base option is COPY take part in PDB removal
        // and recreation. Any container in this list is plugged in, so dbTargetCDB is non-null
        // whenever this list is non-empty.
        this.containers = uc.getPdbOptionMap().keySet().stream()
                .filter(Container::isPluggedIn)
                .filter(c -> uc.getPdbOptions(c).getConversionOption().getBaseOption() == PdbConversionOption.BaseOption.COPY)
                .collect(Collectors.toList());
    }

    /**
     * Main thread that restores the source database using GRP restore point.
     */
    @Override
    public void run() {

        logger.info(lang.entxt("REST_START", jobId, uc.getDbName()),
                lang.txt("REST_START", jobId, uc.getDbName()));
        ManageStatus manageStatus = ManageStatus.getInstance();

        try {

            // Build the restore workflow
            List<RestoreStep> restoreSteps = new ArrayList<>();

            // Verify the job and collect the database status
            restoreSteps.add(this::initialize);

            // Each work option gets its own middle section. For normal on a non-Windows host the
            // list is initialize, eight option steps and the five shared tail steps, 14 steps in
            // total; on Windows it is 15. An option not matched here runs only initialize and the
            // tail, 6 steps.
            switch (workOption) {
                case normal:
                    restoreSteps.add(new RevertAfterAction(jobId, uc, logger));
                    restoreSteps.add(this::shutdownTarget);
                    restoreSteps.add(this::shutdownSource);
                    // The RAC shutdown runs after both single-instance shutdowns, and before any
                    // mount, so the cluster resource is down before the source is mounted for
                    // flashback.
                    restoreSteps.add(this::shutdownRacMode);
                    if (Constants.IS_WINDOWS) {
                        restoreSteps.add(this::restoreWindowServices);
                    }
                    restoreSteps.add(this::mountSource);
                    restoreSteps.add(this::flashbackAndOpen);
                    restoreSteps.add(this::openSource);
                    restoreSteps.add(new RestoreDG(jobId, uc, logger));
                    break;

                case noncdb2pdb:
                    restoreSteps.add(this::removeAnyCreatedPdbs);
                    restoreSteps.add(this::resetToNonCDB);
                    restoreSteps.add(this::shutdownTarget);
                    // Flashback happens only when the job has a guaranteed restore point name.
                    // Without one, the source is not restored; the target is reopened with the
                    // after-upgrade pfile instead.
                    if (grpName != null) {
                        if (Constants.IS_WINDOWS) {
                            restoreSteps.add(this::restoreWindowServices);
                        }
                        // In this branch the Windows service swap runs before shutdownSource. It
                        // leaves sourceStatus CLOSED, so the shutdown that follows has nothing to
                        // do.
                        restoreSteps.add(this::shutdownSource);
                        restoreSteps.add(this::mountSource);
                        restoreSteps.add(this::flashbackAndOpen);
                        restoreSteps.add(this::openSource);
                    } else {
                        restoreSteps.add(this::openTarget);
                    }
                    break;

                case noncdb20:
                    restoreSteps.add(this::removeAnyCreatedPdbs);
                    restoreSteps.add(this::resetToNonCDB);
                    restoreSteps.add(this::shutdownSource);
                    if (grpName != null) {
                        if (Constants.IS_WINDOWS) {
                            restoreSteps.add(this::restoreWindowServices);
                        }
                        restoreSteps.add(this::mountSource);
                        restoreSteps.add(this::flashbackAndOpen);
                    }
                    // openSource runs whether or not a restore point exists, so the source
                    // database is open again at the end either way.
                    restoreSteps.add(this::openSource);
                    break;

                case sameverpdb:
                    restoreSteps.add(this::removeAnyCreatedPdbs);
                    restoreSteps.add(this::resetToNonCDB);
                    restoreSteps.add(this::shutdownSource);
                    restoreSteps.add(this::openSource);
                    break;

                case unplugPlug:
                    restoreSteps.add(this::removeAnyCreatedPdbs);
                    // unplugPlug does no database shutdown or flashback: the created PDBs are
                    // dropped from the target CDB and the original PDBs are recreated in the
                    // source.
                    restoreSteps.add(this::recreatePdbs);
                    break;

                default:
                    // Nothing to do here
                    break;
            }

            // The tail runs for every work option. resetContext comes after racDowngrade and
            // shutdownRacMode because those steps read job context entries that resetJobContext
            // clears.
            restoreSteps.add(this::racDowngrade);
            restoreSteps.add(new PostRestore(jobId, uc, logger));
            restoreSteps.add(new RevertBeforeAction(jobId, uc, logger));
            restoreSteps.add(this::resetContext);
            restoreSteps.add(this::finishRestore);

            // Now, run the steps
            numPhases = restoreSteps.size();
            // stepNum counts up only after a step returns, so the first step runs as phase 0 and a
            // phase method sees its own index. A step that throws leaves the rest of the list
            // unrun.
            stepNum = 0;
            for (RestoreStep step : restoreSteps) {
                // For method-reference steps the logged class name is a generated lambda class,
                // not the method name.
                logger.info(lang.entxt("REST_PROGRESS", jobId, step.getClass().getName(), stepNum, numPhases));
                step.runStep();
                stepNum += 1;
            }

        } catch (AutoUpgException e) {
            String text = "";

            // The texts prepared by the failing step are reported only if it set them; otherwise
            // the status entry carries an empty text.
            if (msgloc != null) {
                text = msgloc;
                updateDetails(msgloc);
            }
            if (msgeng != null) {
                logger.error(msgeng, msgloc);
            }

            try {
                // Error code 1 marks the restore as failed in the JSON status; failing to write
                // that file is only logged, so the queue and job status are still updated below.
                manageStatus.writeJsonStatus(uc.getSID(), "RESTORE", 1, text, "", "",
                        "", false, lang.txt("REST_UNEXPECTED_EXCEPTION", e.getMessage()));
            } catch (UpgException ue) {
                String msgeng = lang.entxt("ERROR_WRITING_FILE", ue.getMessage(), lang.entxt("CONTINUE"));
                String msgLoc = lang.txt("ERROR_WRITING_FILE", ue.getMessage(), lang.txt("CONTINUE"));
                logger.warn(msgeng, ue, msgLoc);
            }
            updateRestoreQ(TaskState.FAILED);
            updateStatus(Status.ERROR);
        } catch (Exception e) {
            try {
                manageStatus.writeJsonStatus(uc.getSID(), "RESTORE", 1, "", "", "", "",
                        true, lang.txt("REST_UNEXPECTED_EXCEPTION", e.getMessage()));
            } catch (UpgException ue) {
                String msgeng = lang.entxt("ERROR_WRITING_FILE", ue.getMessage(), lang.entxt("CONTINUE"));
                String msgLoc = lang.txt("ERROR_WRITING_FILE", ue.getMessage(), lang.txt("CONTINUE"));
                logger.warn(msgeng, ue, msgLoc);
            }
            logger.warn(lang.entxt("REST_UNEXPECTED_EXCEPTION", e.getMessage()), e);
            updateRestoreQ(TaskState.FAILED);
            updateStatus(Status.ERROR);
        } finally {
            // Runs on success and on failure alike, so the job's operation always ends as STOPPED.
            updateOperation(Operation.STOPPED);
        }
    }

    private void shutdownRacMode() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // Only applies when the database is a clusterware resource. The job context entry shows
        // whether RAC was already moved to the target, and that decides which side's cluster
        // resource is shut down.
        if (!uc.getRACInfo().isClusterwareResource()) {
            return;
        }
        if (getJobContext(RollBackList.RAC_IN_TARGET.name()).isPresent()) {
            DispatcherHelperEngine.shutdownTargetRAC(new DispatcherHelper.DispatcherHelperBuilder()
                    .db(dbTarget).uc(uc).logger(logger).job(job.getJobId()).build());
        } else {
            DispatcherHelperEngine.shutdownSourceRAC(new DispatcherHelper.DispatcherHelperBuilder()
                    .db(dbSource).uc(uc).logger(logger).job(job.getJobId()).build());
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Initialize restore verifying the job is in GRP stage. Job status will be updated to
     * GRPRESTORE.
     * <p>
     * Source and target database status will be collected; they must not both be running to continue.
     *
     * @throws AutoUpgException in case any error occurs
     */
    private void initialize() throws AutoUpgException {
        // First step of every workflow. It must run before any other step, because it fills
        // sourceStatus and targetStatus, which the later steps test.
        logger.info(lang.entxt("REST_PREPARING", jobId));

        if (!verifyJobStatus(job)) {
            this.msgeng = lang.entxt("REST_VERIFY_ERR", jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_VERIFY_ERR", jobId, "[" + uc.getDbName() + "]");
            // The job is not past the restore point stage and was not stopped, so nothing is
            // changed and the restore ends as failed.
            throw new AutoUpgException(Constants.ERROR2002);
        }

        updateRestoreQ(TaskState.PREPARING);
        // Update job status
        updateStage(Stage.GRPRESTORE);
        updateOperationAndStatusAndMessage(Operation.EXECUTING, Status.RUNNING, lang.txt("REST_PREPARING_MSG", jobId));
        updateDetails(lang.txt("REST_PREPARING", jobId));

        logger.info(lang.entxt("REST_DB_STATUS_MSG", jobId, uc.getDbName()));
        this.sourceStatus = dbSource.getDbStatus();
        logger.info(lang.entxt("REST_SOURCE_STATUS", sourceStatus, uc.getDbName(), jobId));

        if (dbTarget != null) {
            // A target handle that points at the target CDB is rejected with an unchecked
            // exception, which run() reports through its generic catch.
            if (dbTarget.genEnv().getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB) {
                throw new IllegalStateException();
            }
            this.targetStatus = dbTarget.getDbStatus();
            logger.info(lang.entxt("REST_TARGET_STATUS", targetStatus, uc.getDbName(), jobId));
        } else {
            this.targetStatus = CLOSED;
        }

        // the target cdb is only used when containers are plugged in
        if (dbTargetCDB != null) {
            DBStatus targetCDBStatus = dbTargetCDB.getDbStatus();
            logger.info(lang.entxt("REST_TARGET_CDB_STATUS", targetCDBStatus, uc.getTargetCdb(), jobId));
            // Created PDBs are dropped through the target CDB, so it must be open; for example a
            // MOUNTED target CDB stops the restore here before anything is changed.
            if (targetCDBStatus != OPEN) {
                this.msgeng = lang.entxt("REST_TARGET_CDB_NOT_OPEN", uc.getTargetCdb());
                this.msgloc = lang.txt("REST_TARGET_CDB_NOT_OPEN", uc.getTargetCdb());
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }

        if (!Constants.IS_WINDOWS) {
            logger.info(lang.entxt("REST_DB_INV_STATE_CHECK", jobId, uc.getDbName()));
            // Both sides running at once is refused; for example source MOUNTED and target OPEN
            // fail this check, while source OPEN and target CLOSED pass.
            if (sourceStatus != CLOSED && targetStatus != CLOSED) {
                this.msgeng = lang.entxt("REST_DB_INV_STATE", jobId, uc.getDbName());
                this.msgloc = lang.txt("REST_DB_INV_STATE", jobId, uc.getDbName());
                throw new AutoUpgException(Constants.ERROR2002);
            }
        } else {
            // On windows the target status is treated as closed
            targetStatus = CLOSED;
        }

        // The queue moves from PREPARING to IN_PROGRESS only once every check above has passed.
        updateRestoreQ(TaskState.IN_PROGRESS);
    }

    private void shutdownTarget() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_SHUTDOWN_TARGET", stepNum, numPhases, "", ""));
        logger.info(lang.entxt("REST_PHASE_SHUTDOWN_TARGET", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));

        // shutdownThisDB is only called when the target is not CLOSED, which also means dbTarget
        // is non-null. The status is set to CLOSED afterwards even when the shutdown was skipped.
        if (targetStatus != CLOSED && !shutdownThisDB(dbTarget)) {
            this.msgeng = lang.entxt("REST_PHASE_SHUTDOWN_TARGET_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_SHUTDOWN_TARGET_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        targetStatus = CLOSED;
    }

    private void shutdownSource() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_SHUTDOWN_SOURCE", stepNum, numPhases, "", ""));
        logger.info(lang.entxt("REST_PHASE_SHUTDOWN_SOURCE", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));

        // A MOUNTED source is left as is, because mountSource then skips the mount and goes
        // straight to restore point validation.
        if (sourceStatus != CLOSED && sourceStatus != MOUNTED) {
            if (!shutdownThisDB(dbSource)) {
                this.msgeng = lang.entxt("REST_PHASE_SHUTDOWN_SOURCE_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
                this.msgloc = lang.txt("REST_PHASE_SHUTDOWN_SOURCE_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
                throw new AutoUpgException(Constants.ERROR2002);
            }
            sourceStatus = CLOSED;
        }
    }

    private void removeAnyCreatedPdbs() throws AutoUpgException {
        updateMessageAndDetails(
                lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_REMOVE_PDBS", stepNum, numPhases, uc.getTargetCdb())
        );
        logger.info(lang.entxt("REST_PHASE_REMOVE_PDBS", stepNum, numPhases, uc.getTargetCdb()));

        // With no COPY containers plugged in the loop body never runs, so the null target CDB
        // handle is never used.
        for (Container container : containers) {
            String targetPdbName = uc.getPdbOptions(container).getTargetName();
            try {
                logger.info(lang.entxt("REST_PHASE_REMOVE_PDB", targetPdbName, uc.getTargetCdb()));

                // PDB has already been removed?
                if (!dbTargetCDB.hasPdb(targetPdbName)) {
                    continue;
                }

                // The PDB is shut down before it is dropped from the target CDB; a SQL error on
                // either call ends the restore as failed.
                dbTargetCDB.shutDownDatabase(targetPdbName);
                dbTargetCDB.dropPdbFromTargetCdb(container);
            } catch (SQLException e) {
                this.msgeng = lang.entxt("REST_PHASE_REMOVE_PDB_ERR", stepNum, numPhases, targetPdbName, uc.getTargetCdb());
                this.msgloc = lang.txt("REST_PHASE_REMOVE_PDB_ERR", stepNum, numPhases, targetPdbName, uc.getTargetCdb());
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }
    }

    private void resetToNonCDB() {
        updateMessageAndDetails(
                lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_RESET_NONCDB", stepNum, numPhases)
        );
        logger.info(lang.entxt("REST_PHASE_RESET_NONCDB", stepNum, numPhases));
        // Only applies when the work option has a transition stage and a container it plugged in
        // was removed: the conversion marks the containers, it leaves the config's CDB flag.
        boolean convertedToCdb = workOption.getTransitionStage().isPresent() && !containers.isEmpty();
        // For example, the normal option or an empty container list leaves the config unchanged.
        if (convertedToCdb) {
            // Reset CDB flag
            containers.forEach(c -> c.setPluggedIn(false));
            uc.setNonCDBDuringRestore(logger);
            JobManagerUtils.saveSettings();
        }
    }

    private void recreatePdbs() throws AutoUpgException {
        updateMessageAndDetails(
                lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_CREATE_PDBS", stepNum, numPhases, uc.getTargetCdb())
        );
        logger.info(lang.entxt("REST_PHASE_CREATE_PDBS", stepNum, numPhases, uc.getTargetCdb()));

        for (Container container : containers) {
            String pdbName = container.getName();
            try {
                // A PDB that already exists in the source is skipped, so rerunning the step does
                // not try to create it twice.
                if (dbSource.hasPdb(pdbName)) {
                    continue;
                }
                logger.info(lang.entxt("REST_PHASE_CREATE_PDB", pdbName, uc.getTargetCdb()));
                // The properties object is built for the DRAIN stage only to get the path of the
                // PDB's XML description file, which createOpenPdb uses to plug the PDB back in.
                NonCDBToPDBProperties properties = new NonCDBToPDBProperties.NonCDBBuilder()
                        .job(job.getJobId()).logger(logger).uc(uc)
                        .stage(Stage.DRAIN)
                        .container(container)
                        .build();
                dbSource.createOpenPdb(pdbName, properties.getXmlDescFullPath(), PdbConversionOption.createNoCopyInstanceForEmptyConfigFile());
            } catch (SQLException e) {
                this.msgeng = lang.entxt("REST_PHASE_CREATE_PDB_ERR", stepNum, numPhases, pdbName, uc.getTargetCdb());
                this.msgloc = lang.txt("REST_PHASE_CREATE_PDB_ERR", stepNum, numPhases, pdbName, uc.getTargetCdb());
                throw new AutoUpgException(Constants.ERROR2002);
            }
        }
    }


    private void restoreWindowServices() throws AutoUpgException {
        // The step is only added to the list on Windows, and this check also makes it a no-op
        // anywhere else.
        if (Constants.IS_WINDOWS) {
            updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                    lang.txt("REST_PHASE_RESTORE_SERVICES", stepNum, numPhases, "", ""));
            logger.info(lang.entxt("REST_PHASE_RESTORE_SERVICES", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));

            // The target service is deleted first and then the source service is started; if
            // either call reports failure, the restore stops.
            WindowsServiceRestorer winRestore = new WindowsServiceRestorer(uc, logger, jobId);
            // Delete target service
            if (!winRestore.deleteTargetService()) {
                this.msgeng = lang.entxt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                this.msgloc = lang.txt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                throw new AutoUpgException(Constants.ERROR2002);
            }
            // Start source service
            if (!winRestore.startSourceService()) {
                this.msgeng = lang.entxt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                this.msgloc = lang.txt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                throw new AutoUpgException(Constants.ERROR2002);
            }
            // Gives the started source service time to settle before its status is read; an
            // interrupt ends the wait early and the step carries on.
            try {
                TimeUnit.SECONDS.sleep(30);
            } catch (InterruptedException e) {
                // just ignore..
            }
            // Starting the service can bring the source instance up, so it is shut down again here
            // so that mountSource mounts it from a known state.
            if (dbSource.getDbStatus() != CLOSED) {
                if (!shutdownThisDB(dbSource)) {
                    this.msgeng = lang.entxt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                    this.msgloc = lang.txt("REST_PHASE_RESTORE_SERVICES_ERR", stepNum);
                    throw new AutoUpgException(Constants.ERROR2002);
                }
            }
            sourceStatus = CLOSED;
        }
    }

    private void mountSource() throws AutoUpgException {
        // The mount is skipped when the source is already mounted, but the restore point check
        // below runs every time.
        if (sourceStatus != MOUNTED) {
            // Mount source
            updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                    lang.txt("REST_PHASE_MOUNT_SOURCE", stepNum, numPhases, " ", " "));
            logger.info(lang.entxt("REST_PHASE_MOUNT_SOURCE", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
            if (!mountDatabase(dbSource)) {
                this.msgeng = lang.entxt("REST_PHASE_MOUNT_SOURCE_ERR", stepNum);
                this.msgloc = lang.txt("REST_PHASE_MOUNT_SOURCE_ERR", stepNum);
                throw new AutoUpgException(Constants.ERROR2002);
            }
            sourceStatus = MOUNTED;
        }

        // Validate GRP
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_GRP_VALIDATION", stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_GRP_VALIDATION", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        // Flashback is only tried once exactly one restore point with the job's name is found in
        // the mounted source.
        if (!reviewGRPStatus()) {
            this.msgeng = lang.entxt("REST_PHASE_GRP_VALIDATION_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_GRP_VALIDATION_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
    }

    private void flashbackAndOpen() throws AutoUpgException {
        // If flashback is successfully executed, the database will be opened with resetlogs
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_FLASHBACK", stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_FLASHBACK", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        // The flashback and the open with resetlogs must run in this order; either failure stops
        // the restore with sourceStatus unchanged.
        if (!flashbackDB()) {
            this.msgeng = lang.entxt("REST_PHASE_FLASHBACK_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_FLASHBACK_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }

        // Open reset logs
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_OPEN_RESET_LOGS", stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_OPEN_RESET_LOGS", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        if (!openDatabaseResetLogs()) {
            this.msgeng = lang.entxt("REST_PHASE_OPEN_RESET_LOGS_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_OPEN_RESET_LOGS_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        // openSource follows in the normal workflow and opens the source again using the
        // before-upgrade pfile.
        sourceStatus = OPEN;
    }

    private void openSource() throws AutoUpgException {
        // Open source database using the before upg pfile
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_SOURCE_OPENDB", stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_SOURCE_OPENDB", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        // Success needs both a zero return code and an OPEN status read afterwards.
        if (!openDatabase(dbSource, beforeUpgPFile)) {
            this.msgeng = lang.entxt("REST_PHASE_SOURCE_OPENDB_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_SOURCE_OPENDB_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
    }

    private void openTarget() throws AutoUpgException {
        // Open target database using the after upg pfile
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_TARGET_OPENDB", stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_TARGET_OPENDB", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        // Used only by noncdb2pdb when no restore point name exists: the upgraded target is
        // reopened instead of flashing back the source.
        if (!openDatabase(dbTarget, afterUpgPfile)) {
            this.msgeng = lang.entxt("REST_PHASE_TARGET_OPENDB_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            this.msgloc = lang.txt("REST_PHASE_TARGET_OPENDB_ERR", stepNum, jobId, "[" + uc.getDbName() + "]");
            throw new AutoUpgException(Constants.ERROR2002);
        }
        // finishRestore writes this stage instead of SETUP, so the job is left at the non-CDB to
        // PDB stage.
        finalStage = Stage.NONCDBTOPDB;
    }

    private void racDowngrade() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        if (!uc.getRACInfo().isClusterwareResource()) {
            return;
        }
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_DG_SRVCTL", stepNum, numPhases));
        logger.info(lang.entxt("REST_PHASE_DG_SRVCTL", stepNum, numPhases));
        // If the RAC metadata was upgraded, the srvctl commands run in the target environment;
        // otherwise they run in the source environment.
        ExecutionEnv env = getJobContext(RollBackList.RAC_META_UPGRADE.name()).isPresent() ?
                ExecutionEnv.getTargetEnv(uc) : ExecutionEnv.getSourceEnv(uc);
        Optional<String> srvctlTnsAdmin = uc.getRACInfo().getTnsRac();
        // TNS_ADMIN is set in srvctl only when the RAC info carries a value for it; otherwise
        // srvctl is left unchanged.
        if (srvctlTnsAdmin.isPresent()) {
            new RACAwareness(uc, env, logger).setEnvVarsInSRVCTL(
                    ExecutionEnv.EnvVar.TNS_ADMIN.name(), srvctlTnsAdmin.get());
        }
        // A fresh source handle is created with the job's current stage name, unlike the
        // constructor handles, which use the GRP stage name.
        Database source = Database.useSource(logger, uc,
                job.getStageName());
        DispatcherHelperEngine.downgradeRACSource(new DispatcherHelper.DispatcherHelperBuilder()
                .db(source).uc(uc).logger(logger).job(job.getJobId()).build());
        logger.info(lang.entxt("END"));
    }

    private void resetContext() throws AutoUpgException {
        updateMessageAndDetails(lang.txt("REST_PHASE_MSG", stepNum, numPhases),
                lang.txt("REST_PHASE_RESET_CONTEXT", stepNum, numPhases, " ", " "));
        logger.info(lang.entxt("REST_PHASE_RESET_CONTEXT", stepNum, numPhases, jobId, "[" + uc.getDbName() + "]"));
        // Must run after every step that reads the job context, racDowngrade and the RAC checks in
        // the shutdown steps among them.
        resetJobContext();
    }

    private void finishRestore() {
        // Last step of every workflow, so it is reached only when every earlier step returned
        // without throwing.
        resetJobEndTime();
        updateStage(finalStage);

        updateMessageAndDetails(lang.txt("REST_FINISHED_MSG"),
                lang.txt("REST_FINISHED", " ", " "));
        try {
            ManageStatus manageStatus = ManageStatus.getInstance();
            // Error code 0 marks the restore as successful in the JSON status. A write failure is
            // only logged and does not stop the job from being marked finished.
            manageStatus.writeJsonStatus(uc.getSID(), "RESTORE", 0, "", "", "",
                    "", false, lang.txt("NONE"));
        } catch (UpgException ue) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", ue.getMessage(), lang.entxt("CONTINUE"));
            String msgLoc = lang.txt("ERROR_WRITING_FILE", ue.getMessage(), lang.txt("CONTINUE"));
            logger.warn(msgeng, ue, msgLoc);
        }
        // The queue becomes FINISHED before the job status, so once the status reads FINISHED the
        // queue already shows the restore as done.
        updateRestoreQ(TaskState.FINISHED);
        logger.info(lang.entxt("REST_FINISHED", jobId, "[" + uc.getDbName() + "]"));
        updateDetails(lang.entxt("PR_M5", getJob().getJobId()));

        updateStatus(Status.FINISHED);
    }

    /**
     * Verify job is on stage GRP or any stage after that, or job has been stopped.
     *
     * @param job can be obtained using the BackBone class.
     * @return true if job has been run after GRP stage.
     */
    private boolean verifyJobStatus(Job job) {
        // A job already at GRPRESTORE passes, so a failed restore can be run again. Any stage at
        // or after GRP also passes; a stopped job passes whatever its stage.
        boolean stageOK = job.getStage() == Stage.GRPRESTORE || job.getStage().getVal() >= Stage.GRP.getVal();
        boolean operationOK = job.getOperation() == Operation.STOPPED;
        return stageOK || operationOK;
    }

    /**
     * Shutdown input database.
     *
     * @param db database to be shutdown.
     * @return true if database is shutdown after execution.
     */
    private boolean shutdownThisDB(Database db) {
        try {
            logger.info(lang.entxt("REST_SHUTDOWN", jobId, uc.getDbName()));
            // When RAC was moved to the target, the database went down with the target RAC
            // shutdown, so it counts as closed and no shutdown is issued.
            if (uc.getRACInfo().isClusterwareResource() &&
                    getJobContext(RollBackList.RAC_IN_TARGET.name()).isPresent()) {
                /*
                 * If RAC was converted to target then this CDB was shut down
                 * as part of RAC shutdown of target
                 */
                return true;
            }
            db.shutDownDatabase();
        } catch (AutoUpgException e) {
            // A failed shutdown still counts as success if the database ended up CLOSED; only a
            // database that is still running makes this return false.
            DBStatus dbStatus = db.getDbStatus();
            if (dbStatus != CLOSED) {
                logger.error(lang.entxt("REST_SHUTDOWN_IGN_ERR", uc.getDbName(), jobId), e);
                StdUtil.errPrintln(lang.txt("REST_SHUTDOWN_IGN_ERR", uc.getDbName(), jobId));
                return false;
            } else {
                logger.warn(lang.entxt("REST_SHUTDOWN_CON_ERR", uc.getDbName(), jobId), e);
            }
        }

        return true;
    }

    /**
     * Mount input database using the before upgrade pfile.
     *
     * @param db database to be mounted.
     */
    private boolean mountDatabase(Database db) {
        logger.info(lang.entxt("REST_STARTUP_MOUNT", jobId, uc.getDbName()));
        // The startup always uses the before-upgrade pfile; success needs a zero return code and a
        // MOUNTED status read afterwards.
        boolean mountOK = db.dbStartupMount(beforeUpgPFile) == 0;
        if (mountOK) mountOK = db.getDbStatus() == MOUNTED;

        return mountOK;
    }

    /**
     * Check if grp exist in the source database before executing restore.
     *
     * @return true if GRP exist.
     */
    private boolean reviewGRPStatus() {
        logger.info(lang.entxt("REST_GRP", jobId, uc.getDbName()));
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        // quotes in the name are doubled to keep it a single literal
        String query = "select count(*) from sys.v$restore_point where name ='" +
                String.valueOf(this.grpName).replace("'", "''") + "';";
        String grpCountStr = sql.simpleQueryNoError(query);
        logger.info(lang.entxt("REST_GRP_QUERY", grpCountStr, jobId, uc.getDbName()));
        int grpCount;
        if (grpCountStr != null) {
            // A non-numeric query result throws NumberFormatException, which run() reports through
            // its generic catch.
            grpCount = Integer.parseInt(grpCountStr);
        } else {
            logger.error(lang.entxt("REST_GRP_ERR", jobId, uc.getDbName()));
            grpCount = 0;
        }
        // A failed query counts as zero, and more than one matching restore point also returns
        // false; only a count of exactly one passes.
        return grpCount == 1;
    }

    /**
     * Restore database using GRP name.
     *
     * @return true if database was restored correctly.
     */
    private boolean flashbackDB() {
        Grp grp = new Grp(uc, logger, jobId, true);
        try {
            logger.info(lang.entxt("REST_ACTION", jobId, uc.getDbName()));
            // For a CDB the restore runs in the CDB$ROOT container; for a non-CDB no container
            // name is given.
            grp.restoreGRP(uc.isCdb() ? "CDB$ROOT" : null);
        } catch (AutoUpgException e) {
            logger.error(lang.entxt("REST_ACTION_ERR", jobId, uc.getDbName()), e);
            return false;
        }

        return true;
    }

    /**
     * Open database using reset logs option.
     */
    private boolean openDatabaseResetLogs() {
        String openDBSql = "alter database open resetlogs;";
        try {
            ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
            // Runs in the same container as the flashback: CDB$ROOT for a CDB, none otherwise.
            sql.quickSQL(uc.isCdb() ? "CDB$ROOT" : null, openDBSql);
            logger.info(lang.entxt("REST_OPEN_RESET", jobId, uc.getDbName()));
        } catch (SQLException e) {
            logger.error(lang.entxt("REST_OPEN_RESET_ERR", jobId, uc.getDbName()), e);
            return false;
        }

        return true;
    }

    /**
     * Opens input database using given PFile and checks it was opened correctly.
     *
     * @param db    the database to be opened
     * @param pfile the file for the database.
     */
    private boolean openDatabase(Database db, String pfile) {
        logger.info(lang.entxt("REST_OPEN", jobId, uc.getDbName()));
        logger.info(lang.entxt("REST_OPEN_START", jobId, uc.getDbName()));
        boolean openOK;
        // The status is read only when the open returned 0, so a nonzero code returns false
        // without querying the database.
        openOK = db.dbOpenNormal(pfile) == 0;
        if (openOK) openOK = db.getDbStatus() == OPEN;
        if (openOK) logger.info(lang.entxt("REST_OPEN_DONE", jobId, uc.getDbName()));
        return openOK;
    }

    /**
     * Updates job status on the workQ map.
     *
     * @param taskState status to be updated.
     */
    private void updateRestoreQ(TaskState taskState) {
        logger.info(lang.entxt("REST_Q_UPDATE", jobId, taskState));
        // The map is shared with the caller, and each call replaces this job's earlier state in
        // it.
        workQueue.put(jobId, taskState);
    }

}
