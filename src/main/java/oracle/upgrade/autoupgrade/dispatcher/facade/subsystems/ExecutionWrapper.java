/*
 * Gives the dispatcher one object per job for running each upgrade stage and for killing the stage
 * in progress. Preupgrade, fixups, database upgrade and post-upgrade build a new executor on each
 * call and do not keep it. GRP, non-CDB-to-PDB and system updates also build a new executor, but
 * store it so killTask can stop the latest one. The checks executor is created once and re-pointed
 * at each stage through setStage. The drain executor is created lazily and cached, so a kill
 * request reaches the instance that ran.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.sysupdates.DeploySystemUpdates;
import oracle.upgrade.autoupgrade.sysupdates.UpgradeSystemUpdates;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class ExecutionWrapper {

    private final ExecuteDbChecks dbChecks;
    private final AutoUpgrade autoUpgrade;
    private final UpgLogger logger;
    private final UpgradeConfig uc;
    private final AutoUpgChecks auto;
    private final int jobId;
    /**
     * Null until executeGRP runs; killTask skips the kill while it is null.
     */
    private ExecuteGRP grp;
    private ExecuteNonCDBToPDB nonCDBToPDB;
    private ExecuteDrain drain = null;
    private DeploySystemUpdates systemUpdates;

    /**
     * The checks executor is built without a stage, so each executeDbChecks call supplies one.
     */
    public ExecutionWrapper( UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto, AutoUpgrade autoUpgrade ) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.auto = auto;
        this.autoUpgrade = autoUpgrade;
        this.dbChecks = new ExecuteDbChecks( uc, auto, jobId, logger );
    }

    /**
     * Used when no upgrade engine is supplied; autoUpgrade stays null here and is what
     * executeDbUpgrade would pass along.
     */
    public ExecutionWrapper( UpgradeConfig uc, UpgLogger logger, int jobId, AutoUpgChecks auto ) {
        this.uc = uc;
        this.logger = logger;
        this.jobId = jobId;
        this.auto = auto;
        this.autoUpgrade = null;
        this.dbChecks = new ExecuteDbChecks( uc, auto, jobId, logger, Stage.PRECHECKS);
        this.drain = null;
    }

    public void executePreupgrade() throws AutoUpgException {
        ExecutePreupgrade preup;
        preup = new ExecutePreupgrade( this.jobId, this.uc, this.logger );
        preup.executeStage();
    }

    public void executeDbChecks( Stage stage) throws AutoUpgException {
        // Re-binds the shared checks executor to the requested stage before running it.
        dbChecks.setStage( stage );
        this.dbChecks.executeStage();
    }

    public void executeGRP() throws AutoUpgException {
        this.grp = new ExecuteGRP( this.uc, this.logger, this.jobId );
        this.grp.executeStage();
    }

    /**
     * Keeps the executor in systemUpdates so killTask can stop it; this declares no checked
     * exception.
     */
    public void executeSystemUpdates(){
        this.systemUpdates = new DeploySystemUpdates( this.uc, this.logger, this.jobId );
        this.systemUpdates.execute();
    }

    public void executeUpgradeSystemUpdates(){
        // Overwrites the same field, so a kill reaches whichever system-updates run started last.
        this.systemUpdates = new UpgradeSystemUpdates( this.uc, this.logger, this.jobId);
        this.systemUpdates.execute();
    }

    public void executeFixups( Stage stage ) throws AutoUpgException {
        ExecuteFixups executeFixups;
        executeFixups = new ExecuteFixups( this.uc, this.auto, this.jobId, this.logger );
        // setStage must come before executeStage, because ExecuteFixups builds its Database handle
        // there.
        executeFixups.setStage( stage );
        executeFixups.executeStage();
    }

    /**
     * Creates the drain executor on first use and then returns the cached one.
     */
    private ExecuteDrain drainInstance(){
        if( this.drain != null ){
            return this.drain;
        }
        this.drain = new ExecuteDrain( this.uc, this.logger, this.jobId );
        return this.drain;
    }

    public void executeDrain() throws AutoUpgException {
        drainInstance().executeStage();
    }

    /**
     * Builds a new executor on each call, passing the stored autoUpgrade.
     */
    private ExecuteDbUpgrade dbUpgradeInstance(){
        return new ExecuteDbUpgrade( uc, this.jobId, this.logger, this.autoUpgrade);
    }

    public void executeDbUpgrade() throws AutoUpgException {
        dbUpgradeInstance().executeStage();
    }

    public void executePostUpgrade() throws AutoUpgException {
        ExecutePostUpgrade postUpgrade = new ExecutePostUpgrade( this.uc, this.logger, this.jobId);
        postUpgrade.executeStage();
    }

    public void executeNonCDBToPDB( Stage stage ) throws AutoUpgException {
        this.nonCDBToPDB = new ExecuteNonCDBToPDB( this.uc, stage, this.logger, this.jobId );
        this.nonCDBToPDB.executeStage();
    }

    /**
     * On Windows, any stage whose value is at or past DRAIN, except DBUPGRADE, first reinstates
     * the services. For example, DRAIN passes this test, so services are reinstated and the switch
     * then stops the drain. DBUPGRADE instead deletes the upgrade service after the kill.
     */
    public String killTask( final Stage stage ) throws AutoUpgException {
        if( Constants.IS_WINDOWS && stage.getVal() >= Stage.DRAIN.getVal() && stage.getVal() != Stage.DBUPGRADE.getVal()) {
            drainInstance().reinstateWindowsServices();
        }
        switch( stage ) {
            // All four check and fixup stages stop through dbChecks.killThread. This also reaches
            // fixups, because ExecuteFixups is given the same AutoUpgChecks instance.
            case PRECHECKS:
            case PREFIXUPS:
            case POSTCHECKS:
            case POSTFIXUPS:
                this.dbChecks.killThread();
                break;
            case DBUPGRADE:
                this.dbUpgradeInstance().killUpgrade();
                if( Constants.IS_WINDOWS ) {
                    drainInstance().deleteUpgService();
                }
                break;
            // The null checks here and below cover a kill request for a stage whose executor was
            // never created.
            case GRP:
                if( this.grp != null ) {
                    this.grp.killSwitch();
                }
                break;
            case NONCDBTOPDB:
            case NONCDBTOPDBXY:
                if( this.nonCDBToPDB != null ) {
                    this.nonCDBToPDB.stopNow();
                }
                break;
            case DRAIN:
                this.drainInstance().stopNow();
                break;
            case SYSUPDATES:
                if( this.systemUpdates != null ) {
                    this.systemUpdates.stopNow();
                }
                break;
            // A stage not listed here throws ERROR1605; on Windows, the service reinstatement
            // above may already have run.
            default:
                throw new AutoUpgException( Constants.ERROR1605 );
        }
        return stage.toString() + " " + "process was killed successfully.";
    }

}
