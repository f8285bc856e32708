package oracle.upgrade.commons.pojos;

/**
 * A database component: what the registry holds of it and the space its upgrade needs (in kB).
 */
public class Component {

    public enum CompType {
        ORACLE,
        APP
    }

    /**
     * Component ids the code names.
     */
    public enum CompId {
        APEX,
        MISC,
        XDB;

        public String getCompId() {
            return name();
        }
    }

    private final CompType compType;
    private final String cid;
    private final String cname;
    private final String version;
    private final String status;
    private final long numSchema;
    private final String schema;
    private final String def_ts;
    private final String script;
    private final boolean processed;
    private final boolean install;
    private final long sys_kbytes;
    private final long sysaux_kbytes;
    private final long def_ts_kbytes;
    private final long ins_sys_kbytes;
    private final long ins_def_kbytes;
    private final long archivelog_kbytes;
    private final long flashbacklog_kbytes;
    private final long pdb_archivelog_kb;
    private final String namespace;
    private final String prev_version;
    private final String orig_version;

    private Component(CompType compType, String cid, String cname, String version, String status, long numSchema,
                      String schema, String def_ts, String script, boolean processed, boolean install,
                      long sys_kbytes, long sysaux_kbytes, long def_ts_kbytes, long ins_sys_kbytes,
                      long ins_def_kbytes, long archivelog_kbytes, long flashbacklog_kbytes,
                      long pdb_archivelog_kb, String namespace, String prev_version, String orig_version) {
        this.compType = compType;
        this.cid = cid;
        this.cname = cname;
        this.version = version;
        this.status = status;
        this.numSchema = numSchema;
        this.schema = schema;
        this.def_ts = def_ts;
        this.script = script;
        this.processed = processed;
        this.install = install;
        this.sys_kbytes = sys_kbytes;
        this.sysaux_kbytes = sysaux_kbytes;
        this.def_ts_kbytes = def_ts_kbytes;
        this.ins_sys_kbytes = ins_sys_kbytes;
        this.ins_def_kbytes = ins_def_kbytes;
        this.archivelog_kbytes = archivelog_kbytes;
        this.flashbacklog_kbytes = flashbacklog_kbytes;
        this.pdb_archivelog_kb = pdb_archivelog_kb;
        this.namespace = namespace;
        this.prev_version = prev_version;
        this.orig_version = orig_version;
    }

    public static Component newFullInstance(String cid, String cname, String version, String status, long numSchema,
                                            String schema, String def_ts, String script, boolean processed,
                                            boolean install, long sys_kbytes, long sysaux_kbytes, long def_ts_kbytes,
                                            long ins_sys_kbytes, long ins_def_kbytes, long archivelog_kbytes,
                                            long flashbacklog_kbytes, long pdb_archivelog_kb, String namespace,
                                            String prev_version, String orig_version) {
        return new Component(CompType.ORACLE, cid, cname, version, status, numSchema, schema, def_ts, script,
                processed, install, sys_kbytes, sysaux_kbytes, def_ts_kbytes, ins_sys_kbytes, ins_def_kbytes,
                archivelog_kbytes, flashbacklog_kbytes, pdb_archivelog_kb, namespace, prev_version, orig_version);
    }

    /**
     * A registry entry that the components bundle does not know, such as an application's.
     */
    public static Component newAppInstance(String cid, String version, String status, long numSchema, String schema,
                                           String def_ts, boolean processed, boolean install, String namespace,
                                           String prev_version, String orig_version) {
        return new Component(CompType.APP, cid, cid, version, status, numSchema, schema, def_ts, null, processed,
                install, 0, 0, 0, 0, 0, 0, 0, 0, namespace, prev_version, orig_version);
    }

    public CompType getCompType() {
        return compType;
    }

    public String getCid() {
        return cid;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isInstall() {
        return install;
    }

    public String getDef_ts() {
        return def_ts;
    }

    public long getSys_kbytes() {
        return sys_kbytes;
    }

    public long getSysaux_kbytes() {
        return sysaux_kbytes;
    }

    public long getDef_ts_kbytes() {
        return def_ts_kbytes;
    }

    public long getIns_sys_kbytes() {
        return ins_sys_kbytes;
    }

    public long getIns_def_kbytes() {
        return ins_def_kbytes;
    }

    public long getArchivelog_kbytes() {
        return archivelog_kbytes;
    }

    public long getFlashbacklog_kbytes() {
        return flashbacklog_kbytes;
    }

    public long getPDB_archivelog_kb() {
        return pdb_archivelog_kb;
    }

    public String getCname() {
        return cname;
    }

    public String getStatus() {
        return status;
    }
}
