package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.PFileActions;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to perform the DB upgrade operations
 */
public final class AutoUpgrade extends BackBone
{
    
    private final Language lang = Language.getInstance();
    // Variable definitions
    private final DbUpgrade dbUpgrade;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final BlockingQueue<String> queue;

    /**
     * Performs the DB upgrade based on the configuration File
     * @param upgCfg upgrade config settings
     */
    public AutoUpgrade ( UpgradeConfig upgCfg, UpgLogger logger, int jobId, BlockingQueue<String> queue )
    {


        this.logger = logger;
        this.upgCfg = upgCfg;
        this.queue = queue;
        this.setJobId( jobId );
        // setJobId must run first so that getJob().getJobId() passed here carries this job's id.
        dbUpgrade = new DbUpgrade( upgCfg, logger, this.getJob().getJobId(), queue );
    }

    /* 
     * Method to start/resume upgrade    
     */
    public int runDBUpgrade() throws AutoUpgException
    {

        String pathName = "";
        File file;
        String msgeng = "";
        String msgloc = "";
        String dbName = "";
        int retStat = 0;


        // Create the Alternate PFile if it doesn't exist
        createAfterUpgradePfile();

        pathName = upgCfg.path( Directories.DBUPGRADE_DIR.name() );
        file = new File( pathName );
        dbName = upgCfg.getDbName().toLowerCase();
        
        // Retstat = 0 means success, 1 means failure
        retStat = 0;

        logger.info(lang.entxt( "START_JOB", this.getJob().getJobId()) );

        // Creates the DBUPGRADE directory if it doesn't already exist
        if ( ( !file.isDirectory() || !file.exists() ) && !file.mkdirs() )
        {
            // Couldn't create the directory
            msgeng = lang.entxt( "MKDIRS_ERROR", pathName );
            msgloc = lang.txt( "MKDIRS_ERROR", pathName );

            // Setting retStat to 1 makes the try block below throw instead of starting the
            // upgrade; msgloc then gets the ERROR1413 code with a '#' separator.
            retStat = 1;
            logger.error( msgeng, msgloc );
            msgloc = Constants.ERROR1413 + "#" + msgloc;
        }

        // The finally block logs the outcome and updates the job message on every path, including
        // when an exception is rethrown.
        try
        {
            if ( retStat == 1 )
            {
                throw new AutoUpgException( msgloc );
            }
            else
            {
                retStat = dbUpgrade.upgradeStartUp();
            }
        }
        catch ( AutoUpgException e )
        {
            // Needed because upgradeStartUp may throw before its result is assigned, leaving
            // retStat at 0; without this, finally would report success.
            retStat = 1;
            throw e;
            // Catch exceptions triggered in dbUpgrade and rethrow
        }
        finally
        {
            // Front part of the status for the log file and the command window
            msgeng = dbName + " ";
            msgloc = dbName + " ";
            // Any non-zero value from upgradeStartUp counts as failure, not just 1.
            if ( retStat == 0 )
            {
                // Return 0 => SUCCESS
                msgeng = msgeng + lang.entxt( "RETURN_SUCCESS" );
                msgloc = msgloc + lang.txt( "RETURN_SUCCESS" );
                
                logger.info( msgeng, msgloc );
                msgloc = lang.txt("UPGRADE_COMPLETED", lang.txt("SUCCEEDED") );
                this.updateMessage( msgloc);
            }
            else
            {
                // Retval = 1 => ERROR. The error must be returned to the user
                msgeng = msgeng + lang.entxt( "RETURN_ERROR" );
                msgloc = msgloc + lang.txt( "RETURN_ERROR" );
                     
                logger.error( msgeng, msgloc );
                msgloc = lang.txt("UPGRADE_COMPLETED", lang.txt("FAILED") );
                this.updateMessage( msgloc);
            }
            logger.info(lang.entxt( "END_JOB", this.getJob().getJobId() ) );
        }

        // Returns 0 on success, otherwise the non-zero value from upgradeStartUp.
        return retStat;

    }
    
    
    /**
     * Method to create the PFile File for after the Upgrade is complete
     * @throws AutoUpgException 
     */
    private void createAfterUpgradePfile() throws AutoUpgException{
        
        // In DEPLOY mode the pfile step is skipped entirely, without the START/END log lines.
        if ( Settings.getInstance().getDepMode() == DeployMode.DEPLOY ){
            return;
        }
        
        logger.info( lang.entxt( "START" ));

        
        try {
            
            PFileActions pFileActions = new PFileActions( upgCfg, logger );
            
            // Create both the psourcefile and pfinalfile if they don't exist
            pFileActions.createPFiles();
            
            // Remove hidden characters from the psourcefile
            pFileActions.removeHiddenParameters();
            
        } catch ( IOException e ) {
            
            // An IOException from either pfile step is logged with its cause and replaced by
            // ERROR1318, so runDBUpgrade stops before the upgrade directory is checked.
            logger.error( lang.entxt( "CREATE_PFILE_FAILED" ), e, lang.txt( "CREATE_PFILE_FAILED" ) );
            throw new AutoUpgException( Constants.ERROR1318 );
        }
        
        logger.info( lang.entxt( "END" ));
        
    }
    

    /**
     * Method to abort (graceful termination of the DB Upgrade)
     * @return retStat as returned by the DB upgrade abort
     */    
    public int abortAutoUpgrade()
    {
        int retstat = 0;
        logger.info( lang.entxt( "START" ));

        // Call the shutdown/abort through dbUpgrade
        retstat = dbUpgrade.abortDbUpgrade();
        logger.info( lang.entxt( "STOP" ) );

        return retstat;
    }

}
