/*
 * Runs the database-upgrade stage of one job. The constructor resolves the job's paths, a
 * timestamp, a process runner and a target Database, and every later step reads them.
 * upgradeStartUp is the entry point. It registers a shutdown hook, checks that catctl.pm exists
 * under the target home's rdbms/admin, opens the database in upgrade mode if needed and hands the
 * run to DbUpgThreads. Its finally block waits for the hook, builds the catctl summary report,
 * posts to the queue and writes the stage's JSON status. abortDbUpgrade sets a flag that turns
 * later failures into a returned status instead of an exception.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

public final class DbUpgrade extends BackBone {

  private final Language lang = Language.getInstance();
  private final Settings settings = Settings.getInstance();

  private final String dbName;
  private final String sid;
  private final String logDir;
  private final String upgradeNode;

  private String targetAdmin = "";
  private String sourceHome = "";
  private String targetHome = "";
  private String upgDir = "";
  private String jobDir = "";
  private String statusDir = "";
  private String dispUpgradeLog = "";
  private String dispCatctlLog = "";
  private String dispUserLog = "";
  private String catctlAbortFile = "";
  private String catctlSumRpt = "";
  private String catctlPrevSumRpt = "";
  private String beforeUpgradePfile = "";
  private String duringUpgradePfile = "";
  private String afterUpgradePfile = "";
  /**
   * English start, stop, begin and end markers that bracket each method's log output.
   */
  private final String STARTMSG = lang.entxt("START");
  private final String STOPMSG = lang.entxt("STOP");
  private final String BEGINMSG = lang.entxt("BEGIN");
  private final String ENDMSG = lang.entxt("END");
  private ExecuteProcess executeProcess = null;
  private Database database = null;

  /**
   * Fixed once per instance, so the log-name patterns built in initGlobals and the names
   * DbUpgThreads receives carry the same 14-digit yyyyMMddHHmmss stamp.
   */
  private final Date todaysDate = new Date();
  private final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
  private final String formattedDate = formatter.format(todaysDate);

  private String catctlpm = "";

  /**
   * Set only by abortDbUpgrade; upgradeStartUp and upgradeDriver read it to return a failure code
   * rather than throw.
   */
  private boolean abortUpgrade = false;

  /**
   * Stays null until upgradeDriver has opened the database; finishCatctlWork runs only once it is
   * set.
   */
  private DbUpgThreads dbUpgThreads = null;
  private final DbUpgUtils dbUpgUtils;
  private final Utilities utilities;
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  /**
   * True when the job's recorded stage is still before DBUPGRADE, i.e. this stage has not been
   * reached yet; it is passed on to DbUpgThreads.
   */
  private final boolean isFirstExecution;
  private final ManageStatus manageStatus;
  /**
   * Receives the string "FALSE" at the end of every upgradeStartUp run, whether it succeeded or
   * failed.
   */
  private final BlockingQueue<String> queue;

  public DbUpgrade(final UpgradeConfig upgCfg, final UpgLogger logger, int jobId,
          final BlockingQueue<String> queue) {
    setJobId(jobId);
    this.logger = logger;
    this.dbName = upgCfg.getDbName();
    this.sourceHome = upgCfg.getSourceHome();
    this.targetHome = upgCfg.getTargetHome();
    this.sid = upgCfg.getSID();
    this.logDir = upgCfg.getLogDir();
    this.upgradeNode = upgCfg.getUpgradeNode();
    this.upgCfg = upgCfg;
    // Compares stage ordinal values, so a job resumed at or past DBUPGRADE gets false.
    this.isFirstExecution = getJob().getStage().getVal() < Stage.DBUPGRADE.getVal();
    this.manageStatus = ManageStatus.getInstance();
    this.queue = queue;
    dbUpgUtils = new DbUpgUtils(this.upgCfg, this.logger);
    utilities = new Utilities(this.logger);
    // Must come last: initGlobals reads upgCfg, logger, utilities, targetHome and the job set
    // above.
    initGlobals();
  }

  /**
   * Shutdown hook that aborts an upgrade in progress and records a failed status
   * when the process is interrupted.
   */
  private final class UpgradeHook extends Thread {
    private final int jobId;
    private final String moduleName;
    /**
     * Read by upgradeStartUp's catch block to tell a JVM shutdown from an ordinary failure.
     */
    private boolean isUpgradeHookRun = false;
    /**
     * Starts true so the wait loop in upgradeStartUp ends at once when the hook never ran;
     * volatile because the hook thread writes it while the caller polls it.
     */
    private volatile boolean isUpgradeHookDone = true;
    private final String msgloc;
    private final String msgeng;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    private final String dbName;
    private final Database database;
    private final String dispUserLog;
    private final String dispUpgradeLog;
    private final String dispCatctlLog;
    private final String sid;

    /**
     * Every value is captured at registration, so the hook uses the Database and log paths that
     * initGlobals produced.
     */
    UpgradeHook(final String msgloc,
                final String msgeng,
                final UpgLogger logger,
                final ManageStatus manageStatus,
                final String dbName,
                final Database database,
                int jobId,
                final String moduleName,
                final String dispUserLog,
                final String dispUpgradeLog,
                final String dispCatctlLog,
                final String sid) {
      super();
      this.msgloc = msgloc;
      this.msgeng = msgeng;
      this.logger = logger;
      this.manageStatus = manageStatus;
      this.dbName = dbName;
      this.database = database;
      this.jobId = jobId;
      this.moduleName = moduleName;
      this.dispUserLog = dispUserLog;
      this.dispUpgradeLog = dispUpgradeLog;
      this.dispCatctlLog = dispCatctlLog;
      this.sid = sid;
    }


    @Override
    public void run() {
      final Language lang = Language.getInstance();
      this.logger.error(this.msgeng, this.msgloc);
      this.isUpgradeHookRun = true;
      // Cleared before any work so the caller keeps waiting until the finally block below sets it
      // again.
      this.isUpgradeHookDone = false;
      // The hook always reports failure (1), whether or not an open upgrade had to be aborted.
      int retStat = 1;

      // Only a database still open in upgrade mode gets an abort call; otherwise the hook only
      // writes the status.
      if (database.isDBOpenedUpgrade(false)) {
        database.dbAbortUpgrade(jobId, this.moduleName, null, this.dbName);
        retStat = 1;
      }
      try {
        // Unlike the normal path, the error flag is passed as true and the interrupt message is
        // used as the error text.
        this.manageStatus.writeJsonStatus(this.sid,
                Stage.DBUPGRADE.name(),
                retStat,
                null,
                lang.txt("DBUPG_REASON",
                         lang.txt("FAILED"),
                         "[" + this.dispUserLog + "] [" + this.dispUpgradeLog
                             + "] [" + this.dispCatctlLog + "] "),
                lang.txt("MANUAL"),
                lang.txt("RETURN_ERROR"),
                true,
                this.msgloc);
      } catch (final UpgException e) {
        final String msgeng = lang.entxt(
                "ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
        final String msgloc = lang.txt(
                "ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
        this.logger.warn(msgeng, e, msgloc);
      } finally {
        // Runs even if the status write throws, so upgradeStartUp's wait loop cannot hang on a
        // failed write.
        this.isUpgradeHookDone = true;
      }
    }

    boolean getIsUpgradeHookRun() {
      return this.isUpgradeHookRun;
    }

    boolean getIsUpgradeHookDone() {
      return this.isUpgradeHookDone;
    }
  }

  /**
   * Aborts the running upgrade: creates the catctl abort file and waits
   * up to 90 seconds for it to be removed.
   *
   * @return info, warn, error severity values
   */
  int abortDbUpgrade() {
    int retstat = 0;
    File file = null;
    long currentWait = 0;

    this.logger.info(this.STARTMSG);
    try {
      // The flag is raised before anything else, so a failure reported by the running upgrade
      // afterwards is returned instead of thrown.
      this.abortUpgrade = true;
      file = new File(this.catctlAbortFile);
      // An existing abort file is reused. A creation failure is logged only at info level, and the
      // abort still goes on to dbAbortUpgrade.
      if ((file != null) && !file.exists()) {
        file.createNewFile();
      }
    } catch (final IOException e) {
      this.logger.info(lang.entxt(
              "CREATE_FILE_FAILED", this.catctlAbortFile, e.getMessage()),
              lang.txt("CREATE_FILE_FAILED", this.catctlAbortFile, e.getMessage()));
    }
    // This value is the method's result; the wait that follows never changes it.
    retstat = database.dbAbortUpgrade(getJob().getJobId(), getJob().getStageName(), null, this.dbName);
    try {
      if (file != null) {
        // Polls every 5 seconds and stops as soon as the file is gone. If the file remains, it
        // gives up after 18 polls, once 90000 ms have passed.
        while (file.exists() && (currentWait < 90000)) {
          Thread.sleep(5000);
          currentWait = currentWait + 5000;
        }
      } else {
        Thread.sleep(90000);
      }
    } catch (final InterruptedException e) {
      // Restores the interrupt flag and stops waiting; the abort status is still returned.
      Thread.currentThread().interrupt();
    }

    this.logger.info(this.STOPMSG);

    return retstat;
  }

  /**
   * Upgrades the database from the source home to the target home,
   * executing catctl through the upgrade threads.
   *
   * @return info, warn, error severity values
   */
  int upgradeStartUp() throws AutoUpgException {
    int retStat = 0;
    UpgradeHook upgradeHook;
    boolean executionError = false;
    final String noneMsg = lang.txt("NONE");
    String errorMessage = noneMsg;
    String action = "";
    String infoloc = "";
    String infoeng = "";
    String reason = "";
    String msgeng = "";
    String msgloc = "";
    // Start of the span that finishCatctlWork turns into whole seconds for the summary report.
    final long startTime = System.currentTimeMillis();
    this.logger.info(this.STARTMSG);

    updateDetails(lang.txt("START_JOB",
                           lang.txt("UPGRADE_OPERATION", this.dbName)));
    // Registered before any work, so an interrupt during the catctl check, the database open or
    // the thread run is covered. It gets both a localized and an English message.
    upgradeHook = new UpgradeHook(lang.txt("UPGRADE_CTRL_C", this.dbName),
                                  lang.entxt("UPGRADE_CTRL_C", this.dbName),
                                  this.logger,
                                  this.manageStatus,
                                  this.dbName,
                                  this.database,
                                  getJob().getJobId(),
                                  getJob().getStageName(),
                                  this.dispUserLog,
                                  this.dispUpgradeLog,
                                  this.dispCatctlLog,
                                  this.sid);
    Runtime.getRuntime().addShutdownHook(upgradeHook);

    try {
      // With true, a missing catctl.pm throws instead of returning 1, so retStat here is 0 unless
      // an exception occurred.
      retStat = checkCatctlVersion(true);
      if (retStat == 0) {
        retStat = upgradeDriver();
      }
    } catch (final AutoUpgException e) {
      // Any failure from the check or the driver ends up here as status 1 with the execution-error
      // flag set.
      retStat = 1;
      msgeng = lang.entxt("UPGRADE_EXCEPTION", this.dbName);
      msgloc = lang.txt("UPGRADE_EXCEPTION", this.dbName);
      this.logger.error(msgeng, e, msgloc);
      updateDetails(msgloc);
      executionError = true;

      if (upgradeHook.getIsUpgradeHookRun()) {
        // Error text has the form code#message; a shutdown-triggered failure gets ERROR1415 in
        // place of the exception's own text.
        errorMessage = Constants.ERROR1415 + "#" + lang.txt("UPGRADE_CTRL_C", this.dbName);
        // The exception is rethrown only when no abort was requested, and the finally block below
        // still runs first. After an abort, 1 is returned instead.
        if (!this.abortUpgrade) {
          throw new AutoUpgException(errorMessage);
        }
      } else {
        errorMessage = e.getMessage();
        if (!this.abortUpgrade) {
          throw e;
        }
      }
    } finally {
      // Skipped when the run failed before DbUpgThreads was created, since no catctl log exists
      // then.
      if (this.dbUpgThreads != null) {
        finishCatctlWork(startTime);
      }

      // Waits in one-second steps so the hook's own status write finishes before the one below; an
      // interrupt ends the wait early.
      while (!upgradeHook.getIsUpgradeHookDone()) {
        try {
          TimeUnit.SECONDS.sleep(1);
        } catch (final InterruptedException e) {
          break;
        }
      }
      try {
        Runtime.getRuntime().removeShutdownHook(upgradeHook);
      } catch (final IllegalStateException e) {
        // The JVM is shutting down (the hook has run), when no hook can be removed.
      }

      try {
        // An interrupted put is ignored and the status is still written.
        queue.put("FALSE");
      } catch (InterruptedException ex) { }

      // The reason text lists the user, autoupgrade and catupgrd log paths in brackets, and only
      // its succeeded or failed word changes with retStat.
      if (retStat == 0) {
          reason = lang.txt("DBUPG_REASON",
                            lang.txt("SUCCEEDED"),
                            "[" + this.dispUserLog + "] [" + this.dispUpgradeLog
                            + "] [" + this.dispCatctlLog + "]");
          action = noneMsg;
          infoloc = lang.txt("RETURN_SUCCESS");
          infoeng = lang.entxt("RETURN_SUCCESS");
        } else {
          reason = lang.txt("DBUPG_REASON",
                            lang.txt("FAILED"),
                            "[" + this.dispUserLog + "] [" + this.dispUpgradeLog
                            + "] [" + this.dispCatctlLog + "]");
          action = lang.txt("MANUAL");
          infoloc = lang.txt("RETURN_ERROR");
          infoeng = lang.entxt("RETURN_ERROR");
        }
        updateDetails(this.dbName + "-" + infoloc);

        try {
          // On success errorMessage is still the localized NONE text, and executionError is false
          // unless the catch block ran.
          this.manageStatus.writeJsonStatus(this.sid,
                                            Stage.DBUPGRADE.name(),
                                            retStat,
                                            null,
                                            reason,
                                            action,
                                            infoloc,
                                            executionError,
                                            errorMessage);
        } catch (final UpgException e) {
          msgeng = lang.entxt(
                         "ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
          msgloc = lang.txt(
                         "ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
          this.logger.error(msgeng, e, msgloc);
        }
        this.logger.info(this.STOPMSG);
      }

    return retStat;
  }

  /**
   * check for catctl.pm presence
   *
   * @throws AutoUpgException if catctl.pm is missing and isLogged is true
   * @param isLogged   true if a missing file is logged and raised as an exception
   *                false if a missing file is only reported through the return value
   * @return 0 - catctl.pm present
   *            1 catctl.pm missing
   */
  private int checkCatctlVersion(boolean isLogged) throws AutoUpgException {
    int retStat = 0;
    File file = null;
    String msgeng = "";
    String msgloc = "";
    String msgdis = "";

    // Path built in initGlobals as targetHome/rdbms/admin/catctl.pm.
    file = new File(this.catctlpm);
    if (!file.exists()) {
      if (isLogged) {
        msgeng = lang.entxt("INVALID_CATCTL", this.targetAdmin + Constants.FILE_SEP);
        msgloc = lang.txt("INVALID_CATCTL", this.targetAdmin + Constants.FILE_SEP);
        this.logger.error(msgeng, msgloc);
        // Same code#message form as the other stage errors, here with ERROR1411.
        msgdis = Constants.ERROR1411 + "#" + msgloc;
        throw new AutoUpgException(msgdis);
      } else {
        retStat = 1;
      }
    }
    return retStat;
  }

  /**
   * Attempts to construct a catctl summary report of upgrade times of the upgrade modes
   * if perl is used.
   */
  private void finishCatctlWork(long startTime) {
    long endTime = System.currentTimeMillis();
    // Integer division truncates, e.g. 125400 ms becomes 125 seconds.
    long durationInSec = ((endTime - startTime) / 1000);
    File file;
    File catctlSumRpt;
    String msgeng = "";
    String callIt = "";
    // A CDB asks for the root container's catctl log name; a non-CDB passes null.
    String conName = this.upgCfg.isCdb() ? "CDB$ROOT" : null;
    String catctlLogFile = this.dbUpgUtils.getCatctlLogFile(conName, this.dbName.toLowerCase(), false, this.formattedDate);
    String baseName = this.upgDir + Constants.FILE_SEP + "upg_summary";
    String upgSumLog = baseName + "_report.log";
    String upgSumPerl = baseName + "_report.pl";
    String oracleperl = this.targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin"
                        + Constants.FILE_SEP + "perl";
    String logFile;
    String reportName;
    String ROUTINE = "catctlInsertSummaryRpt";
    String LINETAG = "------------------------------------------------------";
    String DECENDINGORDER = "Upgrade Times Sorted In Descending Order";
    String TOTALUPGTIME = "Total Upgrade Time: ";
    String DISPLAYTAG = "Grand Total Upgrade Time:    [";
    String COMMA = ",";
    String SPACES4 = "    ";
    // Passed as the CDB flag argument of the generated Perl call: 1 for a CDB, 0 otherwise.
    long cdbValue = this.upgCfg.isCdb() ? 1 : 0;

    this.logger.info(this.STARTMSG);
    // The paths go into double-quoted Perl strings, where a lone backslash starts an escape, so
    // each separator is doubled. replaceAll reads both arguments as regex and replacement syntax,
    // hence the doubled separators in the pattern too.
    if (Constants.IS_WINDOWS) {
      final String SINGLE_FILE_SEP = Constants.FILE_SEP + Constants.FILE_SEP;
      final String DOUBLE_FILE_SEP = SINGLE_FILE_SEP + SINGLE_FILE_SEP;
      final String tmplogFile = this.upgDir + Constants.FILE_SEP + "catupgrd"
                                + catctlLogFile + "0.log";
      logFile = tmplogFile.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
      reportName = this.catctlSumRpt.replaceAll(SINGLE_FILE_SEP, DOUBLE_FILE_SEP);
    } else {
      // The first catupgrd log for this run: upgDir/catupgrd<name>0.log.
      logFile = this.upgDir + Constants.FILE_SEP + "catupgrd" + catctlLogFile + "0.log";
      reportName = this.catctlSumRpt;
    }

    //catctl.pm is needed for summary report.
    try {
      // With false a missing catctl.pm returns 1, and then no report is built at all.
      int retStat = checkCatctlVersion(false);
      if (retStat == 1) {
        return;
      }
    } catch (AutoUpgException e) {
      msgeng = lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
      this.logger.info(msgeng);
    }

    ContextValues upgSumData = ContextValues.dbupgrade_summary_data;
    // Durations add up across runs of this stage, e.g. a stored 3600 plus 125 now gives 3725. That
    // total is saved back and written into the script.
    Optional<String> storedDuration = getJobContext(upgSumData);
    if (storedDuration.isPresent())
      durationInSec += Long.parseLong(storedDuration.get());
    addJobContext(upgSumData, Long.toString(durationInSec));

    // Generate the perl script that calls catctlInsertSummaryRpt
    try (FileWriter fw = new FileWriter(upgSumPerl);
         BufferedWriter bw = new BufferedWriter(fw)) {

      // Opening the writer truncates upg_summary_report.pl, so each run produces a fresh script.
      bw.write("use strict;" + Constants.NEW_LINE);
      bw.write("use warnings;" + Constants.NEW_LINE);
      bw.write("use English;" + Constants.NEW_LINE);
      // The catctl module is found through the -I target admin directory given when the script is
      // run below.
      bw.write("use catctl qw(catctlInsertSummaryRpt);" + Constants.NEW_LINE);
      bw.write(Constants.NEW_LINE);

      // Builds one call whose arguments are, in order, the log file, report file, line tag, CDB
      // flag, total label, duration and grand-total label. For example, a non-CDB with 3725
      // seconds ends up with ..., 0, "Total Upgrade Time: ", 3725, "Grand Total Upgrade Time:
      // [".
      callIt = new StringBuilder()
          .append(ROUTINE)
          .append("(").append(Constants.NEW_LINE)
          .append(SPACES4)
          .append("\"").append(logFile).append("\"")
          .append(COMMA).append(Constants.NEW_LINE)
          .append(SPACES4)
          .append("\"").append(reportName).append("\"")
          .append(COMMA).append(Constants.NEW_LINE)
          .append(SPACES4)
          .append("\"").append(LINETAG).append("\"")
          .append(COMMA).append(Constants.NEW_LINE)
          .append(SPACES4)
          .append(cdbValue)
          .append(COMMA).append(Constants.NEW_LINE)
          .append(SPACES4)
          .append("\"").append(TOTALUPGTIME).append("\"")
          .append(COMMA).append(Constants.NEW_LINE)
          .append(SPACES4)
          .append(durationInSec)
          .append(COMMA).append(Constants.NEW_LINE)
          .append(SPACES4)
          .append("\"").append(DISPLAYTAG).append("\"")
          .append(Constants.NEW_LINE)
          .append(SPACES4)
          .append(");")
          .append(Constants.NEW_LINE)
        .toString();
      bw.write(callIt);
    } catch (IOException e) {
      // A failed write is only a warning; the method still goes on to the merge and the Perl run.
      msgeng = lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
      this.logger.warn(msgeng);
    }

    //Merge the previous summary report with the current one
    //and write the result back into catctlSumRpt
    file = new File(this.catctlPrevSumRpt);
    // The merge needs both the copy made by initGlobals and the report from this run.
    if (file != null && file.exists()) {
      catctlSumRpt = new File(this.catctlSumRpt);
      if (catctlSumRpt != null && catctlSumRpt.exists()) {
        try {
          List<String> catctlSumRptAry = this.utilities.autoReadFileToAry(this.catctlSumRpt);
          List<String> catctlPrevSumRptAry = this.utilities.autoReadFileToAry(this.catctlPrevSumRpt);
          // Starts at the end of the list so trailing lines can be removed walking backwards.
          ListIterator<String> li = catctlPrevSumRptAry.listIterator(catctlPrevSumRptAry.size());

          // Remove previous line(s) which contain 'Total Upgrade Time'
          // or 'Grand Total Upgrade Time'
          while (li.hasPrevious()) {
            // Drops consecutive trailing total lines and stops at the first line that has neither
            // tag.
            String line = li.previous();
            if (line.contains(DISPLAYTAG)) {
              li.remove();
            } else if (line.contains(TOTALUPGTIME)) {
              li.remove();
            } else {
              break;
            }
          }
          // Remove previous line(s) which contain 'Upgrade Times Sorted In Descending Order'
          while (li.hasPrevious()) {
            // Keeps walking back to the nearest descending-order header, removes only that line
            // and keeps the lines in between. For example, [..., header, x, total, grand] becomes
            // [..., x].
            String line = li.previous();
            if (line.contains(DECENDINGORDER)) {
              li.remove();
              break;
            }
          }
          // The current report follows the trimmed previous one, and the combined list replaces
          // upg_summary.log.
          catctlPrevSumRptAry.addAll(catctlSumRptAry);
          catctlSumRpt.delete();
          this.utilities.autoWriteAryToFile(catctlPrevSumRptAry, this.catctlSumRpt);
        } catch (UpgException e) {
          msgeng = lang.entxt("APPEND_SUMMARY_REPORT_FAILED", e.getMessage());
          this.logger.warn(msgeng);
        }
      }
    }

    // Run the generated summary script with the target home's perl
    List<String> runCommand = new ArrayList<>();
    // Runs perl -I <target admin> upg_summary_report.pl with the target home's perl and sends its
    // output to upg_summary_report.log. The result of doCmds is not checked.
    runCommand.add(oracleperl);
    runCommand.add("-I");
    runCommand.add(this.targetAdmin);
    runCommand.add(upgSumPerl);
    this.executeProcess.doCmds(runCommand, null, upgSumLog);

    this.logger.info(this.STOPMSG);
  }

  /**
   * Opens the database in upgrade mode if needed and runs the upgrade threads.
   *
   * @return info, warn, error severity values
   */
  private int upgradeDriver() throws AutoUpgException {
    int retStat;
    String msgloc = "";
    String msgeng = "";
    String msgdis = "";

    this.logger.info(this.STARTMSG);
    updateDetails(lang.txt("DBOPEN_UPGRADE", this.dbName));

    // No open is attempted when the plugin-before-upgrade option is set or the database is already
    // open in upgrade mode; an instance open otherwise is restarted so, or catctl refuses it.
    if (this.upgCfg.getWorkOption().pluginBeforeUpgrade() || database.isDBOpenedUpgrade(false)) {
      this.logger.info(lang.entxt("DBOPEN_UPGRADE_OKAY", this.dbName));
    } else {
      // A failed open uses ERROR1401 and throws even when an abort was requested.
      retStat = database.dbOpenForUpgradeRootOnly(this.duringUpgradePfile);
      if (retStat != 0) {
        msgeng = lang.entxt("DBOPEN_UPGRADE_MODE_FAILED", this.dbName);
        msgloc = lang.txt("DBOPEN_UPGRADE_MODE_FAILED", this.dbName);
        this.logger.error(msgeng, msgloc);
        msgdis = Constants.ERROR1401 + "#" + msgloc;
        throw new AutoUpgException(msgdis);
      }
    }
    // Marks this SID's job as in the DBUPGRADE stage before the threads start.
    manageStatus.getManageProgress().getProgress().getJob(upgCfg.getSID())
        .setCurrentStage(Stage.DBUPGRADE.name());

    // Assigned before the run, so finishCatctlWork still runs when the threads fail. The threads
    // share this class's process runner, timestamp and queue.
    this.dbUpgThreads = new DbUpgThreads(this.upgCfg,
                                         this.logger,
                                         getJob().getJobId(),
                                         this.executeProcess,
                                         this.formattedDate,
                                         this.todaysDate,
                                         this.isFirstExecution,
                                         queue);

    // A non-zero return and an exception both map to ERROR1400; only the exception case appends
    // its message.
    try {
      retStat = this.dbUpgThreads.upgradeDriver();
      if (retStat != 0) {
        msgloc = lang.txt("UPGRADE_FAILED", this.dbName);
        msgdis = Constants.ERROR1400 + "#" + msgloc;
      }
    } catch (final AutoUpgException e) {
      retStat = 1;
      msgloc = lang.txt("UPGRADE_FAILED", this.dbName);
      msgdis = Constants.ERROR1400 + "#" + msgloc + " " + e.getMessage();
    }
    if (retStat != 0) {
      msgeng = lang.entxt("UPGRADE_FAILED", this.dbName);
      this.logger.error(msgeng, msgloc);
      // After an abort the failure is logged and the code returned instead of thrown.
      if (!this.abortUpgrade) {
        throw new AutoUpgException(msgdis);
      }
    } else {
      msgeng = lang.entxt("UPGRADE_SUCCESS", this.dbName);
      msgloc = lang.txt("UPGRADE_SUCCESS", this.dbName);
      this.logger.info(msgeng, msgloc);
    }

    this.logger.info(this.STOPMSG);
    return retStat;
  }

  /**
   * initializes class global variables
   */
  private void initGlobals() {
    String msg = "";
    File file = null;

    this.logger.info(this.STARTMSG);
    this.logger.info(this.BEGINMSG + lang.entxt("CONFIG"));

    // Each directory comes from the job configuration by its Directories name.
    this.upgDir = this.upgCfg.path(Directories.DBUPGRADE_DIR.name());
    this.statusDir = this.upgCfg.path(Directories.STATUS_DIR.name());
    this.jobDir = this.upgCfg.path(Directories.JOB_DIRECTORY.name());
    // The log names contain a * wildcard: they are display patterns for status messages, not real
    // file paths.
    this.dispUpgradeLog = this.upgDir + Constants.FILE_SEP + "autoupgrade"
        + this.formattedDate + "*.log";
    this.dispCatctlLog = this.upgDir + Constants.FILE_SEP + "catupgrd" + this.formattedDate
        + "*.log";
    this.dispUserLog = this.jobDir + Constants.FILE_SEP + "autoupgrade_" +
        getJob().getLogExtension() + "_user.log";
    // Removed below if it already exists, so the new run does not start with an abort file already
    // in place.
    this.catctlAbortFile = this.upgDir + Constants.FILE_SEP + "catctl_abort.txt";
    this.targetAdmin = this.targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";

    this.beforeUpgradePfile = PFileLocation.getBeforePFileLocation(this.upgCfg);

    this.duringUpgradePfile = PFileLocation.getDuringPFileLocation(this.upgCfg);

    this.afterUpgradePfile = PFileLocation.getAfterPFileLocation(this.upgCfg);

    this.catctlpm = this.targetAdmin + Constants.FILE_SEP + "catctl.pm";

    // In UPGRADE deploy mode the during-upgrade pfile becomes a catctl.ora file with the
    // DURING_UPGRADE prefix in the upgrade directory, replacing the PFileLocation result.
    if (this.settings.getDepMode().equals(DeployMode.UPGRADE)) {
      this.duringUpgradePfile = this.upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP +
          PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
      this.afterUpgradePfile = this.upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP +
          PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora";
    }

    file = new File(this.catctlAbortFile);
    if (file.exists()) {
      file.delete();
    }

    // See catctlInsertSummaryRpt in catctl.pm
    this.catctlSumRpt = this.upgDir + Constants.FILE_SEP + "upg_summary.log";
    this.catctlPrevSumRpt = this.upgDir + Constants.FILE_SEP + "upg_summary_prev.log";

    // Saving this copy first lets finishCatctlWork merge the earlier report with the new one. If
    // the copy fails, the merge is simply skipped later.
    file = new File(this.catctlSumRpt);
    if (file.exists()) {
      try {
        this.utilities.autoCopyFile(this.catctlSumRpt, this.catctlPrevSumRpt);
      } catch (final UpgException e) {
        this.logger.info(lang.entxt("COPY_FILE_FAILED_M1",
                this.catctlSumRpt,
                this.catctlPrevSumRpt, e.getMessage()));
      }
    }

    // Both must exist before upgradeStartUp, since the shutdown hook captures this Database and
    // the summary run uses this process runner.
    this.executeProcess = new ExecuteProcess(ExecutionEnv.getTargetEnv(this.upgCfg),
            this.logger);
    this.database = Database.useTarget(this.logger, this.upgCfg, getJob().getStageName());

    String pdbs = "";
    // Only a CDB lists its PDBs, comma-joined on one line, e.g. A and B give "A,B".
    if (this.upgCfg.isCdb()) {
      pdbs = lang.entxt("PDBS");
      int i = 0;
      for (String pdb : upgCfg.getPdbNamesList(Stage.DBUPGRADE)) {
        if (i++ > 0) {
          pdbs += ",";
        }
        pdbs += pdb;
      }
      pdbs += Constants.NEW_LINE;
    }

    // Logs the resolved configuration once, with one labelled line per value.
    msg = Constants.NEW_LINE + lang.entxt("DBNAME") + this.dbName + Constants.NEW_LINE
        + lang.entxt("SID") + this.sid + Constants.NEW_LINE
        + pdbs
        + lang.entxt("SRCHOME") + this.sourceHome + Constants.NEW_LINE
        + lang.entxt("TGTHOME") + this.targetHome + Constants.NEW_LINE
        + lang.entxt("LOGDIR") + this.logDir + Constants.NEW_LINE
        + lang.entxt("NODE") + this.upgradeNode + Constants.NEW_LINE
        + lang.entxt("LOGFILE") + this.dispUpgradeLog + Constants.NEW_LINE;
    this.logger.info(msg);

    this.logger.info(this.ENDMSG + lang.entxt("CONFIG"));
    this.logger.info(this.STOPMSG);
  }
}
