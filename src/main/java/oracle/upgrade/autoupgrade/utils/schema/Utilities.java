/*
 * Gathers helpers used while running upgrade jobs: recursive deletion, logged wrappers that turn
 * failures of the commons file read, write and copy helpers into UpgException, list batching,
 * per-job logger construction, stage-summary text built from job marks, and the fast-deploy
 * decision. Instance methods log through the UpgLogger handed to the constructor, while the static
 * methods take everything they need as arguments. Shared state comes from the static Language
 * singleton, AutoUpgMain.jobsTable, JobsReporter and the Settings singleton. useFastDeploy also
 * writes its answer back into the job's context, so later calls for the same job read that stored
 * answer.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import static oracle.upgrade.commons.context.Constants.NEW_LINE;
import static oracle.upgrade.commons.context.Constants.NO;
import static oracle.upgrade.commons.context.Constants.YES;
import static oracle.upgrade.commons.context.Constants.fullDateFormat;

import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobsReporter;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.Mark;
import oracle.upgrade.commons.pojos.UpgradeConfig;

@SuppressWarnings("PMD.AddEmptyString")
public class Utilities {

    /**
     * Stored as given and used only by the instance methods; the static methods log through a
     * logger passed in as an argument.
     */
    private final UpgLogger logger;
    /**
     * entxt results feed the English log lines and exception messages, and txt results feed the
     * second message argument passed to logger.error.
     */
    private static final Language lang = Language.getInstance();

    public Utilities(UpgLogger logger) {
        this.logger = logger;
    }
    

    /**
     * Deletes depth-first and removes the given directory itself, not only its content. It returns
     * false for null or a path that is neither file nor directory, and it stops at the first child
     * that fails, so children already removed stay deleted. Example: a directory holding one file
     * and an empty subdirectory deletes the file, then the subdirectory, then the directory, and
     * returns true.
     */
    public static boolean deleteDirContent(File file) {
        File[] listFiles = null;
        if (file == null) {
            return false;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (!file.isDirectory()) {
            return false;
        }
        listFiles = file.listFiles();
        // A null listing is skipped like an empty one, so the final delete decides the result.
        if (listFiles != null && listFiles.length > 0) {
            for (File f : listFiles) {
                if (!deleteDirContent(f)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Wraps the commons write between START/BEGIN and END/STOP log lines; on failure the English
     * message, including the cause text, is logged and thrown as a new UpgException.
     */
    public void autoWriteAryToFile(List<String> aryList, String fileName) throws UpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("WRITING_FILE", fileName));

        try {
            oracle.upgrade.commons.helpers.Utilities.writeAryToFile(aryList, fileName);
        } catch (UpgException e) {
            String msgeng = lang.entxt("ERROR_WRITING_FILE", fileName, e.getMessage());
            String msgloc = lang.txt("ERROR_WRITING_FILE", fileName, " ");
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng);
        }

        logger.info(lang.entxt("END") + lang.entxt("WRITING_FILE", fileName));
        logger.info(lang.entxt("STOP"));
    }

    /**
     * Splits the list into consecutive subList views of at most length elements. Example: size 10,
     * length 4 gives fullChunks = 9 / 4 = 2, so chunks [0,4), [4,8), [8,10); size 8 gives
     * fullChunks = 1 and chunks [0,4), [4,8). An empty list yields an empty stream, and a length
     * of zero or less throws.
     */
    public static <T> Stream<List<T>> batches(List<T> source, int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("length = " + length);
        }
        int size = source.size();
        if (size <= 0) {
            return Stream.empty();
        }
        int fullChunks = (size - 1) / length;

        // Only the last chunk ends at size, which is how a short remainder is kept without going
        // past the end.
        return IntStream.range(0, fullChunks + 1).mapToObj(n -> source.subList(n * length, n == fullChunks ? size : (n + 1) * length));
    }

    /**
     * Only IllegalArgumentException from the commons reader is converted to UpgException. The
     * result is copied into a new ArrayList, so the caller's list is separate from whatever the
     * reader returned.
     */
    public List<String> autoReadFileToAry(String fileName) throws UpgException {
        List<String> retFileAry;
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("BEGIN") + lang.entxt("READING_FILE", fileName));

        try {
            retFileAry = new ArrayList<>(oracle.upgrade.commons.helpers.Utilities.readFileToAry(fileName));
        } catch (IllegalArgumentException e) {
            String msgeng = lang.entxt("ERROR_READING_FILE", fileName, e.getMessage());
            String msgloc = lang.txt("ERROR_READING_FILE", fileName, " ");
            logger.error(msgeng, msgloc);
            throw new UpgException(msgeng);
        }

        logger.info(lang.entxt("END") + lang.entxt("READING_FILE", fileName));
        logger.info(lang.entxt("STOP"));
        return retFileAry;
    }

    public void autoCopyFile(String src, String target) throws UpgException {
        logger.info(lang.entxt("START"));
        logger.info(lang.entxt("COPY_FILE", src, target));

        try {
            oracle.upgrade.commons.helpers.Utilities.copyFile(src, target);
        } catch (UpgException e) {
            String msgeng = lang.entxt("COPY_FILE_FAILED", src, target) + e.getMessage();
            String msgloc = lang.txt("COPY_FILE_FAILED", src, target);
            // Unlike the read and write wrappers, the caught exception itself is passed to the
            // logger along with both messages.
            logger.error(msgeng, e, msgloc);
            throw new UpgException(msgeng);
        }

        logger.info(lang.entxt("STOP"));
    }

    /**
     * Builds three appenders under the job directory taken from the config: a job log and a user
     * log named from the job's log extension, plus a shared incident log. Debug output follows the
     * Settings flag as read at the moment of this call.
     */
    public static UpgLogger createLogger(Job job, UpgradeConfig uc) {
        String logName = "autoupgrade_" + job.getLogExtension() + ".log";
        String logNameUsr = "autoupgrade_" + job.getLogExtension() + "_user.log";
        String incidentLog = "autoupgrade_err.log";
        return new UpgLoggerBuilder(uc.path(Directories.JOB_DIRECTORY.name()))
                .newAppender(logName)
                    .newLocalAppender(logNameUsr)
                    .newIncidentsAppender(incidentLog)
                    .debug(Settings.getInstance().isDebug())
                    .create();
    }
    
    public static void printBuildInfo(UpgLogger logger, Map<String, String> buildInfo) {
        // Starting with a line separator puts the first key:value pair on its own line; entries
        // follow the map's iteration order.
        StringBuilder sb = new StringBuilder(NEW_LINE);
        for (Map.Entry<String, String> entry : buildInfo.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(NEW_LINE);
        }
        logger.info(sb.toString(), sb.toString());
    }
    
    /**
     * A jobId missing from jobsTable produces a summary of every job, each under a header indented
     * by 4 with its stages indented by 8. A known jobId gets only its stages, indented by 4.
     */
    public static String generateStageSummary(int jobId) {
        Job job = AutoUpgMain.jobsTable.get(jobId);
        StringBuilder summary = new StringBuilder();
        String indentation = getPaddingString(4);
        String nestedIndentation = getPaddingString(8);
        if (job == null) {

            for (final Job tjob : AutoUpgMain.jobsTable.values()) {
                summary.append(lang.txt("JOB_STATUS_JOB_STAGE_SUMMARY", indentation, tjob.getJobId(),
                        indentation, tjob.getDbname())).append(System.lineSeparator());
                job = tjob;
                generateJobStageSummary(job, nestedIndentation, summary);
            }
        } else {
            generateJobStageSummary(job, indentation, summary);
        }
        return summary.toString();
    }

    /**
     * Marks without a start time are skipped. Running stages are measured up to now, and whole
     * minutes are counted by truncation, so 59 seconds gives 0 and is shown with the less-than-one
     * text. Example: start 10:00, no end, now 10:45 prints 45 plus the in-progress text. The line
     * separator is chosen by the mark's position in the list, not by whether later marks get
     * printed.
     */
    private static void generateJobStageSummary(final Job job, final String indentation, StringBuilder summary) {

        int count = 0;
        for (final Mark mark : job.getMarks()) {
            count++;
            Optional<LocalDateTime> startTime = mark.getStart();
            Optional<LocalDateTime> endTime = mark.getEnd();
            if (startTime.isPresent()) {
                boolean complete = endTime.isPresent();
                long mins = ChronoUnit.MINUTES.between(startTime.get(), endTime.orElse(LocalDateTime.now()));
                String minStr = Long.toString(mins);
                if (mins <= 0) {
                    minStr = lang.txt("JOB_STATUS_STAGE_LESS_ONE");
                }
                String stageName = mark.getStage().name().toUpperCase();
                String completeStr = "";
                if (!complete) {
                    completeStr = lang.txt("JOB_STATUS_STAGE_IN_PROGRESS");
                }
                summary.append(lang.txt("JOB_STATUS_STAGE_SUMMARY", indentation,
                        String.format("%-15s", stageName), minStr, completeStr));
                if (count != job.getMarks().size()) {
                    summary.append(System.lineSeparator());
                }
            }

        }
    }

    public static String getPaddingString(int n) {
        // Example: n = 4 builds the pattern "%4s", which formats "" as four spaces.
        return String.format("%" + n + "s", "");
    }

    /**
     * Matches the job's database name to the config SID ignoring case, takes the first match in
     * JobsReporter order, and throws IllegalStateException when none matches.
     */
    public static Job getJobFromUpgradeConfig(UpgradeConfig uc) {
        return JobsReporter.getAllJobs()
                .stream()
                .filter(j -> {
                    return j.getDbname().equalsIgnoreCase(uc.getSID());
                })
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }

    public static <K, V> Optional<V> getMapValue(Map<K, V> map, K key) {
        // Gives empty both when the key is absent and when it is mapped to null.
        return Optional.ofNullable(map.get(key));
    }

    // Use fast deploy when the pre-upgrade fixups succeeded less than N days ago
    public static boolean useFastDeploy(UpgradeConfig upgcfg, Job job, UpgLogger logger) {
        // The global setting is checked before any cached answer, so turning it off wins over a
        // YES already stored on the job.
        if (!Settings.getInstance().useFastDeploy()) {
            return false;
        }
        Optional<String> fastDeploy = job.getJobContext(ContextValues.fast_deploy);

        // An answer already stored in the job context is reused as is; any value other than YES
        // counts as false.
        if (fastDeploy.isPresent()) {
            return fastDeploy.get().equals(YES);
        }

        // Reads the persisted context for this config to find when the fixups last succeeded. When
        // none is recorded, the false result is not stored on the job, so the next call looks
        // again.
        ContextStorage contextStorage = new ContextStorage(null, upgcfg, logger);
        Optional<String> fixupsSuccess = contextStorage.getJobContext(ContextValues.successful_fixups);
        int maxDelayInDays = Settings.getInstance().sysIntParam(SysParameter.SKIP_PREFIXUPS_DAY_LIMIT);

        if (!fixupsSuccess.isPresent()) {
            logger.infoBoth("NOT_SKIPPING_PREFIXUPS", job.getJobId(), maxDelayInDays);
            return false;
        }
        LocalDateTime fixupDate = oracle.upgrade.commons.helpers.Utilities.parseDate(fixupsSuccess.get(), fullDateFormat);
        LocalDateTime limitDate = fixupDate.plusDays(maxDelayInDays);
        // Example: fixups recorded at day D 08:00 with a limit of 3 days give a limit of D+3
        // 08:00; any time before that returns true. isBefore is strict, so exactly the limit gives
        // false.
        boolean useFastDeploy = LocalDateTime.now().isBefore(limitDate);

        // Storing YES or NO lets later calls for this job return without reparsing the date.
        job.addJobContext(ContextValues.fast_deploy, useFastDeploy ? YES : NO);
        if (useFastDeploy) {
            logger.infoBoth("SKIPPING_PREFIXUPS", job.getJobId());
        } else {
            logger.infoBoth("NOT_SKIPPING_PREFIXUPS", job.getJobId(), maxDelayInDays);
        }
        return useFastDeploy;
    }
}
