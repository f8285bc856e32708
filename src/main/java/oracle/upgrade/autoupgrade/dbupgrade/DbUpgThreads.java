package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Upgrades the containers of a database with catctl, level by level: the non-CDB or the root
 * first, then the PDBs of each level, as many at a time as the catctl options allow. Each
 * container runs under its own progress monitor.
 */
public class DbUpgThreads extends BackBone {

    /**
     * PDBs upgraded at a time without -n and -N: catctl's default -n 8 over -N 2.
     */
    private static final int DEFAULT_PDBS_TO_RUN = 4;
    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ExecuteProcess executeProcess;
    private final String formattedDate;
    private final Date todaysDate;
    private final boolean isFirstExecution;
    private final BlockingQueue<String> queue;
    private final DbUpgUtils dbUpgUtils;
    private final Utilities utilities;
    private final CheckForErrors checkForErrors = new CheckForErrors();
    private final Database database;
    private final DbUpgOpen dbUpgOpen;
    private final TableBuilder<UpgradePercentage> tableBuilder = new TableBuilder<>(new String[] {"CONTAINER", "PERCENTAGE"},
            p -> new String[] {p.getConName(), p.getPercentage()});
    private final List<UpgradePercentage> upgradePercentages = new ArrayList<>();
    private final ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable = new ConcurrentHashMap<>();

    public DbUpgThreads(UpgradeConfig upgCfg, UpgLogger logger, int jobId, ExecuteProcess executeProcess, String formattedDate,
                        Date todaysDate, boolean isFirstExecution, BlockingQueue<String> queue) {
        setJobId(jobId);
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.executeProcess = executeProcess;
        this.formattedDate = formattedDate;
        this.todaysDate = todaysDate;
        this.isFirstExecution = isFirstExecution;
        this.queue = queue;
        this.dbUpgUtils = new DbUpgUtils(upgCfg, logger);
        this.utilities = new Utilities(logger);
        this.database = Database.useTarget(logger, upgCfg, Stage.DBUPGRADE.name());
        this.dbUpgOpen = new DbUpgOpen(upgCfg, logger, queue, Stage.DBUPGRADE.name());
        // One progress row per container, under the database name as configured (the monitors
        // look it up so).
        upgradePercentages.add(new UpgradePercentage(upgCfg.isCdb() ? Constants.CDBROOT : upgCfg.getDbName(), "0%"));
        if (upgCfg.isCdb()) {
            upgCfg.getPdbNamesList(Stage.DBUPGRADE).forEach(pdb -> upgradePercentages.add(new UpgradePercentage(pdb, "0%")));
        }
        percentagesTable.put(upgCfg.getDbName(), upgradePercentages);
    }

    /**
     * 0 when every container is upgraded. The PDBs of a level start only when the root and the
     * levels before it succeeded.
     */
    public int upgradeDriver() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // unplugPlug upgrades the PDBs it plugged into the target CDB, whose root is at the target release.
        int retStat = upgCfg.getWorkOption().pluginBeforeUpgrade() ? 0
                : upgradeContainer(upgCfg.isCdb() ? Constants.CDBROOT : null, UpgradeLevel.ZERO_ROOT);
        if (retStat != 0 || !upgCfg.isCdb()) {
            return retStat;
        }
        DbUpgCallList callList = new DbUpgCallList(database, upgCfg, logger, getJob().getJobId(), dbUpgOpen,
                Stage.DBUPGRADE.name(), this, queue);
        ExecutorService pool = Executors.newFixedThreadPool(dbUpgUtils.getNumofPdbsToRun(DEFAULT_PDBS_TO_RUN, isFirstExecution, upgCfg));
        try {
            for (UpgradeLevel level : UpgradeLevel.values()) {
                if (level == UpgradeLevel.ZERO_ROOT || retStat != 0) {
                    continue;
                }
                for (Future<Integer> task : pool.invokeAll(callList.createPdbUpgradeList(level, dbUpgUtils))) {
                    retStat |= task.get();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            retStat = 1;
        } catch (ExecutionException e) {
            throw new AutoUpgException(Constants.ERROR1404 + "#" + lang.txt("UPGRADE_EXCEPTION", upgCfg.getDbName()) + " | "
                    + e.getCause());
        } finally {
            pool.shutdownNow();
        }
        logger.info(lang.entxt("STOP"));
        return retStat;
    }

    /**
     * Upgrades one PDB at a level and keeps its status under its success-failure name, "0" when
     * done; an application root clone counts as done only after its compile level.
     */
    int upgradePdb(String pdbName, UpgradeLevel level) {
        int retStat = upgradeContainer(pdbName, level);
        if (retStat != 0 || level != UpgradeLevel.TWO_APPROOT_CLONES) {
            addJobContext(dbUpgUtils.getSuccessFailureName(pdbName, upgCfg.getDbName()), Integer.toString(retStat));
        }
        return retStat;
    }

    /**
     * One catctl run on a container (null: the non-CDB) while its monitor reports the progress.
     * A PDB that is closed is opened first.
     */
    private int upgradeContainer(String containerName, UpgradeLevel level) {
        String dbName = upgCfg.getDbName();
        File resumeFile = new File(dbUpgUtils.getResumeName(containerName, dbName));
        long maxNoOfPhases = dbUpgUtils.getPhaseCount(utilities, checkForErrors, executeProcess, containerName);
        int retStat = 0;
        if (level != UpgradeLevel.ZERO_ROOT) {
            if (!database.isDBOpened(containerName, false)) {
                retStat = dbUpgOpen.openPdb(database, containerName, level != UpgradeLevel.FOUR_APP_PDBS, level);
            }
            if (retStat == 0) {
                retStat = dbUpgUtils.alterPdbCommands(containerName, ExecuteSql.execFromTarget(logger, upgCfg), checkForErrors);
            }
            if (retStat != 0) {
                return retStat;
            }
        }
        CatctlThreadMon monitor = new CatctlThreadMon(upgCfg,
                dbUpgUtils.getCatctlLogFile(containerName, dbName.toLowerCase(), true, formattedDate), resumeFile, logger,
                containerName, utilities, maxNoOfPhases, ManageStatus.getInstance(), todaysDate, queue, tableBuilder,
                upgradePercentages, percentagesTable, getJob().getJobId());
        Thread monitorThread = monitor.getCatctlThreadMonitor();
        monitorThread.start();
        retStat = new CallUpgrade(containerName, database, upgCfg, logger, checkForErrors, resumeFile, formattedDate, dbUpgUtils,
                isFirstExecution, getJob().getJobId(), queue).doUpgrade();
        // The interrupt ends the monitor's wait; it then writes its final report.
        monitor.stopExecuting(retStat);
        monitorThread.interrupt();
        try {
            monitorThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return retStat;
    }
}
