package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.sql.SQLException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.utils.pojos.DBType;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.pojos.Instance;
import oracle.upgrade.autoupgrade.utils.pojos.RACInfo;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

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
    private List<Container> containers = new ArrayList<>();
    private Patches patches = new Patches();
    private final Map<Container, PdbOptions> pdbOptionMap = new HashMap<>();
    private RACInfo racInfo = new RACInfo(DBType.SINGLE, false, null, new ArrayList<>(), null);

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
        return value("source_oracle_base_config", getSourceHome());
    }

    public String getTargetOracleBaseConfig() {
        return values.get("target_oracle_base_config");
    }

    public String getTuneSetting(TuneSetting setting) {
        return values.get(setting.name().toLowerCase());
    }

    /**
     * The catctl_options_map key, such as "-n 4 -N 2 -t": each option letter with its value, if any.
     */
    public Map<CatctlValidArgs, String> catctlOptionsMap() {
        Map<CatctlValidArgs, String> options = new EnumMap<>(CatctlValidArgs.class);
        String[] words = value("catctl_options_map", "").trim().split("\\s+");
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

    public boolean isCdb() {
        return cdb;
    }

    public boolean isContainerRoot(String conName) {
        return Constants.CDBROOT.equalsIgnoreCase(conName);
    }

    public String getSourceVersion() {
        return sourceVersion;
    }

    public DbEdition getDbEdition() {
        return dbEdition;
    }

    /**
     * The PDBs the entry works on: those the pdb_list key names, or all of them.
     */
    public List<Container> getPdbList() {
        List<String> names = List.of(value("pdb_list", "*").toUpperCase().split("\\s*,\\s*"));
        return containers.stream().filter(c -> names.contains("*") || names.contains(c.getName().toUpperCase()))
                .collect(Collectors.toList());
    }

    /**
     * The names of the PDBs a stage works on. PDB$SEED takes part in the checks and fixups only
     * when include_pdb_seed is set.
     */
    public List<String> getPdbNamesList(Stage stage) {
        boolean withSeed = isIncludePDBSeed() || !(stage.isPre() || stage.isPost());
        return getPdbList().stream().map(Container::getName)
                .filter(name -> withSeed || !name.equalsIgnoreCase(Constants.PDBSEED))
                .collect(Collectors.toList());
    }

    public Patches getPatches() {
        return patches;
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

    /**
     * Asks the database what it is: its name, whether it is a CDB, its version, edition, PDBs and
     * patches. The target home is asked after the upgrade, the source home before.
     */
    public void describeDatabase(UpgLogger logger, boolean target) throws SQLException {
        ExecutionEnv env = target ? ExecutionEnv.getTargetEnv(this) : ExecutionEnv.getSourceEnv(this);
        ExecuteSql sql = new ExecuteSql(env, logger, false);
        dbName = sql.simpleQuery("SELECT name FROM sys.v$database;");
        cdb = sql.simpleQuery("SELECT cdb FROM sys.v$database;").equalsIgnoreCase(Constants.YES);
        sourceVersion = sql.simpleQuery("select version from sys.v$instance;");
        dbEdition = DbEdition.valueOf(Utilities.getDB_edition(logger, sql));
        List<String> conNames = new ArrayList<>(List.of(getSID()));
        containers = new ArrayList<>();
        if (cdb) {
            sql = new ExecuteSql(env, logger, true);
            conNames = new ArrayList<>(List.of(Constants.CDBROOT));
            for (String row : sql.quickSQL(Constants.CDBROOT, "SELECT con_id||':_:'||dbid||':_:'||NVL(RAWTOHEX(guid),'N/A')"
                    + "||':_:'||name||':_:'||application_root||':_:'||application_pdb||':_:'||application_seed"
                    + "||':_:'||NVL(TO_CHAR(application_root_con_id),'N/A')||':_:'||application_root_clone"
                    + "||':_:'||proxy_pdb FROM sys.v$pdbs ORDER BY con_id;")) {
                String[] c = row.split(":_:");
                containers.add(Container.newContainer(c[0], c[1], c[2], c[3], yes(c[4]), yes(c[5]), yes(c[6]), c[7],
                        yes(c[8]), yes(c[9])));
                conNames.add(c[3]);
            }
        }
        putPdbOptions(cdb ? getPdbList().stream().filter(c -> !c.getName().equalsIgnoreCase(Constants.PDBSEED))
                .collect(Collectors.toList()) : List.of(Container.newNonCDBInstance(dbName,
                sql.simpleQuery("SELECT dbid FROM sys.v$database;"), "N/A")));
        racInfo = describeCluster(env, logger);
        patches = new Patches();
        for (String con : conNames) {
            for (String row : sql.quickSQL(con, "SELECT TO_CHAR(action_time,'YYYY-MM-DD HH24:MI:SS')||':_:'||description "
                    + "FROM sys.dba_registry_sqlpatch ORDER BY action_time;")) {
                String[] p = row.split(":_:", 2);
                patches.add(con, new PatchRecord(p[0], p[1]));
            }
        }
    }

    /**
     * The containers a work option can plug into target_cdb (the PDBs of a CDB, or the non-CDB
     * itself), each with its entry of the pdb_option_map key: comma-separated
     * SOURCE:TARGET_NAME:COPY|NOCOPY, by default the source's name and NOCOPY.
     */
    private void putPdbOptions(Collection<Container> sources) {
        pdbOptionMap.clear();
        List<String> entries = List.of(value("pdb_option_map", "").split("\\s*,\\s*"));
        for (Container c : sources) {
            String[] o = entries.stream().map(e -> (e + "::").split("\\s*:\\s*", -1))
                    .filter(e -> e[0].equalsIgnoreCase(c.getName())).findFirst().orElse(new String[] {"", "", ""});
            pdbOptionMap.put(c, new PdbOptions(o[1].isEmpty() ? c.getName() : o[1].toUpperCase(), o[2].isEmpty()
                    ? PdbConversionOption.createNoCopyInstanceForEmptyConfigFile()
                    : new PdbConversionOption(PdbConversionOption.BaseOption.valueOf(o[2].toUpperCase()))));
        }
    }

    /**
     * What the clusterware says of the database (srvctl config and getenv database); a database it
     * does not know runs alone.
     */
    private RACInfo describeCluster(ExecutionEnv env, UpgLogger logger) {
        String dbOption = Utilities.cmpVersions(sourceVersion, "12") < 0 ? "-d" : "-db";
        ExecuteProcess process = new ExecuteProcess(env, logger);
        ExecuteProcess.ProcessResult config = process.doCmds(List.of(env.bin("srvctl"), "config", "database", dbOption,
                dbName), null, null);
        if (!config.wasSuccessful()) {
            return new RACInfo(DBType.SINGLE, false, null, new ArrayList<>(), null);
        }
        Map<String, String> keys = new HashMap<>();
        String getenv = process.doCmds(List.of(env.bin("srvctl"), "getenv", "database", dbOption, dbName), null, null)
                .getOutput();
        for (String line : (config.getOutput() + "\n" + getenv).split("\\R")) {
            String[] pair = line.split("\\s*[:=]\\s*", 2);
            keys.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
        }
        String[] names = keys.getOrDefault("Database instances", "").split(",");
        String[] nodes = keys.getOrDefault("Configured nodes", "").split(",");
        List<Instance> instances = new ArrayList<>();
        for (int i = 0; i < Math.min(names.length, nodes.length); i++) {
            instances.add(new Instance(names[i], nodes[i], keys.get("Spfile")));
        }
        return new RACInfo(DBType.valueOf(keys.getOrDefault("Type", DBType.SINGLE.name())), true, keys.get("Spfile"),
                instances, keys.get(ExecutionEnv.EnvVar.TNS_ADMIN.name()));
    }

    private static boolean yes(String flag) {
        return flag.equalsIgnoreCase(Constants.YES);
    }

    /**
     * Takes the facts an earlier run found in the database, such as the version before the
     * upgrade, and keeps the keys of this entry.
     */
    public void copyDatabaseFacts(UpgradeConfig earlier) {
        dbName = earlier.dbName;
        cdb = earlier.cdb;
        sourceVersion = earlier.sourceVersion;
        dbEdition = earlier.dbEdition;
        containers = earlier.containers;
        patches = earlier.patches;
        putPdbOptions(earlier.pdbOptionMap.keySet());
        racInfo = earlier.racInfo;
    }

    @Override
    public String toString() {
        return "UpgradeConfig " + values + " dbName=" + dbName + " cdb=" + cdb + " sourceVersion=" + sourceVersion
                + " edition=" + dbEdition + " pdbs=" + getPdbNamesList(Stage.DBUPGRADE);
    }
}
