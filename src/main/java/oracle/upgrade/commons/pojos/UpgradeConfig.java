package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.RACInfo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * One database entry of the config file: the values its keys set, and the facts the start finds
 * in the database. A key is named after its getter in lower case with underscores.
 */
public class UpgradeConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> values;
    private int jobId;
    private String dbName;
    private boolean cdb;
    private String sourceVersion;
    private DbEdition dbEdition = DbEdition.EE;
    private List<Container> pdbList = new ArrayList<>();
    private Patches patches = new Patches();
    private final Map<Container, PdbOptions> pdbOptionMap = new HashMap<>();
    private final RACInfo racInfo = new RACInfo(DBType.SINGLE, false, null, new ArrayList<>(), null);

    /**
     * @param values the keys of the entry without their prefix, and autoupg_log_dir, the root of
     *               all logs
     */
    public UpgradeConfig(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    private String value(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    private boolean flag(String key, boolean defaultValue) {
        return values.containsKey(key) ? values.get(key).equalsIgnoreCase(Constants.YES) : defaultValue;
    }

    public String getSID() {
        return values.get("sid");
    }

    public String getSourceHome() {
        return values.get("source_home");
    }

    public String getTargetHome() {
        return values.get("target_home");
    }

    public String getTargetVersion() {
        return values.get("target_version");
    }

    public String getLogDir() {
        return value("log_dir", Paths.get(values.get("autoupg_log_dir"), getSID()).toString());
    }

    public WorkOption getWorkOption() {
        return WorkOption.valueOf(value("work_option", WorkOption.normal.name()));
    }

    public boolean isRestoration() {
        return flag("restoration", true);
    }

    public boolean isIncludePDBSeed() {
        return flag("include_pdb_seed", false);
    }

    public boolean isIncludeCDBRoot() {
        return flag("include_cdb_root", true);
    }

    public String getCheckListFile() {
        return value("check_list_file", Constants.NOT_DEFINED);
    }

    public String getUpgradeNode() {
        return value("upgrade_node", "localhost");
    }

    public String getTargetCdb() {
        return values.get("target_cdb");
    }

    public String getSourceBase() {
        return value("source_base", getSourceHome());
    }

    public String getSourceOracleBaseConfig() {
        return values.get("source_oracle_base_config");
    }

    public String getTargetOracleBaseConfig() {
        return values.get("target_oracle_base_config");
    }

    public String getTuneSetting(TuneSetting setting) {
        return values.get(setting.name().toLowerCase());
    }

    /**
     * The catctl_options key, such as "-n 4 -N 2 -t": each option letter with its value, if any.
     */
    public Map<CatctlValidArgs, String> catctlOptionsMap() {
        Map<CatctlValidArgs, String> options = new EnumMap<>(CatctlValidArgs.class);
        String[] words = value("catctl_options", "").trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            if (words[i].startsWith("-")) {
                boolean hasValue = i + 1 < words.length && !words[i + 1].startsWith("-");
                options.put(CatctlValidArgs.valueOf(words[i].substring(1)), hasValue ? words[++i] : "");
            }
        }
        return options;
    }

    /**
     * Where the directories of the entry lie: the job's own directory and the temp directory under
     * the log directory, the upgrade logs in the job's directory, and one status directory for the
     * whole run.
     */
    public String path(String directory) {
        switch (Directories.valueOf(directory)) {
            case JOB_DIRECTORY:
                return Paths.get(getLogDir(), Integer.toString(jobId)).toString();
            case DBUPGRADE_DIR:
                return Paths.get(path(Directories.JOB_DIRECTORY.name()), Directories.DBUPGRADE_DIR.val()).toString();
            case STATUS_DIR:
                return Paths.get(values.get("autoupg_log_dir"), Constants.JOBMGR_DIR, Directories.STATUS_DIR.val())
                        .toString();
            default:
                return Paths.get(getLogDir(), Directories.valueOf(directory).val()).toString();
        }
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public boolean isCdb() {
        return cdb;
    }

    public void setCdb(boolean cdb) {
        this.cdb = cdb;
    }

    public boolean isContainerRoot(String conName) {
        return Constants.CDBROOT.equalsIgnoreCase(conName);
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public DbEdition getDbEdition() {
        return dbEdition;
    }

    public void setDbEdition(DbEdition dbEdition) {
        this.dbEdition = dbEdition;
    }

    /**
     * The PDBs the entry works on: those the pdbs key names, or all of them.
     */
    public List<Container> getPdbList() {
        return pdbList;
    }

    public void setPdbList(List<Container> pdbs) {
        List<String> names = List.of(value("pdbs", "*").toUpperCase().split("\\s*,\\s*"));
        this.pdbList = pdbs.stream().filter(c -> names.contains("*") || names.contains(c.getName().toUpperCase()))
                .collect(Collectors.toList());
    }

    /**
     * The names of the PDBs a stage works on. PDB$SEED takes part in the checks and fixups only
     * when include_pdb_seed is set.
     */
    public List<String> getPdbNamesList(Stage stage) {
        boolean withSeed = isIncludePDBSeed() || !(stage.isPre() || stage.isPost());
        return pdbList.stream().map(Container::getName)
                .filter(name -> withSeed || !name.equalsIgnoreCase(Constants.PDBSEED))
                .collect(Collectors.toList());
    }

    public Patches getPatches() {
        return patches;
    }

    public void setPatches(Patches patches) {
        this.patches = patches;
    }

    public RACInfo getRACInfo() {
        return racInfo;
    }

    public Map<Container, PdbOptions> getPdbOptionMap() {
        return pdbOptionMap;
    }

    public PdbOptions getPdbOptions(Container container) {
        return pdbOptionMap.get(container);
    }

    /**
     * Used by a restore that takes a database converted to a PDB back to a non-CDB.
     */
    public void setNonCDBDuringRestore(UpgLogger logger) {
        logger.info("SID " + getSID() + " is a non-CDB again");
        this.cdb = false;
    }

    @Override
    public String toString() {
        return "UpgradeConfig " + values + " dbName=" + dbName + " cdb=" + cdb + " sourceVersion=" + sourceVersion
                + " edition=" + dbEdition + " pdbs=" + getPdbNamesList(Stage.DBUPGRADE);
    }
}
