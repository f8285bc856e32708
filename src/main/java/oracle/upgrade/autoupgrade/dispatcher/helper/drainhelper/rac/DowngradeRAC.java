/*
 * Undoes RAC-level changes of a job by checking rollback markers stored in the job context, in a
 * fixed order. First it downgrades the cluster registration with the target srvctl. Next it
 * recreates the source spfile from the pfile saved before the upgrade. Last it re-enables and
 * cycles the source database with the source srvctl. Each srvctl step catches its own failure,
 * reports it through racProgressHelper and returns, so later steps still run. Spfile recreation
 * instead throws, which action catches and reports, skipping the source restart. On ASM, spfile
 * handling lists directories with asmcmd and may re-point the database's spfile alias.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.rollback.RollBackList;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.HWUtils;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.rac.SpFileUtils;
import oracle.upgrade.commons.sql.ExecuteSql;

public class DowngradeRAC extends RACWork {

    /**
     * The job id comes from dispatcherHelper so that getJob() and the job context lookups below
     * refer to that job.
     */
    public DowngradeRAC(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        super(dispatcherHelper, selectDB);
        this.setJobId(dispatcherHelper.getJobId());
    }

    @Override
    public void action() throws AutoUpgException {
        try {
            logger.info(lang.entxt("START"));
            racProgressHelper.updateRACProgress(1, lang.entxt("DOWNGRADE_RAC"));
            // The bin paths are joined to "srvctl" with no separator, so they must already end in
            // one.
            String targetSrvctl = this.targetBin + "srvctl";
            String sourceSrvctl = this.sourceBin + "srvctl";

            // Only the presence of each marker matters; its stored value is not read.
            Optional<String> upgradeSuccessFull = getJobContext(RollBackList.RAC_META_UPGRADE.name());
            if (upgradeSuccessFull.isPresent()) {
                logger.info(lang.entxt("REST_PHASE_DG_SRVCTL_M1", getJob().getJobId()));
                downGradeSrvctl(targetSrvctl);
            }

            Optional<String> racSpfile = getJobContext(RollBackList.RAC_CREATED_SPFILE_IN_TARGET.name());
            if (racSpfile.isPresent()) {
                sourceSpFileCreation();
            }

            Optional<String> racStoppedSource = getJobContext(RollBackList.RAC_STOPPED_SOURCE.name());
            if (racStoppedSource.isPresent()) {
                enableRACInSource(sourceSrvctl);
                // Each call reports and swallows its own failure, so, for example, a failed first
                // start still lets the stop and the second start run.
                startRACInSource(sourceSrvctl);
                stopRACInSource(sourceSrvctl);
                startRACInSource(sourceSrvctl);
            }

            logger.info(lang.entxt("END"));
        }catch (AutoUpgException e){
            // Only sourceSpFileCreation propagates failures to here, so when it fails the source
            // enable and restart block is skipped.
            racProgressHelper.writeStatusError(e, e.getMessage());
            racProgressHelper.updateRACProgress(0, e.getMessage());
        }
    }

    /**
     * Recreate the spFile of the source database from the pfile saved before the upgrade.
     *
     * @throws AutoUpgException
     */
    private void sourceSpFileCreation() throws AutoUpgException {
        // Three paths: a shared non-ASM filesystem gets one CREATE for all nodes and returns early
        // without the END log; ASM and per-node filesystems go through
        // createRegularFilesystemSPfile.
        logger.info(lang.entxt("START"));
        String beforePFileLocation = PFileLocation.getBeforePFileLocation(upgradeConfig);
        logger.info(lang.entxt("SPFILE_CREATION", beforePFileLocation));
        racProgressHelper.updateRACProgress(1, lang.entxt("SPFILE_CREATION", beforePFileLocation));
        Instance myInstance = SpFileUtils.getCurrentInstance(upgradeConfig);
        boolean isASM = SpFileUtils.isASM(myInstance);
        if (SpFileUtils.allNodesShareFilesystemSPfile(upgradeConfig) && !isASM) {
            try {
                logger.info(lang.entxt("UOSP_M1"));
                SpFileUtils.createSPfileOnce(upgradeConfig, logger, beforePFileLocation);
                return;
            } catch (SQLException sqle) {
                logger.errorBoth(sqle.getMessage(), sqle);
                throw new AutoUpgException(sqle.getMessage());
            }
        } else {
            //spFile is on ASM or not shared by all nodes
            String spfile;
            if (isASM) {
                // Keeps the text before the first '/', e.g. "+DATA/NCDB/spfile.ora" gives "+DATA";
                // the instance spfile must contain a '/', otherwise substring throws.
                spfile = myInstance.getSpfile().substring(0, myInstance.getSpfile().indexOf("/"));
            } else {
                // Windows keeps the spfile under "database", other platforms under "dbs", named
                // after the instance.
                String platform = Constants.IS_WINDOWS ? "/database" : "/dbs";
                // Example: base "/u01/app/oracle", SID "ORCL" on Linux gives
                // "/u01/app/oracle/dbs/spfileORCL.ora".
                spfile = upgradeConfig.getSourceOracleBaseConfig() + platform + "/spfile" + upgradeConfig.getSID() + ".ora";
            }
            createRegularFilesystemSPfile(spfile, beforePFileLocation, isASM);
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Runs CREATE SPFILE on the source. On ASM it then checks the spfile recorded in the RAC info,
     * not the instance one, and re-points the alias if that entry is an alias. A SQLException is
     * reported and rethrown as ERROR3107 with its message.
     */
    private void createRegularFilesystemSPfile(String spfile, String beforePFileLocation, boolean spfileOnASM)
            throws AutoUpgException {
        try {
            ExecuteSql executeSql = ExecuteSql.execFromSource(logger, upgradeConfig);
            String createSpfileString = "CREATE SPFILE='" + spfile + "' FROM  PFILE='" + beforePFileLocation + "';\n";
            logger.info(lang.entxt("RAC_COMMAND", createSpfileString));
            executeSql.simpleQuery(createSpfileString);

            if (spfileOnASM && spfileIsAnAlias(upgradeConfig.getRACInfo().getSpfile())) {
                String spfileName = findSpfileNameOnASM(upgradeConfig.getRACInfo().getSpfile());
                renameASMAlias(spfileName, executeSql);
            }
        } catch (SQLException e) {
            logger.error("ERROR3107", e);
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3107.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3107.CAUSE"));
            throw new AutoUpgException("ERROR3107#" + e.getMessage());
        }
    }

    /**
     * Drops the database-named alias and re-adds it pointing at spfileName; an SQL failure is
     * reported but not rethrown.
     */
    private void renameASMAlias(String spfileName, ExecuteSql executeSql) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        racProgressHelper.updateRACProgress(1, lang.entxt("START"));
        logger.info(spfileName);
        // strip leading +
        String diskGroup = spfileName.substring(1, spfileName.indexOf("/"));

        // new target name
        // +ASM/NCDBTGT/PARAMETERFILE/spfile.264.992436203 ->
        // +ASM/NCDBTGT/spfileNCDBTGT.ora
        String aliasNameWithinASM = String.join("/", "+" + diskGroup, upgradeConfig.getDbName().toUpperCase(Locale.ENGLISH),
                "spfile" + upgradeConfig.getDbName() + ".ora");
        // The directory part is upper-cased but the file part keeps dbName as given, e.g. dbName
        // "ncdb" on disk group ASM gives alias "+ASM/NCDB/spfilencdb.ora". The drop runs first,
        // and if it fails the catch also skips the add.
        String dropAlias = String.format("ALTER DISKGROUP %s DROP ALIAS '%s';", diskGroup, aliasNameWithinASM);
        String addAlias = String.format("ALTER DISKGROUP %s ADD ALIAS '%s' FOR '%s';", diskGroup, aliasNameWithinASM, spfileName);
        try {
            String dropOut = executeSql.simpleQuery(dropAlias);
            logger.info(dropOut);
            String addOut = executeSql.simpleQuery(addAlias);
            logger.info(addOut);
        } catch (SQLException t) {
            logger.error(t.getMessage(), t);
            racProgressHelper.writeStatusError(t, t.getMessage());
            racProgressHelper.updateRACProgress(0, t.getMessage());
        }
        logger.info(lang.entxt("END"));
    }

    /**
     * Lists "<diskgroup>/<DBNAME>" and returns true when any line shows a PARAMETERFILE spfile
     * entry with "=>" pointing to a '+' path; the pattern has no group, so whole lines are
     * collected.
     */
    private boolean spfileIsAnAlias(String spfile) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(spfile);
        String directory = spfile.substring(0, spfile.indexOf("/"));
        // The whole joined path is upper-cased, e.g. "+data" and "ncdb" become "+DATA/NCDB".
        String spfileDir = String.join("/", directory, upgradeConfig.getDbName()).toUpperCase(Locale.ENGLISH);
        String output = asmCmdCommand(spfileDir);
        List<String> spfiles = parseCommandOutput(output, Pattern.compile("PARAMETERFILE.*spfile.*\\s+=>\\s+\\+.*spfile.*", Pattern.CASE_INSENSITIVE));
        logger.info(spfiles.toString());

        logger.info(lang.entxt("END"));
        return !spfiles.isEmpty();
    }

    private String asmCmdCommand(String spfileDir) throws AutoUpgException {
        // asmcmd is taken from the target home, while the SQL in this class runs from the source.
        String asmcmdExec =  upgradeConfig.getTargetHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "asmcmd";
        List<String> commands = new ArrayList<>(Arrays.asList(asmcmdExec, "-p", "ls", "-l", spfileDir));
        logger.info(lang.entxt("RAC_COMMAND", commands));
        return process(commands, "", "ERROR3111#RAC DB", null);
    }

    /**
     * Lists "<diskgroup>/<DBNAME>/PARAMETERFILE" and captures each "spfile.<...>" name, returning
     * the last one after the directory, e.g. "+DATA/NCDB/PARAMETERFILE/spfile.264.992436203". At
     * least one match is required, since an empty list makes get(-1) throw.
     */
    private String findSpfileNameOnASM(String spfile) throws AutoUpgException {
        logger.info(lang.entxt("START"));
        logger.info(spfile);
        String diskGroup = spfile.substring(0, spfile.indexOf("/"));
        String spfileDir = String.join("/", diskGroup, upgradeConfig.getDbName(), "PARAMETERFILE").toUpperCase(Locale.ENGLISH);
        String output = asmCmdCommand(spfileDir);
        List<String> spfiles = parseCommandOutput(output, Pattern.compile("PARAMETERFILE.*(spfile\\..*)", Pattern.CASE_INSENSITIVE));
        logger.info(spfiles.toString());
        logger.info(lang.entxt("END"));
        return spfileDir + "/" + spfiles.get(spfiles.size() - 1);
    }

    /**
     * Tests each output line with find, so a match anywhere in the line counts; an IOException
     * while reading is wrapped in an AutoUpgException.
     */
    private List<String> parseCommandOutput(String output, Pattern pattern) throws AutoUpgException {
        try (StringReader sr = new StringReader(output);
             BufferedReader br = new BufferedReader(sr)) {

            String line;
            List<String> matches = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    // groupCount depends only on the pattern: a pattern with a group yields the
                    // trimmed first group, one without yields the full line.
                    if (m.groupCount() > 0) {
                        matches.add(m.group(1).trim());
                    } else {
                        matches.add(line);
                    }
                }
            }
            return matches;
        } catch (IOException e) {
            throw new AutoUpgException(e.getMessage());
        }
    }

    private void downGradeSrvctl(String command) throws AutoUpgException {
        String sourceVersion2Dots;
        // From version 18 on, the source version is converted with convert_version_to_n_dots and
        // 0; older versions are passed unchanged.
        if (Utilities.cmpVersions(upgradeConfig.getSourceVersion(), Version.V18.to0DotVal()) >= 0) {
            sourceVersion2Dots = Utilities.convert_version_to_n_dots(upgradeConfig.getSourceVersion(), 0);
        } else {
            sourceVersion2Dots = upgradeConfig.getSourceVersion();
        }
        // dbOption, from RACWork, is the flag placed before the database name.
        List<String> commands = new ArrayList<>(Arrays.asList(command, "downgrade", "database",
                dbOption, upgradeConfig.getDbName(), "-oraclehome", upgradeConfig.getSourceHome(), "-targetversion", sourceVersion2Dots));

        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("DOWNGRADE_RAC_CRS"));
            process(commands, "", "ERROR3110#RAC DB", null);
        } catch (AutoUpgException e) {
            // Reported but not rethrown, so the spfile and restart steps still run after a failed
            // downgrade.
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3110.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3110.CAUSE"));
        }
    }

    private void enableRACInSource(String command) throws AutoUpgException {
        // Case-insensitive and anchored by ".*" on both sides, so any line containing "was already
        // enabled" with any whitespace between the words matches.
        Pattern pattern = Pattern.compile(".*was\\s+already\\s+enabled.*", Pattern.CASE_INSENSITIVE);
        List<String> commands = new ArrayList<>(Arrays.asList(command, "enable", "database",
                dbOption, upgradeConfig.getDbName()));

        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("ENABLE_RAC_SOURCE"));
            process(commands, "", "ERROR3111#RAC DB", pattern, true);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3111.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3111.CAUSE"));
        }
    }

    private void stopRACInSource(String command) throws AutoUpgException {
        List<String> commands = new ArrayList<>(Arrays.asList(command, "stop", "database",
                dbOption, upgradeConfig.getDbName()));

        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("STOP_RAC_SOURCE"));
            process(commands, "", "ERROR3112#RAC DB", null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3112.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3112.CAUSE"));
        }
    }

    private void startRACInSource(String command) throws AutoUpgException {
        List<String> commands = new ArrayList<>(Arrays.asList(command, "start", "database",
                dbOption, upgradeConfig.getDbName()));
        // RAC One Node needs an explicit -node; the value "localhost", in any case, is replaced by
        // this host's real name.
        if (upgradeConfig.getRACInfo().getDbType() == DBType.RACOneNode) {
            String node = upgradeConfig.getUpgradeNode();
            if (node.equalsIgnoreCase("localhost")) {
                node = HWUtils.findCurrentHostname(logger);
            }
            commands.add("-node");
            commands.add(node);
            logger.info(lang.entxt("RAC_ONE_START", node));
        }

        try {
            logger.info(lang.entxt("RAC_COMMAND", commands));
            racProgressHelper.updateRACProgress(1, lang.entxt("START_RAC_SOURCE"));
            process(commands, "", "ERROR3112#RAC DB", null);
        } catch (AutoUpgException e) {
            racProgressHelper.writeStatusError(e, lang.entxt("ERROR3112.CAUSE"));
            racProgressHelper.updateRACProgress(0, lang.entxt("ERROR3112.CAUSE"));
        }
    }

}
