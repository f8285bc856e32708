/*
 * Runs the database checks stage for one job and records its progress through the inherited
 * BackBone update methods. When the config includes PDB$SEED, it opens the seed read-write before
 * the checks and, in ANALYZE deploy mode only, sets it back to read-only afterwards. The checks
 * themselves run in the AutoUpgChecks instance, and killThread stops that same instance. The
 * Database handle is tied to a stage, so with the four-argument constructor setStage must be
 * called before executeStage, because stage and database start out null.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteDbChecks extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private UpgradeConfig uc;
    private AutoUpgChecks upgChecks;
    private UpgLogger logger;
    private Stage stage;
    private Database database;
    /**
     * Read once from the Settings singleton when the object is built, not on each run.
     */
    private final DeployMode depMode = Settings.getInstance().getDepMode();

    public ExecuteDbChecks( UpgradeConfig uc, AutoUpgChecks autoUpgChecks, int jobId, UpgLogger logger, Stage stage ) {
        setJobId( jobId );
        this.upgChecks = autoUpgChecks;
        this.uc = uc;
        this.logger = logger;
        this.stage = stage;
        // Binds the Database handle to the given stage; setStage replaces it later.
        this.database = Database.useSmartDB( logger, uc, stage );
    }


    /**
     * Leaves stage and database null, so the caller must call setStage before executeStage.
     */
    public ExecuteDbChecks( UpgradeConfig uc, AutoUpgChecks autoUpgChecks, int jobId, UpgLogger logger ) {
        setJobId( jobId );
        this.upgChecks = autoUpgChecks;
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        // Marks preparation finished before any seed change or check runs.
        updateAllFields( this.stage, Operation.PREPARING, Status.FINISHED, lang.txt( "CHECKS" ) );
        setName(uc.getSID() + " DB CHECKS");
        try {
            // The seed's open mode is logged before and after the change, so the log shows the
            // switch to read-write.
            if( uc.isIncludePDBSeed() ) {
                logger.info( lang.entxt( "PDB_SEED_OPEN_BEFORE_RW", database.getDbOpenMode("PDB$SEED")) );
                database.setPdbSeedReadWrite();
                logger.info( lang.entxt( "PDB_SEED_OPEN_AFTER_RW", database.getDbOpenMode("PDB$SEED") ) );
            }
            logger.info( lang.entxt( "REQUEST_EXECUTE_DBS" ) );
            try {
                logger.info( lang.entxt( "RUNNING_DB_CHECKS" ) );
                upgChecks.runDBChecks( this.stage );
            }
            catch( oracle.upgrade.autoupgrade.utils.errors.AutoUpgException ex ) {
                logger.error( lang.entxt( "DBCHECKS_ENDED_UNSUCCESSFULLY" ),
                        lang.txt( "DBCHECKS_ENDED_UNSUCCESSFULLY" ) );
                throw ex;
            }
            catch( Exception ex ) {
                logger.error( lang.entxt( "DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage() ),
                        lang.txt( "DBCHECKS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage() ) );
                throw ex;
            }
        }
        finally {
            // Runs after both success and failure. In deploy modes other than ANALYZE, the seed
            // stays read-write after the checks.
            if( uc.isIncludePDBSeed() && depMode == DeployMode.ANALYZE ) {
                database.setPdbSeedReadOnly();
                logger.info(lang.entxt( "PDB_SEED_OPEN_AFTER_RO", database.getDbOpenMode("PDB$SEED") ));
            }
        }
        // Reached only when the checks return without an exception, so a failed run never records
        // EXECUTING/FINISHED.
        updateOperationAndStatusAndMessage( Operation.EXECUTING, Status.FINISHED, lang.entxt( "ENDED_CHECKS" ) );
        logger.info( lang.entxt( "DBCHECKS_EXECUTED_SUCCESSFULLY" ) );
    }

    /**
     * Lets one instance be reused across check stages, with the Database handle rebuilt for each
     * stage.
     */
    public void setStage( Stage stage ) {
        this.stage = stage;
        this.database = Database.useSmartDB( this.logger, this.uc, stage );
    }

    public void killThread() {
        this.upgChecks.stopNow();
    }



}
