/*
 * Base class for code that drives one Job: it keeps the Job taken from AutoUpgMain.jobsTable and
 * updates its stage, operation, status and texts. setJobId must be called first, because it loads
 * the job and registers JobsMonitor as an observer, and every other job method dereferences job.
 * Most update methods set fields and then call setChangedAndNotify, which pulses the job and
 * notifies observers. updateStage also moves the timing marks: it closes the mark of the stage
 * being left and opens one for the new stage. The end-time methods and resetJobContext only pulse
 * and do not notify observers.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.Observable;
import java.util.Optional;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class BackBone extends Observable {

   /**
    * Holds the name given by setName; null until then.
    */
   private String T_NAME = null;
   /**
    * Null until setJobId runs; methods that use job throw NullPointerException before that.
    */
   private Job job = null;
   private final Language lang = Language.getInstance();
   private final UpgLogger logger = Settings.getInstance().getLogger();

   protected void setJobId(int jobId) {
      this.job = AutoUpgMain.jobsTable.get(jobId);
      // Observable ignores an observer that is already registered, so calling setJobId again does
      // not register JobsMonitor twice.
      this.addObserver(JobsMonitor.getInstance());
   }

   public Job getJob() {
      return this.job;
   }

   protected void setName(String T_NAME) {
      this.T_NAME = T_NAME;
   }

   public String getName() {
      return this.T_NAME;
   }

   protected void pulse() {
      this.job.pulse();
   }

   protected void updateStage(Stage stage) {
      // Going from stage A to B ends A's mark and starts B's; staying at A only starts a new mark
      // for A.
      if (stage != this.job.getStage()) {
         setEndMark(this.job.getStage());
         setStartMark(stage);
      } else {
         setStartMark(stage);
      }
      // The stage is set only after the marks, because setEndMark above reads job.getStage() as
      // the stage being left.
      this.job.setStage(stage);
      // A new stage starts as PREPARING and RUNNING, with message, details and error details
      // cleared so that text from the previous stage does not carry over.
      this.job.setOperation(Operation.PREPARING);
      this.job.setStatus(Status.RUNNING);
      this.job.setMessage("");
      this.job.setDetails("");
      this.job.setErrorDetails("");
      setChangedAndNotify();
   }

   protected void updateOperation(Operation operation) {
      this.job.setOperation(operation);
      setChangedAndNotify();
   }

   protected void updateStatus(Status status) {
      this.job.setStatus(status);
      setChangedAndNotify();
   }

   protected void updateDetails(String details) {
      this.job.setDetails(details);
      setChangedAndNotify();
   }

   protected void updateErrorDetails(String errorDetails) {
      this.job.setErrorDetails(errorDetails);
      setChangedAndNotify();
   }

   protected void updateOperationAndStatus(Operation operation, Status status) {
      this.job.setOperation(operation);
      this.job.setStatus(status);
      setChangedAndNotify();
   }

   protected void updateOperationAndStatusAndMessage(Operation operation, Status status, String message) {
      this.job.setOperation(operation);
      this.job.setStatus(status);
      this.job.setMessage(message);
      setChangedAndNotify();
   }

   protected void updateStatusAndMessage(Status status, String message) {
      this.job.setStatus(status);
      this.job.setMessage(message);
      setChangedAndNotify();
   }

   protected void updateMessage(String message) {
      this.job.setMessage(message);
      setChangedAndNotify();
   }

   protected void updateMessageAndDetails(String message, String details) {
      this.job.setMessage(message);
      this.job.setDetails(details);
      setChangedAndNotify();
   }

   protected void updateAllFields(Stage stage, Operation operation, Status status, String details) {
      this.job.setStage(stage);
      this.job.setOperation(operation);
      this.job.setStatus(status);
      this.job.setDetails(details);
      setChangedAndNotify();
   }

   protected void setJobEndTime() {
      // Only pulses; observers are not told about the end-time change.
      this.job.setEndTime(LocalDateTime.now());
      pulse();
   }

   protected void resetJobEndTime() {
      this.job.setEndTime(null);
      pulse();
   }

   protected void addJobContext(String key, String value) {
      logger.info(lang.entxt("ADDING_JOB_CONTEXT", key, value, this.getJob().getJobId()));
      this.job.addJobContext(key, value);
      pulse();
      setChangedAndNotify();
   }

   protected void addJobContext(ContextValues key, String value) {
      // The enum constant's name is the key, so the String and ContextValues overloads read and
      // write the same entries.
      this.addJobContext(key.name(), value);
   }

   protected void removeJobContext(String key) {
      logger.info(lang.entxt("REMOVING_JOB_CONTEXT", key, this.getJob().getJobId()));
      this.job.removeJobContext(key);
      pulse();
      setChangedAndNotify();
   }

   protected void removeJobContext(ContextValues key) {
      this.removeJobContext(key.name());
   }

   protected void resetJobContext() {
      logger.info(lang.entxt("RESETTING_JOB_CONTEXT", this.getJob().getJobId()));
      // Unlike add and remove, this only pulses and does not notify observers.
      this.job.resetJobContext();
      pulse();
   }

   protected Optional<String> getJobContext(String key) {
      return this.job.getJobContext(key);
   }

   protected Optional<String> getJobContext(ContextValues key) {
      return this.getJobContext(key.name());
   }

   protected Map<String, String> getFullContext() {
      return this.job.getFullContextTable();
   }

   protected void addGrpName(String conName, String name) {
      logger.info(lang.entxt("ADDING_GRP", name, conName, this.getJob().getJobId()));
      this.job.addGrpName(conName, name);
      pulse();
      setChangedAndNotify();
   }

   protected void rmGrpName(String conName) {
      logger.info(lang.entxt("REMOVING_GRP", conName, this.getJob().getJobId()));
      this.job.rmGrpName(conName);
      pulse();
      setChangedAndNotify();
   }

   private void setStartMark(Stage stage) {
      this.job.setStartMark(stage);
   }

   protected void setEndMark(Stage stage) {
      // false means the job had no mark for this stage; it is logged as a warning and nothing is
      // thrown.
      boolean markSet = this.job.setEndMark(stage);
      if (!markSet) {
         logger.warn(lang.entxt("NO_EXISTING_MARK", stage.toString()),
            lang.txt("NO_EXISTING_MARK", stage.toString()));
      }
   }

   private void setChangedAndNotify() {
      this.pulse();
      // notifyObservers does nothing unless setChanged was called first.
      this.setChanged();
      this.notifyObservers();
   }
}
