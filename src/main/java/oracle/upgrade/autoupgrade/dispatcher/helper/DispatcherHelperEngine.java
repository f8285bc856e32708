package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.util.List;

import oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac.DowngradeRAC;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Cluster actions of a job, run through srvctl.
 */
public final class DispatcherHelperEngine {

    private DispatcherHelperEngine() {
    }

    public static void shutdownTargetRAC(DispatcherHelper helper) throws AutoUpgException {
        stopDatabase(helper, ExecutionEnv.getTargetEnv(helper.getUc()));
    }

    public static void shutdownSourceRAC(DispatcherHelper helper) throws AutoUpgException {
        stopDatabase(helper, ExecutionEnv.getSourceEnv(helper.getUc()));
    }

    /**
     * Takes the cluster registration and the source database back to the source home, as far as
     * the job context records the changes of the upgrade.
     */
    public static void downgradeRACSource(DispatcherHelper helper) throws AutoUpgException {
        new DowngradeRAC(helper, ExecutionEnv.SelectDB.SOURCE).action();
    }

    /**
     * Stops every instance of the database with the srvctl of the home; one already stopped is
     * left as it is.
     */
    private static void stopDatabase(DispatcherHelper helper, ExecutionEnv env) throws AutoUpgException {
        List<String> command = List.of(env.bin("srvctl"), "stop", "database", "-db", helper.getUc().getDbName());
        helper.getLogger().info(Language.getInstance().entxt("RAC_COMMAND", command));
        ExecuteProcess.ProcessResult result = new ExecuteProcess(env, helper.getLogger()).doCmds(command, "", null);
        if (!result.wasSuccessful() && !result.getOutput().contains("already stopped")) {
            throw new AutoUpgException(Constants.ERROR2002 + "#" + result.getOutput().trim());
        }
    }
}
