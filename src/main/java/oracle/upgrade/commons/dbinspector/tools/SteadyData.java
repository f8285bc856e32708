package oracle.upgrade.commons.dbinspector.tools;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.errors.SteadyDataInitException;
import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.FlashbackInfo;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.PatchRecord;
import oracle.upgrade.commons.pojos.RSInfo;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.TablespaceFile;
import oracle.upgrade.commons.pojos.TuneSetting;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.rac.ClusterwareUtils;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Loads data into a steady state, calculates space
 *
 */
public final class SteadyData implements Stoppable {

    private final Language lang = Language.getInstance();

    // Commonly used constants
    private static final int c_mb = 1024 * 1024;

    // DB values
    private final int POOL_SIZE = Constants.CPU_CORES / 2 + 1;

    // Memory Column Values
    private final int DB_CACHE_SIZE = 0;
    private final int JAVA_POOL_SIZE = 1;
    private final int SHARED_POOL_SIZE = 2;
    private final int LARGE_POOL_SIZE = 3;
    private final int STREAMS_POOL_SIZE = 4;
    private final int PGA_AGGREGATE_TARGET = 5;
    private final int SGA_TARGET = 6;
    private final int MEMORY_TARGET = 7;
    // number of memory parameters tracked
    private final int MEM_PARAMETER_MAX_SIZE = 8;

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final ExecuteSql sql;
    private final Stage stage;

    private long pMinFlashbackLogGen = 0;
    private long pMinArchiveLogGen = 0;
    private String db_log_mode;
    private boolean db_flashback_on;
    private FlashbackInfo flashback_info = null;
    private ArchiveInfo archive_info = null;
    private RecoveryInfo recovery_info = null;

    private boolean stopNow = false;
    private boolean processing = true;

    private final Map<String, String> constants = new HashMap<>();
    private final List<RSInfo> rsInfos = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, Tablespace>> tb_info = new HashMap<>();
    private final Map<String, Map<String, Parameter>> myParameters = new HashMap<>();
    private final Map<String, Set<String>> removedParams = new HashMap<>();
    /**
     * These bundles load when the class initializes. A missing one makes the class fail to
     * initialize.
     */
    private static final ResourceBundle reservedUsersRoles = ResourceBundle.getBundle("resources.preupgrade.config.oracle_users_roles");
    private final ResourceBundle compInfo;
    // 2 maps for the components as full info components and apps components.
    // This is used to exclude apps when appropriate only...
    private final Map<String, Map<String, Component>> components = new HashMap<>();
    private final Map<String, Map<String, Component>> componentsFull = new HashMap<>();
    private static final ResourceBundle mandatoryUpgPfileInfo = ResourceBundle.getBundle("resources.common.templates.mandatory_pfile_changes");
    /**
     * Indexed by the constants above. The length must stay above the highest index, MEMORY_TARGET.
     */
    private final Memparameter_record_t[] memParameters = new Memparameter_record_t[MEM_PARAMETER_MAX_SIZE];
    private final Map<String, MiscPdbInfo> pdbInfo = new HashMap<>();

    // Constants
    private final String queryDelimiter = ":_:";

    // list of executor - 1 per db - to be able to stop it if needed.
    private final static Map<String, ExecutorService> executors = Collections.synchronizedMap(new HashMap<>());
    // flag to determine if we actually to the loadContext or not.
    // Only done once per 'main' instance.
    // soft instances, like those created for the generation of the SQL do NOT call
    // loadContext() so will not change this too.
    private boolean loadDone = false;
    private final int jobID;

    /**
     * SteadyData constructor for regular instances
     */
    private SteadyData(final UpgradeConfig uc, final UpgLogger logger,
            final Stage stage, final int jobID) {
        // Post stages read from the target database, and all other stages from the source.
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
        this.jobID = jobID;
        if (stage.isPost()) {
            this.sql = ExecuteSql.execFromTarget(logger, uc);
        } else {
            this.sql = ExecuteSql.execFromSource(logger, uc);
        }
        // The components bundle is chosen by target version. A missing bundle throws
        // MissingResourceException from the constructor.
        String componentsFile = "resources.preupgrade.config.components" + Utilities.getFileSuffix(uc.getTargetVersion());
        this.compInfo = ResourceBundle.getBundle(componentsFile);
    }

    /**
     * Full fledged SteadyData instance.
     * Actually loads it all
     *
     * @param uc upgrad config
     * @param logger logger
     * @param stage current stage
     * @param jobID job ID of that instance
     * @return full fledged instance
     * @throws SteadyDataInitException upon any error
     * @throws JobAbortRequest an abort request was requested
     */
    public static SteadyData newInstance(final UpgradeConfig uc,
            final UpgLogger logger, final Stage stage, final int jobID)
            throws SteadyDataInitException, JobAbortRequest {
        final SteadyData sd = new SteadyData(uc, logger, stage, jobID);
        sd.loadContext();
        return sd;
    }

    /**
     * Soft fledged SteadyData instance
     * Actually no loading done (but can be called in that case)
     * To be used when only a partial instance is useful
     * @param uc upgrad config
     * @param logger logger
     * @param stage current stage
     * @param jobID jobID
     * @return soft fledged instance
     */
    public static SteadyData newSoftInstance(final UpgradeConfig uc,
            final UpgLogger logger, final Stage stage, final int jobID) {
        return new SteadyData(uc, logger, stage, jobID);
    }

    /**
     * InterruptedException becomes JobAbortRequest. Failures inside the parallel tasks arrive as
     * ExecutionException and, like SQL errors, are logged and turned into SteadyDataInitException.
     */
    public void loadContext() throws SteadyDataInitException, JobAbortRequest {
        try {
            loadContextThrow();
        } catch (InterruptedException ex) {
            // task was interrupted, for example, by a stop request
            throw new JobAbortRequest();
        } catch (ExecutionException | SQLException ex) {
            // get cause if there's any, as ExecutionException may contain this property
            Throwable exceptionCause = ex.getCause();

            // An ExecutionException only wraps the task failure, so the cause class is logged when
            // there is one.
            String exceptionCauseName = exceptionCause != null
                    ? ex.getCause().getClass().getName() : ex.getClass().getName();

            logger.error(lang.entxt("SD_INIT_FAILED", uc.getDbName(),
                    exceptionCauseName), lang.txt("SD_INIT_FAILED", uc.getDbName(), exceptionCauseName));

            // SQL Exception captured, check if exception contains more info and then log
            SQLException sqlException = null;

            // The SQL error may be thrown directly or be the cause of a task failure.
            if (ex instanceof SQLException) {
                sqlException = (SQLException) ex;
            } else if (exceptionCause instanceof SQLException) {
                sqlException = (SQLException) exceptionCause;
            }

            if (sqlException != null) {
                // ORA-28365 gets an extra message that the wallet is closed, before the SQL
                // message itself.
                if (sqlException.getMessage().contains("ORA-28365")) {
                    logger.error(lang.entxt("SD_WALLET_CLOSED", uc.getDbName()),
                            lang.txt("SD_WALLET_CLOSED", uc.getDbName()));
                }
                logger.error(sqlException.getMessage(), sqlException.getMessage());
            }

            logger.error(lang.entxt("EXCEPTION_ERROR"), ex);

            // The original exception is only logged above and is not attached to this one.
            throw new SteadyDataInitException();
        }
    }

    /**
     * Creates a steady state by loading all needed data
     */
    private void loadContextThrow() throws ExecutionException, InterruptedException, SQLException {
        // Stop requested
        if (stopNow) {
            // A stop before or during loading returns without an exception. loadDone stays false
            // and processing stays true, so callers can tell the load is incomplete.
            return;
        }
        // already done
        if (loadDone) {
            return;
        }

        logger.debug("Loading context [" + uc.getSID() + "]");
        long startTime = System.currentTimeMillis();

        // Initialize database
        dbLogInfo();

        long endTime = System.currentTimeMillis();
        logger.info("dbLogInfo " + (endTime - startTime) / 1000 + " s");
        // Initialize constants
        long startTime2 = System.currentTimeMillis();
        // Constants are loaded before every step that reads them. PDB_LIST, DB_N_PDBS,
        // SOURCE_VERSION_* and C_DEFAULT_PROCESSES are used by the parameter, component and
        // tablespace steps.
        initConstants();
        long endTime2 = System.currentTimeMillis();
        logger.info("initConstants " + (endTime2 - startTime2) / 1000 + " s");
        // Stop requested
        if (stopNow) {
            return;
        }

        // Initialize platform
        logger.debug("Loading platform details [" + uc.getSID() + "]");
        startTime2 = System.currentTimeMillis();
        db_platform();
        endTime2 = System.currentTimeMillis();
        logger.info("db_platform " + (endTime2 - startTime2) / 1000 + " s");
        // Stop requested
        if (stopNow) {
            return;
        }

        // Initialize parameters info
        logger.debug("Loading parameters info [" + uc.getSID() + "]");

        startTime2 = System.currentTimeMillis();

        // Parameter tasks raise minimums on the maps they build. They read constants but not
        // components.
        initParametersInfo();
        endTime2 = System.currentTimeMillis();
        logger.info("initParametersInfo " + (endTime2 - startTime2) / 1000 + " s");
        // Stop requested
        if (stopNow) {
            return;
        }

        // Components must be before tablespace info
        // because they have to know the components
        logger.debug("Loading components info [" + uc.getSID() + "]");

        startTime2 = System.currentTimeMillis();

        initComponentsInfo();
        endTime2 = System.currentTimeMillis();
        logger.info("initComponentsInfo " + (endTime2 - startTime2) / 1000 + " s");
        // Stop requested
        if (stopNow) {
            return;
        }

        logger.debug("Loading tablespaces info [" + uc.getSID() + "]");
        startTime2 = System.currentTimeMillis();
        // Needs db_log_mode from dbLogInfo and the components map from initComponentsInfo.
        initTablespaceInfo();
        endTime2 = System.currentTimeMillis();
        logger.info("initTablespaceInfo " + (endTime2 - startTime2) / 1000 + " s");

        // Initialization done
        processing = false;
        // Set only after every step has completed.
        loadDone = true;
    }

    private void dbLogInfo() throws SQLException {

        String query = "SELECT LOG_MODE from sys.v$database;";

        // Takes the first row without a null check, so a failed query surfaces as an exception
        // from the load.
        db_log_mode = (sql.quickSQL("CDB$ROOT", query).get(0).trim());

        query = "SELECT count(*) FROM sys.v$database "
                + " WHERE flashback_on = 'NO';";

        List<String> queryResult = sql.quickSQL("CDB$ROOT", query);
        // The count of rows with flashback_on = 'NO' is "0" exactly when flashback is on. A null
        // or empty result reads as off.
        db_flashback_on = (queryResult != null && queryResult.size() > 0)
                ? queryResult.get(0).trim().equals("0") : false;
    }

    private void initTablespaceInfo() throws ExecutionException, InterruptedException, SQLException {
        // cdb run
        if (uc.isCdb()) {
            // The archive requirement must be computed before the recovery area, which reads
            // pMinArchiveLogGen. Both must finish before the tablespace tasks, which read
            // recovery_info.
            find_archive_dest_info("CDB$ROOT");
            find_recovery_area_info("CDB$ROOT");

        } else {
            find_archive_dest_info(uc.getSID());
            find_recovery_area_info(uc.getSID());
        }

        // one task for each container
        // - root
        // - pdb...

        List<TablespaceTask> tablespaceTasks = new ArrayList<>();

        // pool multiple instances - parallelism
        ExecutorService executor;

        if (uc.isCdb()) {

            // POOL_SIZE is CPU_CORES / 2 + 1, so 8 cores give 5 threads and 1 core gives 1. A
            // non-CDB has a single container and uses a single thread.
            executor = Executors.newFixedThreadPool(POOL_SIZE, Utilities.threadPoolFactory(uc.getSID() + "-steady-ts"));
            //start with root
            tablespaceTasks.add(new TablespaceTask("CDB$ROOT"));
            // add all pdbs
            for (String conName : uc.getPdbNamesList(stage)) {
                tablespaceTasks.add(new TablespaceTask(conName));
            }
        } else {
            executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getSID() + "-steady-ts"));
            // non-cdb case
            tablespaceTasks.add(new TablespaceTask(uc.getSID()));
        }

        // add to executors to be able to stop it if requested
        executors.put(uc.getSID(), executor);

        // Results are taken in completion order. tb_info is keyed by container, so that order does
        // not matter.
        ExecutorCompletionService<TablespaceUnit> completionService
                = new ExecutorCompletionService<>(executor);

        // submit as many task as necessary
        for (TablespaceTask task : tablespaceTasks) {
            completionService.submit(task);
        }

        try {
            // result.get() rethrows the first task failure as ExecutionException, and the
            // remaining results are not collected.
            for (int i = 0; i < tablespaceTasks.size(); ++i) {
                // take first finishing future
                Future<TablespaceUnit> result = completionService.take();
                // value is ready
                TablespaceUnit tu = result.get();

                // add to main map the result of this task
                tb_info.put(tu.conName, tu.tablespacesMap);
            }
        } finally {
            // shutdown lets tasks still running finish. The SID entry is removed, so stopNow finds
            // no executor afterwards.
            executor.shutdown();
            executors.remove(uc.getSID());
        }
    }

    void find_archive_dest_info(final String conName) throws SQLException {
        long minArchivelogGen = 0;
        long minAllPDBArchiveGen = 0;

        logger.info("ARCHIVE/FRA: begin of find_archive_dest_info");
        // Initialize archive_info
        archive_info = new ArchiveInfo("", "", "INACTIVE", 0, -1);

        // Exit if:
        //    This is a multitenant database and not the root container
        if (uc.isCdb() && !uc.isContainerRoot(conName)) {
            logger.info("ARCHIVE/FRA: exiting because in pdb");
            return;
        }
        // Exit if:
        //    This database is not in archivelog mode
        if (!db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
            // Database not in archivelog mode
            logger.info("ARCHIVE/FRA: exiting because db not in archivelog mode");
            return;
        }


        logger.info("ARCHIVE/FRA: find_archive_dest_info: db_n_pdbs" + constants.get("DB_N_PDBS"));

        // get the total of all archivelog gen by all components in root
        // store final value in "min_archivelog_gen" variable
        String pdbList = constants.get("PDB_LIST");
        // Root components count only when the root takes part: PDB_LIST is null, "ALL", or names
        // CDB$ROOT.
        if (pdbList == null || pdbList.equals("ALL") || pdbList.contains("CDB$ROOT")) {
            Map<String, Component> cmp_info = components.get(conName);
            for (String key : cmp_info.keySet()) {
                final Component cmp = cmp_info.get(key);
                if (cmp.isProcessed()) {
                    // make archive_log_kbytes bytes
                    minArchivelogGen = minArchivelogGen + (cmp.getArchivelog_kbytes() * Constants.c_kb);
                    logger.info("ARCHIVE/FRA: " + cmp.getCid() + " archive size " + cmp.getArchivelog_kbytes());
                }
            }
        }

        // if there are pdbs then get values added for all components for these pdbs
        if (Integer.parseInt(constants.get("DB_N_PDBS")) >= 1) {

            // get the total of all archivelog gen by all components in the pdbs
            // store final value in "min_allpdb_archive_gen" variable
            minAllPDBArchiveGen = find_all_pdb_archive_size(conName);

        }

        logger.info("ARCHIVE/FRA: min_archivelog_gen without pdbs " + minArchivelogGen);
        logger.info("ARCHIVE/FRA: min_allpdb_archive_gen for all pdbs " + minAllPDBArchiveGen);
        logger.info("ARCHIVE/FRA: db_n_pdbs " + constants.get("DB_N_PDBS"));

        // adding value of min_allpdb_archive_gen to min_archive_log_gen because
        // same user can install components in both root and all pdbs
        // we need to make sure that he also has enough size for all components in root too.
        minArchivelogGen = minArchivelogGen + minAllPDBArchiveGen;

        // store final value for min archivelog gen taken from above algorithm
        archive_info.setMinArchiveGen(minArchivelogGen);
        // The requirement is kept in bytes in archive_info, but pMinArchiveLogGen holds kB.
        // find_recovery_area_info relies on that unit.
        pMinArchiveLogGen = minArchivelogGen / Constants.c_kb;

        //Find out the archive destination in which there is enough space & which is valid

        String check_stmt = constants.get("C_CHECK_ALL_ARCH_DEST_STMT")
                .replace(":minArchive", String.valueOf(minArchivelogGen)) + " AND rownum = 1;";

        // The statement from getArchDestSql carries no terminator, so " AND rownum = 1;" can be
        // appended. Only the first matching destination is used.
        List<String> checkList = sql.quickSQL(conName, check_stmt);
        if (checkList != null && !checkList.isEmpty()) {
            String cols[] = checkList.get(0).split("#");

            String destName = cols[0];
            String iDestination = cols[1];
            File destFile = new File(iDestination);
            String status = cols[2];

            //checks if the destination is ASM or file system
            if (iDestination.trim().startsWith("+")) {
                // A leading '+' names an ASM disk group and is kept as is. A path is kept if it is
                // an existing directory on this host. Otherwise its parent directory is used.
                archive_info.setDestination(iDestination);
            } else if (destFile.isDirectory()) {
                archive_info.setDestination(iDestination);
            } else {
                // there is a problem here for RAC, we would check locally instead of the node that is browsed
                File parent = destFile.getParentFile();
                archive_info.setDestination(parent.getAbsolutePath());
            }
            archive_info.setDestName(destName);
            archive_info.setStatus(status);

            logger.info("ARCHIVE/FRA: name " + archive_info.getDestName());
            logger.info("ARCHIVE/FRA: dest " + archive_info.getDestination());
            logger.info("ARCHIVE/FRA: status " + archive_info.getStatus());
            logger.info("ARCHIVE/FRA: pMinArchiveLogGen " + pMinArchiveLogGen);
            logger.info("ARCHIVE/FRA: end of find_archive_dest_info");
        } else {
            // No valid archive log dest has free space
            // In this case, it means there is a location defined, but all these are not
            // under fra
            logger.info("ARCHIVE/FRA: exiting because archived logs are not going to a destination outside of fra");
        }
    }

    /* fra, fra_dest_size means the fra variables used temporarily for space calculations
    noting to do with the actual values
     */
    void find_recovery_area_info(final String conName) throws SQLException {

        // Evaluated before the PDB and archivelog exits, so even the default RecoveryInfo carries
        // the real FRA setting. A SQLException here is not caught and ends the load.
        boolean db_fra_set = getDBFRA(conName);
        boolean is_archivelog_in_fra = false;
        int row_count = 0;
        int number_of_pdbs = 0;
        long space_limit = 0;
        long space_used = 0;
        long space_reclaimable = 0;
        long space_avail = 0;
        int fra_files = 0;
        long new_spacelimit = 0;
        String fra_dest = "";

        long min_archivelog_gen = 0;
        long min_flashback_gen = 0;
        long min_freespace_reqd = 0;
        long additional_size = 0;

        logger.info("ARCHIVE/FRA: begin of find_recovery_area");

        // Init recovery_info values
        /*
        v$recovery_file_dest.name is fra_dest
        v$recovery_file_dest.space_limit is fra_dest_size
        v$recovery_file_dest.space_used is space_used
        v$recovery_file_dest.space_reclaimable is reclaimable_size
        v$recovery_file_dest.number_of_files is number_of_files
         */
        recovery_info = new RecoveryInfo("", 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, is_archivelog_in_fra, db_fra_set);

        //// sanity checks - if anything fails, return with the default recovery info set above.
        // sanity check 1: if pdb (and not root)
        if (uc.isCdb() && !uc.isContainerRoot(conName)) {
            logger.info("ARCHIVE/FRA: exiting because in pdb");
            return;
        }

        //check #1 : fra is not set
        if (!db_fra_set) {
            logger.info("ARCHIVE/FRA: exiting because fra not set");
            return;
        }

        //check #2 database is not in archivelog mode
        if (!db_log_mode.equalsIgnoreCase("ARCHIVELOG")) {
            logger.info("ARCHIVE/FRA: exit because archivelog mode not set");
            return;
        }

        String check_stmt = "SELECT r.name || '#' || r.space_limit || '#' || r.space_used || '#' || "
                + "       r.space_reclaimable || '#' || r.number_of_files || '#'"
                + "FROM sys.v$recovery_file_dest r, sys.v$parameter p WHERE r.name = p.value "
                + "  AND p.name = 'db_recovery_file_dest';";

        // A failed or empty FRA query is only logged. Limit, used and reclaimable then stay at 0,
        // and the calculation below runs with those zeros.
        try {
            List<String> checkList = sql.quickSQL(conName, check_stmt);

            if (checkList != null && !checkList.isEmpty()) {
                String cols[] = checkList.get(0).split("#");

                fra_dest = cols[0];
                space_limit = Long.parseLong(cols[1]);
                space_used = Long.parseLong(cols[2]);

                space_reclaimable = Long.parseLong(cols[3]);
                fra_files = Integer.parseInt(cols[4]);
            } else {
                logger.info("FIND_RECOVERY_AREA: NO_DATA_FOUND while querying sys.v$recovery_file_dest, sys.v$parameter");
            }
        } catch (SQLException ex) {
            logger.info("FIND_RECOVERY_AREA: Internal error while querying sys.v$recovery_file_dest, sys.v$parameter");
        }

        // get any primary destinations going to the recovery area

        check_stmt = "SELECT count(*) FROM sys.v$archive_dest "
                + "WHERE (destination = 'USE_DB_RECOVERY_FILE_DEST'   "
                + "OR destination =       (select value from sys.v$parameter       "
                + "where name = 'db_recovery_file_dest'         AND value IS NOT NULL))  "
                + "AND target='PRIMARY'  AND upper(status) <> 'INACTIVE';";

        // Only SQLException is caught. A failed count leaves row_count at 0, so no archivelog
        // space is charged to the FRA.
        try {
            List<String> checkList = sql.quickSQL(conName, check_stmt);
            // value found
            row_count = Integer.parseInt(checkList.get(0));

        } catch (SQLException ex) {
            logger.info("FIND_RECOVERY_AREA: Internal error while querying sys.v$archive_dest");
        }

        // We have values in fra
        is_archivelog_in_fra = false;
        // Any active primary destination writing into the FRA means archived logs are counted
        // against FRA space. pMinArchiveLogGen is in kB and is turned back into bytes here. It was
        // set by find_archive_dest_info, which must run first.
        if (row_count >= 1) {
            is_archivelog_in_fra = true;
            // pMinArchiveLogGen is in kb
            min_archivelog_gen = pMinArchiveLogGen * Constants.c_kb;

            min_freespace_reqd = min_archivelog_gen;
        } else {
            min_freespace_reqd = 0;
        }

        logger.info("ARCHIVE/FRA: is_archivelog_in_fra is " + is_archivelog_in_fra);
        //
        if (db_flashback_on) {
            String pdbList = constants.get("PDB_LIST");
            if (pdbList == null || pdbList.equals("ALL") || pdbList.contains("CDB$ROOT")) {
                Map<String, Component> cmp_info = components.get(conName);
                for (String key : cmp_info.keySet()) {
                    final Component cmp = cmp_info.get(key);
                    if (cmp.isProcessed()) {
                        // make flashbacklog_kbytes bytes
                        min_flashback_gen = min_flashback_gen + (cmp.getFlashbacklog_kbytes() * Constants.c_kb);
                        logger.info("ARCHIVE/FRA: " + cmp.getCid() + " flashback size " + cmp.getFlashbacklog_kbytes());
                    }
                } /* end of cursor components - root*/
            }

            logger.info("ARCHIVE/FRA: min_flashback_gen without pdbs " + min_flashback_gen);

            // With an explicit PDB list, only the listed PDBs are charged the per-PDB flashback
            // minimum. With "ALL", every PDB counted in DB_N_PDBS is charged. A non-CDB has "ALL"
            // and 0 PDBs and so adds nothing.
            if (pdbList != null && !pdbList.equals("ALL")) {

                /* LOGIC: Property PDB_LIST is set to either "ALL" or
                   "A B ..." or "CDB$ROOT A B ..."
                   CDB$ROOT is always followed by other PDBs. i.e. "CDB$ROOT" by itself
                   is not a possibility
                   Cleanest way to count: .. up all the spaces.

                   If CDB$ROOT, then #PDB = # spaces. If NOT CDB$ROOT, then #PDB = # spaces +1
                 */
                // Strategy: Replace all spaces by Null String
                // Count of removed = count of spaces
                // #of PDBs = count of spaces (if CDB$ROOT), and count of spaces + 1 (if not CDB$ROOT)
                String truncatedString = pdbList.replace(" ", "");
                // Counts PDBs in PDB_LIST by counting spaces, which works because getPdbList joins
                // names with single spaces. For example, "CDB$ROOT PDB1 PDB2" has 2 spaces and
                // contains the root, so it counts as 2 PDBs. "PDB1 PDB2" has 1 space and no root,
                // so it counts as 1 + 1 = 2.
                number_of_pdbs = pdbList.length() - truncatedString.length();
                if (!pdbList.contains("CDB$ROOT")) {
                    number_of_pdbs++;
                }
                // logging number of pdbs for verification
                logger.info("ARCHIVE/FRA: Number of pdbs [" + number_of_pdbs + "]");
                min_flashback_gen = min_flashback_gen + Integer.parseInt(constants.get("C_MIN_FLASHBACK_KB_PER_PDB")) * Constants.c_kb
                        * number_of_pdbs;

            } else {
                // FULL case: PDB_LIST = "ALL"
                min_flashback_gen = min_flashback_gen + Integer.parseInt(constants.get("C_MIN_FLASHBACK_KB_PER_PDB")) * Constants.c_kb
                        * Integer.parseInt(constants.get("DB_N_PDBS"));
            }
            // Record pdb size
            pMinFlashbackLogGen = min_flashback_gen / Constants.c_kb;

            logger.info("ARCHIVE/FRA: min_freespace_reqd with archive in fra is " + min_freespace_reqd);
            logger.info("ARCHIVE/FRA: min_flashback_gen with pdbs " + min_flashback_gen);
            logger.info("ARCHIVE/FRA: final pMinFlashbackLogGen " + pMinFlashbackLogGen);

        }

        //additional free space required in recovery_area
        min_freespace_reqd = min_freespace_reqd + min_flashback_gen;
        //space available for use in fra
        space_avail = space_limit - space_used;

        //space available is greater than min required - no need to allocate more space
        if (space_avail >= min_freespace_reqd) {
            // There is enough free space already. The new limit is just what is used plus what is
            // required, and it may be lower than the current limit. For example, a limit of 10 GB,
            // 2 GB used and 5 GB required gives a new limit of 7 GB and an additional size of 0.
            new_spacelimit = min_freespace_reqd + space_used;
            additional_size = 0;
        } //space is already allocated for archive logs in fra but not sufficient for everything
        else {
            // Here the limit grows by the shortfall. For example, a limit of 10 GB, 8 GB used and
            // 5 GB required leaves 2 GB available, so the new limit is 13 GB and the additional
            // size is 3 GB. When more is used than the limit, space_avail is still negative at
            // this point and the shortfall includes the overflow. For example, 11 GB used of 10 GB
            // with 1 GB required gives 12 GB.
            new_spacelimit = space_limit + (min_freespace_reqd - space_avail);
            additional_size = new_spacelimit - space_limit;
        }

        logger.info("ARCHIVE/FRA: space_limit " + space_limit);
        logger.info("ARCHIVE/FRA: space_used " + space_used);
        logger.info("ARCHIVE/FRA: space_avail " + space_avail);
        logger.info("ARCHIVE/FRA: min_freespace_reqd " + min_freespace_reqd);
        logger.info("ARCHIVE/FRA: new_spacelimit " + new_spacelimit);
        logger.info("ARCHIVE/FRA: additional_size " + additional_size);

        // this can be negative, which is only to indicate the overflow size, avoid that
        // to avoid errors...
        space_avail = space_avail >= 0 ? space_avail : 0;

        recovery_info = new RecoveryInfo(fra_dest, space_limit, space_used,
                space_limit, space_reclaimable, fra_files, space_avail,
                min_archivelog_gen, min_flashback_gen, new_spacelimit,
                min_freespace_reqd, additional_size, is_archivelog_in_fra, db_fra_set);
        logger.info("ARCHIVE/FRA: end of find_recovery_area");
    }

    /* Calculate archive space requirements for all components in all pdbs
       in which they are present.
     */
    private long find_all_pdb_archive_size(String conName) {

        // Initialize min_pdb_archivelog_gen
        long min_pdb_archivelog_gen = 0;

        logger.info("ARCHIVE/FRA: begin of find_all_pdb_archive_size");

        Map<String, Component> cmp_info = components.get(conName);
        for (String key : cmp_info.keySet()) {
            final Component cmp = cmp_info.get(key);

            //using algo to calculate min_archive_log. for all components in all pdbs
            if (cmp.isProcessed()) {

                // check_stmt base: number of pdbs in which this component is present
                List<String> check_stmt = new ArrayList<>();

                // exclude seed when the version provides a parameter for it
                Utilities.getExcludeSeedParam(constants.get("DB_VERSION_4_DOTS"))
                        .ifPresent(param -> check_stmt.add(String.format("ALTER SESSION SET %s=FALSE;", param)));

                // adding base query
                if (constants.get("PDB_LIST").equals("ALL")) {
                    // all pdbs are covered
                    check_stmt.add("SELECT count(*) FROM sys.cdb_registry "
                            + "WHERE namespace ='SERVER' AND      "
                            + "CON_ID <> 1 AND      comp_id = '" + cmp.getCid() + "';");
                } else {
                    // only the pdbs of the list
                    check_stmt.add("SELECT COUNT(*)  FROM (SELECT con_id FROM v$containers "
                            + "         WHERE name IN (SELECT regexp_substr('" + constants.get("PDB_LIST")
                            + "' ,'[^ ]+', 1, level) "
                            + "                         FROM dual CONNECT BY regexp_substr('"
                            + constants.get("PDB_LIST") + "','[^ ]+', 1, level) is not null)) "
                            + "con JOIN sys.cdb_registry reg  ON (con.con_id = REG.con_id)  "
                            + "WHERE namespace ='SERVER' AND "
                            + "reg.con_id <> 1 AND comp_id = '" + cmp.getCid() + "';");
                }

                // The ALTER SESSION, when present, precedes the count, and the two are sent
                // together joined by newlines. CON_ID 1 is excluded, so a CDB$ROOT entry in
                // PDB_LIST never adds to the count.
                int rowcount = 0;
                try {
                    String rowCountResult = sql.simpleQuery(conName, String.join(Constants.NEW_LINE, check_stmt));
                    rowcount = Integer.parseInt(rowCountResult);
                } catch (SQLException ex) {
                    logger.info("ARCHIVE/FRA: Unable to process query in "
                            + "find_all_pdb_archive_size");
                    // If the count fails, every configured PDB is assumed to have the component.
                    rowcount = uc.getPdbList().size();
                }

                logger.info("ARCHIVE/FRA: " + cmp.getCid() + " # of pdbs " + rowcount);
                // Each processed component is charged pdb_archivelog_kb for every PDB that
                // registers it. For example, 20000 kB in 3 PDBs adds 60000 * c_kb bytes.
                min_pdb_archivelog_gen = min_pdb_archivelog_gen + (cmp.getPDB_archivelog_kb() * Constants.c_kb * rowcount);
                logger.info("ARCHIVE/FRA: " + cmp.getCid() + " pdb archive size " + cmp.getPDB_archivelog_kb());
                logger.info("ARCHIVE/FRA: min_pdb_archivelog_gen " + min_pdb_archivelog_gen);
            }
        } /* end of cursor components */

        logger.info("ARCHIVE/FRA: end of find_all_pdb_archive_size");
        return min_pdb_archivelog_gen;
    }

    private boolean getDBFRA(final String conName) throws SQLException {
        boolean db_fra_set = false;
        int tmp_count = 0;

        //
        // Check # 1 : verify if the fra is set
        //

        // check if db_recovery_file_dest parameter  is set

        String fraQuery = "SELECT count(*) FROM sys.v$parameter "
                + "WHERE (name = 'db_recovery_file_dest' AND value IS NOT NULL);";

        List<String> fraList = sql.quickSQL(conName, fraQuery);

        if (fraList != null && fraList.size() > 0) {
            // value found, parsing result
            tmp_count = Integer.parseInt(fraList.get(0));
        } else {
            // no value found
            tmp_count = 0;
        }
        // The FRA counts as set only when db_recovery_file_dest is not null and
        // db_recovery_file_dest_size is not '0'.
        if (tmp_count >= 1) {
            // at least one db_recovery_file_dest is set

            tmp_count = 0;
            fraQuery = "SELECT count(*) FROM sys.v$parameter "
                    + "WHERE (name = 'db_recovery_file_dest_size' AND value <> '0');";
            fraList = sql.quickSQL(conName, fraQuery);

            if (fraList != null && fraList.size() > 0) {
                // value found
                tmp_count = Integer.parseInt(fraList.get(0));
            } else {
                // no value found
                tmp_count = 0;
            }

            if (tmp_count >= 1) {
                // fra and fra_dest_size are set

                db_fra_set = true;
            }
        } else {
            db_fra_set = false;
        }
        logger.info("ARCHIVE/FRA: fra set is " + db_fra_set);
        return db_fra_set;
    }

    long get_addl_undo_space(final String conName) {
        int undo_space_rows = 75000;
        int undo_space_extra = 40;

        String query = "SELECT count(*) FROM sys.obj$;";

        int objCnt;

        String cntResult = sql.simpleQueryNoError(conName, query);

        if (cntResult != null) {
            objCnt = Integer.parseInt(cntResult);
        } else {
            objCnt = 0;
        }

        // Both operands are ints, so the division truncates before the multiply. The result grows
        // in steps of 40 kB for each full 75000 rows in obj$. For example, 160000 rows give 160000
        // / 75000 = 2, and 2 * 40 = 80. Fewer than 75000 rows, or a failed query, give 0.
        return Math.round(objCnt / undo_space_rows * undo_space_extra);
    }

    private void initComponentsInfo() throws ExecutionException, InterruptedException {
        // one task for each container
        // - root
        // - pdb...

        List<ComponentTask> componentTasks = new ArrayList<>();

        // pool multiple instances - parallelism
        ExecutorService executor;

        if (uc.isCdb()) {

            executor = Executors.newFixedThreadPool(POOL_SIZE, Utilities.threadPoolFactory(uc.getSID() + "-steady-cmp"));
            //start with root
            componentTasks.add(new ComponentTask("CDB$ROOT"));
            // add all pdbs
            for (String conName : uc.getPdbNamesList(stage)) {
                componentTasks.add(new ComponentTask(conName));
            }
        } else {
            executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getSID() + "-steady-cmp"));
            // non-cdb case
            componentTasks.add(new ComponentTask(uc.getSID()));
        }

        // add to executors to be able to stop it if requested
        executors.put(uc.getSID(), executor);

        ExecutorCompletionService<ComponentUnit> completionService
                = new ExecutorCompletionService<>(executor);

        // submit as many task as necessary
        for (ComponentTask task : componentTasks) {
            completionService.submit(task);
        }

        try {
            for (int i = 0; i < componentTasks.size(); ++i) {
                // take first finishing future
                Future<ComponentUnit> result = completionService.take();
                // value is ready
                ComponentUnit cu = result.get();

                // add to main map the result of this task
                componentsFull.put(cu.conName, cu.componentMap);
                // The container's MiscPdbInfo comes from the same task as its components.
                pdbInfo.put(cu.conName, cu.miscPdbInfo);
            }
        } finally {
            // The SID entry in executors is not removed here, and stays until the next step puts
            // its own executor.
            executor.shutdown();
        }

        // need to generate these ones
        components.putAll(genComponentsLite());
    }

    /**
     * provides components information without APP components, as a pair
     * (resource bundle, information map)
     *
     * @return components info to be processed
     */
    public ComponentsInfo getCompInfo() {
        return getCompInfo(false);
    }

    /**
     * provides components information, as a pair
     * (resource bundle, information map)
     *
     * @param includeApp include APP components if true or not otherwise
     * @return components info to be processed
     */
    public ComponentsInfo getCompInfo(boolean includeApp) {
        // Both choices return this instance's own maps, not copies.
        return includeApp ? new ComponentsInfo(compInfo, componentsFull) : new ComponentsInfo(compInfo, components);
    }

    // generates contents for 'components'
    // from componentsFull, removing APP components...
    private Map<String, Map<String, Component>> genComponentsLite() {
        Map<String, Map<String, Component>> map = new HashMap<>();
        for (Map.Entry<String, Map<String, Component>> e1 : componentsFull.entrySet()) {
            // TreeMap keeps the components of each container ordered by id. A container with only
            // APP components still gets an empty map.
            final Map<String, Component> componentMap = new TreeMap<>();
            for (Map.Entry<String, Component> e2 : e1.getValue().entrySet()) {
                final Component comp = e2.getValue();
                final Component.CompType type = comp.getCompType();
                // need to skip APP components for components lite.
                if (type == Component.CompType.APP) {
                    continue;
                }
                componentMap.put(e2.getKey(), comp);
            }
            map.put(e1.getKey(), componentMap);
        }
        return map;
    }

    /**
     * provides misc pdb info
     * key is the con name
     *
     * @return map containing misc info
     */
    public Map<String, MiscPdbInfo> getPdbInfo() {
        return pdbInfo;
    }

    /**
     * Provides misc pdb from map
     *
     * @param conName container name
     * @return relevant info
     */
    public MiscPdbInfo getPdbInfo(String conName) {
        return pdbInfo.get(conName);
    }

    private void initParametersInfo() throws ExecutionException, InterruptedException {
        // Load parameter resource bundle for the target version
        String paramsFile = "resources.preupgrade.config.parameters" + Utilities.getFileSuffix(uc.getTargetVersion());
        ResourceBundle params = ResourceBundle.getBundle(paramsFile);

        List<ParametersTask> parametersTasks = new ArrayList<>();

        // pool multiple instances - parallelism
        ExecutorService executor;

        if (uc.isCdb()) {

            // nota bene: setting thread name
            executor = Executors.newFixedThreadPool(POOL_SIZE, Utilities.threadPoolFactory(uc.getSID() + "-steady-param"));
            //start with root
            parametersTasks.add(new ParametersTask("CDB$ROOT", params));
            // add all pdbs
            for (String conName : uc.getPdbNamesList(stage)) {
                parametersTasks.add(new ParametersTask(conName, params));
            }
        } else {
            executor = Executors.newSingleThreadExecutor(Utilities.threadPoolFactory(uc.getSID() + "-steady-param"));
            // non-cdb case
            parametersTasks.add(new ParametersTask(uc.getSID(), params));
        }

        // add to executors to be able to stop it if requested
        executors.put(uc.getSID(), executor);

        ExecutorCompletionService<ParametersUnit> completionService
                = new ExecutorCompletionService<>(executor);

        // submit as many task as necessary
        for (ParametersTask task : parametersTasks) {
            completionService.submit(task);
        }

        try {

            for (int i = 0; i < parametersTasks.size(); ++i) {
                // take first finishing future
                Future<ParametersUnit> result = completionService.take();
                // value is ready
                ParametersUnit pu = result.get();
                // add to main map the result of this task
                removedParams.put(pu.conName, listRemovedParameters(pu.parameterMap, params));
                // removedParams is derived from this container's parameter map before the map is
                // stored.
                myParameters.put(pu.conName, pu.parameterMap);
            }
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Returns the names of the database parameters that have a "removed." key in the target
     * bundle. An empty map gives an empty set.
     */
    private Set<String> listRemovedParameters(Map<String, Parameter> parameterInfo, ResourceBundle params) {
        Set<String> removedParams = new HashSet<>();

        // parameterInfo: parameters of the database
        Iterator<String> e = parameterInfo.keySet().iterator();
        // loop through db parameters and check if the parameter
        // is marked as removed
        while (e.hasNext()) {
            String key = e.next();
            if (containsKey("removed." + key, params)) {
                removedParams.add(key);
            }
        }
        return removedParams;

    }

    /**
     * Works on the parameters of one container and changes only the minimum of "processes". The
     * result is the sum of background processes, user processes (4 per PDB upgraded in parallel,
     * or 4 for a non-CDB) and parallel servers.
     */
    private void findProcessInfo(final String conName, final Map<String, Parameter> parameters) {

        long processes_value_now = 0;           // value of processes param
        long processes_value_to_set = 0;           // calculated value of processes param
        long n_background_proc_running = 0;     // processes active
        long n_para_slaves_running = 0;         // contains the P0x processes
        long n_max_para_slaves_can_run = 0;     // can slave processes be greater than this ?
        long n_min_para_slaves_can_run = 0;     // Should be able to atleast support this many
        long para_threads_per_cpu = 0;
        long pdbs_para = 0;                   // default parallelism for hq
        long n_para_slaves_can_run = 0;         // Total parallel slave
        long n_user_proc_to_run = 0;            // user foreground processes
        long n_total_proc_to_run = 0;

        // Counts the containers configured for this stage, not v$pdbs.
        long db_n_pdbs = uc.getPdbNamesList(stage).size();

        //Set the default minimum processes value
        if (parameters.containsKey("processes")) {
            Parameter para = parameters.get("processes");
            para.setMinValue(Integer.parseInt(constants.get("C_DEFAULT_PROCESSES")));
            parameters.put("processes", para);
        }

        String query = "SELECT value FROM sys.v$parameter WHERE name = 'cpu_count';";
        String queryResult = sql.simpleQueryNoError(conName, query);

        // A failed query gives 0 for the CPU count and for each value below, which in turn gives 0
        // parallel servers.
        long db_cpus = queryResult != null ? Long.parseLong(queryResult) : 0;

        //
        // Determine total number of processes running now.
        // Do this by querying the value of the processes parameter.
        //

        query = "select value from sys.v$parameter where name = 'processes';";

        queryResult = sql.simpleQueryNoError(conName, query);
        processes_value_now = queryResult != null ? Long.parseLong(queryResult) : 0;

        //
        // If the value of the processes param is less than the minimum processes allowed,
        // then override the processes parameter to the minimum value of that database.
        //
        if ((parameters.get("processes") != null) && ((processes_value_now < parameters.get("processes").getMinValue())))
        {
            // Calculations start from at least the C_DEFAULT_PROCESSES minimum set above, even
            // when the instance runs with fewer processes.
            processes_value_now = parameters.get("processes").getMinValue();
        }

        //
        // Determine number of background processes running.
        // These can be obtained by querying the number of processes
        // that have a non-null PNAME and where the PNAME does not look
        // like 'P0%'.
        //

        // determine number of background processes
        query = "select count(*) from sys.v$process where pname is not null and pname not like 'P0%';";

        queryResult = sql.simpleQueryNoError(conName, query);
        n_background_proc_running = queryResult != null ? Long.parseLong(queryResult) : 0;

        //
        // Determine # of parallel servers which are absolutely required to be running
        // Do this by querying number of processes with PNAME like 'P0%'
        //

        query = "select count(*) from sys.v$process where pname like 'P0%';";
        // determine number of slave processes.
        queryResult = sql.simpleQueryNoError(conName, query);
        n_para_slaves_running = queryResult != null ? Long.parseLong(queryResult) : 0;

        //
        // Count at least parallel_min_servers slaves as running
        //

        query = "select value from sys.v$parameter where name = 'parallel_min_servers';";
        queryResult = sql.simpleQueryNoError(conName, query);
        n_min_para_slaves_can_run = queryResult != null ? Long.parseLong(queryResult) : 0;

        // Parallel servers count as running at least up to parallel_min_servers.
        if (n_para_slaves_running < n_min_para_slaves_can_run) {
            n_para_slaves_running = n_min_para_slaves_can_run;
        }

        //
        // Are we capped by the parallel max servers parameter?

        query = "select value from sys.v$parameter where name = 'parallel_max_servers';";
        queryResult = sql.simpleQueryNoError(conName, query);
        n_max_para_slaves_can_run = queryResult != null ? Long.parseLong(queryResult) : 0;

        // get the parameter parallel_threads_per_cpu
        query = "select value from sys.v$parameter where name = 'parallel_threads_per_cpu';";

        queryResult = sql.simpleQueryNoError(conName, query);
        para_threads_per_cpu = queryResult != null ? Long.parseLong(queryResult) : 0;

        // Get the default per PDB parallel throughput

        // Non-CDB case: pdbs_para is zero
        if (!uc.isCdb()) {
            pdbs_para = 0;
        } else {

            // cdb
            // rounding down with floor
            if (db_n_pdbs >= Math.floor(db_cpus / 2)) {

                // if CPU count is set to 1
                if (db_cpus == 1) {
                    // half of 1 should be 1
                    pdbs_para = 1;
                } else {
                    // db_cpus is a long, so db_cpus / 2 has already truncated and floor changes
                    // nothing. For example, a cpu_count of 8 with 5 PDBs gives 5 >= 4, so
                    // pdbs_para is 4.
                    pdbs_para = (long) Math.floor(db_cpus / 2);
                }
            } else {
                pdbs_para = db_n_pdbs;
            }

        }

        //
        // Determine number of parallel servers needed now.
        //  Used = db_cpus * parallel_threads_per_cpu + 2*pdbs_para
        n_para_slaves_can_run = db_cpus * para_threads_per_cpu + (pdbs_para * 2);

        // In the entire db across all pdbs, a max of
        // parallel_max_servers parallel servers can be running.
        // cap the value to max that is defined in the source db
        if (n_para_slaves_can_run >= n_max_para_slaves_can_run) {
            // Caps the estimate at parallel_max_servers. If that query fails, the maximum reads as
            // 0 and the estimate is capped to 0. For example, 8 CPUs, 2 threads per CPU and
            // pdbs_para 4 give 8 * 2 + 4 * 2 = 24 before the cap.
            n_para_slaves_can_run = n_max_para_slaves_can_run;
        }

        // determine number of user foreground processes
        // For each PDB upgrade, max 4 foreground processes.
        if (pdbs_para == 0) {
            // it is a non-cdb
            n_user_proc_to_run = 4;
        } else {
            // it is a cdb
            n_user_proc_to_run = pdbs_para * 4;
        }

        // total new value of processes to run

        if (n_para_slaves_can_run <= n_para_slaves_running) {
            // Counts whichever is larger: the parallel servers already running (at least
            // parallel_min_servers) or the capped estimate. For example, 40 background processes,
            // 16 user processes (pdbs_para 4 * 4) and 24 parallel servers give a total of 80.
            n_total_proc_to_run = n_background_proc_running + n_user_proc_to_run + n_para_slaves_running;
        } else {
            n_total_proc_to_run = n_background_proc_running + n_user_proc_to_run + n_para_slaves_can_run;
        }

        // Raises the minimum of "processes" only when the total exceeds the current value. That
        // current value was already lifted to C_DEFAULT_PROCESSES, so that default remains the
        // floor otherwise.
        if (n_total_proc_to_run > processes_value_now) {
            // calculate the new # of processes
            processes_value_to_set = n_total_proc_to_run;
            // set to new value
            Parameter tempPara = parameters.get("processes");
            tempPara.setMinValue(processes_value_to_set);
            parameters.put("processes", tempPara);
        }
    }

    /**
     * Fills the shared memParameters array. Only one ParametersTask per load calls this (CDB$ROOT
     * or the non-CDB), so no two tasks write it at once.
     */
    private void init_mem_sizes(final Map<String, Parameter> parameters) {

        //initialized memory parameters array
        memParameters[DB_CACHE_SIZE] = new Memparameter_record_t();
        memParameters[DB_CACHE_SIZE].name = "db_cache_size";

        memParameters[DB_CACHE_SIZE].old_value = parameters.get("db_cache_size") == null ? 0
                : Double.parseDouble(parameters.get("db_cache_size").getValue());
        memParameters[DB_CACHE_SIZE].min_value = 0;
        memParameters[DB_CACHE_SIZE].new_value = 0;
        memParameters[DB_CACHE_SIZE].dif_value = 0;
        memParameters[DB_CACHE_SIZE].isdefault = parameters.get("db_cache_size") == null
                || parameters.get("db_cache_size").isDefault();
        memParameters[DB_CACHE_SIZE].display = false;

        memParameters[JAVA_POOL_SIZE] = new Memparameter_record_t();
        memParameters[JAVA_POOL_SIZE].name = "java_pool_size";
        memParameters[JAVA_POOL_SIZE].old_value = parameters.get("java_pool_size") == null ? 0
                : Double.parseDouble(parameters.get("java_pool_size").getValue());
        memParameters[JAVA_POOL_SIZE].min_value = 0;
        memParameters[JAVA_POOL_SIZE].new_value = 0;
        memParameters[JAVA_POOL_SIZE].dif_value = 0;
        memParameters[JAVA_POOL_SIZE].isdefault = parameters.get("java_pool_size") == null
                || parameters.get("java_pool_size").isDefault();
        memParameters[JAVA_POOL_SIZE].display = false;

        memParameters[SHARED_POOL_SIZE] = new Memparameter_record_t();
        memParameters[SHARED_POOL_SIZE].name = "shared_pool_size";
        memParameters[SHARED_POOL_SIZE].old_value = parameters.get("shared_pool_size") == null ? 0
                : Double.parseDouble(parameters.get("shared_pool_size").getValue());
        memParameters[SHARED_POOL_SIZE].min_value = 0;
        memParameters[SHARED_POOL_SIZE].new_value = 0;
        memParameters[SHARED_POOL_SIZE].dif_value = 0;
        memParameters[SHARED_POOL_SIZE].isdefault = parameters.get("shared_pool_size") == null
                || parameters.get("shared_pool_size").isDefault();
        memParameters[SHARED_POOL_SIZE].display = false;

        memParameters[LARGE_POOL_SIZE] = new Memparameter_record_t();
        memParameters[LARGE_POOL_SIZE].name = "large_pool_size";
        memParameters[LARGE_POOL_SIZE].old_value = parameters.get("large_pool_size") == null ? 0
                : Double.parseDouble(parameters.get("large_pool_size").getValue());
        memParameters[LARGE_POOL_SIZE].min_value = 0;
        memParameters[LARGE_POOL_SIZE].new_value = 0;
        memParameters[LARGE_POOL_SIZE].dif_value = 0;
        memParameters[LARGE_POOL_SIZE].isdefault = parameters.get("large_pool_size") == null
                || parameters.get("large_pool_size").isDefault();
        memParameters[LARGE_POOL_SIZE].display = false;

        memParameters[STREAMS_POOL_SIZE] = new Memparameter_record_t();
        memParameters[STREAMS_POOL_SIZE].name = "streams_pool_size";
        memParameters[STREAMS_POOL_SIZE].old_value = parameters.get("streams_pool_size") == null ? 0
                : Double.parseDouble(parameters.get("streams_pool_size").getValue());
        memParameters[STREAMS_POOL_SIZE].min_value = 0;
        memParameters[STREAMS_POOL_SIZE].new_value = 0;
        memParameters[STREAMS_POOL_SIZE].dif_value = 0;
        memParameters[STREAMS_POOL_SIZE].isdefault = parameters.get("streams_pool_size") == null
                || parameters.get("streams_pool_size").isDefault();
        memParameters[STREAMS_POOL_SIZE].display = false;

        memParameters[PGA_AGGREGATE_TARGET] = new Memparameter_record_t();
        memParameters[PGA_AGGREGATE_TARGET].name = "pga_aggregate_target";
        memParameters[PGA_AGGREGATE_TARGET].old_value = parameters.get("pga_aggregate_target") == null ? 0
                : Double.parseDouble(parameters.get("pga_aggregate_target").getValue());
        memParameters[PGA_AGGREGATE_TARGET].min_value = 0;
        memParameters[PGA_AGGREGATE_TARGET].new_value = 0;
        memParameters[PGA_AGGREGATE_TARGET].dif_value = 0;
        memParameters[PGA_AGGREGATE_TARGET].isdefault = parameters.get("pga_aggregate_target") == null
                || parameters.get("pga_aggregate_target").isDefault();
        memParameters[PGA_AGGREGATE_TARGET].display = false;

        memParameters[SGA_TARGET] = new Memparameter_record_t();
        memParameters[SGA_TARGET].name = "sga_target";
        memParameters[SGA_TARGET].old_value = parameters.get("sga_target") == null ? 0
                : Double.parseDouble(parameters.get("sga_target").getValue());
        memParameters[SGA_TARGET].min_value = 0;
        memParameters[SGA_TARGET].new_value = 0;
        memParameters[SGA_TARGET].dif_value = 0;
        memParameters[SGA_TARGET].isdefault = parameters.get("sga_target") == null
                || parameters.get("sga_target").isDefault();
        memParameters[SGA_TARGET].display = false;

        memParameters[MEMORY_TARGET] = new Memparameter_record_t();
        memParameters[MEMORY_TARGET].name = "memory_target";
        memParameters[MEMORY_TARGET].old_value = parameters.get("memory_target") == null ? 0
                : Double.parseDouble(parameters.get("memory_target").getValue());
        memParameters[MEMORY_TARGET].min_value = 0;
        memParameters[MEMORY_TARGET].new_value = 0;
        memParameters[MEMORY_TARGET].dif_value = 0;
        memParameters[MEMORY_TARGET].isdefault = parameters.get("memory_target") == null
                || parameters.get("memory_target").isDefault();
        memParameters[MEMORY_TARGET].display = false;

        //
        // hardcoded minimum values for db_cache_size
        //
        memParameters[DB_CACHE_SIZE].min_value = 48 * c_mb;

        //
        // hardcoded minimum values for streams_pool_size
        //
        memParameters[STREAMS_POOL_SIZE].min_value = 0 * c_mb;

        /* if the numa_pool exists it is special, dynamic and must sum in to SGA size*/
        long numa_pool = 0L;
        //if numa_pool does not exist, catch the error
        String query = "select sum(bytes) from sys.v$sgastat where pool='numa pool' group by pool;";
        // Any failure, including no row when there is no NUMA pool, leaves numa_pool at 0.
        try {
            numa_pool = (Long.parseLong(sql.quickSQL("CDB$ROOT", query).get(0)));
        } catch (Exception sqle) {
            //do nothing here - numa value can be zero
        }

        if (!uc.isCdb()) {
            //values for non-cdb databases
            memParameters[LARGE_POOL_SIZE].min_value = 8 * c_mb;
            memParameters[JAVA_POOL_SIZE].min_value = 112 * c_mb;
            memParameters[SHARED_POOL_SIZE].min_value = 660 * c_mb;
            memParameters[PGA_AGGREGATE_TARGET].min_value = 64 * c_mb;
        } else {

            /* Determine number of PDBs upgraded in parallel with default parallelism.
             * If the number of PDBs is smaller than half of the cpu count,
             * the parallelism is the number of PDBs,
             * otherwise it is set to half of the cpu count.
             */
            int pdbs_para;
            try {
                // Any failure here falls back to one PDB at a time, which selects the smaller
                // minimums below.
                pdbs_para = num_pdbs_upg_in_parallel();
            } catch (Exception ex) {
                pdbs_para = 1;
            }

            num_pdb_batches_upg(pdbs_para);

            // CDB values
            memParameters[LARGE_POOL_SIZE].min_value = 64 * c_mb;
            // CDB minimums grow with pdbs_para. With pdbs_para 4 and 10 PDBs, java_pool_size is
            // (64 * 4 + 16) = 272 MB. shared_pool_size is 660 + (4 - 1) * 120 + 3 * 10 = 1050 MB.
            // With pdbs_para 1, java_pool_size is 112 MB and shared_pool_size is 660 + 3 * number
            // of PDBs MB.
            if (pdbs_para == 1) {
                memParameters[JAVA_POOL_SIZE].min_value = 112 * c_mb;
            } else {
                memParameters[JAVA_POOL_SIZE].min_value = (64 * pdbs_para + 16) * c_mb;
            }

            // 3M per PDB
            memParameters[SHARED_POOL_SIZE].min_value = (660.0 + ((pdbs_para - 1) * 120) + (3 * uc.getPdbNamesList(stage).size())) * c_mb;

            if (pdbs_para == 1) {
                memParameters[PGA_AGGREGATE_TARGET].min_value = 64 * c_mb;
            } else {
                memParameters[PGA_AGGREGATE_TARGET].min_value = 320 * c_mb;
            }
        }
        //
        // adding the numa_pool to the total and add to sga_target and memory_target
        memParameters[SGA_TARGET].min_value = memParameters[DB_CACHE_SIZE].min_value
                + memParameters[JAVA_POOL_SIZE].min_value
                + memParameters[SHARED_POOL_SIZE].min_value
                + memParameters[LARGE_POOL_SIZE].min_value
                + memParameters[STREAMS_POOL_SIZE].min_value
                + numa_pool;

        // The SGA minimum is the sum of the pool minimums plus the NUMA pool. The memory minimum
        // adds the PGA minimum to that. For a non-CDB without a NUMA pool, SGA = 48 + 112 + 660 +
        // 8 + 0 = 828 MB, and memory = 828 + 64 = 892 MB. All min_value fields are in bytes, being
        // multiples of c_mb.
        memParameters[MEMORY_TARGET].min_value = memParameters[DB_CACHE_SIZE].min_value
                + memParameters[JAVA_POOL_SIZE].min_value
                + memParameters[SHARED_POOL_SIZE].min_value
                + memParameters[LARGE_POOL_SIZE].min_value
                + memParameters[STREAMS_POOL_SIZE].min_value
                + memParameters[PGA_AGGREGATE_TARGET].min_value
                + numa_pool;
    }

    private void find_mem_sizes(final Map<String, Parameter> parameters) {

        // The branches are exclusive. memory_target, when nonzero, takes precedence over
        // sga_target. Only when both are 0 are the individual pools checked against their
        // minimums.
        if (memParameters[MEMORY_TARGET].old_value != 0) {
            //
            // Memory target is in use find new values for
            // individual memory parameters
            // to see if they need to be adjusted.
            //
            find_sga_mem_values();

            // seting display var to true/false for memory_target
            if (memParameters[MEMORY_TARGET].new_value > memParameters[MEMORY_TARGET].old_value) {
                // display is decided before the 256 MB margin is added. A computed value equal to
                // the old one does not flag memory_target, even though new_value ends up larger.
                memParameters[MEMORY_TARGET].display = true;
            }

            // increase memory_target by 256MB and then check it against
            // the old value of pga_aggregate_target plus old value of sga_target
            memParameters[MEMORY_TARGET].new_value = memParameters[MEMORY_TARGET].new_value + 256 * c_mb;

            // new_value already includes the 256 MB margin. When sga_target is also set,
            // memory_target is kept at least at old sga_target + old pga_aggregate_target + 128
            // MB. For example, 2048 MB + 512 MB + 128 MB = 2688 MB.
            if (memParameters[SGA_TARGET].old_value != 0) {
                long mtgval = (long) (memParameters[SGA_TARGET].old_value + memParameters[PGA_AGGREGATE_TARGET].old_value + 128 * c_mb);

                if (mtgval > memParameters[MEMORY_TARGET].new_value) {
                    memParameters[MEMORY_TARGET].new_value = mtgval;
                }
            }

        } else if (memParameters[SGA_TARGET].old_value != 0) {
            //
            // SGA_TARGET is in use
            //
            find_sga_mem_values();

            if (memParameters[SGA_TARGET].new_value > memParameters[SGA_TARGET].old_value) {
                // seting display var to true/false for sga_target
                memParameters[SGA_TARGET].display = true;
                // increase sga_target by 128MB
                memParameters[SGA_TARGET].new_value = memParameters[SGA_TARGET].new_value + 128 * c_mb;
            }

            if (parameters.get("pga_aggregate_size") == null || memParameters[PGA_AGGREGATE_TARGET].old_value < memParameters[PGA_AGGREGATE_TARGET].min_value) {
                memParameters[PGA_AGGREGATE_TARGET].display = true;
                memParameters[PGA_AGGREGATE_TARGET].new_value = memParameters[PGA_AGGREGATE_TARGET].min_value;
            }
        } else {

            //db_cache_size
            if (parameters.get("db_cache_size") == null || memParameters[DB_CACHE_SIZE].old_value < memParameters[DB_CACHE_SIZE].min_value) {
                memParameters[DB_CACHE_SIZE].display = true;
                memParameters[DB_CACHE_SIZE].new_value = memParameters[DB_CACHE_SIZE].min_value;
            }

            //java_pool_size
            if (parameters.get("java_pool_size") == null || memParameters[JAVA_POOL_SIZE].old_value < memParameters[JAVA_POOL_SIZE].min_value) {
                memParameters[JAVA_POOL_SIZE].display = true;
                memParameters[JAVA_POOL_SIZE].new_value = memParameters[JAVA_POOL_SIZE].min_value;
            }

            //shared_pool_size
            if (parameters.get("shared_pool_size") == null || memParameters[SHARED_POOL_SIZE].old_value < memParameters[SHARED_POOL_SIZE].min_value) {
                memParameters[SHARED_POOL_SIZE].display = true;
                memParameters[SHARED_POOL_SIZE].new_value = memParameters[SHARED_POOL_SIZE].min_value;
            }

            //pga_aggregate_size
            if (parameters.get("pga_aggregate_size") == null || memParameters[PGA_AGGREGATE_TARGET].old_value < memParameters[PGA_AGGREGATE_TARGET].min_value) {
                memParameters[PGA_AGGREGATE_TARGET].display = true;
                memParameters[PGA_AGGREGATE_TARGET].new_value = memParameters[PGA_AGGREGATE_TARGET].min_value;
            }

        }

        //Displaying these parameters is not an option
        memParameters[LARGE_POOL_SIZE].display = false;
        memParameters[STREAMS_POOL_SIZE].display = false;
        memParameters[PGA_AGGREGATE_TARGET].display = false;
        memParameters[DB_CACHE_SIZE].display = false;
        // Set the min value of the parameters records to display
        if (memParameters[MEMORY_TARGET].display) {
            Parameter para = parameters.get("memory_target");
            if (para != null) {
                para.setMinValue((long) memParameters[MEMORY_TARGET].new_value);
                parameters.put("memory_target", para);
            }
        }

        if (memParameters[SGA_TARGET].display) {
            Parameter para = parameters.get("sga_target");
            if (para != null) {
                para.setMinValue((long) memParameters[SGA_TARGET].new_value);
                parameters.put("sga_target", para);
            }
        }

        if (memParameters[PGA_AGGREGATE_TARGET].display) {
            Parameter para = parameters.get("pga_aggregate_target");
            if (para != null) {
                para.setMinValue((long) memParameters[PGA_AGGREGATE_TARGET].new_value);
                parameters.put("pga_aggregate_target", para);
            }
        }

        if (memParameters[JAVA_POOL_SIZE].display) {
            Parameter para = parameters.get("java_pool_size");
            if (para != null) {
                para.setMinValue((long) memParameters[JAVA_POOL_SIZE].new_value);
                parameters.put("java_pool_size", para);
            }
        }

        if (memParameters[SHARED_POOL_SIZE].display) {
            Parameter para = parameters.get("shared_pool_size");
            if (para != null) {
                para.setMinValue((long) memParameters[SHARED_POOL_SIZE].new_value);
                parameters.put("shared_pool_size", para);
            }
        }
    }

    private void find_sga_mem_values() {

        // dif_value stays at the 0 set by init_mem_sizes when the current value does not exceed
        // the minimum, so undersized pools add nothing here.
        if (memParameters[DB_CACHE_SIZE].old_value > memParameters[DB_CACHE_SIZE].min_value) {
            memParameters[DB_CACHE_SIZE].dif_value = memParameters[DB_CACHE_SIZE].old_value - memParameters[DB_CACHE_SIZE].min_value;
        }

        if (memParameters[JAVA_POOL_SIZE].old_value > memParameters[JAVA_POOL_SIZE].min_value) {
            memParameters[JAVA_POOL_SIZE].dif_value = memParameters[JAVA_POOL_SIZE].old_value - memParameters[JAVA_POOL_SIZE].min_value;
        }

        if (memParameters[SHARED_POOL_SIZE].old_value > memParameters[SHARED_POOL_SIZE].min_value) {
            memParameters[SHARED_POOL_SIZE].dif_value = memParameters[SHARED_POOL_SIZE].old_value - memParameters[SHARED_POOL_SIZE].min_value;
        }

        if (memParameters[LARGE_POOL_SIZE].old_value > memParameters[LARGE_POOL_SIZE].min_value) {
            memParameters[LARGE_POOL_SIZE].dif_value = memParameters[LARGE_POOL_SIZE].old_value - memParameters[LARGE_POOL_SIZE].min_value;
        }

        if (memParameters[STREAMS_POOL_SIZE].old_value > memParameters[STREAMS_POOL_SIZE].min_value) {
            memParameters[STREAMS_POOL_SIZE].dif_value = memParameters[STREAMS_POOL_SIZE].old_value - memParameters[STREAMS_POOL_SIZE].min_value;
        }

        if (memParameters[PGA_AGGREGATE_TARGET].old_value > memParameters[PGA_AGGREGATE_TARGET].min_value) {
            memParameters[PGA_AGGREGATE_TARGET].dif_value = memParameters[PGA_AGGREGATE_TARGET].old_value - memParameters[PGA_AGGREGATE_TARGET].min_value;
        }

        // New totals are the minimum plus every pool's surplus over its own minimum, so current
        // oversizing is kept. For example, with shared_pool_size at 800 MB and its minimum at 660
        // MB, 140 MB is added to the 828 MB SGA minimum.
        memParameters[SGA_TARGET].new_value = memParameters[SGA_TARGET].min_value + memParameters[DB_CACHE_SIZE].dif_value
                + memParameters[JAVA_POOL_SIZE].dif_value
                + memParameters[SHARED_POOL_SIZE].dif_value
                + memParameters[LARGE_POOL_SIZE].dif_value
                + memParameters[STREAMS_POOL_SIZE].dif_value;

        memParameters[MEMORY_TARGET].new_value = memParameters[MEMORY_TARGET].min_value + memParameters[DB_CACHE_SIZE].dif_value
                + memParameters[JAVA_POOL_SIZE].dif_value
                + memParameters[SHARED_POOL_SIZE].dif_value
                + memParameters[LARGE_POOL_SIZE].dif_value
                + memParameters[STREAMS_POOL_SIZE].dif_value
                + memParameters[PGA_AGGREGATE_TARGET].dif_value;
    }

    /*
     ********************************************************************
     * Purpose: Determine the number of pdb batches to be upgraded in parallel
     * Determined by the number of pdbs to be upgraded and
     * the given degree of parallelism (-1 to compute it).
     ********************************************************************
     */
    private int num_pdb_batches_upg(final int pdbs_in_parallel) {
        int pdb_batches = 0;
        int pdbs_para = pdbs_in_parallel;

        // 0 gives 0, -1 means the parallelism is computed here, and a non-CDB always gives 0.
        if (pdbs_para != 0) {
            if (uc.isCdb()) {
                // When number of pdbs_para is -1 we need to calculate it!
                if (pdbs_para == -1) {
                    try {
                        pdbs_para = num_pdbs_upg_in_parallel();
                    } catch (Exception ex) {
                        pdbs_para = 1;
                    }
                }
                // cast int
                pdb_batches = (int) Math.ceil((uc.getPdbNamesList(stage).size()) / pdbs_para);
            }
        }
        return pdb_batches;
    }

    private void db_platform() throws SQLException {
        String query = "SELECT platform_name FROM sys.v$database;";

        List<String> db_platform;

        try {
            db_platform = sql.quickSQL("CDB$ROOT", query);

        } catch (SQLException ex) {
            logger.warn("Couldn't determine the platform information ", ex);
            throw ex;
        }

        constants.put("DB_PLATFORM", db_platform.get(0));
    }

    //Check if a ResourceBundle contains a key.
    private boolean containsKey(final String key, final ResourceBundle params) {
        // getObject throws MissingResourceException for an absent key, which is the only way the
        // bundle reports it.
        try {
            params.getObject(key);
            return true;
        } catch (MissingResourceException e) {
            return false;
        }
    }

    /**
     * Strips brackets and splits on '|'. For example, "[a|b]" gives ["a", "b"].
     */
    private List<String> cleanValues(final String rawString) {
        return Arrays.asList(rawString.replaceAll("[\\[\\]]", "").split("\\|"));
    }

    private void initConstants() throws SQLException {
        //Load static release constants of the target version
        constants.putAll(new ReleaseConstants(uc.getTargetVersion()).getReleaseConstants());

        //Get the DB version. The following assumes the DB_VERSION_4_DOTS
        //will always have at least 4 parts
        String DB_VERSION_4_DOTS = getVersion();
        String[] part = DB_VERSION_4_DOTS.split("\\.");
        try {
            String DB_VERSION_3_DOTS = part[0] + "." + part[1] + "." + part[2] + "." + part[3];
            String DB_VERSION_2_DOTS = part[0] + "." + part[1] + "." + part[2];
            String DB_VERSION_1_DOT = part[0] + "." + part[1];
            String DB_VERSION_0_DOTS = part[0];

            constants.put("DB_VERSION_4_DOTS", DB_VERSION_4_DOTS);
            constants.put("DB_VERSION_3_DOTS", DB_VERSION_3_DOTS);
            constants.put("DB_VERSION_2_DOTS", DB_VERSION_2_DOTS);
            constants.put("DB_VERSION_1_DOT", DB_VERSION_1_DOT);
            constants.put("DB_VERSION_0_DOTS", DB_VERSION_0_DOTS);

            // Before the upgrade the connected database is the source, so its version doubles as
            // the source version. After the upgrade the source version comes from the
            // configuration instead.
            if (stage == Stage.PRECHECKS || stage == Stage.PREFIXUPS) {
                constants.put("SOURCE_VERSION_4_DOTS", DB_VERSION_4_DOTS);
                constants.put("SOURCE_VERSION_3_DOTS", DB_VERSION_3_DOTS);
                constants.put("SOURCE_VERSION_2_DOTS", DB_VERSION_2_DOTS);
                constants.put("SOURCE_VERSION_1_DOT", DB_VERSION_1_DOT);
                constants.put("SOURCE_VERSION_0_DOTS", DB_VERSION_0_DOTS);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            logger.error(lang.entxt("UNEXPECTED_ERR"), ex, lang.txt("UNEXPECTED_ERR"));
        }

        if (stage == Stage.POSTCHECKS || stage == Stage.POSTFIXUPS) {
            String SOURCE_VERSION_4_DOTS = uc.getSourceVersion();
            part = SOURCE_VERSION_4_DOTS.split("\\.");
            try {

                String SOURCE_VERSION_3_DOTS = part[0] + "." + part[1] + "." + part[2] + "." + part[3];
                String SOURCE_VERSION_2_DOTS = part[0] + "." + part[1] + "." + part[2];
                String SOURCE_VERSION_1_DOT = part[0] + "." + part[1];
                String SOURCE_VERSION_0_DOTS = part[0];
                constants.put("SOURCE_VERSION_4_DOTS", SOURCE_VERSION_4_DOTS);
                constants.put("SOURCE_VERSION_3_DOTS", SOURCE_VERSION_3_DOTS);
                constants.put("SOURCE_VERSION_2_DOTS", SOURCE_VERSION_2_DOTS);
                constants.put("SOURCE_VERSION_1_DOT", SOURCE_VERSION_1_DOT);
                constants.put("SOURCE_VERSION_0_DOTS", SOURCE_VERSION_0_DOTS);
            } catch (ArrayIndexOutOfBoundsException ex) {
                logger.error(lang.entxt("UNEXPECTED_ERR"), ex, lang.txt("UNEXPECTED_ERR"));
            }
        }

        // target releases 18 and later are reported with the major version only
        if (Utilities.cmpVersions(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"),
                Integer.toString(Constants.START_VERSION_FOR_2_DIGIT_COMPARISON)) >= 0) {
            constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_0_DOTS"));
        } else {
            constants.put("C_ORACLE_VERSION_REPORT", constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"));
        }

        // TRUE when the database already reports the highest target version.
        if (Utilities.cmpVersions(constants.get("C_ORACLE_HIGH_VERSION_4_DOTS"), DB_VERSION_4_DOTS) == 0) {
            constants.put("DB_INPLACE_UPGRADE", "TRUE");
        } else {
            constants.put("DB_INPLACE_UPGRADE", "FALSE");
        }

        //result of check is TRUE / FALSE
        constants.put("DB_IS_CDB", uc.isCdb() ? "TRUE" : "FALSE");
        // PDB count, parallelism and batch count each query v$pdbs again. For a non-CDB all three
        // are 0.
        constants.put("DB_N_PDBS", String.valueOf(get_npdbs()));
        constants.put("NUM_PDBS_UPG_IN_PARALLEL", String.valueOf(num_pdbs_upg_in_parallel()));
        constants.put("NUM_PDB_BATCHES_UPG", String.valueOf(num_pdb_batches_upg()));

        //String representing the line separator
        constants.put("CRLF", System.getProperty("line.separator"));
        constants.put("C_STR_MAX", "4000");
        // The per-PDB flashback value is stored as 333 * c_kb. find_recovery_area_info multiplies
        // it by c_kb once more and then by the PDB count, so each PDB adds 333 * c_kb * c_kb bytes
        // to the flashback estimate.
        constants.put("C_MIN_FLASHBACK_KB_PER_PDB", Long.toString(333L * Constants.c_kb));

        constants.put("DB_IS_SE", uc.getDbEdition() == DbEdition.SE ? "TRUE" : "FALSE");

        constants.put("DB_EDITION", uc.getDbEdition().getPrefix());
        constants.put("ORDIM_TYPE_COUNT", String.valueOf(getOrdimTypeCount()));
        // The statement is stored with a ":minArchive" placeholder that find_archive_dest_info
        // replaces with a byte count.
        constants.put("C_CHECK_ALL_ARCH_DEST_STMT", getArchDestSql());
        // PDB_LIST is read by the archive and flashback calculations, and its format is fixed by
        // getPdbList.
        constants.put("PDB_LIST", getPdbList());

    }

    /**
     * Returns the version of the database
     *
     * @return The full version of the current database
     */
    private String getVersion() throws SQLException {

        //Retrieve the DATABASE VERSION for the current db
        String query = "select version from sys.v$instance;";

        try {
            return sql.quickSQL("CDB$ROOT", query).get(0);
        } catch (SQLException ex) {
            logger.error(lang.entxt("SD_UNKNOWN_VERSION"), ex, lang.txt("SD_UNKNOWN_VERSION"));
            throw ex;
        }
    }

    /**
     * Determine the number of pdb batches to be upgraded in parallel
     *
     * @return the number of pdb batches to be upgraded in parallel
     * @throws java.sql.SQLException
     */
    private int num_pdb_batches_upg() throws SQLException {

        // CDB only
        if (!uc.isCdb()) {
            return 0;
        }
        // for a cdb
        int pdbs_para = num_pdbs_upg_in_parallel();

        // Truncating division. It relies on num_pdbs_upg_in_parallel returning a nonzero value for
        // a CDB.
        return get_npdbs() / pdbs_para;
    }

    /**
     * The function return the degree of parallelism of the
     * pdb batches when run in batches with the default
     * setting.
     *
     * @return the number of pdbs upgraded in parallel
     * @throws SQLException
     */
    private int num_pdbs_upg_in_parallel() throws SQLException {
        // Uses the CPU cores of this host, not the database cpu_count. For example, 10 PDBs on 8
        // cores gives 10 >= 4, so 4 run in parallel. 3 PDBs on 8 cores gives 3. With 1 core the
        // threshold 1 / 2 is 0, which every PDB count reaches, so the result is 1. A CDB with no
        // PDBs on 2 or more cores gives 0.
        int pdbs_para;

        // CDB only
        if (!uc.isCdb()) {
            return 0;
        }

        // It is a cdb
        int db_n_pdbs = get_npdbs();

        // if npdbs >= cpu/2
        if (db_n_pdbs >= Constants.CPU_CORES / 2) {
            if (Constants.CPU_CORES == 1) {
                // half of 1 should be 1
                pdbs_para = 1;
            } else {
                pdbs_para = Constants.CPU_CORES / 2;
            }
        } else {
            // fewer pdbs than half of the cpus: all of them in parallel
            pdbs_para = db_n_pdbs;
        }
        return pdbs_para;
    }

    /**
     * gets the number of PDBs
     *
     * @return The number of PDBs of the database as obtained
     * from v$pdbs
     * @throws java.sql.SQLException
     */
    private int get_npdbs() throws SQLException {

        if (!uc.isCdb()) {
            return 0;
        }
        int pdbs = 0;

        //Retrieve the number of pdbs
        String query = "select count(*) from sys.v$pdbs;";

        try {
            String npdbs = sql.quickSQL("CDB$ROOT", query).get(0);
            // Trims before parsing. The count is queried from CDB$ROOT on every call and is not
            // cached.
            pdbs = Integer.valueOf(npdbs.trim());
        } catch (SQLException ex) {
            logger.error(lang.entxt("SD_UNKNOWN_PDB_COUNT"), ex, lang.txt("SD_UNKNOWN_PDB_COUNT"));
            throw ex;
        }
        return pdbs;
    }

    /**
     * Returns the list of PDBs that have been selected (or "ALL" for
     * everything
     *
     * @return the list of PDBs selected
     */
    private String getPdbList() throws SQLException {
        String pdbList;
        if (!uc.isCdb()) {
            pdbList = "ALL";
        } else {
            // It is a cdb
            int ucPdbCount = uc.getPdbList().size();
            int pdbCountFromCDB = get_npdbs();
            // "ALL" requires both that the root is included and that the configured PDB count
            // equals the count in v$pdbs. Otherwise names are listed, for example "CDB$ROOT PDB1
            // PDB2", even when every PDB is selected but the root is not.
            if (ucPdbCount == pdbCountFromCDB && uc.isIncludeCDBRoot()) {
                pdbList = "ALL";
            } else {
                pdbList = (uc.isIncludeCDBRoot() ? "CDB$ROOT " : "")
                        + uc.getPdbList().stream()
                                .map(Container::getName)
                                .collect(Collectors.joining(" "));
            }
        }
        logger.info(lang.entxt("SD_PDB_LIST", pdbList));
        return pdbList;
    }

    public Map<String, String> getConstants() {
        return constants;
    }

    /**
     * null for a container that was not loaded, and always empty after the upgrade.
     */
    public Map<String, Tablespace> getTBInfo(String conName) {
        return tb_info.get(conName);
    }

    public Map<String, Parameter> getMyParameters(String conName) {
        return myParameters.get(conName);
    }

    public String get_db_log_mode() {
        return db_log_mode;
    }

    public boolean isFlashBackOn() {
        return db_flashback_on;
    }

    public long get_pMinFlashbackLogGen() {
        return pMinFlashbackLogGen;
    }

    public long get_pMinArchiveLogGen() {
        return pMinArchiveLogGen;
    }

    public FlashbackInfo getFlashbackInfo() {
        return flashback_info;
    }

    public List<RSInfo> getRSInfo() {
        return rsInfos;
    }

    public int getProcessNumber() throws SQLException {
        String query = "select count(*) from sys.v$process;";
        return Integer.parseInt(sql.quickSQL("CDB$ROOT", query).get(0));
    }

    public UpgradeConfig getUpgradeConfig() {
        return uc;
    }

    Set<String> getRemovedParams(final String conName) {
        return removedParams.get(conName);
    }

    ResourceBundle getReservedUsersRoles() {
        return reservedUsersRoles;
    }

    ArchiveInfo getArchiveInfo() {
        return archive_info;
    }

    RecoveryInfo getRecoveryInfo() {
        return recovery_info;
    }

    ResourceBundle getMandatoryUpgPfileInfo() {
        return mandatoryUpgPfileInfo;
    }

    /**
     * Stays true until every loading step has completed.
     */
    public boolean isProcessing() {
        return processing;
    }

    /**
     * Tells this instance that it should ignore any call to load the data Useful
     * when there's data already around and there's a need to reuse it
     *
     * @param loadDone true is said data is already around and there's no need
     * to reload, false otherwise
     */
    public void setLoadDone(boolean loadDone) {
        // true turns later loadContext calls into no-ops, so data already present is reused as is.
        this.loadDone = loadDone;
    }

    public int getJobID() {
        return jobID;
    }

    /**
     * Components info returned by getCompInfo()
     */
    public class ComponentsInfo {

        public ResourceBundle m_compResourceBundle;
        public Map<String, Map<String, Component>> m_compHashMap;

        /**
         * Basic constr. for a ComponentsInfo pair
         *
         * @param compResourceBundle resource bundle to use
         * @param compHashMap map of components for containers
         */
        ComponentsInfo(ResourceBundle compResourceBundle,
                Map<String, Map<String, Component>> compHashMap) {
            this.m_compResourceBundle = compResourceBundle;
            this.m_compHashMap = compHashMap;
        }
    }

    /**
     * Working record for one memory parameter. min_value is in bytes, and dif_value is the surplus
     * of old_value over min_value.
     */
    class Memparameter_record_t {

        String name;
        double old_value;
        double min_value;
        double new_value;
        //the difference between the old_value and min_value
        double dif_value;
        // will contain true if the parameter database
        //value is the default. we do not set
        //the min for default parameters
        boolean isdefault;
        // will contains the true/false if this particular parameter
        //should be displayed.
        boolean display;
    }

    /**
     * Result of a TablespaceTask
     */
    private class TablespaceUnit {

        final String conName;
        final Map<String, Tablespace> tablespacesMap;

        TablespaceUnit(String conName, Map<String, Tablespace> tablespacesMap) {
            this.conName = conName;
            this.tablespacesMap = tablespacesMap;
        }
    }

    /**
     * task for tablespaces per container, parallel
     */
    private class TablespaceTask implements Callable<TablespaceUnit> {

        final String conName;

        TablespaceTask(String conName) {
            this.conName = conName;
        }

        /**
         * Reads the components map, so it runs only after initComponentsInfo has finished. One
         * instance runs per container, concurrently with the others in a CDB.
         */
        @Override
        public TablespaceUnit call() throws Exception {
            Map<String, Tablespace> tablespacesMap = new HashMap<>();

            // TABLESPACE_NAME , CONTENTS,  TEMPORARY, LOCALLY_MANAGED, IN_USE, ALLOCATED, AUTO EXTENDED, AVAILABLE
            // Tablespaces to check
            List<String> tbList = new ArrayList<>();
            StringBuilder tbListStr = new StringBuilder();

            // SYSTEM and SYSAUX always lead the list, followed by each distinct default tablespace
            // of the components. The quoted string feeds the IN clause of the query.
            tbList.add("SYSTEM");
            tbListStr.append("'SYSTEM'");  // push the SYSTEM first into the string
            tbList.add("SYSAUX");
            tbListStr.append(",'").append("SYSAUX'");  // push the SYSAUX also into the string

            Map<String, Component> tmpComponents = components.get(conName);
            for (String key : tmpComponents.keySet()) {
                Component tmpComp = tmpComponents.get(key);
                ///store all the def tablespace needed components
                if (tmpComp.getDef_ts() != null) {
                    if (!tbList.contains(tmpComp.getDef_ts().trim())) {
                        tbList.add(tmpComp.getDef_ts());
                        tbListStr.append(",'").append(tmpComp.getDef_ts()).append("'");
                    }
                }
            }
            //get the sys temporary tablespace
            String sysTempTSQuery = "SELECT TEMPORARY_TABLESPACE FROM SYS.DBA_USERS WHERE UPPER(USERNAME)='SYS';";
            String defaultTempTablespace = sql.simpleQueryNoError(conName, sysTempTSQuery);

            //get the undo tablespace name
            String undoTablespaceParamQuery = "SELECT value FROM sys.v$parameter WHERE name = 'undo_tablespace';";
            String db_undo_tbs = sql.simpleQueryNoError(conName, undoTablespaceParamQuery);

            //This code is to find if the sys temp tablespace is a group
            String tsGroupQuery = "SELECT DECODE(COUNT(1), 0,'NO','YES') FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME='"
                    + defaultTempTablespace + "';";

            List<String> tsGroupList = sql.quickSQL(conName, tsGroupQuery);
            boolean defaultIsGroup = tsGroupList != null && tsGroupList.size() > 0
                    && tsGroupList.get(0).equals("YES");

            String tmpTSQuery;

            if (defaultIsGroup) {
                // the tablespace group has 1 to many temp files so get
                // the group from dba_tablespace_groups and its combined
                // file sizes using an analytic.
                tmpTSQuery = "tmp_ts_query as ("
                        + "  select group_name, tablespace_name, bytes, maxbytes"
                        + "  from (select a.group_name,"
                        + "               max(a.tablespace_name) over (partition by a.group_name) tablespace_name,"
                        + "               sum(b.bytes) over (partition by a.group_name) bytes,"
                        + "               sum(b.maxbytes) over (partition by a.group_name) maxbytes,"
                        + "               row_number() over (order by a.tablespace_name)  rn"
                        + "        from sys.dba_tablespace_groups a join sys.dba_temp_files b"
                        + "        on (a.tablespace_name = b.tablespace_name)"
                        + "        where a.group_name = '" + defaultTempTablespace + "'"
                        + "       )"
                        + "  where rn=1"
                        + "  )";

            } else {
                // plain temporary tablespace: take its temp files directly
                tmpTSQuery = "tmp_ts_query as ("
                        + "  select null group_name, tablespace_name, bytes, maxbytes"
                        + "  from sys.dba_temp_files "
                        + "  where tablespace_name = '" + defaultTempTablespace + "'"
                        + "  )";

            }

            String hint = "";
            String degree = uc.getTuneSetting(TuneSetting.QUERY_HINT_PARALLEL);
            // In case of cdb on RAC, if some pdb is not opened in all nodes
            // then we dont use the parallel hint.
            try {
                // On a RAC CDB the hint is dropped entirely when any container is not open on all
                // nodes. Without a tuning degree, MATERIALIZE is used alone.
                if (uc.getRACInfo() != null && uc.getRACInfo().getDbType() == DBType.RAC && uc.isCdb()) {
                    List<String> nonOpenContainers = ClusterwareUtils.getContainersNotOpenInAllNodes(uc, logger, stage);
                    if (nonOpenContainers.size() > 0) {
                        // if any pdb is not opened in all node then we dont execute query with hint.
                        hint = "";
                    } else {
                        //it is possible to have no degree but define a hint
                        if (degree != null) {
                            hint = "/*+ MATERIALIZE PARALLEL(" + degree + ") */";
                        } else {
                            hint = "/*+ MATERIALIZE  */";
                        }
                    }
                } else { //it is possible to have no degree but define a hint
                    if (degree != null) {
                        hint = "/*+ MATERIALIZE PARALLEL(" + degree + ") */";
                    } else {
                        hint = "/*+ MATERIALIZE  */";
                    }
                }
            } catch (Exception ex) {
                // If the RAC check throws, hint keeps its initial empty value and the query runs
                // without any hint.
                logger.warn(ex.getMessage(), ex);
            }

            // segments: in use size per tablespace, selected once per tablespace
            // ts_qresult: allocated and autoextensible sizes of the tablespaces of interest
            String tsQuery = "with segments as ("
                    + "select "
                    + hint
                    + " tablespace_name, inuse "
                    + "from("
                    + "             select ds.tablespace_name,"
                    + "                    row_number() over (partition by tablespace_name order by 1)  rn,"
                    + "                    round(nvl(sum(ds.bytes) over (partition by ds.tablespace_name),0)/:c_kb,2) as inuse"
                    + "              from sys.dba_segments ds"
                    + ") "
                    + "where rn=1"
                    + "),"
                    + tmpTSQuery
                    + ","
                    + "ts_qresult as ("
                    + "    SELECT /*+ MATERIALIZE */"
                    + "           nvl(dtf.group_name, dt.tablespace_name)                              as name,"
                    + "           dt.contents                                                          as contents,"
                    + "           decode(dt.contents,'TEMPORARY',1,0)                                  as temporary,"
                    + "           decode(dt.extent_management,'LOCAL',1,0)                             as localmanaged,"
                    + "           nvl(ds.inuse,0)                                                      as inuse,"
                    + "           nvl(round(sum(case dt.contents"
                    + "                         when 'TEMPORARY' then dtf.bytes"
                    + "                         else ddf.bytes end)/:c_kb, 2),0)       as alloc,"
                    + "           nvl(round(sum(case dt.contents"
                    + "                         when 'TEMPORARY' then decode(dtf.maxbytes, 0, 0, dtf.maxbytes-dtf.bytes)"
                    + "                         else decode(ddf.maxbytes, 0, 0, ddf.maxbytes-ddf.bytes) end)/:c_kb,2),0) as auto"
                    + "    FROM   sys.dba_tablespaces    dt"
                    + "    left join segments            ds on (dt.tablespace_name  = ds.tablespace_name)"
                    + "    left join sys.dba_data_files ddf on (ddf.tablespace_name = dt.tablespace_name)"
                    + "    left join tmp_ts_query       dtf on (dtf.tablespace_name = dt.tablespace_name)"
                    // only undo, component, queue and temporary tablespaces
                    + "    WHERE   (dt.tablespace_name in (:undoTbs, " + tbListStr.toString() + "))"
                    + "    or"
                    + "      (dt.tablespace_name in ("
                    + "        SELECT distinct T.tablespace_name"
                    + "                                   FROM sys.dba_queues Q, sys.dba_tables T"
                    + "                                   WHERE Q.queue_table=T.table_name AND"
                    + "                                   Q.owner = T.owner))"
                    + "     or"
                    + "      dtf.tablespace_name is not null"
                    + "    group by"
                    + "    nvl(dtf.group_name, dt.tablespace_name),"
                    + "                dt.contents,"
                    + "                dt.extent_management,"
                    + "                ds.inuse"
                    + "    )"
                    + "select tq.name || '#' || tq.contents || '#' || tq.temporary || '#' || tq.localmanaged || '#' ||"
                    + "       tq.inuse || '#' || tq.alloc || '#' || tq.auto || '#' || (tq.alloc+tq.auto) avail"
                    + " from ts_qresult tq"
                    + " order by tq.name;";
            tsQuery = tsQuery.replace(":c_kb", Long.toString(Constants.c_kb));
            //Add undo tablespace name to the query.
            tsQuery = tsQuery.replace(":undoTbs", "'" + db_undo_tbs + "'");

            // Collapses every whitespace run to one space, including the padding inside the hint
            // comment, so the statement is sent as a single line.
            tsQuery = tsQuery.replaceAll("\\s+", " ");

            final List<String> tsList;

            // Only pre stages read the tablespace sizes. After the upgrade the map for each
            // container stays empty.
            if (stage.isPre()) {
                tsList = sql.quickSQL(conName, tsQuery);
            } else {
                // insufficient privileges for postchecks and fixups sub-stages
                tsList = Collections.emptyList();
            }

            if (tsList != null && !tsList.isEmpty()) {
                for (String tbStr : tsList) {
                    // Field order must match the select list: name, contents, temporary flag,
                    // locally managed flag, in use, allocated, autoextend, available. The sizes
                    // arrive in kB because the query divides by :c_kb.
                    String[] atts = tbStr.split("#");
                    String name = atts[0].trim();
                    String contents = atts[1].trim();
                    boolean isTempTbs = atts[2].trim().equalsIgnoreCase("1");
                    boolean isLocallyManaged = atts[3].trim().equalsIgnoreCase("1");
                    long inUse = Long.parseLong(atts[4].trim());
                    long allocatedToTbs = Long.parseLong(atts[5].trim());
                    long autoExtendAvail = Long.parseLong(atts[6].trim());
                    long available = Long.parseLong(atts[7].trim());

                    long reqForUpgrade = 0;
                    long toIncrease = 0;
                    long minReqForUpgrade = 0;
                    long addAllocForUpgrade = 0;
                    List<TablespaceFile> tsFiles = new ArrayList<>();

                    long delta_kbytes = 0;

                    // components sizes in SYSTEM
                    if (name.equalsIgnoreCase("SYSTEM")) {
                        Map<String, Component> comps = components.get(conName);

                        for (String key : comps.keySet()) {
                            Component comp = comps.get(key);
                            if (comp.isProcessed()) {
                                if (comp.isInstall()) {
                                    delta_kbytes += comp.getIns_sys_kbytes();
                                } else {
                                    delta_kbytes += comp.getSys_kbytes();
                                }
                            }
                        }
                    } // end of SYSTEM

                    //
                    // components with default tablespace SYSAUX or SYSTEM count towards SYSAUX
                    if (name.equalsIgnoreCase("SYSAUX")) {
                        Map<String, Component> comps = components.get(conName);
                        for (String key : comps.keySet()) {
                            Component comp = comps.get(key);
                            if (comp.isProcessed()
                                    && (comp.getDef_ts().equalsIgnoreCase("SYSAUX")
                                    || comp.getDef_ts().equalsIgnoreCase("SYSTEM"))) {
                                // take the larger of sysaux_kbytes and def_ts_kbytes
                                if (comp.getSysaux_kbytes() >= comp.getDef_ts_kbytes()) {
                                    delta_kbytes += comp.getSysaux_kbytes();
                                } else {
                                    delta_kbytes += comp.getDef_ts_kbytes();
                                }
                            }
                        } // for components
                    } // if sysaux

                    //
                    // other tablespaces: sizes of the components defined in them
                    if (!name.equalsIgnoreCase("SYSTEM")
                            && !name.equalsIgnoreCase("SYSAUX")
                            && !name.equalsIgnoreCase(db_undo_tbs)) {

                        Map<String, Component> comps = components.get(conName);
                        for (String key : comps.keySet()) {
                            Component comp = comps.get(key);
                            //
                            // find if the component is defined in this
                            // tablespace
                            if ((comp.isProcessed() && comp.getDef_ts().equalsIgnoreCase(name))) {
                                if (comp.isInstall()) {
                                    delta_kbytes += comp.getIns_def_kbytes();
                                } else {
                                    delta_kbytes += comp.getDef_ts_kbytes();
                                }
                            }
                        }
                    } // end of components

                    //
                    // queues tablespace tsname
                    //
                    if (!name.equalsIgnoreCase(db_undo_tbs)) {
                        String queueQuery = "SELECT count(*) FROM sys.dba_tables tb, sys.dba_queues q "
                                + "WHERE q.queue_table = tb.table_name "
                                + "AND tb.tablespace_name ='" + name + "' "
                                + "AND tb.owner NOT IN "
                                + " ('SYS','SYSTEM','MDSYS','ORDSYS','OLAPSYS','XDB',"
                                + "'LBACSYS','CTXSYS','ODM','DMSYS', 'WKSYS','WMSYS',"
                                + "'SYSMAN','EXFSYS');";

                        // Adds 48 kB for each queue table in this tablespace whose owner is
                        // outside the listed schemas. For example, 3 such queue tables add 144 kB.
                        int delta_queues = (Integer.parseInt(sql.quickSQL(conName, queueQuery).get(0)));
                        if (delta_queues > 0) {
                            delta_kbytes += (delta_queues * 48);
                        }
                    }

                    //
                    // sys temporary tablespace
                    //
                    if (tableSpaceIsSysTemporary(name, conName)) {
                        // Assignment, not addition: any component or queue sizes gathered above
                        // are discarded, and the SYS temporary tablespace gets the fixed minimum.
                        delta_kbytes = Constants.c_temp_minsz_kb;
                    }

                    //
                    // sys temp tablespace is a group
                    //
                    if (sysTempTablespaceIsAGroup(name, conName)) {
                        delta_kbytes = Constants.c_temp_minsz_kb;
                    }

                    //
                    // undo tablespace space requirement
                    if (name.equalsIgnoreCase(db_undo_tbs)) {
                        // without local undo, the requirement is multiplied
                        // by the number of pdbs upgraded in parallel
                        minReqForUpgrade = Constants.c_undo_minsz_kb + get_addl_undo_space(conName);

                        String dbPropertyQuery = "SELECT COUNT(*) FROM DATABASE_PROPERTIES WHERE "
                                + "PROPERTY_NAME='LOCAL_UNDO_ENABLED' AND PROPERTY_VALUE='TRUE';";

                        int local_undo_enabled = Integer.parseInt(sql.quickSQL(conName, dbPropertyQuery).get(0));
                        int pdbs_para = Integer.parseInt(constants.get("NUM_PDBS_UPG_IN_PARALLEL"));
                        // Without local undo, all PDBs upgraded in parallel share this undo, so
                        // the minimum is multiplied by their number. For example, pdbs_para 4
                        // gives 4 times the base minimum.
                        if (local_undo_enabled == 0 && pdbs_para > 1) {
                            minReqForUpgrade *= pdbs_para;
                        }

                        // Undo needs space only when its allocation is below the minimum. The
                        // delta then covers the minimum minus what is in use, and the 20% premium
                        // is applied after this.
                        if (allocatedToTbs < minReqForUpgrade) {
                            delta_kbytes = minReqForUpgrade - inUse;
                        } else {
                            delta_kbytes = 0;
                        }
                    }

                    // putting a 20% premium on all calculations
                    delta_kbytes = Math.round(delta_kbytes * 1.2);

                    // Initial delta declaration
                    reqForUpgrade = delta_kbytes;

                    // reqForUpgrade already carries the 20% premium applied just above, so 50000
                    // kB becomes 60000 kB. For undo, minReqForUpgrade keeps the value computed
                    // before the premium. For all other tablespaces it is in-use size plus
                    // requirement.
                    if (!name.equalsIgnoreCase(db_undo_tbs)) {
                        minReqForUpgrade = inUse + reqForUpgrade;

                        if (name.equalsIgnoreCase("SYSAUX") && minReqForUpgrade < Constants.c_sysaux_minsz_kb) {
                            minReqForUpgrade = Constants.c_sysaux_minsz_kb;
                        }
                    }

                    // Upper rounding initial values
                    minReqForUpgrade = (long) Math.ceil((minReqForUpgrade * 1.0) / Constants.c_kb);
                    // Converts kB to MB using c_kb. The +511 and -511 nudge allocated up and
                    // available down before the division truncates. Math.round on the long
                    // quotient changes nothing.
                    allocatedToTbs = Math.round((allocatedToTbs + 511) / Constants.c_kb);
                    available = Math.round((available - 511) / Constants.c_kb);

                    inUse = Math.round(inUse / Constants.c_kb);

                    // Rest of values rounding up
                    reqForUpgrade = (long) Math.ceil((reqForUpgrade * 1.0) / Constants.c_kb);
                    // Only the minimum and the requirement are rounded up, so a partial MB still
                    // counts. The other values are truncated.
                    autoExtendAvail = Math.round(autoExtendAvail / Constants.c_kb);

                    // addAllocForUpgrade compares with the allocated space only, ignoring
                    // autoextend. A tablespace can therefore need added allocation while
                    // toIncrease is 0.
                    if (minReqForUpgrade > allocatedToTbs) {
                        // here just add exactly the delta
                        addAllocForUpgrade = minReqForUpgrade - allocatedToTbs;
                    } else {
                        addAllocForUpgrade = 0;
                    }

                    // delta between what is needed and what is already available
                    if (minReqForUpgrade <= available) {
                        // available is allocated space plus autoextend headroom from the query, so
                        // toIncrease is the part of the minimum that even full autoextension
                        // cannot reach.
                        toIncrease = 0;
                    } else {
                        toIncrease = minReqForUpgrade - available;
                    }

                    // store the files of the tablespace and whether they are autoextensible
                    String dbaFilesQuery = "SELECT FILE_NAME || '#' || NVL(AUTOEXTENSIBLE, 'N/A') FROM "
                            + (isTempTbs ? "SYS.DBA_TEMP_FILES" : "SYS.DBA_DATA_FILES")
                            + " WHERE TABLESPACE_NAME ='" + name + "';";

                    List<String> fileRows = sql.quickSQL(conName, dbaFilesQuery);
                    if (fileRows != null) {
                        for (String row : fileRows) {
                            String[] attsTmp = row.split("#");
                            String fileName = attsTmp[0].trim();
                            boolean aFileHasAutoExtendOn = attsTmp[1].trim().equalsIgnoreCase("yes");
                            tsFiles.add(new TablespaceFile(fileName, aFileHasAutoExtendOn));
                        }
                    }

                    // An entry that is a temporary tablespace group is prefixed "TMP_GROUP[...]",
                    // and tablespacesMap is keyed by that prefixed name.
                    if (sysTempTablespaceIsAGroup(name, conName)) {
                        name = "TMP_GROUP[" + name + "]";
                    }
                    Tablespace tb = new Tablespace(
                            name,
                            inUse, allocatedToTbs, autoExtendAvail,
                            available, reqForUpgrade, toIncrease,
                            minReqForUpgrade, addAllocForUpgrade,
                            tsFiles, isTempTbs,
                            name.equalsIgnoreCase(db_undo_tbs),
                            isLocallyManaged, contents
                    );
                    tablespacesMap.put(name, tb);
                } // end of foreach tb

            } // end of tslist

            // In manual undo mode, rollback segments are used
            String undoManagementParamQuery = "SELECT value FROM sys.v$parameter WHERE name = 'undo_management';";
            // Rollback segments are gathered only when undo_management is not AUTO. Each segment
            // adds one entry to rsInfos, which this instance keeps across all containers.
            String db_undo_management = sql.quickSQL(conName, undoManagementParamQuery).get(0);

            if (!db_undo_management.equalsIgnoreCase("AUTO")) {
                // column order matters for the split below
                String rollbackSegsQuery = "SELECT segment_name||'#'||next_extent||'#'||max_extents||'#'||status "
                        + "FROM SYS.dba_rollback_segs "
                        + "WHERE owner='PUBLIC' OR (owner='SYS' AND segment_name != 'SYSTEM');";

                List<String> rollbackSegsList = sql.quickSQL(conName, rollbackSegsQuery);

                if (rollbackSegsList != null && !rollbackSegsList.isEmpty()) {
                    for (String str : rollbackSegsList) {
                        String items[] = str.split("#");

                        String segment_name = items[0]; //segment_name,
                        long next_extent = Long.parseLong(items[1]);//,next_extent,
                        long max_extents = Long.parseLong(items[2]);//,max_extents
                        String p_status = items[3];//status

                        // store values of rollback segments and their tablespace allocations
                        try {
                            String rollbackSegmentsQuery = "SELECT tablespace_name||'#'||sum(bytes) "
                                    + "FROM sys.dba_segments  WHERE segment_name = '" + segment_name + "'  AND ROWNUM = 1 "
                                    + "GROUP BY tablespace_name;";

                            String tName[] = sql.quickSQL(conName, rollbackSegmentsQuery).get(0).split("#");

                            String p_tsname = tName[0]; //tablespace_name,
                            long sum_bytes = Long.parseLong(tName[1]);//sum(bytes)

                            // convert from bytes to Kb, at least 1
                            if (sum_bytes < Constants.c_kb) {
                                // Segments smaller than one c_kb, including empty ones, are
                                // recorded as 1 kB rather than 0.
                                sum_bytes = 1;
                            } else {
                                sum_bytes = sum_bytes / Constants.c_kb;
                            }

                            // available autoextend space of the rollback segment tablespace
                            String datafileQuery = "SELECT ROUND(SUM(DECODE(maxbytes, 0, 0,"
                                    + "maxbytes-bytes)/" + Constants.c_kb + ")) "
                                    + "FROM sys.dba_data_files WHERE tablespace_name='" + p_tsname + "';";

                            String auto = sql.quickSQL(conName, datafileQuery).get(0);

                            // next_extent arrives in bytes and is stored in kB. max_extents is
                            // stored unconverted.
                            rsInfos.add(new RSInfo(p_tsname,
                                    segment_name, p_status, next_extent / Constants.c_kb,
                                    max_extents, sum_bytes, Long.parseLong(auto)));
                        } catch (Exception ee) {
                            logger.error(lang.entxt("EXCEPTION_ERROR"), ee, lang.txt("EXCEPTION_ERROR"));
                        }
                    }
                }
            } //undo_management

            // Initialize the flashback
            flashback_info = new FlashbackInfo(db_flashback_on, "", 0, 0, 0, 0, "", 0);

            // Reads recovery_info, so find_recovery_area_info must have run before these tasks are
            // submitted. initTablespaceInfo does that before building them.
            if (recovery_info.get_db_fra_set()) {
                String recoveryQuery = "SELECT rfd.name||'#'||rfd.space_limit||'#'||rfd.space_used"
                        + "||'#'||rfd.space_reclaimable||'#'||rfd.number_of_files||'#'||vp1.value||'#'||vp2.value \n"
                        + " FROM sys.v$recovery_file_dest rfd, sys.v$parameter vp1, sys.v$parameter vp2\n"
                        + " WHERE UPPER(vp1.name) = 'DB_RECOVERY_FILE_DEST' AND\n"
                        + " UPPER(vp2.name) = 'DB_RECOVERY_FILE_DEST_SIZE';";

                try {

                    List<String> recoveryList = sql.quickSQL(conName, recoveryQuery);
                    if (recoveryList != null && !recoveryList.isEmpty()) {
                        String atts[] = recoveryList.get(0).split("#");

                        flashback_info.setName(atts[0]);
                        flashback_info.setLimit(Long.parseLong(atts[1]));
                        flashback_info.setUsed(Long.parseLong(atts[2]));
                        flashback_info.setReclaimable(Long.parseLong(atts[3]));
                        flashback_info.setFiles(Long.parseLong(atts[4]));
                        flashback_info.set_file_dest(atts[5]);
                        flashback_info.setDSize(Long.parseLong(atts[6]));
                    }
                } catch (Exception ee) {
                    flashback_info.setActive(false);
                }
            }
            return new TablespaceUnit(conName, tablespacesMap);
        }
    }

    /**
     * Checks if a system temporary tablespace is a group, returns true in that
     * case, and false otherwise
     *
     * @param tsName name of the tablespace
     * @return true if system temporary tablespace is a group, false otherwise
     * @throws SQLException if an error occurs
     */
    private boolean sysTempTablespaceIsAGroup(String tsName, String conName) throws SQLException {
        // A nonzero count means the name is a tablespace group. A null or empty result means it is
        // not.
        String query = "SELECT count(1) FROM SYS.DBA_TABLESPACE_GROUPS WHERE GROUP_NAME = '" + tsName + "';";
        List<String> sysTempIsgroup = sql.quickSQL(conName, query);
        return (sysTempIsgroup != null && !sysTempIsgroup.isEmpty()
                //The query returns a non zero count if it is a group
                && !sysTempIsgroup.get(0).trim().equals("0"));
    }

    /**
     * Checks if a temporary tablespace is in the list of system temporary
     * tablespaces, returns true in that case, and false otherwise
     *
     * @param tsName name of the tablespace
     * @return true if this is a system temporary tablespace, false otherwise
     * @throws SQLException if an error occurs
     */
    private boolean tableSpaceIsSysTemporary(String tsName, String conName) throws SQLException {
        // Check for the SYS temp tablespace(s) instead of just value of current global temp
        String tempTSQuery = "SELECT NULL FROM sys.dba_users WHERE username = 'SYS' AND temporary_tablespace = '" + tsName + "';";
        // Any returned row means SYS uses this tablespace as its temporary tablespace.
        List<String> tempRet = sql.quickSQL(conName, tempTSQuery);
        return (tempRet != null && !tempRet.isEmpty());
    }

    /**
     * Retreive the number of ordim types used within the database.
     *
     * @return The number of ordim types found
     */
    private int getOrdimTypeCount() {

        String ordimTypeQuery = "select count(u.table_name) from "
                + "    sys.dba_tab_columns u where u.table_name not in "
                + "(select     object_name from sys.dba_recyclebin) "
                + "and u.data_type IN     ('ORDIMAGE','ORDIMAGESIGNATURE','ORDAUDIO','ORDVIDEO',"
                + "      'ORDDOC','ORDSOURCE','ORDDICOM','ORDDATASOURCE',      'SI_STILLIMAGE','SI_COLOR','SI_AVERAGECOLOR',"
                + "      'SI_POSITIONALCOLOR','SI_TEXTURE','SI_COLORHISTOGRAM',"
                + "      'SI_FEATURELIST')     "
                + "and (u.data_type_owner IN ('ORDSYS', 'PUBLIC'))     and (u.owner <> 'PM');";

        // A failed query reports 0 ordim columns instead of failing the load.
        try {
            return Integer.parseInt(sql.simpleQuery(ordimTypeQuery));
        } catch (SQLException ex) {
            logger.warn("Couldn't determine the ORDIM types used within the database.", ex);
            return 0;
        }
    }

    /**
     * Lists valid primary destinations other than the FRA, and other than disk groups written
     * '+NAME' with usable space of at least :minArchive bytes. The statement ends without a
     * terminator so the caller can append conditions.
     */
    private String getArchDestSql() {
        // SQL to check Archive Destinations:
        // valid primary destinations outside of the recovery area
        // and outside of ASM disk groups having enough usable space
        return "SELECT dest_name || '#' || destination || '#' || status FROM sys.v$archive_dest "
                + "WHERE  upper(status) = 'VALID' "
                + " AND destination IS NOT NULL "
                + " AND destination <> 'USE_DB_RECOVERY_FILE_DEST' "
                + " AND destination NOT IN "
                + "  ((select value from sys.v$parameter    "
                + " where name = 'db_recovery_file_dest' AND value IS NOT NULL)  "
                + " union   "
                + " (select '+'||name from sys.v$asm_diskgroup    "
                + " where usable_file_mb*1024*1024 >= :minArchive ))  AND target='PRIMARY'";
    }

    /**
     * Result of a ComponentTask
     */
    private class ComponentUnit {

        final String conName;
        final Map<String, Component> componentMap;
        final MiscPdbInfo miscPdbInfo;

        ComponentUnit(String conName, Map<String, Component> componentMap, MiscPdbInfo miscPdbInfo) {
            this.conName = conName;
            this.componentMap = componentMap;
            this.miscPdbInfo = miscPdbInfo;
        }
    }

    /**
     * task for components.properties info, parallelizable!
     */
    private class ComponentTask implements Callable<ComponentUnit> {

        final String conName;

        ComponentTask(String conName) {
            this.conName = conName;
        }

        /**
         * Needs SOURCE_VERSION_0_DOTS, and for sources before 18 also SOURCE_VERSION_3_DOTS.
         * initConstants sets these only for the precheck, prefixup, postcheck and postfixup
         * stages.
         */
        @Override
        public ComponentUnit call() throws Exception {
            // Looks up version specific keys of the components resource bundle

            String lowerVersion;
            String verSuffix;

            // from version 18 on, keys use the major version only and
            // the registry provides full versions
            if (Integer.parseInt(constants.get("SOURCE_VERSION_0_DOTS")) >= Constants.START_VERSION_FOR_2_DIGIT_COMPARISON) {
                lowerVersion = constants.get("SOURCE_VERSION_0_DOTS") + "_0";
                verSuffix = "_full";
            } else {
                lowerVersion = constants.get("SOURCE_VERSION_3_DOTS").replace(".", "_");
                verSuffix = "";
            }

            // XDB needs double the install size with a 16K block size
            String blockSizeQuery = "SELECT value FROM sys.v$parameter "
                    + "WHERE name = 'db_block_size';";
            String db_block_size = sql.simpleQuery("CDB$ROOT", blockSizeQuery);
            // The block size is always read from CDB$ROOT.
            boolean is16KBlockSize = db_block_size.trim().equals("16384");
            String compQuery = String.format(
                    "SELECT r.cid || ':_:' ||"
                    + "        dbms_registry.status_name(r.status) || ':_:' ||"
                    + "       r.version%s || ':_:' ||"
                    + "       r.schema# || ':_:' ||"
                    + "       u.name || ':_:' ||"
                    + "       d.default_tablespace || ':_:' ||"
                    + "       r.prv_version%s || ':_:' ||"
                    + "       r.org_version%s || ':_:' ||"
                    + "       r.namespace "
                    + "FROM sys.registry$ r JOIN sys.user$ u on u.user#=r.schema# "
                    + "LEFT OUTER JOIN sys.dba_users d on d.username = u.name;",
                    verSuffix, verSuffix, verSuffix
            );

            List<String> compInfoFromDB = sql.quickSQL(conName, compQuery);

            Map<String, String> compQueryMap = new HashMap<>();
            for (String componentRow : compInfoFromDB) {

                // The delimiter must match the ":_:" literal in the query. The -1 limit keeps
                // trailing empty fields, so all nine positions exist.
                String[] componentsDB = componentRow.split(queryDelimiter, -1);

                String cid = componentsDB[0];
                compQueryMap.put(cid, componentRow);
            }

            // collect the component IDs defined for this version in the resource bundle
            HashSet<String> compIds = new HashSet<>();

            Enumeration<String> e = compInfo.getKeys();

            // list all key of the resource bundle
            while (e.hasMoreElements()) {
                // key is sth like 11_2_0_4.XOQ.cname for a given source version e.g. 11.2.0.4

                String key = e.nextElement();
                // Keys of other source versions are skipped. The component id is the second
                // dot-separated part.
                String[] stringVals = key.split("\\.");
                // keep only keys of the source version
                if (lowerVersion.equalsIgnoreCase(stringVals[0])) {
                    compIds.add(stringVals[1]);  // component ID, 2nd part of the key
                }

            }

            // componentMap ensures uniqueness of components
            Map<String, Component> componentMap = new TreeMap<>();

            // now that all the components are known, process them
            for (String cid : compIds) { // for each key
                // Every field key must exist for each component id of this version. Otherwise
                // getString throws and the task fails.
                String cname = compInfo.getString(lowerVersion + "." + cid + ".cname");

                String script = compInfo.getString(lowerVersion + "." + cid + ".script");

                long sys_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".sys_kbytes"));

                long sysaux_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".sysaux_kbytes"));

                long def_ts_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".def_ts_kbytes"));

                long ins_sys_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".ins_sys_kbytes"));

                long ins_def_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".ins_def_kbytes"));

                long archivelog_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".archivelog_kbytes"));
                long flashbacklog_kbytes = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".flashbacklog_kbytes"));

                long pdb_archivelog_kb = Long.parseLong(compInfo.getString(lowerVersion + "." + cid + ".pdb_archivelog_kbytes"));

                //
                // Now match the component ID
                // from the resource bundle with the component ID pulled from the db
                //
                String compRow = compQueryMap.get(cid);

                String status;
                String version;
                long numSchema;
                String schema;
                String def_ts;
                String prev_version;
                String orig_version;
                String namespace;
                boolean processed;
                boolean install;

                // A registry row is processed unless it is APEX, outside the SERVER namespace, or
                // removed or being removed.
                if (compRow != null) {

                    String[] componentsDB = compRow.split(queryDelimiter, -1);
                    status = componentsDB[1];
                    version = componentsDB[2];
                    numSchema = Long.parseLong(componentsDB[3]);
                    schema = componentsDB[4];
                    def_ts = componentsDB[5];
                    prev_version = componentsDB[6];
                    orig_version = componentsDB[7];
                    namespace = componentsDB[8];
                    // APEX, non SERVER and removed/removing components are not processed
                    processed = !(cid.equals(Component.CompId.APEX.getCompId()) || !namespace.equals("SERVER") || status.equals("REMOVED") || status.equals("REMOVING"));
                    install = false;
                } else { // component not present in the registry

                    // MISC is processed unless the database is already at the target version
                    if ((!constants.get("C_ORACLE_HIGH_VERSION_4_DOTS").equals(constants.get("DB_VERSION_4_DOTS")))
                            && cid.equals(Component.CompId.MISC.getCompId())) {
                        // A MISC component absent from the registry is still processed, in the SYS
                        // default tablespace, unless the database is already at the target
                        // version.
                        String tsQuery = "SELECT default_tablespace FROM sys.dba_users WHERE username ='SYS';";
                        String ret = sql.simpleQuery(conName, tsQuery);

                        schema = "SYS";
                        def_ts = ret;
                        processed = true;
                    } else {

                        schema = null;
                        def_ts = null;
                        processed = false;
                    }

                    status = null;
                    version = null;
                    numSchema = 0;
                    install = false;
                    namespace = "SERVER";
                    prev_version = null;
                    orig_version = null;

                }
                // XDB install size in its default tablespace is doubled for 16K block size
                boolean xdb16KBlockSize
                        = is16KBlockSize && cid.equals(Component.CompId.XDB.getCompId());

                // With a 16K block size, XDB's install size in its default tablespace is doubled.
                Component comp = Component.newFullInstance(cid, //id
                        cname, // name
                        version,//db ver
                        status, //db status
                        numSchema, //schema num
                        schema,// component schema
                        def_ts, //db tablespace
                        script,//script
                        processed, //process
                        install,// install
                        sys_kbytes, //sys
                        sysaux_kbytes, //sysaux
                        def_ts_kbytes, //default tablespace
                        ins_sys_kbytes, // install in sys
                        xdb16KBlockSize ? ins_def_kbytes * 2L : ins_def_kbytes, // install in default tablespace
                        archivelog_kbytes, flashbacklog_kbytes,
                        pdb_archivelog_kb, namespace, prev_version, orig_version);
                if (componentMap.isEmpty() || !componentMap.containsKey(cid)) {
                    componentMap.put(cid, comp);
                }
            } // end of components

            // get the rest of comps from registry
            for (Map.Entry<String, String> entry : compQueryMap.entrySet()) {
                // Registry rows already built from the bundle are skipped. The rest become app
                // instances that are never processed.
                if (componentMap.containsKey(entry.getKey())) {
                    continue; // regular installed component
                }
                String[] componentsDB = entry.getValue().split(queryDelimiter, -1);
                final String cid = componentsDB[0];
                final String status = componentsDB[1];
                final String version = componentsDB[2];
                final long numSchema = Long.parseLong(componentsDB[3]);
                final String schema = componentsDB[4];
                final String def_ts = componentsDB[5];
                final String prev_version = componentsDB[6];
                final String orig_version = componentsDB[7];
                final String namespace = componentsDB[8];
                final boolean processed = false;
                final boolean install = false;
                Component comp = Component.newAppInstance(cid,
                        version, status, numSchema,
                        schema, def_ts, processed,
                        install, namespace, prev_version, orig_version);
                componentMap.put(cid, comp);
            }

            // now gather other (misc pdb info)
            Callable<MiscPdbInfo> pdbInfo = new MiscPdbTask(conName);

            // MiscPdbTask runs inline on this same thread, not on the executor.
            return new ComponentUnit(conName, componentMap, pdbInfo.call());
        }

    }

    /**
     * Results provided by ParametersTask
     */
    private class ParametersUnit {

        final String conName;
        final Map<String, Parameter> parameterMap;

        ParametersUnit(String conName, Map<String, Parameter> parameterMap) {
            this.conName = conName;
            this.parameterMap = parameterMap;
        }
    }

    /**
     * Task for parameter info for each container as specified by conName
     */
    private class ParametersTask implements Callable<ParametersUnit> {

        final String conName;
        final ResourceBundle params;

        private ParametersTask(String conName, ResourceBundle params) {
            this.conName = conName;
            this.params = params;
        }

        @Override
        public ParametersUnit call() throws SQLException {
            Map<String, Parameter> parameter = new HashMap<>();

            // use_indirect_data_buffers
            // used to flag that we have a very large buffer cache
            // used for determing the handling of db_block_buffers and buffer_pool_recycle
            String query = "SELECT value FROM sys.v$parameter WHERE name ='use_indirect_data_buffers';";
            String queryResultStr = sql.simpleQueryNoError(conName, query);
            boolean db_VLM_enabled = queryResultStr != null && queryResultStr.equalsIgnoreCase("TRUE");

            // Carriage returns are removed and line feeds turned into spaces, so a multi-line
            // value stays in one row. The spfile join covers '*' and every instance of the
            // cluster.
            query = "with myTmp as (select instance_name from sys.gv$instance)"
                    + "select distinct "
                    + "      vp.name || ':_:' || "
                    + "      vp.type || ':_:' || "
                    + "      replace (replace (vp.value, chr(13), ''), chr(10), ' ') || ':_:' || "
                    + "      vp.isdefault || ':_:' || "
                    + "      nvl(vsp.isspecified,'NOSPF') record "
                    + Constants.NEW_LINE + "from sys.v$parameter vp left outer join sys.v$spparameter vsp"
                    + Constants.NEW_LINE + "         on vp.name=vsp.name and "
                    + "            (vsp.sid='*' or vsp.sid in (select instance_name from myTmp))"
                    + Constants.NEW_LINE + "order by 1;";

            List<String> queryResult;
            try {
                queryResult = sql.quickSQL(conName, query);
            } catch (SQLException ex) {
                logger.warn("Couldn't determine the parameters information", ex);
                throw ex;
            }

            for (String line : queryResult) {

                String[] part = line.split(queryDelimiter);
                // Rows with other than five fields are skipped. That includes a value that itself
                // contains ":_:".
                if (part.length != 5) {
                    logger.warn("Unexpected row found: " + line
                            + " there are missing values, five elements expected "
                            + part.length + " found skipping parameter");
                    continue;
                }
                String name = part[0];
                String type = part[1];
                String value = part[2];
                boolean isDefault = part[3].equals("TRUE");
                // Only the no-spfile marker and FALSE, in any case, count as not specified. When
                // several rows share a name, the map keeps the last one.
                boolean isSpecified = !part[4].equals("NOSPF") && !part[4].equalsIgnoreCase("false");
                String obsoleteKey = "obsolete." + part[0];
                String deprecatedKey = "deprecated." + part[0];
                String removedKey = "removed." + part[0];

                boolean isObsoleted = false;
                boolean isDeprecated = false;

                // Determine if parameter is deprecated/obsolete
                if (containsKey(deprecatedKey, params)) {
                    // A deprecated entry takes precedence over an obsolete or removed entry for
                    // the same name.
                    isDeprecated = true;
                    isObsoleted = false;
                } else if (containsKey(obsoleteKey, params) || containsKey(removedKey, params)) {
                    isDeprecated = false;
                    isObsoleted = true;
                }

                // Determine if parameter is renamed
                String renNewNameKey = "renamed." + part[0] + ".new_name";
                String renOldValueKey = "renamed." + part[0] + ".old_value";
                String renNewValueKey = "renamed." + part[0] + ".new_value";

                String old_name = part[0];
                String new_name = null;
                boolean isRenamed = false;

                if (containsKey(renNewNameKey, params)) {
                    String newNameValue = params.getString(renNewNameKey);
                    // A rename to the same name applies only when the current value is one of the
                    // listed old values, compared without case.
                    if (old_name.equals(newNameValue)) {
                        // same name: only renamed when the current value is one of the old values
                        List<String> oldValueA = cleanValues(params.getString(renOldValueKey));
                        for (int idx = 0; idx < oldValueA.size(); idx++) {
                            if (oldValueA.get(idx).equalsIgnoreCase(value)) {
                                new_name = newNameValue;
                                isRenamed = true;
                                break;
                            }
                        }
                    } else {
                        // the parameter name needs to be changed
                        new_name = newNameValue;
                        isRenamed = true;
                    }
                }

                // special processing for db_block_buffers and buffer_pool_recycle:
                // not renamed if very large memory is enabled, obsolete otherwise
                if (old_name.equalsIgnoreCase("db_block_buffers")
                        || old_name.equalsIgnoreCase("buffer_pool_recycle")) {
                    // These two names never keep a rename when very large memory is off; they are
                    // marked obsolete instead. When it is on, they are not renamed.
                    if (db_VLM_enabled) {
                        isRenamed = false;
                    } else {
                        isObsoleted = true;
                    }
                }

                // new value contains the mapping of old values to new values
                // for the current parameter, only for the values that change.
                // the two lists should contain the same number of items.
                Map<String, String> newValue = new HashMap<>();
                if (isRenamed) {
                    List<String> oldValueA = cleanValues(params.getString(renOldValueKey));
                    List<String> newValueA = cleanValues(params.getString(renNewValueKey));

                    // Only pairs whose value actually changes are mapped. If the lists differ in
                    // length the error is logged, and the parameter stays renamed with an empty
                    // value map.
                    if (oldValueA.size() == newValueA.size()) {
                        for (int idx = 0; idx < oldValueA.size(); idx++) {
                            if (!oldValueA.get(idx).equalsIgnoreCase(newValueA.get(idx))) {
                                newValue.put(oldValueA.get(idx), newValueA.get(idx));
                            }
                        }
                    } else {
                        logger.error(lang.entxt("CE_PARAMS_ERR", oldValueA.toString(),
                                newValueA.toString()),
                                lang.txt("CE_PARAMS_ERR", oldValueA.toString(),
                                        newValueA.toString()));
                    }
                }

                // Force the sessions parameter to obsolete if XE
                if (old_name.equals("sessions") && uc.getDbEdition() == DbEdition.XE) {
                    // On XE, sessions is always marked obsolete, overriding the bundle.
                    isObsoleted = true;
                }

                // minimum value is not set here
                long minValue = 0;

                // Add parameter name, value and properties to hash table
                parameter.put(name, new Parameter(
                        name, value, type, isDefault, isSpecified, isObsoleted,
                        isDeprecated, isRenamed, new_name, newValue, minValue
                ));

            } // end of foreach loop query is main query

            // Memory sizing runs once per database, for the root or the non-CDB. Process sizing
            // below runs for every container.
            if (!uc.isCdb() || conName.equalsIgnoreCase("CDB$ROOT")) {
                init_mem_sizes(parameter);
                find_mem_sizes(parameter);
            }
            // Parameters required for the process calculations
            findProcessInfo(conName, parameter);

            return new ParametersUnit(conName, parameter);
        }

    }

    public class inv_objs_by_owner_t {

        public final String owner;
        public final long inv_obj_cnt;

        inv_objs_by_owner_t(String owner, long inv_obj_cnt) {
            this.owner = owner;
            this.inv_obj_cnt = inv_obj_cnt;
        }
    }

    public class invalid_objects_t {

        public final long inv_ora_obj_cnt;
        public final long inv_usr_obj_cnt;

        public final List<inv_objs_by_owner_t> inv_ora_objs_by_owners;
        public final List<inv_objs_by_owner_t> inv_usr_objs_by_owners;

        invalid_objects_t(long inv_ora_obj_cnt,
                long inv_usr_obj_cnt,
                List<inv_objs_by_owner_t> inv_ora_objs_by_owners,
                List<inv_objs_by_owner_t> inv_usr_objs_by_owners) {
            this.inv_ora_obj_cnt = inv_ora_obj_cnt;
            this.inv_usr_obj_cnt = inv_usr_obj_cnt;

            this.inv_ora_objs_by_owners = inv_ora_objs_by_owners;
            this.inv_usr_objs_by_owners = inv_usr_objs_by_owners;
        }
    }

    // misc information of a single container
    public class MiscPdbInfo {

        public final String conName;
        public final String db_block_size;
        public final String conId;
        public final String tz;
        public final String logMode;
        public final String isReadOnly;
        public final String edition;

        public final String dbPatchLevel;

        public final invalid_objects_t invalidObjectDetails;
        // whether TDE encryption is in use
        public final boolean tdeUsage;

        MiscPdbInfo(String conName,
                String dbPatchLevel,
                invalid_objects_t invalidObjectDetails,
                String db_block_size,
                String conId,
                String tz,
                String logMode,
                String isReadOnly,
                String edition,
                boolean tdeUsage
        ) {
            this.conName = conName;
            this.dbPatchLevel = dbPatchLevel;
            this.invalidObjectDetails = invalidObjectDetails;
            this.db_block_size = db_block_size;
            this.conId = conId;
            this.tz = tz;
            this.logMode = logMode;
            this.isReadOnly = isReadOnly;
            this.edition = edition;

            this.tdeUsage = tdeUsage;
        }

    }

    /**
     * gets MISC PDB information from a single PDB, returns the result
     */
    private class MiscPdbTask implements Callable<MiscPdbInfo> {

        final String conName;

        MiscPdbTask(String conName) {
            this.conName = conName;
        }

        @Override
        public MiscPdbInfo call() throws SQLException, UpgException {
            String blockSizeQuery = "SELECT value FROM sys.v$parameter WHERE name = 'db_block_size';";

            String db_block_size = sql.simpleQuery(conName, blockSizeQuery);

            String conId = Utilities.getConID(uc, logger, sql, conName);
            String tz = Utilities.getTimeZone(logger, sql, conName);
            String logMode = Utilities.getDBLogMode(logger, sql);
            String isReadOnly = Utilities.getDB_is_readonly(logger, sql, conName);
            String edition = Utilities.getDB_edition(logger, sql);

            String db_patch_level_var = getDbPatchInfo();
            invalid_objects_t invalidObjectDetails = getInvalidObjectDetails();
            boolean tdeUsage = isTdeInUse(conName);

            return new MiscPdbInfo(
                    conName,
                    db_patch_level_var,
                    invalidObjectDetails,
                    db_block_size,
                    conId,
                    tz,
                    logMode,
                    isReadOnly,
                    edition,
                    tdeUsage
            );
        }

        // Invalid Oracle maintained and user objects, in total and by owner
        private invalid_objects_t getInvalidObjectDetails() throws SQLException {
            String oraQuery = "select count(*) from sys.dba_invalid_objects where oracle_maintained='Y';";
            String oraResult = sql.simpleQueryNoError(conName, oraQuery);
            int inv_ora_obj_cnt = oraResult != null ? Integer.parseInt(oraResult) : 0;

            String userQuery = "select count(*) from sys.dba_invalid_objects where oracle_maintained='N';";
            String userResult = sql.simpleQueryNoError(conName, userQuery);
            int inv_usr_obj_cnt = userResult != null ? Integer.parseInt(userResult) : 0;

            List<inv_objs_by_owner_t> inv_ora_objs_by_owners = new ArrayList<>();
            String oraGroupQuery = "select owner || ':_:' || count(*) from sys.dba_invalid_objects,"
                    + " sys.user$ u where owner = u.name and bitand(u.spare1, 384) = 384 group by owner order by owner;";
            for (String row : sql.quickSQL(conName, oraGroupQuery)) {

                String[] columns = row.split(":_:");
                inv_ora_objs_by_owners.add(new inv_objs_by_owner_t(
                        columns[0], Long.parseLong(columns[1]))
                );
            }

            List<inv_objs_by_owner_t> inv_usr_objs_by_owners = new ArrayList<>();
            String userGroupQuery = "select owner || ':_:' || count(*) from sys.dba_invalid_objects, "
                    + "sys.user$ u where owner = u.name and bitand(u.spare1, 384) <> 384 group by owner order by owner;";
            for (String row : sql.quickSQL(conName, userGroupQuery)) {

                String[] columns = row.split(":_:");
                inv_usr_objs_by_owners.add(new inv_objs_by_owner_t(
                        columns[0], Long.parseLong(columns[1]))
                );
            }

            return new invalid_objects_t(
                    inv_ora_obj_cnt,
                    inv_usr_obj_cnt,
                    inv_ora_objs_by_owners,
                    inv_usr_objs_by_owners
            );
        }

        // Description of the latest applied patch of the container
        private String getDbPatchInfo() {
            logger.info(lang.entxt("START"));

            // Takes the description of the most recently applied patch. With no patch records, the
            // localized unknown text is used.
            String db_patch_level_var = uc.getPatches().values(conName)
                    .stream()
                    .sorted(Comparator.comparing(PatchRecord::getAction_time).reversed())
                    .map(PatchRecord::getDescription)
                    .findFirst()
                    .orElse(lang.txt("UNKNOWN_"));

            logger.info(lang.entxt("CLR_DB_PATCH", conName, db_patch_level_var));
            logger.info(lang.entxt("END"));
            return db_patch_level_var;
        }

        // Determine if TDE encryption is in use
        private boolean isTdeInUse(String conName) throws SQLException {
            String tdeQuery = String.join(" ",
                    "SELECT (T1.A + T2.B + T3.C)",
                    "    FROM   (SELECT count(*) A",
                    "            FROM SYS.DBA_TABLESPACES",
                    "            WHERE UPPER(ENCRYPTED) = 'YES') T1,",
                    "           (SELECT count(*) B",
                    "            FROM SYS.DBA_ENCRYPTED_COLUMNS) T2,",
                    "           (SELECT count(*) C",
                    "           FROM SYS.ENC$ WHERE OWNER# IN (100,101)) T3;"
            );

            // The three counts are summed, and any nonzero total means encryption is in use.
            return Integer.parseInt(sql.simpleQuery(conName, tdeQuery)) != 0;
        }
    }

    /**
     * Returns the executor of a db so it can be stopped if
     * needed
     *
     * @param dbname name of the db
     * @return the executor of that db, or null
     */
    public static ExecutorService getExecutor(final String dbname) {
        // One entry per SID, shared by every instance. It holds the executor of whichever step is
        // running, or null when none is.
        return executors.get(dbname);
    }

    @Override
    public void stopNow() {
        // The flag makes loadContextThrow return between steps, while shutdownNow interrupts the
        // tasks of the current step.
        stopNow = true;
        logger.info("Stopping steady data as per request");
        final ExecutorService executorService = SteadyData.getExecutor(uc.getSID());
        if (executorService == null) {
            // nothing to do...
            return;
        }
        logger.info("Stopping for " + uc.getSID());
        executorService.shutdownNow();

        logger.info("is shutdown " + executorService.isShutdown());
        logger.info("is terminated " + executorService.isTerminated());
    }
}
