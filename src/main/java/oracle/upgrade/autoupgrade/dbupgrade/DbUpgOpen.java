/*
 * Opens a database's root, application roots and PDBs in the mode an upgrade step needs. Each
 * method returns the status code of the Database call that did the open, or 0 when nothing was
 * opened. openAppRoot detects an application root and delegates to openPdb, which chooses upgrade,
 * normal restricted or migrate-based opening from the flag, the level and the current database or
 * application root state. openDb handles only the root or a non-CDB: it shuts the instance down if
 * it is open and restarts it with the during-upgrade parameter file.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * DbUpgOpen opens the database root and its PDBs for upgrade.  
 */
public final class DbUpgOpen 
{
    private final Language lang = Language.getInstance();
    private final Settings settings = Settings.getInstance();
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final ManageStatus manageStatus;
    /**
     * openAppRoot puts its error string here before throwing, so the queue's consumer learns of
     * the failure.
     */
    private final BlockingQueue<String> queue;
    private final String stageName;
    private final String tmpDir;
    private final String sid;
    
	public DbUpgOpen(UpgradeConfig upgCfg, UpgLogger logger, BlockingQueue<String> queue, 
                String stageName)
	{
		this.upgCfg = upgCfg;   
        this.logger = logger;
        this.queue = queue;
        this.stageName = stageName;
        manageStatus = ManageStatus.getInstance();
        tmpDir = this.upgCfg.path(Directories.TEMP_DIR.name());
        sid = upgCfg.getSID();
	} // DbUpgOpen constructor

    /**
     * Open the given container if it is an application root
     * @param database target database
     */
    public int openAppRoot(Database database, String containerName, UpgradeLevel upgradeLevel)       
                throws AutoUpgException
    {
        // 0 is returned whenever the container is null or is not an application root.
        int retStat = 0;
        boolean isPdbAppRoot = false;
        String errorMessage = " ";
        boolean isUpgradeMode = true;
        logger.info(lang.entxt("START"));          
        if (containerName != null)
        {
            try
            {
                isPdbAppRoot = database.isApplicationRootPDB(containerName);              
            }
            catch(SQLException e)
            {
                String msgeng = "";
                String msgloc = "";
                String msgerr = "";
                msgeng = lang.entxt("DBAPP_QUERY_FAILED", containerName);
                msgloc = lang.txt("DBAPP_QUERY_FAILED", containerName);
                errorMessage = Constants.ERROR1412 + "#" + msgloc;
                logger.info(msgeng, e, msgloc);    
                isPdbAppRoot = false;
                if (e.getMessage() != null && !e.getMessage().equals(""))
                    msgerr = e.getMessage();
                else
                    msgerr = Arrays.toString(e.getStackTrace());
                errorMessage = errorMessage + " "  + msgerr;      
                try 
                {    
                manageStatus.writeJsonStatus(sid, stageName, 1, 
                    msgloc, lang.txt("NONE"), lang.txt("MANUAL"), 
                    lang.txt("NONE"), true, msgerr);                           
                }//try
                catch (UpgException ee)
                {
                    msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE")); 
                    msgloc = lang.txt( "ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
                    logger.warn(msgeng, ee, msgloc);                    
                }//catch   
                // A failed status write is only warned about above, so the error still reaches the
                // queue and the exception.
                try
                {   
                    queue.put(errorMessage);
                }//try
                catch(InterruptedException ee)
                {
                    errorMessage = errorMessage + " " + ee.getMessage();
                }//catch                    
                throw new AutoUpgException(errorMessage);        
            }//catch
            // For level three the root is opened without upgrade mode; ZERO_ROOT is passed so that
            // openPdb does not skip the open, as it does for levels two and three.
            if (isPdbAppRoot)
            {
                if (upgradeLevel == UpgradeLevel.THREE_COMPILE_APPROOT_CLONES)
                    isUpgradeMode = false;
                retStat = openPdb(database, containerName, isUpgradeMode, UpgradeLevel.ZERO_ROOT);
            }
        }//if
        logger.info(lang.entxt("STOP"));        
        return retStat;
    }//openAppRoot
    

    /**
     * Open PDBs in upgrade or migrate mode
     * @param database target database
     * @param containerName 
     * @param isUpgradeMode indicates open mode
     * @param upgradeLevel current level
     */
    public int openPdb(Database database, String containerName, boolean isUpgradeMode,
                UpgradeLevel upgradeLevel)       
    {
        int retStat = 0;
        DBStatus dbStatus;
        logger.info(lang.entxt("START"));         
        // Levels two and three return 0 without opening anything; their application roots are
        // opened through openAppRoot, which passes ZERO_ROOT instead.
        if (upgradeLevel != UpgradeLevel.TWO_APPROOT_CLONES &&
                upgradeLevel != UpgradeLevel.THREE_COMPILE_APPROOT_CLONES)
        {
           // The root is never opened here; the name test ignores case and uses a fixed locale, so
           // upper-casing does not change letters under locales such as Turkish.
           if (containerName != null && !containerName.toUpperCase(Locale.ENGLISH).equals("CDB$ROOT"))
           {
                if (isUpgradeMode)
                    retStat = database.dbOpenPdbForUpgrade(containerName);
                else
                {
                    // Non-upgrade mode starts from migrate. An application PDB whose root is found
                    // and open gets normal mode, while other levels take the database's own
                    // status. Example: a FOUR_APP_PDBS container whose root is closed keeps
                    // OPEN_MIGRATE and is opened for upgrade; any status other than OPEN_MIGRATE
                    // leads to a normal restricted open.
                    dbStatus = DBStatus.OPEN_MIGRATE; // open in migrate mode
                    if (upgradeLevel == UpgradeLevel.FOUR_APP_PDBS) // if application pdb
                    {
                        String appRootConName = database.getAppRootFromAppPdb(containerName);
                        if (appRootConName != null && database.isDBOpened(appRootConName, false, false))
                            dbStatus = DBStatus.OPEN; // open in normal mode
                    }//if
                    else
                        dbStatus = database.getDbStatus();
                    if (dbStatus != DBStatus.OPEN_MIGRATE)
                        retStat = database.dbOpenPdbNormalRestricted(containerName);             
                    else
                        retStat = database.dbOpenPdbForUpgrade(containerName);
                }//else
           }//if
           logger.info(lang.entxt("STOP"));
           return retStat;   
        }//if
        logger.info(lang.entxt("STOP"));    
        return retStat;
    }//openPdb
    
    /**
     * Open the root in upgrade, restricted or normal mode
     * @param database target database
     * @param containerName 
     * @param isUpgradeMode indicates open mode
     */
    public int openDb(Database database, String containerName, boolean isUpgradeMode)       
    {
        int retStat = 0;
        String duringUpgradePfile = "";      
        logger.info(lang.entxt("START"));
        // The default parameter file comes from PFileLocation; in UPGRADE deploy mode it is
        // replaced by the DURING_UPGRADE prefix plus catctl.ora inside the DBUPGRADE directory.
        duringUpgradePfile = PFileLocation.getDuringPFileLocation(upgCfg);        
        if (settings.getDepMode().equals(DeployMode.UPGRADE))        
            duringUpgradePfile = upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora"; 
        // A null name counts as the root; for any other container nothing is done and 0 is
        // returned.
        if (containerName == null || containerName.toUpperCase(Locale.ENGLISH).equals("CDB$ROOT"))
        {
            try
            {             
                // The instance is restarted rather than reopened, so it is shut down first unless
                // already closed; a failed shutdown is only logged and the open is still
                // attempted.
                DBOpenMode currentOpenMode = database.getDbOpenMode();
                if (currentOpenMode != DBOpenMode.CLOSED)
                    database.shutDownDatabase();
            }//try
            catch (AutoUpgException e)
            {
                logger.info(lang.entxt("SHUTDOWN_DB_FAILED", upgCfg.getSID(), e.getMessage()));            
            }//catch
            // Outside upgrade mode a CDB opens only its root in restricted mode, while a non-CDB
            // opens normally.
            if (isUpgradeMode)
                retStat = database.dbOpenForUpgradeRootOnly(duringUpgradePfile);    
            else
            {
                if (upgCfg.isCdb())
                    retStat = database.dbOpenRestrictedRootOnly(duringUpgradePfile); 
                else
                    retStat = database.dbOpenNormal(duringUpgradePfile);
            }//else
        }//if
        logger.info(lang.entxt("STOP"));    
        return retStat;
    }//openDb
}//DbUpgOpen
