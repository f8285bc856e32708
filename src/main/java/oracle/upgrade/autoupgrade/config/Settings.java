package oracle.upgrade.autoupgrade.config;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * The settings of the run: its mode, the global keys of the config file, the global logger and
 * the database entries.
 */
public final class Settings implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Settings instance = new Settings();

    private transient UpgLogger logger;
    private DeployMode depMode;
    private Map<String, String> globals = new HashMap<>();
    private List<UpgradeConfig> upgradeConfigEntries = new ArrayList<>();

    private Settings() {
    }

    public static Settings getInstance() {
        return instance;
    }

    public UpgLogger getLogger() {
        return logger;
    }

    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }

    public DeployMode getDepMode() {
        return depMode;
    }

    public void setDepMode(DeployMode depMode) {
        this.depMode = depMode;
    }

    /**
     * @param globals the global keys of the config file, without their "global." prefix
     */
    public void setGlobals(Map<String, String> globals) {
        this.globals = new HashMap<>(globals);
    }

    /**
     * The directory of the run's own files: the global logs, the saved jobs and settings.
     */
    public Path getJobManagerDir() {
        return Paths.get(globals.get("autoupg_log_dir"), Constants.JOBMGR_DIR);
    }

    public boolean isDebug() {
        return globals.getOrDefault("debug", Constants.NO).equalsIgnoreCase(Constants.YES);
    }

    public boolean useFastDeploy() {
        return globals.getOrDefault("fast_deploy", Constants.YES).equalsIgnoreCase(Constants.YES);
    }

    public String sysParam(SysParameter parameter) {
        return globals.getOrDefault(parameter.name().toLowerCase(), parameter.getDefaultValue());
    }

    public int sysIntParam(SysParameter parameter) {
        return Integer.parseInt(sysParam(parameter));
    }

    public List<UpgradeConfig> getUpgradeConfigEntries() {
        return upgradeConfigEntries;
    }

    public void setUpgradeConfigEntries(List<UpgradeConfig> upgradeConfigEntries) {
        this.upgradeConfigEntries = upgradeConfigEntries;
    }

    public UpgradeConfig findUpgradeConfigFromSID(String sid) {
        return upgradeConfigEntries.stream().filter(uc -> uc.getSID().equalsIgnoreCase(sid)).findFirst().orElse(null);
    }

    /**
     * What build of the program runs, for the job log.
     */
    public Map<String, String> getBuild() {
        Map<String, String> build = new LinkedHashMap<>();
        build.put("version", String.valueOf(Settings.class.getPackage().getImplementationVersion()));
        build.put("java", System.getProperty("java.version"));
        return build;
    }
}
