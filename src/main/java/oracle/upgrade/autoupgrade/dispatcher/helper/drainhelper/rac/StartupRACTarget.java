/*
 * Brings a RAC database back up under the target home: action() first shuts down the local
 * instance with SQL (skipped when its spfile path starts with "/"), then runs srvctl upgrade,
 * enable and start database, and finally opens all PDBs when the database is a CDB. Each srvctl
 * step logs the command, sets progress to 1 and passes process() a case-insensitive pattern for
 * the matching "already ..." message. A failed srvctl step is written to the status and progress
 * with 0 but not rethrown, so later steps still run. Only the shutdown failure stops action(),
 * with ERROR3109. Upgrade and start each add a rollback marker to the job context once they
 * succeed.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.HWUtils;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

public class StartupRACTarget extends RACWork {
    /**
     * Kept in this class because every step reads the upgrade config through getUc().
     */
    private final DispatcherHelper dispatcherHelper;

    public StartupRACTarget(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.dispatcherHelper = dispatcherHelper;
        // The job id is copied from the dispatcher helper so the job context entries added below
        // belong to the dispatcher's job.
        this.setJobId(dispatcherHelper.getJobId());
    }

    @Override
    public void action() throws AutoUpgException {
        // targetBin must end with a path separator because "srvctl" is appended directly, as in
        // "/u01/home/bin/" + "srvctl".
        String command = targetBin + "srvctl";
        // The local instance is shut down before the registration is moved to the target home, and
        // PDBs are opened last, after the database start.
        stopCurrentNode();
        upgradeRac(command);
        enableRAC(command);
        startRac(command);
        startPDBs();
    }

    private void startRac(String command) throws AutoUpgException {
        // Case-insensitive, so "is already running" output matches in any letter case.
        Pattern pattern = Pattern.compile(".*is\\salready\\srunning.*", Pattern.CASE_INSENSITIVE);
        // Example: [<targetBin>srvctl, start, database, <dbOption>, <dbName>]; the list is a
        // mutable ArrayList because RAC One Node appends "-node <host>".
        List<String> commands = new ArrayList<>(Arrays.asList(command, "start", "database", dbOption, dispatcherHelper.getUc().getDbName()));
        // check should rac one node be started here
        if (dispatcherHelper.getUc().getRACInfo().getDbType() == DBType.RACOneNode) {
            String node = dispatcherHelper.getUc().getUpgradeNode();
            // A configured node of "localhost" in any letter case is replaced by this machine's
            // hostname before it is passed to -node.
            if (node.equalsIgnoreCase("localhost")) {
                node = HWUtils.findCurrentHostname(logger);
            }
            commands.add("-node");
            commands.add(node);
            logger.info(lang.entxt("RAC_ONE_START", node));
        }
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC"));
            process(commands, "", "ERROR3105#", pattern);
            // Reached only if process() returns normally, so the RAC_IN_TARGET rollback marker is
            // recorded only for a successful start.
            this.addJobContext(RollBackList.RAC_IN_TARGET.name(), "");
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3105.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3105.CAUSE"));

        }
    }

    private void upgradeRac(String command) throws AutoUpgException {
        Pattern pattern = Pattern.compile(".*has\\salready\\sbeen\\supgraded.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(command, "upgrade", "database", dbOption, dispatcherHelper.getUc().getDbName(), "-oraclehome", dispatcherHelper.getUc().getTargetHome()));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        try {
            racProgressHelper.updateRACProgress(1, lang.entxt("UPGRADE_RAC"));
            process(commands, "", "ERROR3106#", pattern);
            // The RAC_META_UPGRADE marker gets a non-empty value and is set only when the upgrade
            // command did not throw.
            this.addJobContext(RollBackList.RAC_META_UPGRADE.name(), "YEAH!");

        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3106.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3106.CAUSE"));
        }
    }

    private void enableRAC(String command) throws AutoUpgException {
        Pattern pattern = Pattern.compile(".*is\\salready\\senabled.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(command, "enable", "database", dbOption, dispatcherHelper.getUc().getDbName()));
        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC"));
            process(commands, "", "ERROR3108#", pattern);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3108.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3108.CAUSE"));
        }
    }

    private void stopCurrentNode() throws AutoUpgException {
        // Example: an spfile such as "/u01/dbs/spfile.ora" returns here without a shutdown, while
        // "+DATA/db/spfile.ora" goes on to the shutdown.
        if (dispatcherHelper.getUc().getRACInfo().getLocalNode(dispatcherHelper.getUc()).getSpfile().startsWith("/"))
            return;

        String sql = "shutdown immediate";
        try {
            logger.info(lang.entxt("RAC_COMMAND", sql));
            racProgressHelper.updateRACProgress(1, lang.entxt("SHUTDOWN_RAC"));
            // Runs against the target database connection taken from the upgrade config.
            ExecuteSql.execFromTarget(logger, dispatcherHelper.getUc()).simpleQuery(sql);
        } catch (SQLException e) {
            logger.error(lang.entxt("RAC_COMMAND", "shutdown failed", e));
            racProgressHelper.writeStatusError(e, lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE", e.getMessage()));
            racProgressHelper.updateRACProgress(0, lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE", e.getMessage()));
            // Unlike the srvctl steps, this rethrows, so no srvctl command runs after a failed
            // shutdown.
            throw new AutoUpgException("ERROR3109#" + lang.entxt("COULD_NOT_SHUTDOWN_RAC_INSTANCE", e.getMessage()));
        }
    }

    private void startPDBs() throws AutoUpgException {
        // A non-CDB has no PDBs to open, so the step ends here.
        if (!dispatcherHelper.getUc().isCdb())
            return;
        int stat;
        logger.info(lang.entxt("START_RAC_PDB"));
        racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_PDB"));
        // openAllPDBsInUC reports an int status, where 0 means success; any other value is
        // failure.
        stat = Database.useTarget(logger, upgradeConfig, Stage.POSTUPGRADE.name())
                .openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
        // A failed PDB open is written as a status error but not thrown, so action() still returns
        // normally.
        if (stat != 0) {
            logger.error(lang.entxt("RAC_COMMAND", "start of PDBs failed"));
            racProgressHelper.writeStatusError(new AutoUpgException("start of PDBs failed"), lang.entxt("START_RAC_PDB"));
        } else {
            logger.info(lang.entxt("RAC_COMMAND", "PDBs started"));
            racProgressHelper.writeStatusSuccess(lang.entxt("RAC_COMMAND", "PDBs started"));
        }
    }
}
