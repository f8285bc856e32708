package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.jobManager.JobManagerUtils;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.PdbOptions;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.processes.Stoppable;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The stages that plug a non-CDB into a CDB: the database is described to a manifest, shut down,
 * plugged into target_cdb as a PDB (COPY or NOCOPY, as its PDB options say), converted with the
 * target home's noncdb_to_pdb.sql and opened. For unplugPlug the drain has already unplugged the
 * PDBs of the source CDB to their manifests; they are only plugged in. A PDB already in target_cdb
 * is not plugged in again. Each container plugged in is marked so and the settings saved, for the
 * restore.
 */
public class ExecuteNonCDBToPDB extends BackBone implements IExecFacade, Stoppable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final Stage stage;
    private final UpgLogger logger;
    private final Database targetCdb;
    private volatile boolean stopped = false;

    public ExecuteNonCDBToPDB(UpgradeConfig uc, Stage stage, UpgLogger logger, int jobId) {
        setJobId(jobId);
        this.uc = uc;
        this.stage = stage;
        this.logger = logger;
        this.targetCdb = Database.useTargetCDB(logger, uc, stage.name());
    }

    @Override
    public void executeStage() throws AutoUpgException {
        updateAllFields(stage, Operation.EXECUTING, Status.RUNNING, uc.getSID());
        if (!targetCdb.isDBOpened(true)) {
            throw new AutoUpgException(Constants.ERROR1800 + "#" + lang.txt("REST_TARGET_CDB_NOT_OPEN", uc.getTargetCdb()));
        }
        boolean unplugged = uc.getWorkOption().pluginBeforeUpgrade();
        // sameverpdb has no upgrade: the database still runs from the source home.
        Database source = uc.getWorkOption() == WorkOption.sameverpdb ? Database.useSource(logger, uc, stage.name())
                : Database.useTarget(logger, uc, stage.name());
        for (Map.Entry<Container, PdbOptions> entry : uc.getPdbOptionMap().entrySet()) {
            Container container = entry.getKey();
            String pdb = entry.getValue().getTargetName();
            if (stopped) {
                return;
            }
            String xml = new NonCDBToPDBProperties.NonCDBBuilder().job(getJob().getJobId()).logger(logger).uc(uc)
                    .stage(unplugged ? Stage.DRAIN : stage).container(container).build().getXmlDescFullPath();
            try {
                if (!targetCdb.hasPdb(pdb)) {
                    if (!unplugged) {
                        describe(source, xml);
                    }
                    logger.infoBoth("NONCDB_PLUG", pdb, uc.getTargetCdb(), entry.getValue().getConversionOption().getBaseOption());
                    targetCdb.createOpenPdb(pdb, xml, entry.getValue().getConversionOption());
                }
                if (!unplugged) {
                    convert(pdb, Paths.get(xml).resolveSibling("noncdb_to_pdb_" + pdb + ".log").toString());
                }
            } catch (SQLException e) {
                throw new AutoUpgException(Constants.ERROR1800 + "#" + lang.txt("NONCDB_PLUG_FAILED", pdb, uc.getTargetCdb(), e.getMessage()));
            }
            container.setPluggedIn(true);
            JobManagerUtils.saveSettings();
        }
    }

    /**
     * Writes the manifest of the non-CDB, open read only, and shuts it down. Before the
     * post-upgrade stages make its spfile, the target home starts it with the after-upgrade pfile.
     */
    private void describe(Database source, String xml) throws SQLException, AutoUpgException {
        logger.infoBoth("NONCDB_DESCRIBE", uc.getSID(), xml);
        if (source.dbStartupMount(stage == Stage.NONCDBTOPDBXY ? PFileLocation.getAfterPFileLocation(uc) : null) != 0) {
            throw new SQLException(lang.txt("DB_STATUS", uc.getSID(), source.getDbStatus()));
        }
        new ExecuteSql(source.genEnv(), logger, false).simpleQuery(null,
                "ALTER DATABASE OPEN READ ONLY;\nEXEC DBMS_PDB.DESCRIBE(pdb_descr_file => :b1)", xml);
        source.shutDownDatabase();
    }

    /**
     * Runs the conversion script in the new PDB, its output kept beside the manifest, then opens
     * the PDB again, so also after a restart of the CDB.
     */
    private void convert(String pdb, String log) throws SQLException {
        String script = Paths.get(uc.getTargetHome(), "rdbms", "admin", "noncdb_to_pdb.sql").toString();
        logger.infoBoth("NONCDB_CONVERT", pdb, script, log);
        ExecuteSql sql = new ExecuteSql(targetCdb.genEnv(), logger, true);
        if (!targetCdb.isDBOpened(pdb, false)) {
            sql.simpleQuery(Constants.CDBROOT, "ALTER PLUGGABLE DATABASE \"" + pdb + "\" OPEN;");
        }
        String output = sql.doSqlCmds(List.of("@" + script), pdb, log, false);
        if (new CheckForErrors().checkBuf(pdb, output) != 0) {
            throw new SQLException(output.trim());
        }
        targetCdb.shutDownDatabase(pdb);
        sql.simpleQuery(Constants.CDBROOT, "ALTER PLUGGABLE DATABASE \"" + pdb + "\" OPEN;\n"
                + "ALTER PLUGGABLE DATABASE \"" + pdb + "\" SAVE STATE;");
    }

    /**
     * The stage stops before the next container.
     */
    @Override
    public void stopNow() {
        stopped = true;
    }
}
