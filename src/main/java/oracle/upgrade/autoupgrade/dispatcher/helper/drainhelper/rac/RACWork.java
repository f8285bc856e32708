package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * A cluster action of a job, run with srvctl and the other cluster tools.
 */
public abstract class RACWork extends BackBone {

    protected final Language lang = Language.getInstance();
    protected UpgLogger logger;
    protected UpgradeConfig upgradeConfig;
    protected String targetBin;
    protected String sourceBin;
    protected String dbOption;
    protected RACProgressHelper racProgressHelper;
    private final ExecutionEnv env;

    /**
     * The tools run in the environment of the database selectDB names. Homes before 12 know only
     * the short flag -d for the database name.
     */
    protected RACWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        this.upgradeConfig = dispatcherHelper.getUc();
        this.logger = dispatcherHelper.getLogger();
        this.targetBin = upgradeConfig.getTargetHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP;
        this.sourceBin = upgradeConfig.getSourceHome() + Constants.FILE_SEP + "bin" + Constants.FILE_SEP;
        this.dbOption = Utilities.cmpVersions(upgradeConfig.getSourceVersion(), "12") < 0 ? "-d" : "-db";
        this.racProgressHelper = new RACProgressHelper(logger, dispatcherHelper.getJobId());
        this.env = selectDB == ExecutionEnv.SelectDB.SOURCE ? ExecutionEnv.getSourceEnv(upgradeConfig)
                : selectDB == ExecutionEnv.SelectDB.TARGET ? ExecutionEnv.getTargetEnv(upgradeConfig)
                : ExecutionEnv.getTargetCDBEnv(upgradeConfig);
    }

    public abstract void action() throws AutoUpgException;

    /**
     * Runs the command and gives its output. A failed command counts as done when a line of its
     * output matches okPattern; otherwise it raises errorSpec ("ERRORnnnn#text") with the output.
     */
    protected String process(List<String> command, String input, String errorSpec, Pattern okPattern)
            throws AutoUpgException {
        return process(command, input, errorSpec, okPattern, false);
    }

    /**
     * With matchAll, okPattern is looked for in the whole output at once rather than line by line.
     */
    protected String process(List<String> command, String input, String errorSpec, Pattern okPattern, boolean matchAll)
            throws AutoUpgException {
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(command, input, null);
        String output = result.getOutput().trim();
        logger.info(output);
        if (result.wasSuccessful() || okPattern != null && (matchAll ? okPattern.matcher(output).find()
                : output.lines().anyMatch(line -> okPattern.matcher(line).matches()))) {
            return output;
        }
        throw new AutoUpgException(errorSpec + " " + output);
    }
}
