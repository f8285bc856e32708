/*
 * Builds, for one upgrade level, the list of per-PDB upgrade tasks that a caller can then run.
 * createPdbUpgradeList walks the PDB names configured for the DBUPGRADE stage and hands each one
 * to a level-specific helper. Each helper adds a PdbThreads task only when the container matches
 * the level and its success-failure record does not already hold 0. Query failures and unknown
 * levels become one error string that is pushed onto the queue, written to the JSON status through
 * ManageStatus and thrown as AutoUpgException. The message fields are instance state shared by the
 * helpers and are reset at the start of every call.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * DbUpgCallList main Thread Controller for upgrade. 
 * This controller populates the depended-upgrade-list of the CDBs 
 * based on levels of AppRoots and AppPDBs for upgrade.
 */

public final class DbUpgCallList extends BackBone
{
    private final Language lang = Language.getInstance();
    /**
     * Message state written by the helpers and the error paths; the finally block in
     * createPdbUpgradeList reads msgloc, msgerr, errorMessage and isException to decide whether to
     * record a failure status.
     */
    private String msgeng = "";
    private String msgloc = "";
    private String msgerr = "";
    private String errorMessage = "";
    private boolean isException = false;
    private final Database database;
    private final UpgradeConfig upgCfg;
    private final UpgLogger logger;
    private final DbUpgOpen dbUpgOpen;
    private final String stageName;
    private final DbUpgThreads dbUpgThreads;
    /**
     * Receives the formatted error string on each failure in this class, so whatever consumes the
     * queue learns of the error; put blocks while a bounded queue is full.
     */
    private final BlockingQueue<String> queue;
    private final ManageStatus manageStatus;

	public DbUpgCallList(Database database, UpgradeConfig upgCfg, UpgLogger logger, int jobId, 
                DbUpgOpen dbUpgOpen, String stageName, DbUpgThreads dbUpgThreads, 
                BlockingQueue<String> queue)
	{
		this.database = database;
		this.upgCfg = upgCfg;       
        this.logger = logger;
        setJobId(jobId);
        manageStatus = ManageStatus.getInstance();
        this.dbUpgOpen = dbUpgOpen;
        this.stageName = stageName;
        this.dbUpgThreads = dbUpgThreads;
        this.queue = queue;
	} // DbUpgCallList constructor

    /**
     * Create list of PDBs eligible for given upgradeLevel and
     * returns list of Callable tasks
     * @param upgradeLevel 
     * @return list of Threads Callable tasks
     */
    public List<Callable<Integer>> createPdbUpgradeList(UpgradeLevel upgradeLevel, 
                DbUpgUtils dbUpgUtils) throws AutoUpgException
    {
        // Reset per call so a failure flag left by an earlier call cannot make the finally block
        // below record a status and throw.
        msgeng = "";
        msgloc = "";
        msgerr = "";
        errorMessage = "";
        isException = false;
        logger.info(lang.entxt("START"));        
        List<Callable<Integer>> pdbUpgTasks = new ArrayList<Callable<Integer>>();
        // PDBs are handled in turn, and the first failure ends the whole loop, so no partial list
        // is ever returned.
        for (String pdb: upgCfg.getPdbNamesList(Stage.DBUPGRADE))
        {
            logger.info(lang.entxt("DUCL_M1", pdb));
            try
            {
                // ONE and FOUR test the listed PDB itself, while TWO and THREE expand it into its
                // application root clones; any other level, such as ZERO_ROOT, falls to default.
                switch (upgradeLevel)
                {
                    case ONE_PDBS_AND_APPROOT:
                        processPdbsLevel1(pdb, pdbUpgTasks, upgradeLevel, dbUpgUtils);        
                        break;    
                    case TWO_APPROOT_CLONES:      
                    case THREE_COMPILE_APPROOT_CLONES:         
                        processPdbsLevel2And3(pdb, pdbUpgTasks, upgradeLevel, dbUpgUtils);   
                        break;
                    case FOUR_APP_PDBS:
                        processPdbsLevel4(pdb, pdbUpgTasks, upgradeLevel, dbUpgUtils); 
                        break;
                    // The error is queued before the throw; the finally block then replaces this
                    // exception with a new one built from the same errorMessage.
                    default:                           
                        isException = true;
                        msgeng = lang.entxt("INVALID_VALUE", upgCfg.getDbName(), upgradeLevel.name());
                        msgloc = lang.txt("INVALID_VALUE", upgCfg.getDbName(), upgradeLevel.name());
                        errorMessage = Constants.ERROR1412 + "#" + msgloc;
                        logger.error(msgeng, msgloc);
                        try
                        {   
                            queue.put(errorMessage);
                        }//try
                        catch(InterruptedException ee)
                        {
                            msgerr = msgerr + " | " + ee.getMessage();
                            errorMessage = errorMessage + " | " + ee.getMessage();                            
                        }//catch            
                         throw new AutoUpgException(errorMessage);
                }//switch
            }//try
            catch (SQLException e)
            {    
                isException = true;
                msgeng = lang.entxt("DBAPP_QUERY_FAILED", pdb);
                msgloc = lang.txt("DBAPP_QUERY_FAILED", pdb);
                // Example: a failed query on PDB1 yields ERROR1412 + "#" + the localized
                // DBAPP_QUERY_FAILED text, a space, then the SQL message, or the stack trace when
                // the message is null or empty.
                errorMessage = Constants.ERROR1412 + "#" + msgloc;
                logger.error(msgeng, e, msgloc);
                if (e.getMessage() != null && !e.getMessage().equals(""))
                    msgerr = e.getMessage();
                else
                    msgerr = Arrays.toString(e.getStackTrace());
                errorMessage = errorMessage + " " + msgerr;
                // An interrupt while queuing is not rethrown; its message is appended to both
                // strings instead, so it still reaches the status file and the exception.
                try
                {   
                    queue.put(errorMessage);
                }//try
                catch(InterruptedException ee)
                {
                    msgerr = msgerr + " | " + ee.getMessage();
                    errorMessage = errorMessage + " | " + ee.getMessage();                    
                }//catch
                throw new AutoUpgException(errorMessage);
            }//catch
            catch (AutoUpgException e)
            {                                                                   
                // An AutoUpgException from openAppRoot passes through unchanged; isException stays
                // false in that case, so the finally block only logs STOP, and openAppRoot has
                // already recorded and queued its own error.
                throw e;                                                    
            }//catch
            finally
            { 
                // Only the default and SQLException paths set isException. The status write
                // records stage result 1 with msgloc and msgerr, and a failed write is only warned
                // about so the exception thrown next still carries errorMessage. On success STOP
                // is logged once per PDB, not once per call.
                if (isException)
                {
                    try
                    {
                        manageStatus.writeJsonStatus(upgCfg.getSID(), stageName, 1, 
                            msgloc, lang.txt("NONE"), lang.txt("MANUAL"), lang.txt("NONE"), 
                            true, msgerr); 
                    }//try
                    catch (UpgException ee)
                    {
                        msgeng = lang.entxt("ERROR_WRITING_FILE", ee.getMessage(), lang.entxt("CONTINUE")); 
                        msgloc = lang.txt( "ERROR_WRITING_FILE", ee.getMessage(), lang.txt("CONTINUE"));
                        logger.warn(msgeng, ee, msgloc);
                    }//catch     
                    throw new AutoUpgException(errorMessage);
                }//if
                else
                    logger.info(lang.entxt("STOP"));
            }//finally
        }//for
        return pdbUpgTasks;
    } // createPdbUpgradeList
    
    // check if given pdb is upgraded successfully by checking the 
    // success-failure file content       
    private boolean isPdbUpgraded(String pdbName, DbUpgUtils dbUpgUtils)
    {
        // The record is looked up under a name derived from the PDB and database names; only the
        // exact string 0 counts as upgraded, so an absent record or any other value keeps the PDB
        // eligible.
        Optional<String> status = getJobContext(dbUpgUtils.getSuccessFailureName(pdbName, upgCfg.getDbName()));
        if (status.isPresent() && status.get().equals(Integer.toString(0)))
        {
            logger.info(lang.entxt("PDB_REMOVED", pdbName), 
                            lang.txt("PDB_REMOVED", pdbName));
            return true;
        }//if
        return false;
    }//isPdbUpgraded
    
    // process for Level 1
    private void processPdbsLevel1(String pdb, List<Callable<Integer>> pdbUpgTasks,
                UpgradeLevel upgradeLevel, DbUpgUtils dbUpgUtils) throws SQLException
    {
        // The upgraded check runs first, so isLevel1 is queried only for PDBs not yet upgraded; a
        // SQLException from that query propagates to createPdbUpgradeList.
        if (!isPdbUpgraded(pdb, dbUpgUtils) && database.isLevel1(pdb))
        { 
            msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdb);
            logger.info(msgeng);
            pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg, logger, upgradeLevel)); 
        }//if
        else
        {
            msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
            logger.info(msgeng);
        }//else
    }//processPdbsLevel1
    
    // processing for Level 2 and 3
    private void processPdbsLevel2And3(String pdb, List<Callable<Integer>> pdbUpgTasks,
                UpgradeLevel upgradeLevel, DbUpgUtils dbUpgUtils) 
                throws AutoUpgException, SQLException
    {
        // The listed container is opened first when it is an application root: in upgrade mode for
        // level two, and for level three in a mode openPdb picks from the database status. This
        // happens before its clones are queried.
        dbUpgOpen.openAppRoot(database, pdb, upgradeLevel);
        // Yields a comma-separated list of clone names or null; null skips the container entirely.
        String AppRootClonePdbs = database.isLevel2or3(pdb);
        if (AppRootClonePdbs != null)
        {
            // Empty entries are dropped, e.g. "C1,,C2" gives tasks for C1 and C2 only; each clone
            // is checked on its own for a prior successful upgrade, and the listed container
            // itself never gets a task here.
            String pdbNames[] = AppRootClonePdbs.split(",");
            for (String pdbName: pdbNames)
            {
                if (pdbName != null && !pdbName.equals(""))
                {
                    if (!isPdbUpgraded(pdbName, dbUpgUtils))
                    {
                        msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdbName);
                        logger.info(msgeng);
                        pdbUpgTasks.add(new PdbThreads(dbUpgThreads, 
                                    pdbName, upgCfg, logger, upgradeLevel));
                    }//if
                    else
                    {
                        msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdbName);
                        logger.info(msgeng);
                    }//else
                }//if            
            }//for
        }//if
        else
        {
            msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
            logger.info(msgeng);
        }//else
    }//processPdbsLevel2And3
    
    // processing for Level 4
    private void processPdbsLevel4(String pdb, List<Callable<Integer>> pdbUpgTasks,
        UpgradeLevel upgradeLevel, DbUpgUtils dbUpgUtils) throws SQLException
    {
        // Same order as level one: the upgraded check short-circuits the isLevel4 query.
        if (!isPdbUpgraded(pdb, dbUpgUtils) && database.isLevel4(pdb))
        { 
            msgeng = lang.entxt("UPGRADE_LEVEL_ADDED", upgradeLevel.name(), pdb);
            logger.info(msgeng);
            pdbUpgTasks.add(new PdbThreads(dbUpgThreads, pdb, upgCfg,
                        logger, upgradeLevel)); 
        }//if
        else
        {
            msgeng = lang.entxt("UPGRADE_LEVEL_SKIPPED", upgradeLevel.name(), pdb);
            logger.info(msgeng);
        }//else
    }//processPdbsLevel4
}//DbUpgCallList
