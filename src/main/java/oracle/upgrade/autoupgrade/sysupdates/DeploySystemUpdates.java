/*
 * Finds the highest time zone file version shipped in the target home, then walks each container
 * to update and raises any container whose current version is lower. The constructor decides, from
 * the work option and the plugged-in PDB options, whether the work goes to the target CDB (the
 * plugged PDBs, by their target names) or to the target database itself. It picks the SQL executor
 * and the Database helper to match, and execute() and upgradeTimeZone share both. stopNow() sets a
 * volatile flag that is checked before each container, so a container already under way finishes
 * first.
 */
package oracle.upgrade.autoupgrade.sysupdates;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The SYSUPDATES stage of a deploy: the time zone file of the database and of each PDB (PDB$SEED
 * aside) goes up to the latest one of the target home (oracore/zoneinfo/timezlrg_N.dat) with
 * DBMS_DST. The upgrade window needs the container in upgrade mode: the root or non-CDB is
 * restarted so from a pfile in the target home's dbs directory, a PDB reopened so.
 */
public class DeploySystemUpdates implements Stoppable {

    /**
     * Captures the version number of a large time zone file; matches() needs the whole name to
     * fit, so timezlrg_32.dat gives 32 but timezlrg_32.dat.bak is ignored.
     */
    private static final Pattern TZ_FILE = Pattern.compile("timezlrg_(\\d+)\\.dat");
    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final Database database;
    private final List<String> plugged;
    private volatile boolean stopped = false;

    public DeploySystemUpdates(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
        // A database a work option plugged into target_cdb is updated there: its PDBs.
        this.plugged = uc.getPdbOptionMap().entrySet().stream()
                .filter(e -> uc.getWorkOption().getTransitionStage().isPresent() && e.getKey().isPluggedIn())
                .map(e -> e.getValue().getTargetName()).collect(Collectors.toList());
        // With no plugged PDBs the SQL runs against the target database, otherwise in the target
        // CDB's environment.
        this.sql = plugged.isEmpty() ? ExecuteSql.execFromTarget(logger, uc)
                : new ExecuteSql(ExecutionEnv.getTargetCDBEnv(uc), logger, true);
        this.database = plugged.isEmpty() ? Database.useTarget(logger, uc, Stage.SYSUPDATES.name())
                : Database.useTargetCDB(logger, uc, Stage.SYSUPDATES.name());
    }

    /**
     * A failure ends the job through IllegalStateException (UPG-1516), a stop request through
     * JobAbortRequest.
     */
    public void execute() {
        // Stays 0 when the zoneinfo directory is missing or unreadable (listFiles returns null) or
        // holds no matching file; then a version read as 0 or more triggers no upgrade.
        int latest = 0;
        File[] files = Paths.get(uc.getTargetHome(), "oracore", "zoneinfo").toFile().listFiles();
        for (File file : files != null ? files : new File[0]) {
            Matcher m = TZ_FILE.matcher(file.getName());
            if (m.matches()) {
                latest = Math.max(latest, Integer.parseInt(m.group(1)));
            }
        }
        // A copy, so adding the containers of the non-plugged case leaves the plugged list
        // unchanged.
        List<String> containers = new ArrayList<>(plugged);
        if (plugged.isEmpty()) {
            // For a non-CDB a null entry stands for the whole database: null goes to the queries
            // as the container, and the database name replaces it in messages.
            containers.add(uc.isCdb() ? Constants.CDBROOT : null);
        }
        // The config's PDBs are only added for a CDB handled in place; PDB$SEED is skipped,
        // compared case-insensitively.
        if (uc.isCdb() && plugged.isEmpty()) {
            uc.getPdbNamesList(Stage.SYSUPDATES).stream().filter(pdb -> !pdb.equalsIgnoreCase(Constants.PDBSEED))
                    .forEach(containers::add);
        }
        for (String con : containers) {
            // The stop flag is checked between containers only.
            if (stopped) {
                throw new JobAbortRequest();
            }
            String name = con != null ? con : uc.getDbName();
            try {
                // A non-numeric result raises NumberFormatException, which is handled below like
                // an SQL or file failure. Example: version 35 with latest 42 triggers the upgrade,
                // while 42 with latest 42 is only logged.
                int version = Integer.parseInt(Utilities.getTimeZone(logger, sql, con));
                logger.info(lang.entxt("TIMEZONE_VERSION", name, version, latest));
                if (version < latest) {
                    upgradeTimeZone(con, latest);
                }
            } catch (SQLException | IOException | NumberFormatException e) {
                logger.error(lang.entxt("TIMEZONE_UPGRADE_FAILED", name, e.getMessage()), e);
                // The message is the error code, a '#' and the localized text, so the job failure
                // carries the code UPG-1516.
                throw new IllegalStateException(Constants.ERROR1516 + "#" + lang.txt("TIMEZONE_UPGRADE_FAILED", name, e.getMessage()));
            }
        }
    }

    private void upgradeTimeZone(String con, int version) throws SQLException, IOException {
        // A null container means a non-CDB; it and the CDB root are restarted as a whole, while
        // any other container only has its PDB reopened.
        boolean root = con == null || uc.isContainerRoot(con);
        Path pfile = Paths.get(uc.getTargetHome() + Constants.pfileForTZUpgPath, Constants.PFILE_PREFIX + "_" + uc.getSID() + ".ora");
        int status;
        if (root) {
            Files.createDirectories(pfile.getParent());
            // The pfile is written from the parameters the instance runs with now, so the restart
            // in upgrade mode keeps those settings.
            sql.simpleQuery(null, "CREATE PFILE='" + pfile + "' FROM MEMORY;");
            status = database.dbOpenForUpgradeRootOnly(pfile.toString());
        } else {
            // The PDB is closed first so it can be reopened in upgrade mode.
            database.shutDownDatabase(con);
            status = database.dbOpenPdbForUpgrade(con);
        }
        // A non-zero status from any restart or reopen skips the remaining steps and ends in the
        // SQLException below.
        if (status == 0) {
            sql.simpleQuery(con, "EXEC DBMS_DST.BEGIN_UPGRADE(:b1)", Integer.toString(version));
            if (root) {
                // The pfile is only needed for the upgrade-mode start, so it is removed before the
                // normal reopen.
                Files.delete(pfile);
                status = database.dbOpenNormal(null);
            } else {
                database.shutDownDatabase(con);
                // Reopens every PDB of the config, not only this container.
                status = database.openAllPDBsInUC(DBStatus.OPEN, DBLoginStatus.ALLOWED);
            }
        }
        if (status != 0) {
            throw new SQLException(lang.txt("TIMEZONE_RESTART_FAILED"));
        }
        // Both DBMS_DST calls run in one script after the normal reopen, so they share the
        // failures bind variable.
        sql.simpleQuery(con, "VARIABLE failures NUMBER\nEXEC DBMS_DST.UPGRADE_DATABASE(:failures)\n"
                + "EXEC DBMS_DST.END_UPGRADE(:failures)");
    }

    @Override
    public void stopNow() {
        // execute() sees this before starting the next container.
        stopped = true;
    }
}
