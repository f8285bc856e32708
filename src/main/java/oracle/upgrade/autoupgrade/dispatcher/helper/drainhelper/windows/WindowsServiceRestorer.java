package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Puts the Windows services of a database back to the source home, with the oradim of each home.
 */
public class WindowsServiceRestorer {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final int jobId;

    public WindowsServiceRestorer(UpgradeConfig uc, UpgLogger logger, int jobId) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
    }

    /**
     * Deletes the service of the database in the target home.
     */
    public boolean deleteTargetService() {
        return oradim(ExecutionEnv.getTargetEnv(uc), "-DELETE");
    }

    /**
     * Creates the service of the database in the source home again and starts it.
     */
    public boolean startSourceService() {
        ExecutionEnv env = ExecutionEnv.getSourceEnv(uc);
        return oradim(env, "-NEW", "-STARTMODE", "manual") && oradim(env, "-STARTUP", "-STARTTYPE", "srvc");
    }

    private boolean oradim(ExecutionEnv env, String action, String... options) {
        List<String> command = new ArrayList<>(Arrays.asList(env.bin("oradim"), action,
                "-SID", uc.getSID()));
        command.addAll(Arrays.asList(options));
        logger.info(lang.entxt("WIN_COMMAND", jobId, String.join(" ", command)));
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, logger).doCmds(command, null, null);
        logger.info(result.getOutput());
        return result.wasSuccessful();
    }
}
