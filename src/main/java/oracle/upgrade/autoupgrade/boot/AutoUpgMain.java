/*
 * Starts the program. run parses the arguments and readConfig fills the Settings singleton from
 * the config file. Then runJobs or restoreJobs takes over, each first calling startRun, which sets
 * the run logger and loads the jobs saved by earlier runs into jobsTable. runJobs gives every
 * database entry a new or resumed job, saves settings and jobs, runs one dispatcher thread per job
 * that could be set up, and waits for them, with a shutdown hook that stops them on shutdown.
 * restoreJobs runs one restorer thread per named saved job and reads their results from a shared
 * work queue.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.rollback.GrpRestorer;
import oracle.upgrade.autoupgrade.utils.schema.ContextStorage;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.TaskState;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The start of the program: java -jar backend.jar -config FILE -mode MODE. It reads the config
 * file, makes or picks up one job per database entry, runs one dispatcher per job on its own
 * thread, and prints a line per job at the end. It exits 0 only when every job FINISHED.
 * With -restore -jobs ID[,ID...] it restores saved jobs to their restore points instead.
 */
public final class AutoUpgMain {

    /**
     * Every job of the run, by job id.
     */
    public static Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();

    /**
     * Printed to stderr, with exit code 2, whenever the arguments match neither of these two
     * forms.
     */
    private static final String USAGE = "usage: java -jar backend.jar -config FILE -mode analyze|fixups|deploy|upgrade|postfixups"
            + System.lineSeparator() + "       java -jar backend.jar -config FILE -restore -jobs ID[,ID...]";
    /**
     * Keys that each non-global entry of the config file must have; readConfig throws with the
     * missing key written as prefix.key, such as db1.sid.
     */
    private static final String[] REQUIRED = {"sid", "source_home", "target_home", "target_version"};
    /**
     * Job id given to a new job when no job has been saved yet; later jobs take the highest saved
     * id plus one.
     */
    private static final int FIRST_JOB = 100;

    private AutoUpgMain() {
    }

    /**
     * The exit code is 0 when every job finished, 1 for a failed job, config or restore, and 2 for
     * arguments that match no usage form.
     */
    public static void main(String[] args) {
        System.exit(run(args));
    }

    private static int run(String[] args) {
        List<String> words = new ArrayList<>(Arrays.asList(args));
        // Only the first -restore is removed. The flag is taken out before pairing so that the
        // remaining words alternate between option and value.
        boolean restore = words.remove("-restore");
        Map<String, String> options = new HashMap<>();
        // Pairs words as option then value. An odd word count pairs nothing, which then fails the
        // size check below. A repeated option keeps its last value.
        for (int i = 0; i + 1 < words.size() && words.size() % 2 == 0; i += 2) {
            options.put(words.get(i), words.get(i + 1));
        }
        DeployMode mode;
        try {
            // A missing -mode becomes an empty name, which valueOf rejects like any unknown name,
            // so mode ends up null.
            mode = DeployMode.valueOf(options.getOrDefault("-mode", "").toUpperCase());
        } catch (IllegalArgumentException e) {
            mode = null;
        }
        // Restore needs -jobs and plain runs need a valid -mode, and both need -config. Exactly
        // two options means nothing extra is allowed, so -config f -mode deploy -jobs 3 is
        // rejected.
        if ((restore ? !options.containsKey("-jobs") : mode == null) || !options.containsKey("-config")
                || options.size() != 2) {
            StdUtil.errPrintln(USAGE);
            return 2;
        }
        Settings settings = Settings.getInstance();
        try {
            // The config is read before the restore branch, so a restore also needs a config file
            // whose entries pass every check.
            readConfig(options.get("-config"), settings);
        } catch (IOException | IllegalArgumentException e) {
            StdUtil.errPrintln(Language.getInstance().entxt("CONFIG_ERROR", options.get("-config"), e.getMessage()));
            return 1;
        }
        if (restore) {
            return restoreJobs(settings, options.get("-jobs"));
        }
        // Only plain runs set the mode; findDatabaseFacts and PFileActions read it later from
        // Settings.
        settings.setDepMode(mode);
        return runJobs(settings);
    }

    /**
     * Splits the config file into the global keys and one entry per prefix, and checks the keys
     * every entry needs.
     */
    private static void readConfig(String file, Settings settings) throws IOException {
        Properties properties = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        Map<String, String> globals = new HashMap<>();
        // A TreeMap keeps entries sorted by prefix, so the configs, and the jobs made from them,
        // follow prefix order rather than file order.
        Map<String, Map<String, String>> entries = new TreeMap<>();
        // Every key needs a dot after at least one character. The text before the first dot names
        // the entry, and the rest, lowercased, names the key: db1.Source_Home becomes source_home
        // of entry db1.
        for (String key : properties.stringPropertyNames()) {
            int dot = key.indexOf('.');
            if (dot <= 0) {
                // A key like sid or .sid fails the whole config, with the key as the message.
                throw new IllegalArgumentException(key);
            }
            String prefix = key.substring(0, dot);
            String name = key.substring(dot + 1).toLowerCase();
            // Values are trimmed, so a value of spaces alone becomes empty rather than missing.
            String value = properties.getProperty(key).trim();
            if (prefix.equals("global")) {
                globals.put(name, value);
            } else {
                entries.computeIfAbsent(prefix, p -> new HashMap<>()).put(name, value);
            }
        }
        if (!globals.containsKey("autoupg_log_dir")) {
            throw new IllegalArgumentException("global.autoupg_log_dir");
        }
        if (entries.isEmpty()) {
            throw new IllegalArgumentException(Language.getInstance().entxt("CONFIG_NO_DATABASE"));
        }
        List<UpgradeConfig> configs = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            for (String key : REQUIRED) {
                if (!entry.getValue().containsKey(key)) {
                    throw new IllegalArgumentException(entry.getKey() + "." + key);
                }
            }
            // The global log directory is copied into every entry before its UpgradeConfig is
            // built from that entry's map.
            entry.getValue().put("autoupg_log_dir", globals.get("autoupg_log_dir"));
            UpgradeConfig uc = new UpgradeConfig(entry.getValue());
            // A work option or catctl option the program does not know fails here.
            uc.getWorkOption();
            uc.catctlOptionsMap();
            configs.add(uc);
        }
        // Settings change only after every entry has passed, so a failing config leaves them as
        // they were.
        settings.setGlobals(globals);
        settings.setUpgradeConfigEntries(configs);
    }

    /**
     * The run's own logger, in the job manager directory; the saved jobs are loaded with it.
     */
    private static UpgLogger startRun(Settings settings, Object mode) {
        UpgLogger logger = new UpgLoggerBuilder(settings.getJobManagerDir().toString())
                .newAppender("autoupgrade.log")
                .newLocalAppender("autoupgrade_user.log")
                .newIncidentsAppender("autoupgrade_err.log")
                .debug(settings.isDebug())
                .create();
        // The logger goes into Settings before the saved jobs are loaded, so code that reaches it
        // through Settings, such as pickJob, finds it set.
        settings.setLogger(logger);
        logger.info(Language.getInstance().entxt("START_RUN", mode));
        // Saved jobs of earlier runs join jobsTable, so pickJob can resume them and new ids follow
        // theirs.
        jobsTable.putAll(JobManagerUtils.loadJobsTable());
        return logger;
    }

    private static int runJobs(Settings settings) {
        Language lang = Language.getInstance();
        UpgLogger logger = startRun(settings, settings.getDepMode());

        List<Job> jobs = new ArrayList<>();
        List<AutoUpgDispatcher> dispatchers = new ArrayList<>();
        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            // Facts are gathered and a job is picked even when the database cannot be described,
            // so the failure is recorded on a job and appears in the final report.
            String notDescribed = findDatabaseFacts(uc, settings, logger);
            Job job = pickJob(uc);
            jobs.add(job);
            try {
                // Turning the failure into an exception sends it to the same handling as a
                // directory or dispatcher failure below.
                if (notDescribed != null) {
                    throw new IllegalStateException(notDescribed);
                }
                for (Directories dir : new Directories[] {Directories.JOB_DIRECTORY, Directories.TEMP_DIR,
                        Directories.STATUS_DIR}) {
                    Files.createDirectories(Paths.get(uc.path(dir.name())));
                }
                ManageStatus.getInstance().setJobNo(uc.getSID(), job.getJobId());
                dispatchers.add(new AutoUpgDispatcher(uc, job.getJobId(), Utilities.createLogger(job, uc), settings));
            } catch (IOException | RuntimeException e) {
                logger.error(lang.entxt("JOB_NOT_STARTED", job.getJobId(), uc.getSID()), e,
                        lang.txt("JOB_NOT_STARTED", job.getJobId(), uc.getSID()));
                // A job that fails here gets no dispatcher and stays ERROR, which makes the run
                // end with exit code 1.
                job.setStatus(Status.ERROR).setOperation(Operation.STOPPED).setMessage(e.getMessage());
            }
        }
        // Saved before any dispatcher starts, so even a run stopped at once has its new jobs
        // saved.
        JobManagerUtils.saveSettings();
        JobManagerUtils.saveJobsTable();

        List<Thread> threads = new ArrayList<>();
        for (AutoUpgDispatcher dispatcher : dispatchers) {
            Thread thread = new Thread(dispatcher, "job-" + dispatcher.getJob().getJobId());
            threads.add(thread);
            thread.start();
        }
        // The hook is added only after every thread has started, and stops them if the VM shuts
        // down while the join below waits.
        Thread stopper = new Thread(() -> stopJobs(dispatchers, threads, logger));
        Runtime.getRuntime().addShutdownHook(stopper);
        // A timeout of 0 waits for each thread until it ends.
        join(threads, 0);
        try {
            // removeShutdownHook throws IllegalStateException once the VM is shutting down. In
            // that case the hook is running and does the stop and save, so this thread returns 1
            // at once.
            Runtime.getRuntime().removeShutdownHook(stopper);
        } catch (IllegalStateException e) {
            // The run is being stopped: the hook saves the jobs.
            return 1;
        }

        JobManagerUtils.saveJobsTable();
        ManageStatus.getInstance().writeHtmlStatus(logger);
        JobsReporter.printJobs(jobs);
        // Exit code 0 only when every job reached FINISHED, including jobs that never started.
        boolean finished = jobs.stream().allMatch(job -> job.getStatus() == Status.FINISHED);
        logger.info(lang.entxt("END_RUN", settings.getDepMode(), finished ? 0 : 1));
        logger.stopLogger();
        return finished ? 0 : 1;
    }

    /**
     * Restores each saved job named to its restore point, each on its own thread with a shared
     * work queue, with the entry of its database in the config file and the facts saved of it.
     * A job that is unknown, or whose normal work option has no restore point, gets an error line.
     */
    private static int restoreJobs(Settings settings, String ids) {
        Language lang = Language.getInstance();
        UpgLogger logger = startRun(settings, "RESTORE");
        Map<Integer, TaskState> workQueue = new ConcurrentHashMap<>();
        List<Job> jobs = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        boolean valid = true;
        // Each id must be 1 to 9 digits, which always fits an int. For example, 101 finds job 101,
        // while x1 or a ten-digit id is treated as unknown.
        for (String id : ids.split(",")) {
            Job job = id.trim().matches("\\d{1,9}") ? jobsTable.get(Integer.parseInt(id.trim())) : null;
            // A job can be restored only when its database still has an entry in the config file
            // and an earlier run saved a config for it.
            UpgradeConfig uc = job != null ? settings.findUpgradeConfigFromSID(job.getDbname()) : null;
            UpgradeConfig earlier = uc != null ? JobManagerUtils.savedConfig(uc.getSID()) : null;
            if (earlier == null) {
                StdUtil.errPrintln(lang.entxt("RESTORE_NO_JOB", id.trim()));
                valid = false;
                continue;
            }
            // The saved facts of the database are copied in, since a restore never calls
            // describeDatabase.
            uc.copyDatabaseFacts(earlier);
            uc.setJobId(job.getJobId());
            ManageStatus.getInstance().setJobNo(uc.getSID(), job.getJobId());
            // In normal work mode a restore needs the restore point name kept on the job. Without
            // one, the job gets a JSON status line and no thread.
            if (uc.getWorkOption() == WorkOption.normal && job.getGrpName(uc) == null) {
                String message = lang.txt("RESTORE_NO_GRP", job.getJobId(), uc.getSID());
                StdUtil.errPrintln(message);
                ManageStatus.getInstance().writeJsonStatus(logger, uc.getSID(), "RESTORE", 1, message, "", "", "",
                        false, message);
                valid = false;
                continue;
            }
            jobs.add(job);
            GrpRestorer restorer = new GrpRestorer(uc, job.getJobId(), workQueue, Utilities.createLogger(job, uc));
            // Threads are created in the loop and started together after it, once every id has
            // been checked.
            threads.add(new Thread(restorer, "restore-" + job.getJobId()));
        }
        threads.forEach(Thread::start);
        join(threads, 0);

        JobManagerUtils.saveJobsTable();
        ManageStatus.getInstance().writeHtmlStatus(logger);
        if (!jobs.isEmpty()) {
            JobsReporter.printJobs(jobs);
        }
        // Each restorer leaves its result in workQueue under its job id. A job with no entry, a
        // state other than FINISHED, or any bad id gives exit code 1.
        boolean finished = valid && jobs.stream().allMatch(job -> workQueue.get(job.getJobId()) == TaskState.FINISHED);
        logger.info(lang.entxt("END_RUN", "RESTORE", finished ? 0 : 1));
        logger.stopLogger();
        return finished ? 0 : 1;
    }

    /**
     * The facts an earlier run saved of the database, or else what the database says. Gives why
     * the database could not be asked, or null.
     */
    private static String findDatabaseFacts(UpgradeConfig uc, Settings settings, UpgLogger logger) {
        UpgradeConfig earlier = JobManagerUtils.savedConfig(uc.getSID());
        // Saved facts are used only when they include a database name; otherwise the database
        // itself is asked.
        if (earlier != null && earlier.getDbName() != null) {
            uc.copyDatabaseFacts(earlier);
            return null;
        }
        try {
            uc.describeDatabase(logger, settings.getDepMode() == DeployMode.POSTFIXUPS);
            return null;
        } catch (SQLException | RuntimeException e) {
            String message = Language.getInstance().entxt("DATABASE_NOT_DESCRIBED", uc.getSID(), e.getMessage());
            logger.error(message, e);
            return message;
        }
    }

    /**
     * The database's earlier job when it did not finish, so it resumes from its stage; otherwise a
     * new job in SETUP with the job context of the earlier runs.
     */
    private static Job pickJob(UpgradeConfig uc) {
        // The latest job of this database is the one with the highest id, with the name matched
        // without regard to case.
        Job earlier = jobsTable.values().stream().filter(j -> j.getDbname().equalsIgnoreCase(uc.getSID()))
                .max(Comparator.comparingInt(Job::getJobId)).orElse(null);
        // An unfinished job is reused with its id, so its dispatcher resumes it; a FINISHED one
        // leads to a new job.
        if (earlier != null && earlier.getStatus() != Status.FINISHED) {
            uc.setJobId(earlier.getJobId());
            return earlier;
        }
        // New ids follow the highest id of any database: saved jobs 100 and 104 give 105, and an
        // empty table gives 100.
        int jobId = jobsTable.keySet().stream().max(Integer::compare).map(id -> id + 1).orElse(FIRST_JOB);
        Job job = new Job(jobId, uc.getSID()).setStage(Stage.SETUP).setOperation(Operation.PREPARING)
                .setStatus(Status.RUNNING);
        job.setStartTime(LocalDateTime.now());
        uc.setJobId(jobId);
        jobsTable.put(jobId, job);
        // Previous contexts are added after the job is in jobsTable. The logger comes from
        // Settings, where startRun set it.
        new ContextStorage(null, uc, Settings.getInstance().getLogger()).addPreviousContextToJob(job);
        return job;
    }

    /**
     * Ctrl-C or SIGTERM: each running job is stopped and ends ABORTED.
     */
    private static void stopJobs(List<AutoUpgDispatcher> dispatchers, List<Thread> threads, UpgLogger logger) {
        for (AutoUpgDispatcher dispatcher : dispatchers) {
            // Only dispatchers whose job thread is present are killed. An exception from one is
            // logged, so the rest are still stopped.
            if (dispatcher.getJobThread().isPresent()) {
                try {
                    dispatcher.killSwitch();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        // Each thread gets up to 60 seconds in turn, so the total wait before the jobs table is
        // saved can exceed 60 seconds.
        join(threads, TimeUnit.SECONDS.toMillis(60));
        JobManagerUtils.saveJobsTable();
    }

    /**
     * Waits for each thread in list order, up to millis for each, where 0 means no limit.
     */
    private static void join(List<Thread> threads, long millis) {
        for (Thread thread : threads) {
            try {
                thread.join(millis);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so the joins of the remaining threads throw at
                // once and are skipped too.
                Thread.currentThread().interrupt();
            }
        }
    }
}
