package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Helpers for one upgrade job: they build per-database and per-container file names, size the
 * parallel run and read the phase count from a dry run of catctl.pl.
 */
public final class DbUpgUtils {
      /**
       * The Language
       */
      private final Language lang = Language.getInstance();

      /**
       * The Config.
       */
      private final UpgradeConfig upgCfg;

      /**
       * The Logger.
       */
      private final UpgLogger logger;

      /**
       * @param upgCfg the upgCfg
       * @param logger the UpgLogger
       */
      public DbUpgUtils(UpgradeConfig upgCfg, UpgLogger logger) {
            this.upgCfg = upgCfg;
            this.logger = logger;
      }

      /**
       * Read the specified file into a list and then examine the list
       * starting from the last line for the phase token. When it finds it,
       * it parses that line for the phase number and adds 1 to it. The value
       * is returned as a long.
       *
       * @param utilities The Utilities
       * @param upglogFile the upglog file name
       *
       * @return phase number or 0
       */
      private long getTotalNumberOfPhases(Utilities utilities, String upglogFile) {
            String value = null;
            List<String> logFileAry = null;
            String PHASETAG1 = "[phase ";
            String[] phaseNo = null;
            long retPhaseNo = 0;

            logger.info(lang.entxt("START"));

            try {
                  logFileAry = utilities.autoReadFileToAry(upglogFile);
            } catch(UpgException e) {
                  // A read failure is marked with -1 so that STOP is still logged. The method then
                  // returns 0 and the caller falls back to its default count.
                  retPhaseNo = -1;
            }

            if (retPhaseNo == -1) {
                  logger.info(lang.entxt("STOP"));
                  return 0;
            }

            // A missing or empty file also gives 0, but returns before STOP is logged.
            if (logFileAry == null || logFileAry.size() == 0) {
                  return 0;
            }

            // examine the list backwards
            ListIterator<String> listIterator = logFileAry.listIterator(logFileAry.size());

            // Scanning from the end means the last line holding the tag decides the result.
            while(listIterator.hasPrevious()) {
                  value = listIterator.previous();
                  if (!value.contains(PHASETAG1)) {
                        continue;
                  }

                  // The parse expects the line to start with the tag and a number closed by "]".
                  // For example, "[phase 107] x" splits to "107] x", then to "107", and returns
                  // 108.
                  phaseNo = value.split(" ", 2);
                  value = phaseNo[1];

                  // get rid of any trailing spaces
                  value = value.trim();

                  phaseNo = value.split("]", 2);
                  value = phaseNo[0];

                  retPhaseNo = Long.parseLong(value);
                  retPhaseNo++;
                  break;
            }

            logger.info(lang.entxt("STOP"));
            return retPhaseNo;
      }

      String getLogName(final String containerName, final String dbName) {
            // A null container falls back to dbName, and the root container becomes "cdbroot".
            // Non-word characters turn into "_" and the result is lowercased, so "PDB$1" gives
            // "pdb_1".
            return (containerName != null ? containerName.equalsIgnoreCase("CDB$ROOT") ? "cdbroot" : containerName : dbName).replaceAll("\\W", "_").toLowerCase();
      }

      /**
       * Execute the alter pdb commands.
       *
       * @param containerName container name.
       * @param executeSql execute sql command.
       * @param checkForErrors check for errors.
       * @return tracking status.
       */
      public int alterPdbCommands(String containerName, ExecuteSql executeSql, CheckForErrors checkForErrors) {
            int retStat = 0;

            logger.info(lang.entxt("START"));

            List<String> sqlCommands = new ArrayList<>();
            // The commands are queued in enum declaration order and sent as one batch.
            for (AlterPdbCommands command : AlterPdbCommands.values()) {
                  logger.infoBoth(lang.entxt("EXECUTING_COMMANDS", command.getVal()));
                  sqlCommands.add(command.getVal());
            }

            // All commands run in a single session on the container, and the combined output is
            // checked as one buffer.
            String sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, containerName, null, true);

            // Any nonzero result from checkBuf is returned as is, and the buffer is logged as an
            // error.
            retStat = checkForErrors.checkBuf(containerName, sqlRetBuffer);
            if (retStat == 0) {
                  logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
            } else {
                  logger.error(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer, lang.txt("SQLPLUS_BUF") + sqlRetBuffer);
            }

            logger.info(lang.entxt("STOP"));
            return retStat;
      }

      /**
       * Get the number of pdbs to run.
       *
       * @param defaultNoOfPdbToRun default number of pdb to run.
       * @param isFirstExecution true/false.
       * @param upgCfg Upgrade configuration.
       * @return value.
       */
      public int getNumofPdbsToRun(int defaultNoOfPdbToRun, boolean isFirstExecution, UpgradeConfig upgCfg) {
            // The defaults are N=2 and n=0, so without either option the default PDB count is
            // kept.
            int catctlOptN = 2, catctlOptn = 0, numofPdbsToRun = defaultNoOfPdbToRun;
            int targetVersion = oracle.upgrade.commons.helpers.Utilities.getMajorVersion(upgCfg.getTargetVersion());

            if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.N)) {
                  catctlOptN = Integer.parseInt(upgCfg.catctlOptionsMap().get(CatctlValidArgs.N));
            }

            if (upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.n)) {
                  catctlOptn = Integer.parseInt(upgCfg.catctlOptionsMap().get(CatctlValidArgs.n));
            }

            // This applies only when n is at least N, using integer division. For example, n=8 and
            // N=2 give 4, while n=7 and N=2 give 3.
            if (catctlOptn >= catctlOptN) {
                  numofPdbsToRun = catctlOptn / catctlOptN;
            }

            // On 21+ targets the first run halves any count above 2, unless option t is set. For
            // example, 4 becomes 2 and 3 becomes 1.
            if (targetVersion >= 21 && numofPdbsToRun > 2 && isFirstExecution && !upgCfg.catctlOptionsMap().containsKey(CatctlValidArgs.t)) {
                  numofPdbsToRun = numofPdbsToRun / 2;
            }

            logger.info(lang.entxt("PDBS_TO_RUN", defaultNoOfPdbToRun, numofPdbsToRun));
            return numofPdbsToRun;
      }

      /**
       * Name the restart file. For now there is one for each database. Also
       * create them in the temp directory.
       *
       * @param containerName db container name .
       * @param dbName db name .
       * @return string reference to the name
       */
      public String getResumeName(final String containerName, final String dbName) {
            // For example, db "ORCL" in "CDB$ROOT" gives "orcl-cdbroot.restart" in the temp
            // directory. With no container it gives "orcl.restart".
            String restartLog = (containerName != null ? dbName + "-" + getLogName(containerName, dbName) : dbName).replaceAll("\\W", "_").toLowerCase();
            return upgCfg.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + restartLog + ".restart";
      }

      /**
       * Name each complete or failed db per container.
       *
       * @param containerName db container name.
       * @param dbName db name.
       * @return string reference to the name.
       */
      public String getSuccessFailureName(final String containerName, final String dbName) {
            // This uses the same base name as the restart file, but without an extension, in the
            // dbupgrade directory.
            String baseFileName = (containerName != null ? dbName + "-" + getLogName(containerName, dbName) : dbName).replaceAll("\\W", "_").toLowerCase();

            return upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + baseFileName;
      }

      /**
       * Craft the CATCTL.PL Log file Name from the date and the log name.
       *
       * @param containerName containerName.
       * @param dbName db name.
       * @param identifier true to use only the date for the root container on 19+ targets.
       * @param formattedDate date.
       * @return custom CATCTL.PL log filename.
       */
      String getCatctlLogFile(String containerName, String dbName, boolean identifier, String formattedDate) {
            // On 19+ targets with identifier set, the root container gets the bare date. Every
            // other case appends the log name, as in date + "pdb_1".
            if (identifier && containerName != null && containerName.equalsIgnoreCase("CDB$ROOT")) {
                  if (oracle.upgrade.commons.helpers.Utilities.cmpVersions(upgCfg.getTargetVersion(), Version.V19) >= 0) {
                        return formattedDate;
                  }
            }
            return formattedDate + getLogName(containerName, dbName);
      }

      /**
       * Get the PhaseCount value.
       *
       * @param utilities Utilities
       * @param checkForErrors check for errors
       * @param executeProcess execute process
       * @param containerName container name
       * @return phase count
       */
      public long getPhaseCount(Utilities utilities, CheckForErrors checkForErrors, ExecuteProcess executeProcess, String containerName) {
            // Locking on the shared config means only one caller runs the dry run and writes
            // phase.log. Callers that come later reuse that file.
            synchronized (upgCfg) {
                  return getPhaseCountNoSync(utilities, checkForErrors, executeProcess, containerName);
            }
      }

      /**
       * Run the perl command (dryrun) to get the number of phases.
       *
       * @param utilities General utilities
       * @param checkForErrors To check for errors.
       * @param executeProcess To execute process
       * @param containerName container name.
       * @return phases count
       */
      private long getPhaseCountNoSync(Utilities utilities, CheckForErrors checkForErrors, ExecuteProcess executeProcess, String containerName) {
            String msgeng = "", msgloc = "";
            String targetHome = upgCfg.getTargetHome();
            String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
            Integer DEFAULTMAXPHASES = 100;
            String upgradeSql = "catupgrd.sql";
            String phaseLog = upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + "phase.log";
            String oracleperl = targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
            String catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";

            long retCount = 0;

            int retStat = 0;

            File file = new File(phaseLog);

            logger.info(lang.entxt("START"));

            // The dry run happens only while phase.log is absent, so one file serves every
            // container of this config.
            if (!file.exists()) {
                  List<String> runCommand = new ArrayList<>();

                  runCommand.add(oracleperl);
                  runCommand.add(catctlPL);
                  runCommand.add("-d");
                  runCommand.add(targetAdmin);
                  runCommand.add("-y");
                  runCommand.add(upgradeSql);
                  ExecuteProcess.ProcessResult pResult = executeProcess.doCmds(runCommand, null, phaseLog);
                  retStat = pResult.wasSuccessful() ? 0 : 1;

            }

            // Errors found in phase.log count as a failure even when the file was reused rather
            // than produced here.
            if (checkForErrors.checkFile(containerName, phaseLog) == 1) {
                  retStat = 1;
            }

            // A failed run, or a count that cannot be read (0), falls back to 100 phases.
            if (retStat != 0) {
                  retCount = DEFAULTMAXPHASES;
            } else {
                  retCount = getTotalNumberOfPhases(utilities, phaseLog);
                  if (retCount == 0) {
                        retCount = DEFAULTMAXPHASES;
                  }
            }

            msgeng = lang.entxt("PHASE_COUNT_NUMBER", Long.toString(retCount));
            msgloc = lang.txt("PHASE_COUNT_NUMBER", Long.toString(retCount));

            logger.info(msgeng, msgloc);
            logger.info(lang.entxt("STOP"));

            return retCount;
      }
}// DbUpgUtils
