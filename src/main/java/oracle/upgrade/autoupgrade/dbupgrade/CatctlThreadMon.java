/*
 * Watches a running catctl database upgrade from a separate thread and turns what it finds in
 * sys.registry$upg_resume and v$session into completion percentages, log lines and status-file
 * updates. The constructor only derives paths, display names and a dated phase query from the
 * configuration; the caller then starts the thread returned by getCatctlThreadMonitor. Its run
 * method registers on the shared queue and opens SQL access to the target home. It then runs a
 * phase loop limited by counted duration, followed by an unlimited loop that also watches session
 * command totals, and finally reports completion. Both loops share the execute flag and the phase
 * counters, and end when stopExecuting clears the flag, the abort file appears or the thread is
 * interrupted.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.autoupgrade.utils.pojos.UpgradePercentage;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageProgress;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

public final class CatctlThreadMon extends BackBone {

        private final Language lang = Language.getInstance();
        private final Settings settings = Settings.getInstance();
        /**
         * Cleared by stopExecuting, by the abort-file check or by an interrupt; each wait step and
         * both monitoring loops test it, so clearing it winds the thread down at the next check.
         */
        private volatile boolean execute = true;
        /**
         * Stays 0 unless stopExecuting records a value (1 when the abort file is found); run hands
         * it to the final report, where non-zero selects the failure text and suppresses the
         * English log line.
         */
        private volatile int completionStatus = 0;
        private final String dbName;
        private final String dbNamDsp;
        private final File autoUpgradeLogFile;
        private final String logDir;
        private final String statusDir;
        private final String tmpDir;
        private final String upgDir;
        /**
         * Marker path polled every five seconds by sleepTime; once the file exists monitoring
         * stops with status 1.
         */
        private final String catctlAbortFile;
        private final String targetHome;
        private final String sid;
        private final ManageProgress manageProgress;
        private final File resumeFile;
        private final CatctlThreadMonitor catctlThreadMonitor;
        private final boolean isCdb;

        /**
         * The pattern matches the Oracle mask YYYY-MM-DD HH24:MI:SS used in phaseQuery, so
         * TO_TIMESTAMP can read the formatted date back.
         */
        private final SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
        private final String phaseDate;
        /**
         * Highest phase of the running instance version started after todaysDate; DECODE turns "no
         * rows" into 0.
         */
        private final String phaseQuery;

        /**
         * Fraction for the final report; 1.0 formats as 100%, which selects the success text
         * unless a failure status was recorded.
         */
        private static final double ALL_DONE = 1.000D;
        private final String UPGRADE_RUNNING = lang
                        .txt("UPGRADE_RUNNING");

        private final String STARTMSG = lang.entxt("START");
        private final String STOPMSG = lang.entxt("STOP");
        private final String BEGINMSG = lang.entxt("BEGIN");
        private final String ENDMSG = lang.entxt("END");
        /**
         * Lowest phase of the current version that had errors, or that started and ended at the
         * same instant with errorcnt -1; DECODE maps no match to -1 so getCurrentPhaseNo can tell
         * "nothing to resume" apart from a real phase.
         */
        private final String QUERYRESUMEPHASE = "SELECT TRIM(DECODE(MIN(PHASENO),null,-1,MIN(PHASENO))) FROM sys.registry$upg_resume WHERE (errorcnt>0 AND version=(select version from v$instance)) OR (version=(select version from sys.v$instance) AND (starttime=endtime) AND errorcnt=-1);";
        /**
         * Highest phase of the current version recorded with errorcnt 0; again -1 when no row
         * matches.
         */
        private static final String QUERYRESUMECOMPLETED = "SELECT TRIM(DECODE(MAX(PHASENO),null,-1,MAX(PHASENO))) FROM sys.registry$upg_resume WHERE (errorcnt=0 AND version=(select version from sys.v$instance)) OR (version=(select version from sys.v$instance) AND (starttime=endtime) and errorcnt=0);";
        private static final String QUERYCURRENTPHASE = "SELECT TRIM(DECODE(MAX(phaseno),null,0,MAX(phaseno))) "
                        + "FROM sys.registry$upg_resume WHERE version=(select version from sys.v$instance) AND STARTTIME > ";
        /**
         * Shared across polls of both loops: the currentPhase of one poll becomes prevPhase of the
         * next, so progress means a change between consecutive polls.
         */
        private long prevPhase = 0;
        private long currentPhase = 0;
        private String autoUpgradeLog;
        /**
         * Both initial values are replaced by setDurationTimer and setWakeupTimer before either
         * loop reads them; from then on they hold milliseconds.
         */
        private long durationTimer = 180L;
        private long wakeUpTimer = 3L;
        /**
         * Created in run; sqlCommands gets its one v$session query in upgradeHungProgress, and
         * progressAry collects one flag per pass of that loop until checkProgress summarizes them.
         */
        private ArrayList<String> sqlCommands = null;
        private ArrayList<Boolean> progressAry = null;
        /**
         * Null until run binds them to the target home; both loops depend on them, so they must be
         * set before doUpgradeMonitor.
         */
        private ExecuteSql executeSql = null;
        private Database database = null;

        private final UpgradeConfig upgCfg;
        private final UpgLogger logger;
        private final String containerName;
        /**
         * Denominator of the completion fraction, and the phase reported when only completed-phase
         * rows exist.
         */
        private final long maxNoOfPhases;
        private final ManageStatus manageStatus;
        private final Date todaysDate;
        /**
         * Receives "monitor@" plus this thread's id once, when the thread starts.
         */
        private final BlockingQueue<String> queue;

        private TableBuilder<UpgradePercentage> tableBuilder;
        private List<UpgradePercentage> upgradePercentages;
        /**
         * Looked up with the configured database name as given; each list has one row per
         * container, and displayCompletionPercentage rewrites this container's row and renders the
         * whole list.
         */
        private ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable;

        /**
         * Stores and derives values only; no database access or thread start happens here.
         */
        CatctlThreadMon(final UpgradeConfig upgCfg, final String catctlLogFile,
                        final File resumeFile, final UpgLogger logger,
                        final String containerName, final Utilities utilities,
                        final long maxNoOfPhases, final ManageStatus manageStatus,
                        final Date todaysDate, final BlockingQueue<String> queue,
                        final TableBuilder<UpgradePercentage> tableBuilder,
                        final List<UpgradePercentage> upgradePercentages,
                        final ConcurrentHashMap<String, List<UpgradePercentage>> percentagesTable,
                        final int jobId) {
                super();
                setJobId(jobId);
                this.upgCfg = upgCfg;
                this.logger = logger;
                this.targetHome = upgCfg.getTargetHome();
                this.sid = upgCfg.getSID();
                this.isCdb = upgCfg.isCdb();
                this.logDir = upgCfg.getLogDir();
                this.statusDir = upgCfg.path(Directories.STATUS_DIR.name());
                // Lower-cased, so the display name and non-CDB row matching use lower case, while
                // percentagesTable is still looked up with the unmodified getDbName().
                this.dbName = upgCfg.getDbName().toLowerCase();
                this.upgDir = upgCfg.path(Directories.DBUPGRADE_DIR.name());
                this.tmpDir = upgCfg.path(Directories.TEMP_DIR.name());
                this.containerName = containerName;
                this.maxNoOfPhases = maxNoOfPhases;
                this.manageStatus = manageStatus;
                this.todaysDate = todaysDate;
                this.manageProgress = this.manageStatus.getManageProgress();
                this.catctlAbortFile = this.upgDir + Constants.FILE_SEP
                                + "catctl_abort.txt";
                this.queue = queue;
                // E.g. database prod with container PDB1 gives prod-pdb1; without a container the
                // display name is just the database name.
                this.dbNamDsp = this.containerName != null ? this.dbName + "-"
                                + this.containerName.toLowerCase() : this.dbName;

                // For a catctlLogFile suffix S this is upgDir/autoupgradeS.log; the first loop
                // counts time only while this file exists.
                this.autoUpgradeLog = this.upgDir + Constants.FILE_SEP
                                + "autoupgrade" + catctlLogFile + ".log";

                this.autoUpgradeLogFile = new File(this.autoUpgradeLog);
                this.resumeFile = resumeFile;
                this.tableBuilder = tableBuilder;
                this.upgradePercentages = upgradePercentages;
                this.percentagesTable = percentagesTable;
                // Formatted once, so every phase poll compares STARTTIME against the same instant
                // and ignores phases started earlier.
                this.phaseDate = formatter.format(this.todaysDate);
                this.phaseQuery = new StringBuilder()
                                .append("SELECT TRIM(DECODE(MAX(phaseno),null,0,MAX(phaseno))) ")
                                .append("FROM sys.registry$upg_resume WHERE version=(select version from sys.v$instance) AND STARTTIME > TO_TIMESTAMP('")
                                .append(phaseDate).append("'").append(", ").append("'")
                                .append("YYYY-MM-DD HH24:MI:SS").append("'").append(");").toString();
                // Created but not started; the caller starts it through getCatctlThreadMonitor.
                this.catctlThreadMonitor = new CatctlThreadMonitor();
        }

        /**
         * Returned as a plain Thread; starting it begins monitoring and stopExecuting ends it.
         */
        final Thread getCatctlThreadMonitor() {
                return this.catctlThreadMonitor;
        }

        /**
         * Called from other threads, which is why both fields are volatile. The status is set
         * before execute is cleared, which ends both monitoring loops at their next check, so a
         * non-zero status makes the final report show the failure text.
         */
        final void stopExecuting(final int status) {
                this.completionStatus = status;
                this.execute = false;
        }

        /**
         * Inner thread, so its loops read and write the enclosing monitor's fields directly,
         * including the volatile flags set by other threads.
         */
        private final class CatctlThreadMonitor extends Thread {

                @Override
                public void run() {
                        final double completed = ALL_DONE;
                        String msgeng = "";
                        String msgloc = "";

                        logger.info(STARTMSG);
                        // E.g. monitor_prod-pdb1 for the display name above.
                        Thread.currentThread().setName("monitor_" + dbNamDsp);
                        try {
                                // An interrupt during put is logged and the interrupt flag
                                // restored, so the first Thread.sleep in sleepTime throws at once,
                                // clears execute and both loops exit almost immediately; the final
                                // report below still runs.
                                queue.put("monitor@" + Thread.currentThread().getId());
                        }
                        catch (final InterruptedException e) {
                                Thread.currentThread().interrupt();
                                msgeng = lang.entxt("UPGRADE_INTERRUPT_EXCEPTION",
                                                dbNamDsp);
                                msgloc = lang.txt("UPGRADE_INTERRUPT_EXCEPTION",
                                                dbNamDsp);
                                logger.error(msgeng, e, msgloc);
                        }

                        executeSql = ExecuteSql.execFromTarget(logger, upgCfg);
                        database = Database.useTarget(logger, upgCfg, getJob()
                                        .getStageName());
                        sqlCommands = new ArrayList<String>();
                        progressAry = new ArrayList<Boolean>();
                        doUpgradeMonitor();
                        // The final report always passes 1.0; completionStatus alone decides
                        // whether this container's row reads failed or succeeded.
                        displayCompletionPercentage(completed, true,
                                        "COMPLETION_PERCENTAGE", completionStatus);
                        logger.info(STOPMSG);

                }

                /**
                 * Waits up to wakupTimer milliseconds in five-second steps and returns the time
                 * actually waited, so callers count only real waiting. 60000 gives twelve steps;
                 * anything from 1 to 5000 gives one step; 7000 rounds up to two steps; 0 returns
                 * at once.
                 */
                private long sleepTime(long wakupTimer) {
                        long currentWait = 0;
                        final File file = new File(catctlAbortFile);
                        while ((currentWait < wakupTimer) && execute) {
                                try {
                                        Thread.sleep(5 * 1000L);
                                        currentWait += 5 * 1000L;
                                        // Checked after every step, so the abort file stops
                                        // monitoring within about five seconds of appearing.
                                        if (file.exists()) {
                                                stopExecuting(1);
                                        }
                                }
                                catch (final InterruptedException e) {
                                        // execute is cleared and the interrupt flag restored, so
                                        // later sleeps also fail at once and no loop keeps
                                        // running.
                                        execute = false;
                                        Thread.currentThread().interrupt();
                                        break;
                                }
                        }
                        return currentWait;
                }

                // If phase changes mark as progress
                private long updatePhase(long prevPhase) {
                        // Example: phase 50 of 108 gives completed 0.463, remaining 53.7% with one
                        // decimal in an English locale, and a stored integer percentage of 46
                        // after adding 0.5 and truncating.
                        boolean isProgress = false;
                        final NumberFormat percentFormat = NumberFormat
                                        .getPercentInstance();
                        percentFormat.setMaximumFractionDigits(1);
                        final long currentPhase = getCurrentPhaseNo(prevPhase);
                        double completed;
                        if (currentPhase != prevPhase) {
                                isProgress = true;
                        }
                        // Phases beyond the expected count show as 99%; only a phase exactly equal
                        // to maxNoOfPhases yields 1.0 and thus "100%".
                        if (currentPhase > maxNoOfPhases) {
                                completed = 0.99;
                        }
                        else {
                                completed = ((double) currentPhase / (double) maxNoOfPhases);
                        }
                        // Status 0 here, so interim reports never show the failure text.
                        displayCompletionPercentage(completed, isProgress,
                                        "COMPLETION_PERCENTAGE", 0);
                        final double remaining = 1 - completed;
                        final String leftToDo = percentFormat.format(remaining);
                        manageProgress.updateUpgradeStatus(statusDir, sid,
                                        containerName, UPGRADE_RUNNING,
                                        isProgress ? lang.txt("YES") : lang
                                                        .txt("NO"), (int) (completed * 100 + 0.5),
                                        leftToDo, lang.txt("PHASE_NO", currentPhase,
                                                        Long.toString(maxNoOfPhases)), logger);
                        return currentPhase;
                }

                /**
                 * Runs the two stages in order: the duration-limited phase loop, then the loop
                 * that also watches session commands and returns only once execute is cleared. The
                 * timers must be set first because both loops read them. The result is the summed
                 * waiting of both stages.
                 */
                private long doUpgradeMonitor() {
                        long grandTotalTime = 0;

                        logger.info(BEGINMSG + lang.entxt("MONITOR_THREAD"));
                        setDurationTimer();
                        setWakeupTimer();
                        logger.info(lang.entxt("UPGRADE_MONITOR_VALUES",
                                        settings.sysParam(SysParameter.DB_UPGRADE_DURATION_TIMER),
                                        settings.sysParam(SysParameter.DB_UPGRADE_WAKEUP_TIMER)));

                        grandTotalTime = upgradeProgress();
                        grandTotalTime += upgradeHungProgress();

                        logger.info(ENDMSG + lang.entxt("MONITOR_THREAD"));
                        return grandTotalTime;
                }

                /**
                 * Polls the phase once through updatePhase and shifts the shared counters; a
                 * change creates the resume marker file and calls pulse. A failed create is logged
                 * at info level and monitoring goes on.
                 */
                private boolean isUpgradeProgress() {
                        boolean isProgress = false;
                        prevPhase = currentPhase;
                        currentPhase = updatePhase(prevPhase);
                        if (prevPhase != currentPhase) {
                                isProgress = true;
                                try {
                                        // createNewFile leaves an existing file untouched, so
                                        // later phase changes only repeat a harmless call.
                                        resumeFile.createNewFile();
                                }
                                catch (IOException e) {
                                        logger.info(lang.entxt("CREATE_FILE_FAILED",
                                                        resumeFile.toString(), e.getMessage()));
                                }
                                pulse();
                        }
                        return isProgress;
                }

                /**
                 * Stage one. Time counts only while the autoupgrade log exists and the database or
                 * container is open; otherwise one uncounted five-second step passes, so the limit
                 * can be reached well after wall-clock duration. E.g. settings of 180 and 3
                 * minutes allow about 60 counted polls.
                 */
                private long upgradeProgress() {
                        long totalTimer = 0;
                        long totalTime = 0L;
                        String msgeng;
                        String msgloc;
                        boolean isProgress = false;
                        /*
                         * Started monitoring now see if progress has been made by checking
                         * the upg_resume table
                         */
                        while ((totalTimer < durationTimer) && execute) {
                                if (autoUpgradeLogFile.exists()
                                                && database.isDBOpened(containerName, false)) {
                                        isProgress = isUpgradeProgress();
                                        totalTime = sleepTime(wakeUpTimer);
                                        totalTimer += totalTime;
                                }
                                else {
                                        sleepTime(5 * 1000L);
                                }
                        }
                        // Still executing means the duration ran out rather than monitoring being
                        // stopped; this is only reported, and stage two takes over with no time
                        // limit.
                        if (execute) {
                                msgeng = lang.entxt("UPGRADE_DURATION_TIMER_EXCEEDED",
                                                dbNamDsp);
                                msgloc = lang.txt("UPGRADE_DURATION_TIMER_EXCEEDED",
                                                dbNamDsp);
                                logger.info(msgeng, msgloc);
                                updateDetails(msgloc);
                        }
                        return totalTimer;
                }

                /**
                 * Stage two, running until execute is cleared. Each pass first checks for a phase
                 * change; only when the phase is unchanged is the sum of v$session.command read,
                 * and any change from the previous sum counts as progress. Passes with the
                 * database closed wait one five-second step and add nothing to the timers or
                 * progressAry.
                 */
                private long upgradeHungProgress() {
                        boolean isProgress = false;
                        String prevCmdsInProgress = "0";
                        String cmdsInProgress = "0";
                        long totalTime = 0L;
                        long totalTimer = 0;
                        long grandTotalTime = 0;
                        // Added once per call, so the list holds exactly this query while the loop
                        // runs.
                        sqlCommands.add("select (trim(sum(command))) from sys.v$session;");
                        while (execute) {
                                if (!database.isDBOpened(containerName, false)) {
                                        sleepTime(5 * 1000L);
                                        continue;
                                }
                                isProgress = isUpgradeProgress();
                                if (!isProgress
                                                && database.isDBOpened(containerName, false)) {
                                        // Sums are compared as strings; the first comparison is
                                        // against the initial "0", so a non-zero first sum counts
                                        // as progress.
                                        prevCmdsInProgress = cmdsInProgress;
                                        cmdsInProgress = executeSql.doSqlCmds(
                                                        sqlCommands, containerName, null,
                                                        Boolean.valueOf(true));
                                        if (!cmdsInProgress.equals(prevCmdsInProgress)) {
                                                isProgress = true;
                                                pulse();
                                        }
                                        displaySqlStatmentCount(prevCmdsInProgress,
                                                        cmdsInProgress, isProgress);
                                }
                                progressAry.add(Boolean.valueOf(isProgress));
                                // Every 15 minutes of counted waits (900,000 ms) the flags are
                                // summarized and reset. The check runs before this pass's wait is
                                // added, so with a one-minute wake-up it fires on the 17th pass,
                                // covering 17 flags.
                                if (totalTimer > 1000L * 60L * 15) {
                                        checkProgress(progressAry, UPGRADE_RUNNING);
                                        totalTimer = 0;
                                        progressAry.clear();
                                }
                                totalTime = sleepTime(wakeUpTimer);
                                totalTimer += totalTime;
                                // Unlike totalTimer, grandTotalTime is never reset, so it holds
                                // the whole stage's waiting.
                                grandTotalTime += totalTime;
                        }

                        return grandTotalTime;
                }

                /**
                 * Formats completed as a whole percentage, e.g. 0.463 as "46%", updates this
                 * container's row in percentagesTable and publishes the rendered table. A CDB row
                 * is matched by container name, a non-CDB row by the lower-cased dbName, ignoring
                 * case.
                 */
                private String displayCompletionPercentage(double completed,
                                boolean isProgress, String msg, int status) {
                        final NumberFormat percentFormat = NumberFormat
                                        .getPercentInstance();
                        percentFormat.setMaximumFractionDigits(0);
                        final String result = percentFormat
                                        .format(Double.valueOf(completed));
                        String msgeng = "";
                        String msgloc = "";
                        String tableString = "";
                        String conName = "";
                        if (upgCfg.isCdb()) {
                                conName = containerName;
                        }
                        else {
                                conName = dbName;
                        }
                        for (UpgradePercentage upgradePercentage : percentagesTable
                                        .get(upgCfg.getDbName())) {
                                if (upgradePercentage.getConName().equalsIgnoreCase(conName)) {
                                        // Precedence: a non-zero status gives the failure text;
                                        // otherwise exactly "100%" gives success; otherwise the
                                        // progress message goes to updateMessage and the log, and
                                        // the row shows the completed percentage.
                                        if (status != 0) {
                                                msgloc = lang.txt("UPGRADE_FAILED",
                                                                dbNamDsp);
                                        }
                                        else if (result.equals("100%")) {
                                                msgloc = lang.txt("UPGRADE_SUCCESS",
                                                                dbNamDsp);
                                        }
                                        else {
                                                // For a CDB the message names the container; for a
                                                // non-CDB that slot is an empty string.
                                                if (upgCfg.isCdb()) {
                                                        msgloc = lang
                                                                        .txt("UPGRADE_LSJ_MSG",
                                                                                        result, conName);
                                                        msgeng = lang
                                                                        .entxt("UPGRADE_LSJ_MSG",
                                                                                        result, conName);
                                                }
                                                else {
                                                        msgloc = lang.txt("UPGRADE_LSJ_MSG",
                                                                        result, "");
                                                        msgeng = lang.entxt(
                                                                        "UPGRADE_LSJ_MSG", result,
                                                                        "");
                                                }
                                                updateMessage(msgloc);

                                                logger.info(msgeng, msgloc);

                                                msgloc = lang.txt("UPGRADE_COMPLETED", result);
                                        }
                                        upgradePercentage.setPercentage(msgloc);
                                }
                        }

                        // Rendered after the row update, so the table already shows this call's
                        // text.
                        tableString += tableBuilder.createString(percentagesTable
                                        .get(upgCfg.getDbName()));
                        msgeng = lang.entxt(msg, lang.entxt("UPGRADE_RUNNING"),
                                        result, dbNamDsp, "", tableString);
                        msgloc = lang.txt(msg, lang.txt("UPGRADE_RUNNING"), result,
                                        dbNamDsp, "", tableString);
                        // Every continuation line of the multi-line message is indented by 17
                        // spaces.
                        updateDetails(msgloc.replaceAll("\n", "\n                 "));

                        // For a non-zero status the completion text still reaches updateDetails
                        // but not the info log.
                        if (status == 0) {
                                logger.info(msgeng);
                        }
                        return result;
                }

                /**
                 * Reports the previous and current command sums on one line by stripping newlines
                 * from both texts. The English text is always logged, the localized one reaches
                 * updateDetails only on progress, and the status file gets percentage 0 and no
                 * remaining value, since this path has no phase fraction.
                 */
                private void displaySqlStatmentCount(String prevCmdsInProgress,
                                String cmdsInProgress, boolean isProgress) {
                        String msgeng = lang.entxt("COMMANDS_IN_PROGRESS",
                                        prevCmdsInProgress, cmdsInProgress, dbNamDsp);
                        msgeng = msgeng.replaceAll(Constants.NEW_LINE, "");
                        String msgloc = lang.txt("COMMANDS_IN_PROGRESS",
                                        prevCmdsInProgress, cmdsInProgress, dbNamDsp);
                        msgloc = msgloc.replaceAll(Constants.NEW_LINE, "");
                        logger.info(msgeng);
                        if (isProgress) {
                                updateDetails(msgloc);
                        }
                        manageProgress.updateUpgradeStatus(statusDir, sid, containerName,
                                        UPGRADE_RUNNING,
                                        isProgress ? lang.txt("YES") : lang.txt("NO"), 0,
                                        null, msgloc, logger);
                }

                /**
                 * Summarizes one window of pass flags: a single true makes the whole window count
                 * as progressing and also calls pulse; an all-false window reports no progress.
                 * Either way the status file records msgName as the operation with percentage 0.
                 */
                private void checkProgress(ArrayList<Boolean> progressAry,
                                String msgName) {
                        boolean isProgress = false;
                        String msgeng = "";
                        String msgloc = "";
                        String msglocprogress = "";
                        String msglocoperation = msgName;

                        for (Boolean b : progressAry) {
                                if (b.booleanValue()) {
                                        isProgress = true;
                                        break;
                                }
                        }
                        if (isProgress) {
                                msgeng = lang.entxt("UPGRADE_IS_PROGRESSING", getJob()
                                                .getStageName(), dbNamDsp);
                                msgloc = lang.txt("UPGRADE_IS_PROGRESSING", getJob()
                                                .getStageName(), dbNamDsp);
                                logger.info(msgeng);
                                pulse();
                                updateDetails(msgloc);
                                msglocprogress = lang.txt("YES");
                        }
                        else {
                                msgeng = lang.entxt("UPGRADE_IS_NOT_PROGRESSING",
                                                getJob().getStageName(), dbNamDsp);
                                msgloc = lang.txt("UPGRADE_IS_NOT_PROGRESSING", getJob()
                                                .getStageName(), dbNamDsp);
                                logger.info(msgeng);
                                updateDetails(msgloc);
                                msglocprogress = lang.txt("NO");
                        }
                        manageProgress.updateUpgradeStatus(statusDir, sid, containerName,
                                        msglocoperation, msglocprogress, 0, null, msgloc,
                                        logger);
                }

                /**
                 * The setting is read as whole minutes and stored as milliseconds, e.g. 180
                 * becomes 10,800,000. A non-numeric value throws NumberFormatException out of run
                 * before either loop starts, so no final report is made.
                 */
                private void setDurationTimer() {
                        durationTimer = Integer.parseInt(settings
                                        .sysParam(SysParameter.DB_UPGRADE_DURATION_TIMER));
                        durationTimer = durationTimer * 1000L * 60L;
                }

                /**
                 * Same conversion for the poll interval: 3 minutes becomes 180,000 ms, which
                 * sleepTime waits as 36 five-second steps.
                 */
                private void setWakeupTimer() {
                        wakeUpTimer = Integer.parseInt(settings
                                        .sysParam(SysParameter.DB_UPGRADE_WAKEUP_TIMER));
                        wakeUpTimer = wakeUpTimer * 1000L * 60L;
                }

                /**
                 * Runs one query against this container and parses the single value it prints.
                 * Newlines are removed first, so output like "12\n" parses as 12 and "-1" stays
                 * -1; a null, empty or non-numeric result becomes 0, which getCurrentPhaseNo
                 * treats as "no phase yet".
                 */
                private long getCurrentPhaseQuery(String sqlQuery) {
                        String currentPhaseNo = "";
                        long returnPhaseNo = 0;

                        List<String> sqlQueries = new ArrayList<String>();
                        sqlQueries.add(sqlQuery);

                        currentPhaseNo = executeSql.doSqlCmds(sqlQueries, containerName,
                                        null, Boolean.valueOf(true));
                        if (currentPhaseNo != null && !currentPhaseNo.isEmpty()) {
                                currentPhaseNo = currentPhaseNo.replaceAll(
                                                Constants.NEW_LINE, "");
                        }
                        try {
                                returnPhaseNo = Long.parseLong(currentPhaseNo);
                        }
                        catch (NumberFormatException e) {
                                returnPhaseNo = 0;
                        }
                        return returnPhaseNo;
                }

                /**
                 * Sources are tried in order and a non-zero phaseQuery result wins outright.
                 * Otherwise a resumable phase is used; failing that, any error-free completed
                 * phase marks the run as done. E.g. phaseQuery 0, resume -1 and completed 40 give
                 * maxNoOfPhases, so updatePhase shows 100%.
                 */
                private long getCurrentPhaseNo(long prevPhase) {

                        long returnPhaseNo = prevPhase;

                        returnPhaseNo = getCurrentPhaseQuery(phaseQuery);
                        // If phase not returned check if it's trying to resume
                        if (returnPhaseNo == 0) {
                                returnPhaseNo = getCurrentPhaseQuery(QUERYRESUMEPHASE);
                                if (returnPhaseNo == -1) {
                                        returnPhaseNo = getCurrentPhaseQuery(QUERYRESUMECOMPLETED);
                                        if (returnPhaseNo != -1) {
                                                // Any completed phase counts as the whole run having
                                                // finished.
                                                returnPhaseNo = maxNoOfPhases;
                                        }
                                }
                                // With neither a resumable nor a completed phase, 0 is reported so
                                // this case shows 0% rather than a negative fraction.
                                if (returnPhaseNo == -1) {
                                        returnPhaseNo = 0;
                                }
                        }
                        return returnPhaseNo;
                }

        }

}
