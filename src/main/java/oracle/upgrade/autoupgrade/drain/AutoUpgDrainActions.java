package oracle.upgrade.autoupgrade.drain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelperEngine;
import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows.WindowsServiceRestorer;
import oracle.upgrade.autoupgrade.utils.dbstate.DBState;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The actions of the DRAIN stage: the database state the upgrade must not lose is saved, the
 * Data Guard settings the upgrade must not run with are turned off and listed, the pfiles are
 * written, and the source database is shut down. On Windows the database's service moves to the
 * target home.
 */
public class AutoUpgDrainActions extends BackBone implements Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private volatile boolean stopped = false;

    public AutoUpgDrainActions(UpgradeConfig uc, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    public void runDrainActions() throws AutoUpgException {
        // A drain that runs again for the same job keeps the state its first run saved, as the
        // source already holds the drained values.
        Path saved = Paths.get(uc.path(Directories.TEMP_DIR.name()), Parameters.DB_STATE.val() + "_" + uc.getDbName());
        try {
            if (!Files.exists(saved) || Files.getLastModifiedTime(saved).toInstant()
                    .isBefore(getJob().getStartTime().atZone(ZoneId.systemDefault()).toInstant())) {
                DBState dbState = new DBState(uc, logger);
                dbState.fixStateOnSource();
                dbState.serialize();
            }
        } catch (IOException e) {
            throw new AutoUpgException(Constants.ERROR1709);
        }
        checkStop();
        drainDataGuard();
        checkStop();
        try {
            PFileActions pFileActions = new PFileActions(uc, logger);
            pFileActions.createPFiles();
            pFileActions.removeHiddenParameters();
        } catch (IOException e) {
            logger.error(lang.entxt("CREATE_PFILE_FAILED"), e, lang.txt("CREATE_PFILE_FAILED"));
            throw new AutoUpgException(Constants.ERROR1318);
        }
        checkStop();
        Database source = Database.useSource(logger, uc, Stage.DRAIN.name());
        if (uc.getRACInfo().isClusterwareResource()) {
            DispatcherHelperEngine.shutdownSourceRAC(new DispatcherHelper.DispatcherHelperBuilder()
                    .db(source).uc(uc).logger(logger).job(getJob().getJobId()).build());
            addJobContext(RollBackList.RAC_STOPPED_SOURCE.name(), "");
        } else {
            source.shutDownDatabase();
        }
        if (Constants.IS_WINDOWS) {
            oradim(ExecutionEnv.getSourceEnv(uc), "-DELETE", "-SID", uc.getSID());
            oradim(ExecutionEnv.getTargetEnv(uc), "-NEW", "-SID", uc.getSID(), "-STARTMODE", "manual");
        }
    }

    /**
     * Remote archive destinations are deferred and the Data Guard broker stopped. What was changed
     * is listed, one parameter a line, in the temp directory: defer_logging_list_SID and
     * dg_broker_disable_SID.
     */
    private void drainDataGuard() throws AutoUpgException {
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        try {
            List<String> deferred = new ArrayList<>();
            for (String dest : sql.quickSQL(null, "SELECT dest_name FROM sys.v$archive_dest WHERE status = 'VALID' AND target = 'STANDBY';")) {
                String parameter = dest.toLowerCase().replace("log_archive_dest_", "log_archive_dest_state_");
                sql.simpleQuery(null, "ALTER SYSTEM SET " + parameter + " = DEFER;");
                deferred.add(parameter);
            }
            writeList("defer_logging_list_", deferred);
            String broker = sql.simpleQuery(null, "SELECT value FROM sys.v$parameter WHERE name = :b1;", "dg_broker_start");
            if ("TRUE".equalsIgnoreCase(broker)) {
                sql.simpleQuery(null, "ALTER SYSTEM SET dg_broker_start = FALSE;");
                writeList("dg_broker_disable_", Arrays.asList("dg_broker_start"));
            }
        } catch (SQLException | IOException e) {
            logger.error(lang.entxt("DRAIN_DG_FAILED", e.getMessage()), e, lang.txt("DRAIN_DG_FAILED", e.getMessage()));
            throw new AutoUpgException(Constants.ERROR1700 + "#" + lang.txt("DRAIN_DG_FAILED", e.getMessage()));
        }
    }

    private void writeList(String prefix, List<String> lines) throws IOException {
        if (!lines.isEmpty()) {
            Files.write(Paths.get(uc.path(Directories.TEMP_DIR.name()), prefix + uc.getSID()), lines, StandardCharsets.UTF_8);
        }
    }

    private void oradim(ExecutionEnv env, String... args) throws AutoUpgException {
        List<String> command = new ArrayList<>(Arrays.asList(env.bin("oradim")));
        command.addAll(Arrays.asList(args));
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(command, null, null);
        logger.info(String.join(" ", command) + Constants.NEW_LINE + result.getOutput());
        if (!result.wasSuccessful()) {
            throw new AutoUpgException(Constants.ERROR1700 + "#" + String.join(" ", command) + " " + result.getOutput());
        }
    }

    private void checkStop() {
        if (stopped) {
            throw new JobAbortRequest();
        }
    }

    /**
     * The database's service goes back to the source home.
     */
    public void windowsWorkReinstate() throws AutoUpgException {
        WindowsServiceRestorer restorer = new WindowsServiceRestorer(uc, logger, getJob().getJobId());
        if (!restorer.deleteTargetService() || !restorer.startSourceService()) {
            throw new AutoUpgException(Constants.ERROR1700 + "#" + lang.txt("WINDOWS_SERVICE_FAILED", uc.getSID()));
        }
    }

    /**
     * The service the upgrade made in the target home goes.
     */
    public void deleteUpgService() throws AutoUpgException {
        if (!new WindowsServiceRestorer(uc, logger, getJob().getJobId()).deleteTargetService()) {
            throw new AutoUpgException(Constants.ERROR1700 + "#" + lang.txt("WINDOWS_SERVICE_FAILED", uc.getSID()));
        }
    }

    @Override
    public void stopNow() {
        stopped = true;
    }
}
