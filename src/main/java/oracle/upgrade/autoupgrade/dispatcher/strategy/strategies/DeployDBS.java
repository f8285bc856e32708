/*
 * Builds the ordered stage queue for a deploy job from the work option, the restoration flag and
 * the fast-deploy setting, then gives it, together with an ExecutionWrapper, to a
 * DeployModeHelper. Stages are only removed from one master list and never added, so the list
 * fixes their order. sameverpdb ignores that list and queues only NONCDBTOPDB and SYSUPDATES.
 * exec() runs the queue through the helper, and killJob() passes on to its killStage().
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployModeHelper;
import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DeployDBS extends BackBone implements IExecuteTask {
    private final DeployModeHelper modeHelper;

    public DeployDBS(UpgradeConfig uc, int jobId, UpgLogger logger, AutoUpgChecks auto, AutoUpgrade autoUpgrade) {
        this.setJobId(jobId);
        Language lang = Language.getInstance();
        // Master stage order. The steps below only remove entries, so the queue keeps this order,
        // except that unplugPlug runs NONCDBTOPDBXY before DBUPGRADE.
        // For a normal job with no restoration and no fast deploy, the queue is PREUPGRADE,
        // PRECHECKS, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE, SYSUPDATES.
        List<String> stageFlow = new ArrayList<>(Arrays.asList(
                Stage.GRP.name(),
                Stage.PREUPGRADE.name(),
                Stage.PRECHECKS.name(),
                Stage.PREFIXUPS.name(),
                Stage.DRAIN.name(),
                Stage.DBUPGRADE.name(),
                Stage.NONCDBTOPDBXY.name(),
                Stage.POSTCHECKS.name(),
                Stage.POSTFIXUPS.name(),
                Stage.POSTUPGRADE.name(),
                Stage.NONCDBTOPDB.name(),
                Stage.SYSUPDATES.name()));
        // Read once here and used by the second switch; the first switch calls the getter again
        // for the same value.
        WorkOption workOption = uc.getWorkOption();
        // GRP stays in the flow only for a restoration job.
        if (!uc.isRestoration())
            stageFlow.remove(Stage.GRP.name());


        switch (uc.getWorkOption()) {
            case normal:
                stageFlow.remove(Stage.NONCDBTOPDBXY.name());
                stageFlow.remove(Stage.NONCDBTOPDB.name());
                break;
            case noncdb20:
                stageFlow.remove(Stage.NONCDBTOPDB.name());
                break;
            case unplugPlug:
                // unplugPlug drops GRP even when restoration is set.
                stageFlow.remove(Stage.GRP.name());
                stageFlow.remove(Stage.NONCDBTOPDB.name());
                // The PDBs are plugged into the target CDB before the upgrade, which upgrades them there.
                Collections.swap(stageFlow, stageFlow.indexOf(Stage.DBUPGRADE.name()), stageFlow.indexOf(Stage.NONCDBTOPDBXY.name()));
                break;
            // noncdb2pdb keeps NONCDBTOPDB, which runs after POSTUPGRADE and before SYSUPDATES.
            case noncdb2pdb:
                stageFlow.remove(Stage.NONCDBTOPDBXY.name());
                break;
            // sameverpdb lands here and keeps the full list, but the second switch never uses it
            // for that option.
            default:
                break;
        }



        // Fast deploy drops the pre-upgrade checks and fixups; for a normal job the queue becomes
        // PREUPGRADE, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE, SYSUPDATES.
        if (Utilities.useFastDeploy(uc, getJob(), logger)) {
            stageFlow.remove(Stage.PRECHECKS.name());
            stageFlow.remove(Stage.PREFIXUPS.name());
        }

        Queue<String> queue = new LinkedList<>();

        // A work option that no case here lists leaves the queue empty.
        switch (workOption) {
            // With no break, noncdb20 logs its message and falls through to the shared case, so it
            // also queues the filtered flow.
            case noncdb20: {
                logger.info(lang.entxt("DD_M1", uc.getSID()), lang.txt("DD_M1", uc.getSID()));
            }
            case normal:
            case unplugPlug:
            case noncdb2pdb: {

                queue.addAll(stageFlow);
                // The note is logged only for jobs without restoration, other than unplugPlug:
                // Standard Edition gets RJ_JOB_DB_IS_SE and any other edition gets
                // RJ_JOB_DB_NO_BACKUP.
                if (!uc.isRestoration() && workOption != WorkOption.unplugPlug)
                    if (uc.getDbEdition() == DbEdition.SE)
                        logger.info(lang.entxt("RJ_JOB_DB_IS_SE", uc.getSID()), lang.txt("RJ_JOB_DB_IS_SE", uc.getSID()));
                    else
                        logger.info(lang.entxt("RJ_JOB_DB_NO_BACKUP", uc.getSID()), lang.txt("RJ_JOB_DB_NO_BACKUP", uc.getSID()));
                break;
            }
            case sameverpdb: {
                queue.add(Stage.NONCDBTOPDB.toString());
                queue.add(Stage.SYSUPDATES.toString());
                break;
            }
        }

        ExecutionWrapper wrapper = new ExecutionWrapper(uc, logger, jobId, auto, autoUpgrade);
        // The helper takes the queue built above and executes its stages in queue order.
        this.modeHelper = new DeployModeHelper(uc, jobId, logger, queue, wrapper);

    }

    @Override
    public void exec() throws AutoUpgException {
        this.modeHelper.executeDeploy();
    }

    public void killJob() throws AutoUpgException {
        modeHelper.killStage();
    }
}
