/*
 * Runs the fixups stage for one job. It first works out which checklist file to use, opens
 * PDB$SEED read-write when the config includes the seed, runs the fixups through
 * AutoUpgChecks.runDBFixups, and sets the seed back to read-only if the database is still open
 * afterwards. The constructor leaves stage and database null, so setStage must be called before
 * executeStage. The read-only restore is not in a finally block, so if the fixups throw, the seed
 * keeps whatever mode it was in.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class ExecuteFixups extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private UpgradeConfig uc;
    private AutoUpgChecks auto;
    private UpgLogger logger;
    private Stage stage;
    private Database database;

    public ExecuteFixups( UpgradeConfig uc, AutoUpgChecks auto, int jobId, UpgLogger logger ) {
        setJobId( jobId );
        this.auto = auto;
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {

        // Records the preparing step before the seed is touched or the fixups start.
        this.updateAllFields( this.stage, Operation.PREPARING, Status.FINISHED, lang.txt( "STARTING_FIXUPS" ) );
        setName(uc.getSID() + " FIXUPS");

        // Logs the seed's open mode before and after switching it to read-write.
        if( uc.isIncludePDBSeed() ) {
            logger.info( lang.entxt( "PDB_SEED_OPEN_BEFORE_RW", database.getDbOpenMode("PDB$SEED")) );
            database.setPdbSeedReadWrite();
            logger.info( lang.entxt( "PDB_SEED_OPEN_AFTER_RW", database.getDbOpenMode("PDB$SEED") ) );
        }

        runFixups();

        //Put PDB$SEED back to read only once the fixups are done
        if( uc.isIncludePDBSeed() && database.isDBOpened( false ) ) {
            database.setPdbSeedReadOnly();
            logger.info( lang.entxt( "PDB_SEED_OPEN_AFTER_RO", database.getDbOpenMode( "PDB$SEED" ) ) );
        }
    }

    /**
     * Takes the checklist path from the config unless the config holds the literal "N/A"; in that
     * case it falls back to the job context value, which may be null. For example, "N/A" in the
     * config means the context value is used, and any other value is used as given.
     */
    private void runFixups() throws AutoUpgException {
        String ckFile;
        if( !uc.getCheckListFile().equals( "N/A" ) ) {
            ckFile = uc.getCheckListFile();
        } else {
            ckFile = getJobContext(ContextValues.checklist).orElse(null);
        }
        logger.info( lang.entxt( "FIXUPS_CHECKLIST_FILE", ckFile ), lang.txt( "FIXUPS_CHECKLIST_FILE", ckFile ) );
        try {
            logger.info( lang.entxt( "STARTING_FIXUPS" ) );
            // Status goes from RUNNING to FINISHED around the call; if the fixups throw, it stays
            // RUNNING.
            updateAllFields( this.stage, Operation.EXECUTING, Status.RUNNING, lang.txt(  "STARTING_FIXUPS" ) );
            auto.runDBFixups( this.stage, ckFile );
            logger.info( lang.entxt( "FIXUPS_SUCCESSFUL" ) );
            updateAllFields( this.stage, Operation.EXECUTING, Status.FINISHED, lang.txt(  "FIXUPS_SUCCESSFUL" ) );
        } catch( AutoUpgException ex ) {
            logger.error( lang.entxt( "DBFIXUPS_ENDED_UNSUCCESSFULLY" ) );
            throw ex;
        } catch( Exception ex ) {
            logger.error( lang.entxt( "DBFIXUPS_ENDED_UNSUCCESSFULLY_DUE_TO", ex.getMessage() ) );
            throw ex;
        }
    }

    /**
     * Rebinds both the stage and the stage-specific Database handle, which executeStage relies on.
     */
    public void setStage( Stage stage ) {
        logger.info( lang.entxt( "FIXUPS_SETTING_STAGE", stage ) );
        this.stage = stage;
        this.database = Database.useSmartDB(logger, this.uc, stage);
    }




}
