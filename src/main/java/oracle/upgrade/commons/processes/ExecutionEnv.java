package oracle.upgrade.commons.processes;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The environment a database tool runs in: the program's own, with ORACLE_HOME, ORACLE_SID and
 * PATH of the chosen home and database.
 */
public class ExecutionEnv {

    /**
     * Which database the environment points at.
     */
    public enum SelectDB {
        SOURCE,
        TARGET,
        TARGET_CDB
    }

    /**
     * Environment variables the program sets for the tools.
     */
    public enum EnvVar {
        ORACLE_HOME,
        ORACLE_SID,
        PATH,
        TNS_ADMIN
    }

    private final SelectDB selectDB;
    private final String home;
    private final String sid;

    public ExecutionEnv(SelectDB selectDB, String home, String sid) {
        this.selectDB = selectDB;
        this.home = home;
        this.sid = sid;
    }

    public static ExecutionEnv getSourceEnv(UpgradeConfig uc) {
        return new ExecutionEnv(SelectDB.SOURCE, uc.getSourceHome(), uc.getSID());
    }

    /**
     * The database in the target home; once noncdb20 or unplugPlug has plugged it (or its PDBs)
     * into target_cdb, that CDB, where the stages after NONCDBTOPDBXY work.
     */
    public static ExecutionEnv getTargetEnv(UpgradeConfig uc) {
        boolean plugged = uc.getWorkOption().getTransitionStage().orElse(null) == Stage.NONCDBTOPDBXY
                && uc.getPdbOptionMap().keySet().stream().anyMatch(Container::isPluggedIn);
        return plugged ? getTargetCDBEnv(uc) : new ExecutionEnv(SelectDB.TARGET, uc.getTargetHome(), uc.getSID());
    }

    public static ExecutionEnv getTargetCDBEnv(UpgradeConfig uc) {
        return new ExecutionEnv(SelectDB.TARGET_CDB, uc.getTargetHome(), uc.getTargetCdb());
    }

    public SelectDB getSelectDB() {
        return selectDB;
    }

    /**
     * The full path of a program in the home's bin directory.
     */
    public String bin(String program) {
        return Paths.get(home, "bin", program).toString();
    }

    public Map<String, String> getEnv() {
        Map<String, String> env = new HashMap<>(System.getenv());
        env.put(EnvVar.ORACLE_HOME.name(), home);
        env.put(EnvVar.ORACLE_SID.name(), sid);
        env.put(EnvVar.PATH.name(), Paths.get(home, "bin") + Constants.PATH_SEP + env.getOrDefault("PATH", ""));
        return env;
    }
}
