/*
 * Saves database state items on the source and restores them on the target after an upgrade. The
 * constructor adds one ConcurrentStat item, and fixStateOnSource asks each item to save its source
 * state. serialize then writes the whole object to a per-database file under the temp directory.
 * deserialize reads that file back, reattaches the logger and refreshes the database facts in the
 * stored config. As a post-upgrade step, executeStep resets each item on the target and records a
 * status and exception, which getDetails and getENDetails report. The no-arg constructor builds a
 * failed placeholder carrying ERROR1514, and executeStep does nothing for it.
 */
package oracle.upgrade.autoupgrade.utils.dbstate;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.postupgrade.PostActions;
import oracle.upgrade.autoupgrade.postupgrade.PostUpgradeStep;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DBState implements Serializable, PostUpgradeStep {

   private static final long serialVersionUID = 6274870560754286567L;

   private final Language lang = Language.getInstance();
   private final Settings settings = Settings.getInstance();
   private final UpgradeConfig upgcfg;
   private final List<DBStateItem> dbStateItems = new ArrayList<>();
   /**
    * The logger is transient, so serialize does not write it; deserialize must set it again on
    * this object and on every item.
    */
   private transient UpgLogger logger;

   /**
    * Status and exception are transient, so deserialize starts each restored object at PENDING
    * with no exception before executeStep updates them.
    */
   private transient PostActions.PostStatus dbstateStatus;
   private transient AutoUpgException dbstateException;

   public DBState(UpgradeConfig upgcfg, UpgLogger logger) {
      this.upgcfg = upgcfg;
      this.logger = logger;
      dbStateItems.add(new ConcurrentStat(upgcfg, logger));
      dbstateStatus = PostActions.PostStatus.PENDING;
   }

   /**
    * Placeholder with upgcfg null: its FAILURE status and ERROR1514 exception make executeStep
    * skip the reset, and getDetails reports that error.
    */
   public DBState() {
      upgcfg = null;
      dbstateStatus = PostActions.PostStatus.FAILURE;
      dbstateException = new AutoUpgException(Constants.ERROR1514);
   }

   public void fixStateOnSource() throws AutoUpgException {
      //at the moment just the concurrent stats
      logger.info(lang.entxt("DBS_SAVING_MSG"));
      boolean fixResult = true;
      for (DBStateItem item : dbStateItems) {
         // The item call sits before && so every item runs even after one fails; with results true
         // then false, both items are called and fixResult ends false.
         fixResult = item.fixStateOnSource() && fixResult;
      }
      if (!fixResult) {
         throw new AutoUpgException(Constants.ERROR1708);
      }
   }

   private void resetStateOnTarget() throws AutoUpgException {
      logger.info(lang.entxt("DBS_RESETTING_MSG"));
      boolean resetResult = true;
      for (DBStateItem item : dbStateItems) {
         // Same ordering as in fixStateOnSource, so each item is reset even if an earlier one
         // failed.
         resetResult = item.resetStateOnTarget() && resetResult;
      }
      if (!resetResult) {
         dbstateStatus = PostActions.PostStatus.FAILURE;
         dbstateException = new AutoUpgException(Constants.ERROR1513);
         throw dbstateException;
      }
      // Reached only when every item reported true.
      dbstateStatus = PostActions.PostStatus.SUCCESS;
   }

   public void serialize() throws AutoUpgException {
      try {
         logger.info(lang.entxt("DBS_SERIALIZE", getTargetLocation(upgcfg), upgcfg.getDbName()));
         ObjectSerializer.serialize(this, getTargetLocation(upgcfg), logger);
      } catch (IOException e) {
         logger.warn(lang.entxt("DBS_SERIALIZE_ERR", getTargetLocation(upgcfg), upgcfg.getDbName()), e);
         // The IOException is logged with its cause and replaced by ERROR1709, so callers see only
         // that code.
         throw new AutoUpgException(Constants.ERROR1709);
      }
   }

   public static DBState deserialize(UpgLogger logger, UpgradeConfig upgcfg) throws AutoUpgException {
      final Language lang = Language.getInstance();
      DBState dbState;
      try {
         logger.info(lang.entxt("DBS_DESERIALIZE", getTargetLocation(upgcfg)));
         // The path comes from the caller's upgcfg, so it must name the same database and temp
         // directory used when serializing.
         dbState = (DBState) ObjectSerializer.deserialize(getTargetLocation(upgcfg), logger);
      } catch (IOException e) {
         logger.warn(lang.entxt("DBS_DESERIALIZE_ERR", getTargetLocation(upgcfg)), e);
         // Same code the no-arg constructor stores as its failure.
         throw new AutoUpgException(Constants.ERROR1514);
      }
      dbState.logger = logger;
      // The facts found since the drain hold for the target, such as a database plugged into target_cdb.
      dbState.upgcfg.copyDatabaseFacts(upgcfg);
      dbState.dbstateStatus = PostActions.PostStatus.PENDING;
      dbState.dbstateException = null;
      for (DBStateItem item : dbState.dbStateItems) {
         item.setLogger(logger);
      }
      return dbState;
   }

   /**
    * For a database named ORCL this gives "<temp dir>/dbstate_ORCL", so each database has its own
    * file.
    */
   private static String getTargetLocation(UpgradeConfig upgcfg) {
      return Paths.get(upgcfg.path(Directories.TEMP_DIR.name()),
         Parameters.DB_STATE.val() + "_" + upgcfg.getDbName()).toString();
   }

   @Override
   public void executeStep() throws AutoUpgException {
      // Skips the reset for an exception whose message contains ERROR1514, as set by the no-arg
      // constructor; the status then stays FAILURE.
      if (dbstateException != null
         && dbstateException.getMessage().contains(Constants.ERROR1514)) {
         return;
      }
      resetStateOnTarget();
   }

   @Override
   public String getMessage() {
      return lang.txt("DBS_POSTUPGRADE_MSG");
   }

   @Override
   public String getDetails() {
      // The exception text is used only on FAILURE; otherwise the lookup text for "NONE" is shown.
      String exceptionDetails = dbstateStatus == PostActions.PostStatus.FAILURE ? dbstateException.toString() : lang.txt("NONE");
      return lang.txt("DBS_POSTUPGRADE_DETAILS", lang.txt(dbstateStatus.name()), exceptionDetails);
   }

   @Override
   public String getENDetails() {
      // Mirrors getDetails but uses entxt lookups instead of txt.
      String exceptionDetails = dbstateStatus == PostActions.PostStatus.FAILURE ? dbstateException.toString() : lang.entxt("NONE");
      return lang.entxt("DBS_POSTUPGRADE_DETAILS", lang.entxt(dbstateStatus.name()), exceptionDetails);
   }

}
