/*
 * Turns a prepared parameter file into a server parameter file for the target database by running
 * a CREATE SPFILE statement through the shared SQL runner. On the after-upgrade path, the target
 * location is read from the spfile line of init<sid>.ora under the target config directory, with
 * source paths rewritten to the target. If there is no such line, a default name under the dbs or
 * database directory is used. Failures are logged, and that path also puts an error string on the
 * shared queue. The during-upgrade path always uses the default location and only returns the
 * status.
 */
package oracle.upgrade.commons.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Create a new spfile from a pfile during the upgrade process
 */
public final class DbCreateSpFile {
    /**
     * Shared message source: entxt supplies the English text used in log lines, and txt supplies
     * the text paired with it or sent to the queue.
     */
    private final Language lang = Language.getInstance();
    private final String targetHome;
    private final String sid;
    private final String afterUpgradePfile;
    private final String duringUpgradePfile;
    private final String dbName;
    /**
     * Reassigned from the upgrade config at the start of createSpfileFromAfterPfile, before any
     * helper reads it; the helpers fall back to targetHome when it is null.
     */
    private String oraBaseConfig = "";
    /**
     * Holds the output of the last SQL run so checkStatus can put it into the error string after
     * the status has been computed.
     */
    private String sqlRetBuffer = "";
    /**
     * Stays null unless a failure is recorded; a non-null value is what makes
     * createSpfileFromAfterPfile put it on the queue.
     */
    private String exceptionString = null;
    /**
     * Bracketing markers written at the entry and exit of each step, so the log shows where a step
     * began and ended.
     */
    public final String STARTMSG = lang.entxt("START");
    public final String STOPMSG = lang.entxt("STOP");
    public final String BEGINMSG = lang.entxt("BEGIN");
    public final String ENDMSG = lang.entxt("END");
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ExecuteSql executeSql;
    private final CheckForErrors checkForErrors;
    private final BlockingQueue<String> queue;
    /**
     * Parameter-file subdirectory under an Oracle home or base, chosen by platform to match the
     * paths that getInitFilePath builds.
     */
    private final String dbsDir;

    /**
     * Constructor for DbCreateSpFile the container target database
     * @param upgCfg Upgrade configuration
     * @param logger Logger
     * @param executeSql executeSql
     * @param checkForErrors checkForErrors
     * @param queue queue
     */
    public DbCreateSpFile(final UpgradeConfig upgCfg, final UpgLogger logger, final ExecuteSql executeSql, final CheckForErrors checkForErrors,
                          final BlockingQueue<String> queue) {
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.executeSql = executeSql;
        this.checkForErrors = checkForErrors;
        this.queue = queue;
        this.targetHome = upgCfg.getTargetHome();
        this.sid = upgCfg.getSID();
        // Both pfile paths are resolved once here from the config; the two public methods only
        // read them.
        this.afterUpgradePfile = PFileLocation.getAfterPFileLocation(upgCfg);
        this.duringUpgradePfile = PFileLocation.getDuringPFileLocation(upgCfg);
        // Lower-cased only for the log and error messages; file names are built from the SID, not
        // from this value.
        this.dbName = upgCfg.getDbName().toLowerCase();
        if (Constants.IS_WINDOWS) {
            dbsDir = "database";
        } else {
            dbsDir = "dbs";
        }
    }

    /**
     * Create a new spfile from a precreated "after upgrade" pfile
     * @return returns create spfile status code
     * @throws AutoUpgException AutoUpgException
     */
    public int createSpfileFromAfterPfile() throws AutoUpgException {
        int retStat;
        logger.info(STARTMSG);
        logger.info(BEGINMSG + lang.entxt("CREATE_SP"));
        try {
            // Must be set before the three helpers below, since each of them reads oraBaseConfig
            // to pick the target directory.
            oraBaseConfig = upgCfg.getTargetOracleBaseConfig();
            Path initFile = getInitFilePath();
            String spLocation = getSpFileLocation(initFile);
            // Keeps the location from the init file when one was found; otherwise substitutes the
            // default spfile<sid>.ora path.
            spLocation = getDefaultSpFileLocation(spLocation);
            retStat = createSpfileFromAfterPfile(spLocation);
            // A non-zero SQL status is turned into an error string here, so it reaches the queue
            // the same way an IOException does.
            checkStatus(retStat);
        } catch (IOException e) {
            // Only reading the init file can throw IOException here; status 1 marks that failure
            // for the caller.
            retStat = 1;
            logger.info(lang.entxt("CREATE_SP_FAIL"), lang.txt("CREATE_SP_FAIL"));
            final String msgeng = lang.entxt("IOEXCEPTION_ERROR") + e.getMessage();
            final String msgloc = lang.txt("IOEXCEPTION_ERROR");
            logger.error(msgeng, e, msgloc);
            // The error string is the error code, a '#', then the localized failure text, the
            // database name and the exception message.
            exceptionString = Constants.ERROR1407 + "#" + lang.txt("CREATE_SP_FAIL") + " " + dbName
                    + " " + msgloc + e.getMessage();
        }
        logger.info(ENDMSG + lang.entxt("CREATE_SP"));
        logger.info(STOPMSG);
        // BlockingQueue.put waits for space if the queue is bounded; an interrupt while waiting is
        // rethrown with the queued text attached.
        if (exceptionString != null) {
            try {
                queue.put(exceptionString);
            } catch (InterruptedException ee) {
                throw new AutoUpgException(exceptionString + " " + ee.getMessage());
            }
        }
        return retStat;
    }

    /**
     * Create a new spfile from a generated during upgrade pfile
     * @return returns create spfile status code
     * @throws AutoUpgException AutoUpgException
     */
    public int createSpfileFromDuringPfile() throws AutoUpgException {
        logger.info(lang.entxt("START"));
        // The location is always <target base config>/<dbsDir>/spfile<SID>.ora; the init file is
        // not read on this path.
        String spLocation = String.join(Constants.FILE_SEP,upgCfg.getTargetOracleBaseConfig(),dbsDir,"spfile" + upgCfg.getSID() + ".ora");
        logger.info(lang.entxt("DCS_M3", spLocation));
        // The statement ends with a newline so the runner gets one complete command per list
        // entry.
        String createSPSqlCmd = String.format("CREATE SPFILE='%s' FROM  PFILE='%s';" + Constants.NEW_LINE, spLocation,
                duringUpgradePfile);
        List<String> sqlCommands = new ArrayList<>();
        logger.info(STARTMSG);
        sqlCommands.add(createSPSqlCmd);
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        // The result is returned as is; unlike the after-upgrade path, nothing is put on the queue
        // here.
        int retStat = checkForErrors.checkBuf(null, sqlRetBuffer);
        logger.info(STOPMSG);
        logger.info(lang.entxt("END"));
        return retStat;
    }

    /**
     * Locate the init<sid>.ora file under the target config
     * @return Path for the init<sid>.ora   
     */
    private Path getInitFilePath() {
        // For example, with a base config of /tgt and SID ORCL on a non-Windows host, this yields
        // /tgt/dbs/initORCL.ora.
        String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;
        logger.info(STARTMSG);
        Path initFile;
        if (Constants.IS_WINDOWS) {
            initFile = Paths.get(targetConfig, "database" , "init" + sid + ".ora");
        } else {
            initFile = Paths.get(targetConfig, "dbs" , "init" + sid+ ".ora");
        }
        logger.info(lang.entxt("SP_INIT_FILE",initFile.toString()));
        logger.info(STOPMSG);
        return initFile;
    }

    /**
     * Build the default spfile location under the target config when none was found
     * @param spLocation spLocation
     * @return NewSpfile location to pass to the create spfile command
     */
    private String getDefaultSpFileLocation(String spLocation) {
        String spRetLocation = spLocation;
        logger.info(STARTMSG);
        // The default is used only when the init file was unreadable or had no spfile line, e.g.
        // /tgt/dbs/spfileORCL.ora for SID ORCL.
        if (spRetLocation == null) {
            String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;
            if (Constants.IS_WINDOWS) {
                spRetLocation = targetConfig + Constants.FILE_SEP + "database" + Constants.FILE_SEP + "spfile" + sid
                        + ".ora";
            } else {
                spRetLocation = targetConfig + Constants.FILE_SEP + "dbs" + Constants.FILE_SEP + "spfile" + sid
                        + ".ora";
            }
            logger.info(lang.entxt("SP_FILENAME",dbName, spRetLocation));
        }
        logger.info(STOPMSG);
        return spRetLocation;
    }

    /**
     * If the spfilename is not explicitly defined in the init<sid>.ora file then return null.
     * @param initFile Path to init<sid>.ora file
     * @return The spfile filename string
     * @throws IOException IOException
     */
    private String getSpFileLocation(final Path initFile) throws IOException {
        String spFileLocation = null;
        final String targetConfig = oraBaseConfig != null ? oraBaseConfig : targetHome;
        logger.info(STARTMSG);
        // An unreadable or absent init file is not an error; null sends the caller to the default
        // location.
        if (!Files.isReadable(initFile)) {
            logger.info(lang.entxt("FILE_NOT_READABLE",initFile),lang.txt("FILE_NOT_READABLE",initFile));
            logger.info(STOPMSG);
            return spFileLocation;
        }
        try (final BufferedReader reader = Files.newBufferedReader(initFile, StandardCharsets.UTF_8)) {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // Case and leading blanks are ignored, so a line such as "  SPFILE=..." matches.
                if (!currentLine.trim().toLowerCase(Locale.ENGLISH).startsWith("spfile")) {
                    continue;
                }
                logger.info(lang.entxt("SP_ORIG_INIT_FILE",currentLine));
                // If the line has no '=', indexOf returns -1, so the whole line is kept as the
                // value.
                spFileLocation = currentLine.substring(currentLine.indexOf("=") + 1);
                final int idx = spFileLocation.indexOf("#");
                // An inline "#" comment is cut off, and the value trimmed.
                if (idx != -1) {
                    spFileLocation = spFileLocation.substring(0, idx);
                }
                spFileLocation = spFileLocation.trim();
                // Worked example: the line spfile = '/src/dbs/spfileX.ora' # note, with source
                // home /src and target /tgt, becomes /tgt/dbs/spfileX.ora after cutting at '#',
                // trimming, replacing the prefix and dropping the quotes.
                spFileLocation = spFileLocation.replace(upgCfg.getSourceHome(), targetConfig);
                spFileLocation = spFileLocation.replace(upgCfg.getSourceBase(), targetConfig);
                spFileLocation = spFileLocation.replace("'", "");
                spFileLocation = spFileLocation.replace("\"", "");
                logger.info(lang.entxt("SP_RETURN_INIT_FILE",spFileLocation));
                // Only the first matching line is used; any later spfile lines are ignored.
                break;
            }
        }
        logger.info(STOPMSG);
        return spFileLocation;
    }

    /**
     * Create a new spfile by running sqlplus
     * @param spLocation the value of the spfile parameter in the init<sid>.ora
     * @return 0 if the command succeeded
     */
    private int createSpfileFromAfterPfile(String spLocation) {
        // The location and pfile are quoted with single quotes inside the SQL text, which is why
        // getSpFileLocation strips quotes from the value it reads.
        String createSPSqlCmd = "CREATE SPFILE='" + spLocation + "' FROM  PFILE='"
                + afterUpgradePfile + "';\n";
        List<String> sqlCommands = new ArrayList<>();
        logger.info(STARTMSG);
        sqlCommands.add(createSPSqlCmd);
        sqlRetBuffer = executeSql.doSqlCmds(sqlCommands, null, null, true);
        logger.info(lang.entxt("SQLPLUS_BUF") + sqlRetBuffer);
        // checkBuf scans the runner's output text; the status it returns is what checkStatus
        // treats as success when it is 0.
        int retStat = checkForErrors.checkBuf(null, sqlRetBuffer);
        logger.info(STOPMSG);
        return retStat;
    }

    /**
     * Check the return buffer for any errors from sqlplus
     * @param returnValue returnstatus from create spfile
     */
    private void checkStatus(int returnValue) {
        logger.info(STARTMSG);
        // Any non-zero value counts as failure, and the raw SQL output is appended to the queued
        // error so the cause can be seen.
        if (returnValue != 0) {
            logger.error(lang.entxt("CREATE_SP_FAIL"), lang.txt("CREATE_SP_FAIL"));
            exceptionString = Constants.ERROR1407 + "#" + lang.txt("CREATE_SP_FAIL") + " " + dbName
                    + " " + sqlRetBuffer;
        } else {
            logger.info(lang.entxt("CREATE_SP_SUCCEED"), lang.txt("CREATE_SP_SUCCEED"));
        }
        logger.info(STOPMSG);
    }
}
