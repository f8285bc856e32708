/*
 * Wraps one database of a job, reached through the source, target or target CDB environment chosen
 * by the factory methods, and runs state queries and startup and shutdown commands through one
 * ExecuteSql built on that environment. State queries read v$instance, v$database or v$pdbs, and a
 * failed or empty answer is read as CLOSED rather than raised. Each startup method first shuts
 * down an instance that is not CLOSED, then runs a sqlplus STARTUP whose printed output is scanned
 * for errors. PDB commands run from the root with names quoted, and the upgrade level lookups read
 * the entry's PDB list, not the database.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.dbupgrade.UpgradeLevel;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBLoginStatus;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.PdbConversionOption;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * One database of a job, in the home and stage it was chosen for: its state, and the ways to
 * open and shut it down. The open methods return 0 on success.
 */
public class Database {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final ExecutionEnv env;
    private final ExecuteSql sql;
    /**
     * Used in log and error messages; dbAbortUpgrade logs with the stage name passed to it
     * instead.
     */
    private final String stageName;
    private final CheckForErrors checkForErrors = new CheckForErrors();

    private Database(UpgLogger logger, UpgradeConfig uc, ExecutionEnv env, String stageName) {
        this.logger = logger;
        this.uc = uc;
        this.env = env;
        this.stageName = stageName;
        // The flag is true when the entry is a CDB, and also when this environment is the target
        // CDB even though the entry itself is not a CDB.
        this.sql = new ExecuteSql(env, logger, uc.isCdb() || env.getSelectDB() == ExecutionEnv.SelectDB.TARGET_CDB);
    }

    public static Database useSource(UpgLogger logger, UpgradeConfig uc, String stageName) {
        return new Database(logger, uc, ExecutionEnv.getSourceEnv(uc), stageName);
    }

    public static Database useTarget(UpgLogger logger, UpgradeConfig uc, String stageName) {
        return new Database(logger, uc, ExecutionEnv.getTargetEnv(uc), stageName);
    }

    public static Database useTargetCDB(UpgLogger logger, UpgradeConfig uc, String stageName) {
        return new Database(logger, uc, ExecutionEnv.getTargetCDBEnv(uc), stageName);
    }

    /**
     * The source database for the stages before the upgrade, the target one after it.
     */
    public static Database useSmartDB(UpgLogger logger, UpgradeConfig uc, Stage stage) {
        // The stage's name becomes the stageName used in this object's log messages.
        return stage.isPost() ? useTarget(logger, uc, stage.name()) : useSource(logger, uc, stage.name());
    }

    public ExecutionEnv genEnv() {
        return env;
    }

    /**
     * CLOSED when no instance runs.
     */
    public DBStatus getDbStatus() {
        try {
            String status = sql.simpleQuery("SELECT status FROM sys.v$instance;");
            // Statuses with spaces are mapped to the enum's names, e.g. "OPEN MIGRATE" becomes
            // OPEN_MIGRATE; only SQLException is caught, so a status with no matching constant
            // throws IllegalArgumentException.
            return DBStatus.valueOf(status.replace(' ', '_'));
        } catch (SQLException e) {
            // A query that fails, as when no instance runs, is logged and read as CLOSED.
            logger.info(lang.entxt("DB_STATUS", stageName, e.getMessage()));
            return DBStatus.CLOSED;
        }
    }

    /**
     * CLOSED when the database is not mounted.
     */
    public DBOpenMode getDbOpenMode() {
        DBStatus status = getDbStatus();
        // An instance that is STARTED is not mounted, so v$database cannot be read yet and the
        // open mode is taken as CLOSED.
        if (status == DBStatus.CLOSED || status == DBStatus.STARTED) {
            return DBOpenMode.CLOSED;
        }
        // The query does not raise errors; a null or empty answer becomes CLOSED in openMode.
        return openMode(sql.simpleQueryNoError("SELECT open_mode FROM sys.v$database;"));
    }

    public DBOpenMode getDbOpenMode(String conName) {
        // A null name or the root means the instance itself, whose open mode is read from
        // v$database.
        if (conName == null || uc.isContainerRoot(conName)) {
            return getDbOpenMode();
        }
        try {
            // Queried from the root with the name bound to :b1, so the name must match v$pdbs
            // exactly.
            return openMode(sql.simpleQuery(Constants.CDBROOT, "SELECT open_mode FROM sys.v$pdbs WHERE name = :b1;",
                    conName));
        } catch (SQLException e) {
            logger.info(lang.entxt("DB_STATUS", stageName, e.getMessage()));
            return DBOpenMode.CLOSED;
        }
    }

    private DBOpenMode openMode(String openMode) {
        // For example "READ WRITE" becomes READ_WRITE, and "MIGRATE" stays MIGRATE.
        return openMode == null || openMode.isEmpty() ? DBOpenMode.CLOSED
                : DBOpenMode.valueOf(openMode.replace(' ', '_'));
    }

    /**
     * @param logStatus log the status found
     */
    public boolean isDBOpened(boolean logStatus) {
        DBStatus status = getDbStatus();
        if (logStatus) {
            logger.info(lang.entxt("DB_STATUS", stageName, status));
        }
        // A database opened in upgrade mode counts as opened too.
        return status == DBStatus.OPEN || status == DBStatus.OPEN_MIGRATE;
    }

    public boolean isDBOpened(String conName, boolean logStatus) {
        return isDBOpened(conName, logStatus, false);
    }

    /**
     * @param upgradeOnly count only a container open in upgrade mode
     */
    public boolean isDBOpened(String conName, boolean logStatus, boolean upgradeOnly) {
        // For the root the instance status decides: OPEN or OPEN_MIGRATE, or with upgradeOnly
        // OPEN_MIGRATE alone.
        if (conName == null || uc.isContainerRoot(conName)) {
            return upgradeOnly ? isDBOpenedUpgrade(logStatus) : isDBOpened(logStatus);
        }
        DBOpenMode mode = getDbOpenMode(conName);
        if (logStatus) {
            logger.info(lang.entxt("DB_STATUS", conName, mode));
        }
        // A PDB in MIGRATE, READ_WRITE or READ_ONLY counts as opened, while MOUNTED or CLOSED does
        // not.
        return upgradeOnly ? mode == DBOpenMode.MIGRATE
                : mode == DBOpenMode.MIGRATE || mode == DBOpenMode.READ_WRITE || mode == DBOpenMode.READ_ONLY;
    }

    public boolean isDBOpenedUpgrade(boolean logStatus) {
        DBStatus status = getDbStatus();
        if (logStatus) {
            logger.info(lang.entxt("DB_STATUS", stageName, status));
        }
        return status == DBStatus.OPEN_MIGRATE;
    }

    /**
     * Runs sqlplus commands in the root and gives 0 when they printed no error.
     */
    private int command(String... cmds) {
        String output = sql.doSqlCmds(Arrays.asList(cmds), null, null, true);
        // checkBuf returns a nonzero status when the printed output holds an error, and that
        // status is passed back as is.
        int status = checkForErrors.checkBuf(null, output);
        if (status != 0) {
            logger.error(lang.entxt("SQLPLUS_BUF") + output, lang.txt("SQLPLUS_BUF") + output);
        }
        return status;
    }

    private static String pfile(String pfile) {
        // A null pfile adds nothing, so STARTUP uses its default parameter file; for
        // "/tmp/init.ora" it gives " PFILE='/tmp/init.ora'".
        return pfile != null ? " PFILE='" + pfile + "'" : "";
    }

    /**
     * A database that is only mounted answers the shutdown with an error, yet goes down: the
     * status after it tells.
     */
    private boolean shutdown() {
        // The command's output is ignored, since a mounted database may report an error; only the
        // status read afterwards decides.
        sql.doSqlCmds(Arrays.asList("SHUTDOWN IMMEDIATE"), null, null, true);
        return getDbStatus() == DBStatus.CLOSED;
    }

    public void shutDownDatabase() throws AutoUpgException {
        if (!shutdown()) {
            throw new AutoUpgException(Constants.ERROR1100 + "#" + lang.txt("SHUTDOWN_DB_FAILED", uc.getSID(), env.getSelectDB()));
        }
    }

    public void shutDownDatabase(String pdbName) throws SQLException {
        // INSTANCES=ALL closes the PDB on every instance of a cluster, not only the one connected.
        sql.simpleQuery(Constants.CDBROOT, "ALTER PLUGGABLE DATABASE " + quoted(pdbName) + " CLOSE IMMEDIATE INSTANCES=ALL;");
    }

    /**
     * Starts the instance again with the pfile given, first shutting it down if it runs.
     */
    private int startup(String mode, String pfile) {
        // When the instance runs and the shutdown does not leave it CLOSED, 1 is returned and no
        // startup is tried.
        if (getDbStatus() != DBStatus.CLOSED && !shutdown()) {
            return 1;
        }
        // Each mode starts with a space, e.g. " UPGRADE" with a null pfile gives "STARTUP
        // UPGRADE".
        return command("STARTUP" + mode + pfile(pfile));
    }

    public int dbStartupMount(String pfile) {
        return startup(" MOUNT", pfile);
    }

    public int dbOpenNormal(String pfile) {
        return startup("", pfile);
    }

    /**
     * Opens the root in upgrade mode; the PDBs are opened afterwards through dbOpenPdbForUpgrade
     * or openAllPDBsInUC.
     */
    public int dbOpenForUpgradeRootOnly(String pfile) {
        return startup(" UPGRADE", pfile);
    }

    public int dbOpenRestrictedRootOnly(String pfile) {
        return startup(" RESTRICT", pfile);
    }

    public int dbOpenPdbForUpgrade(String conName) {
        return command("ALTER PLUGGABLE DATABASE " + quoted(conName) + " OPEN UPGRADE;");
    }

    public int dbOpenPdbNormalRestricted(String conName) {
        return command("ALTER PLUGGABLE DATABASE " + quoted(conName) + " OPEN RESTRICTED;");
    }

    /**
     * Opens the PDBs of the entry, PDB$SEED aside: in upgrade mode for OPEN_MIGRATE, read write
     * otherwise.
     */
    public int openAllPDBsInUC(DBStatus status, DBLoginStatus loginStatus) {
        // For example OPEN_MIGRATE with RESTRICTED logins gives ALTER PLUGGABLE DATABASE "PDB1"
        // OPEN UPGRADE RESTRICTED;.
        String mode = status == DBStatus.OPEN_MIGRATE ? " OPEN UPGRADE" : " OPEN READ WRITE";
        String restricted = loginStatus == DBLoginStatus.RESTRICTED ? " RESTRICTED" : "";
        int result = 0;
        for (String pdb : uc.getPdbNamesList(Stage.DBUPGRADE)) {
            // A PDB already open in any mode is skipped, so one open read only stays read only.
            if (!pdb.equalsIgnoreCase(Constants.PDBSEED) && !isDBOpened(pdb, false)) {
                // Statuses are ORed so every PDB is still tried and the result is nonzero if any
                // failed, e.g. 0 | 1 | 0 gives 1.
                result |= command("ALTER PLUGGABLE DATABASE " + quoted(pdb) + mode + restricted + ";");
            }
        }
        return result;
    }

    public void setPdbSeedReadWrite() throws AutoUpgException {
        // The commands run in the order given, and error output from any of them fails the whole
        // call.
        seedCommand(Constants.ORACLE_SCRIPT_ON, Constants.SET_CONTAINER_TO_PDB_SEED, Constants.CLOSE_PDB,
                Constants.OPEN_PDB_RW, Constants.ORACLE_SCRIPT_OFF);
    }

    public void setPdbSeedReadOnly() throws AutoUpgException {
        seedCommand(Constants.ORACLE_SCRIPT_ON, Constants.CLOSE_PDB_12101, Constants.OPEN_PDBSEED_RO,
                Constants.ORACLE_SCRIPT_OFF);
    }

    private void seedCommand(String... cmds) throws AutoUpgException {
        if (command(cmds) != 0) {
            throw new AutoUpgException(Constants.ERROR1100 + "#" + lang.txt("PDB_SEED_OPEN_FAILED", stageName));
        }
    }

    /**
     * Stops an upgrade at once: the whole instance, or one PDB.
     */
    public int dbAbortUpgrade(int jobId, String stageName, String conName, String dbName) {
        logger.info(lang.entxt("DB_ABORT", jobId, stageName, conName != null ? conName : dbName));
        if (conName == null || uc.isContainerRoot(conName)) {
            // Aborting the root takes down the whole instance, with all its PDBs.
            return command("SHUTDOWN ABORT");
        }
        return command("ALTER PLUGGABLE DATABASE " + quoted(conName) + " CLOSE ABORT;");
    }

    public boolean hasPdb(String pdbName) throws SQLException {
        return Integer.parseInt(sql.simpleQuery(Constants.CDBROOT, "SELECT count(*) FROM sys.v$pdbs WHERE name = :b1;",
                pdbName)) > 0;
    }

    public void dropPdbFromTargetCdb(Container container) throws SQLException {
        // Drops the PDB under the target name configured for the container, with its datafiles.
        sql.simpleQuery(Constants.CDBROOT, "DROP PLUGGABLE DATABASE "
                + quoted(uc.getPdbOptions(container).getTargetName()) + " INCLUDING DATAFILES;");
    }

    public void createOpenPdb(String pdbName, String xmlDescPath, PdbConversionOption option) throws SQLException {
        // Single quotes in the path are doubled for the SQL literal, e.g. a'b.xml becomes
        // 'a''b.xml'; the new PDB is opened by the same call.
        sql.simpleQuery(Constants.CDBROOT, "CREATE PLUGGABLE DATABASE " + quoted(pdbName) + " USING '"
                + xmlDescPath.replace("'", "''") + "' " + option.getBaseOption() + " TEMPFILE REUSE;\n"
                + "ALTER PLUGGABLE DATABASE " + quoted(pdbName) + " OPEN;");
    }

    /**
     * Closes the PDB, unplugs it to its manifest and drops it, its files kept. A PDB already gone
     * is left so.
     */
    public void unplugPdb(String pdbName, String xmlDescPath) throws SQLException {
        // Checking first means a PDB already unplugged or dropped causes no error.
        if (hasPdb(pdbName)) {
            // CLOSE IMMEDIATE is prepended only when the PDB is open, and KEEP DATAFILES leaves
            // the files for a later plug in from the manifest.
            sql.simpleQuery(Constants.CDBROOT, (isDBOpened(pdbName, false) ? "ALTER PLUGGABLE DATABASE " + quoted(pdbName)
                    + " CLOSE IMMEDIATE;\n" : "") + "ALTER PLUGGABLE DATABASE " + quoted(pdbName) + " UNPLUG INTO '"
                    + xmlDescPath.replace("'", "''") + "';\nDROP PLUGGABLE DATABASE " + quoted(pdbName) + " KEEP DATAFILES;");
        }
    }

    private Optional<Container> container(String name) {
        // Names match case-insensitively against the entry's PDB list, and the first match wins.
        return uc.getPdbList().stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst();
    }

    public boolean isLevel1(String pdbName) throws SQLException {
        // A name not in the entry's list gives false.
        return container(pdbName).map(c -> c.getUpgradeLevel() == UpgradeLevel.ONE_PDBS_AND_APPROOT).orElse(false);
    }

    /**
     * The clones of an application root, comma separated, or null when it has none.
     */
    public String isLevel2or3(String pdbName) throws SQLException {
        Optional<Container> root = container(pdbName).filter(Container::isApplicationRoot);
        // A clone belongs to the root when its application root con ID equals the root's con ID,
        // e.g. a root with ID 5 and clones A and B recorded under 5 gives "A,B".
        List<String> clones = root.isPresent() ? uc.getPdbList().stream()
                .filter(c -> c.isApplicationRootClone()
                        && c.getApplicationRootConID().orElse(-1) == root.get().getConId())
                .map(Container::getName).collect(Collectors.toList()) : Collections.emptyList();
        // Null also when the name is unknown or is not an application root.
        return clones.isEmpty() ? null : String.join(",", clones);
    }

    public boolean isLevel4(String pdbName) throws SQLException {
        return container(pdbName).map(c -> c.getUpgradeLevel() == UpgradeLevel.FOUR_APP_PDBS).orElse(false);
    }

    public boolean isApplicationRootPDB(String conName) throws SQLException {
        return container(conName).map(Container::isApplicationRoot).orElse(false);
    }

    public String getAppRootFromAppPdb(String pdbName) {
        // Null when the PDB is not in the entry or has no root container.
        return container(pdbName).flatMap(c -> c.getRootContainer(uc)).map(Container::getName).orElse(null);
    }

    /**
     * A container name as a quoted identifier.
     */
    private static String quoted(String name) {
        // Embedded double quotes are removed, e.g. PDB"1 gives "PDB1"; quoted identifiers are case
        // sensitive, so the name must be given in the case the database stores.
        return "\"" + name.replace("\"", "") + "\"";
    }
}
