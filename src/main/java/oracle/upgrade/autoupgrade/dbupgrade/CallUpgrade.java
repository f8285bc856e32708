package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CatctlValidArgs;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Class to invoke the upgrade within AutoUpgrade
 *
 */
public final class CallUpgrade extends BackBone
{
    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    /**
     * Both marker files are relative paths, resolved against the process working directory.
     */
    private static final String AUTOUPGRADETESTDAT = "autoupgrade_test.dat";
    private static final String AUTOCATCTLTESTDAT = "autoupgrade_catctl.dat";
    private final File testCatctlFile = new File( AUTOCATCTLTESTDAT );
    private final File testFile = new File( AUTOUPGRADETESTDAT );
    private final String containerName;
    private final Database database;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final CheckForErrors checkForErrors;
    private final ManageStatus manageStatus;
    private final File resumeFile;
    private final String formattedDate;
    private final DbUpgUtils dbUpgUtils;
    private final boolean isFirstExecution;
    private final int jobId;
    private final BlockingQueue<String> queue;

    public CallUpgrade ( String containerName, Database database, UpgradeConfig upgCfg, UpgLogger logger,
                         CheckForErrors checkForErrors, File resumeFile, String formattedDate,
                         DbUpgUtils dbUpgUtils, boolean isFirstExecution, int jobId, BlockingQueue<String> queue )
    {


        this.setJobId( jobId );
        this.containerName = containerName;
        this.database = database;
        this.upgCfg = upgCfg;
        this.logger = logger;
        this.checkForErrors = checkForErrors;
        this.manageStatus = ManageStatus.getInstance();
        this.resumeFile = resumeFile;
        this.formattedDate = formattedDate;
        this.dbUpgUtils = dbUpgUtils;
        this.isFirstExecution = isFirstExecution;
        this.jobId = jobId;
        this.queue = queue;

    }

    /*
     * Performs the database upgrade for the single database
     */
    public int doUpgrade()
    {

        String msgeng = "";
        String msgloc = "";
        List<String> runCommand;
        int retStat = 0;
        String logFileName = "catupgrd";
        String upgradeSql = "catupgrd.sql";
        String sid = upgCfg.getSID();
        String dbName = upgCfg.getDbName();
        String targetHome = upgCfg.getTargetHome();
        String targetAdmin = targetHome + Constants.FILE_SEP + "rdbms" + Constants.FILE_SEP + "admin";
        String dbNamDsp = null;
        String upgDir = null;
        String oracleperl = null;
        String catctlPL = null;
        String catctlAbortFile = null;
        ExecutorService service = null;
        Future<Integer> task;

        boolean isReplayUpg = false;
        boolean isClassicUpg = false;

        boolean isRegularUpg = false;
        boolean isFlagNeeded = false;
        boolean isException = false;
        boolean isOptn = false;
        boolean isOptN = false;
        int optNVal = 2;
        int optNPdbVal = 2;
        int optnVal = 8;
        int optnRootVal = 8;

        String msgerr = lang.txt( "NONE" );
        String errorMessage = "";


        // For example, dbName "db1" and container "PDB1" give "db1-PDB1"; a null containerName
        // means a non-CDB run with no -c option.
        dbNamDsp = ( this.containerName != null ) ? dbName + "-" + this.containerName : dbName;
        upgDir = upgCfg.path( Directories.DBUPGRADE_DIR.name() );
        oracleperl = targetHome + Constants.FILE_SEP + "perl" + Constants.FILE_SEP + "bin" + Constants.FILE_SEP + "perl";
        catctlPL = targetAdmin + Constants.FILE_SEP + "catctl.pl";
        catctlAbortFile = upgDir + Constants.FILE_SEP + "catctl_abort.txt";

        msgeng = lang.entxt( "UPGRADE_OPERATION", dbNamDsp );
        msgloc =  lang.txt( "UPGRADE_OPERATION", dbNamDsp );
        // Retstat = 0 means success, 1 means failure
        retStat = 0;

        logger.info( lang.entxt( "START" ) );
        logger.info( lang.entxt( "BEGIN" ) + msgeng, lang.txt( "BEGIN" ) + msgloc );

        // Replay applies only to a named non-root container on a target of 21 or later.
        isReplayUpg = ( this.containerName != null 
                        && !upgCfg.isContainerRoot( this.containerName ) 
                        && Utilities.cmpVersions( upgCfg.getTargetVersion(), Version.V21, 0 ) >= 0 );


        isClassicUpg = ( upgCfg.isContainerRoot( this.containerName ) );
        // True for targets below 21. With isClassicUpg, the default -t applies only to the root on
        // a target of 21 or later.
        isRegularUpg = ( Utilities.cmpVersions( upgCfg.getTargetVersion(), Version.V21, 0 ) < 0 );

        // For cdb$root containers in >=21, -t needs to be used
        // Otherwise only use the -t flag when the t option is configured
        isFlagNeeded = ( !isReplayUpg && !isRegularUpg && isClassicUpg ) ||
                upgCfg.catctlOptionsMap().containsKey( CatctlValidArgs.t );

        msgeng = lang.entxt( "CONTAINER_NAME" ) + " " + this.containerName
                    + lang.entxt( "TARGET_VERSION" ) + upgCfg.getTargetVersion() + " "
                    + lang.entxt( "FLAGS" ) + " " + isReplayUpg + " " + isClassicUpg + " " + isRegularUpg
                    + " " + isFlagNeeded;

        logger.info( msgeng );
        this.updateDetails( msgloc);
        
        // Retrieve number of jobs when specified in the config file
        isOptn = upgCfg.catctlOptionsMap().containsKey( CatctlValidArgs.n );
        isOptN = upgCfg.catctlOptionsMap().containsKey( CatctlValidArgs.N );

        if ( isOptn )
        {
            String optionnVal = upgCfg.catctlOptionsMap().get( CatctlValidArgs.n );
            // A non-numeric value throws NumberFormatException, which is not caught in this
            // method. optnVal keeps the configured value for the log line; only optnRootVal is
            // clamped. For example, 12 gives 8, 0 or -3 gives 2, and 5 stays 5.
            optnVal = Integer.parseInt( optionnVal );
            optnRootVal = optnVal;

            // Now check that the -n isn't bigger than 8 or smaller than 1
            if ( optnVal > 8 )
            {
                optnRootVal = 8;
            }
            if ( optnVal < 1 )
            {
                optnRootVal = 2;
            }
        }

        if ( isOptN )
        {
            String optionNVal = upgCfg.catctlOptionsMap().get( CatctlValidArgs.N );
            // Same rules as -n: 20 gives 8, 0 gives 2; optNVal keeps the configured value for
            // logging.
            optNVal = Integer.parseInt( optionNVal );
            optNPdbVal = optNVal;

            // Now check that the -N isn't bigger than 8 or smaller than 1
            if ( optNVal > 8 )
            {
                optNPdbVal = 8;
            }
            if ( optNVal < 1 )
            {
                optNPdbVal = 2;
            }
        }

        // Creating the Command String -  catctl.pl -A -l <dir> -i <logFile> -d <work dir> [-n 8] catupgrd.sql
        runCommand = new ArrayList<>();
        runCommand.add( oracleperl );
        runCommand.add( catctlPL );

        runCommand.add( "-A" );

        // Add log dir info
        runCommand.add( "-l" );
        runCommand.add( upgDir );

        // Add log file information
        runCommand.add( "-i" );
        runCommand.add( dbUpgUtils.getCatctlLogFile( this.containerName, dbName.toLowerCase(), true, formattedDate ) );
        
        // Add work directory
        runCommand.add( "-d" );
        
        // If autoupgrade_test.dat is in the working directory, the work directory becomes
        // <targetHome>/work, and -u sys and -f <catctl test file> are added further down.
        if ( testFile.exists() )
        {
            targetAdmin = targetHome + Constants.FILE_SEP + "work";
        }
        runCommand.add( targetAdmin );    // Work directory

        if ( this.containerName != null )
        {
            // Add PDB Container name (-c)
            runCommand.add( "-c" );

            // For Windows container names use "" otherwise ''
            if ( Constants.IS_WINDOWS )
            {
                // The quotes become part of the argument itself.
                runCommand.add( "\"" + this.containerName + "\"" );
            }
            else
            {
                runCommand.add( "'" + this.containerName + "'" );
            }

            // Now set the default number according to the -n and -N values specified
            // n for root and N for other PDBs
            runCommand.add( "-n" );
            // Locale.ENGLISH keeps the uppercase comparison independent of the default locale. The
            // root takes the clamped -n value, while any other container takes the clamped -N
            // value, still passed as -n, plus -I.
            if ( !this.containerName.toUpperCase( Locale.ENGLISH ).equals( "CDB$ROOT" ) )
            {
                runCommand.add( Integer.toString( optNPdbVal ) );

                // Set the -I (case insensitive) always for PDBs
                runCommand.add( "-I" );

                if ( isOptN )
                {
                    logger.info( lang.entxt( "CATCTL_OPTION_RUNTIME_VALUE", "-N", optNVal, optNPdbVal ) );
                }
            }
            else
            {
                runCommand.add( Integer.toString( optnRootVal ) );

                if ( isOptn )
                {
                    logger.info( lang.entxt( "CATCTL_OPTION_RUNTIME_VALUE", "-n", optnVal, optnRootVal ) );
                }
            }
        }
        else
        {
            // A non-CDB run gets only the clamped -n value.
            runCommand.add( "-n" );
            runCommand.add( Integer.toString( optnRootVal ) );

            if ( isOptn )
            {
                logger.info( lang.entxt( "CATCTL_OPTION_RUNTIME_VALUE", "-n", optnVal, optnRootVal ) );
            }
        }

        // Setting up the test parameters when the test file is present
        if ( testFile.exists() )
        {

            // Adding the test -u parameter
            runCommand.add( "-u" );
            runCommand.add( "sys" );

            // Pass the test catctl file as an absolute path
            runCommand.add( "-f" );
            runCommand.add( testCatctlFile.getAbsolutePath() );
        }

        if ( isFlagNeeded )
        {
            runCommand.add( "-t" );
        }

        if ( upgCfg.catctlOptionsMap().containsKey( CatctlValidArgs.T ) )
        {
            runCommand.add( "-T" );
        }

        // Add the -z flag to shutdown after EndUpgrade
        if ( upgCfg.catctlOptionsMap().containsKey( CatctlValidArgs.z ) )
        {
            runCommand.add( "-z" );
        }

        // Do not add -R for the first Run for an upgrade
        // Othewise, check if the resume file exists
        if ( !this.isFirstExecution )
        {
            // Any execution after the first always resumes. On the first execution, -R is added
            // only in UPGRADE mode when the resume file already exists.
            runCommand.add( "-R" );
        }
        else
        {
            // In upgrade mode, add the -R flag if the resume file exists
            if ( settings.getDepMode().equals( DeployMode.UPGRADE ) && resumeFile.exists() )
            {
                runCommand.add( "-R" );
            }
        }

        // Finally the name of the SQL file to execute
        runCommand.add( upgradeSql );

        // Construct the command line for logging purposes
        String cmdLine = "";
        // cmdLine is built only for the log; the list itself is what gets executed.
        for ( String cmd : runCommand )
        {
            cmdLine += cmd + " ";
        }
        logger.info(lang.entxt( "EXECUTING_COMMANDS", cmdLine ) );

        // Execute the command
        service = Executors.newSingleThreadExecutor();
        // catctl runs on its own single thread, so this thread can be interrupted while it waits.
        task = service.submit( new CatctlThread( upgCfg, runCommand, logFileName, formattedDate,
                                                 logger, this.containerName, checkForErrors,
                                                 catctlAbortFile, queue, dbUpgUtils ) );

        // task.get blocks until CatctlThread returns its status.
        try
        {


            // Wait for the Upgrade thread to finish, until then this call is blocking
            retStat = task.get();

        }
        catch ( ExecutionException e )
        {
            // On an ExecutionException, the failure is written to the status JSON (a write error
            // only logs a warning) and the upgrade is aborted for this container.
            retStat = 1;
            msgeng = lang.entxt( "UPGRADE_EXCEPTION", dbNamDsp );
            msgloc = lang.txt( "UPGRADE_EXCEPTION", dbNamDsp );
            errorMessage = Constants.ERROR1404 + "#" + msgloc;
            logger.error( msgeng, e, msgloc );

            // Save the cause in the case there is not a message
            if ( e.getMessage() != null && !e.getMessage().equals( "" ) )
            {
                // If there is no message, the stack trace of the ExecutionException itself is
                // used, not that of its cause.
                msgerr = e.getMessage();
            }
            else
            {
                msgerr = Arrays.toString( e.getStackTrace() );
            }

            errorMessage = errorMessage + " | " + msgerr;

            // Write the status message
            isException = true;
            try
            {
                manageStatus.writeJsonStatus( sid, this.getJob().getStageName(), 1, msgloc,
                                              lang.txt( "NONE" ), lang.txt( "MANUAL" ),
                                              lang.txt( "NONE" ), isException, msgerr );
            }
            catch ( UpgException ee )
            {
                msgeng = lang.entxt( "ERROR_WRITING_FILE", ee.getMessage(), lang.entxt( "CONTINUE" ) );
                msgloc = lang.txt( "ERROR_WRITING_FILE", ee.getMessage(), lang.txt( "CONTINUE" ) );
                logger.warn( msgeng, ee, msgloc );
            }

            this.database.dbAbortUpgrade( this.jobId, this.getJob().getStageName(),
                                            this.containerName, dbName );

            this.updateDetails( msgloc);
        }
        catch ( InterruptedException e )
        {
            // Same handling as an execution failure, but with ERROR1405; the interrupt flag is set
            // again afterwards so callers can see it.
            retStat = 1;
            msgeng = lang.entxt( "UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp );
            msgloc = lang.txt( "UPGRADE_INTERRUPT_EXCEPTION", dbNamDsp );
            errorMessage = Constants.ERROR1405 + "#" + msgloc;
            logger.error( msgeng, e, msgloc );

            // Save the cause in the case there is not a message
            if ( e.getMessage() != null && !e.getMessage().equals( "" ) )
            {
                msgerr = e.getMessage();
            }
            else
            {
                msgerr = Arrays.toString( e.getStackTrace() );
            }

            errorMessage = errorMessage + " | " + msgerr;

            // Write error with details in the status file
            isException = true;
            try
            {
                manageStatus.writeJsonStatus( sid, this.getJob().getStageName(), 1, msgloc,
                                              lang.txt( "NONE" ), lang.txt( "MANUAL" ),
                                              lang.txt( "NONE" ), isException, msgerr );
            }
            catch ( UpgException ee )
            {
                msgeng = lang.entxt( "ERROR_WRITING_FILE", ee.getMessage(), lang.entxt( "CONTINUE" ) );
                msgloc = lang.txt( "ERROR_WRITING_FILE", ee.getMessage(), lang.txt( "CONTINUE" ) );
                logger.warn( msgeng, ee, msgloc );
            }

            database.dbAbortUpgrade( this.jobId, this.getJob().getStageName(),
                                            this.containerName, dbName );

            this.updateDetails( msgloc);
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }
        finally
        {
            // Runs on every path; it interrupts the catctl thread if it is still running, for
            // example after this thread was interrupted.
            service.shutdownNow();
            if ( retStat != 0 )
            {
                msgloc = lang.txt( "UPGRADE_FAILED", dbNamDsp );
                msgeng = lang.entxt( "UPGRADE_FAILED", dbNamDsp );
                this.updateDetails( msgloc );
                logger.error( msgeng, msgloc );
                
                // Dumping any exception messages triggered when running the upgrade
                // For example, ERROR1404 (Execution Exception)
                if ( !isException )
                {
                    // The generic ERROR1400 is used only for a non-zero catctl status; for
                    // exceptions, the queue gets the ERROR1404 or ERROR1405 text with its cause.
                    errorMessage = Constants.ERROR1400 + "#" + msgloc;
                }
                
                try
                {
                    // offer queues the message whatever the interrupt status; on a full bounded
                    // queue, put blocks until there is space. If interrupted there, the message is
                    // not queued, the interrupt text is only added to the log entry, and the
                    // interrupt status is restored.
                    if ( !queue.offer( errorMessage ) )
                    {
                        queue.put( errorMessage );
                    }
                }
                catch ( InterruptedException ee )
                {
                    errorMessage = errorMessage + " | " + ee.getMessage();
                    Thread.currentThread().interrupt();
                }
                msgeng = lang.entxt( "UPGRADE_EXCEPTION", errorMessage );
                msgloc = lang.txt( "UPGRADE_EXCEPTION", errorMessage );
                logger.error( msgeng, msgloc );
            }
            else
            {
                msgloc = lang.txt( "UPGRADE_SUCCESS", dbNamDsp );
                msgeng = lang.entxt( "UPGRADE_SUCCESS", dbNamDsp );
                this.updateDetails( msgloc );
                logger.info( msgeng, msgloc );
            }

            msgeng = lang.entxt( "UPGRADE_OPERATION", dbNamDsp );
            msgloc = lang.txt( "UPGRADE_OPERATION", dbNamDsp );

            logger.info( lang.entxt( "END" ) + msgeng, lang.txt( "END" ) + msgloc );
            this.updateDetails( lang.txt( "END_JOB", msgloc ) );

            logger.info( lang.entxt( "STOP" ) );

        }

        // Returns 0 on success, the catctl status if it is non-zero, or 1 if an exception was
        // caught.
        return retStat;
    }    // end of doUpgrade
}
