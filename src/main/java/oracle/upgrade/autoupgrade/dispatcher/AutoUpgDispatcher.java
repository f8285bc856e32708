/*
 * Runs one upgrade job on its own thread and records how it ends. The constructor builds the
 * checks and upgrade workers around one bounded message queue, and run() starts a daemon consumer
 * thread for that queue before handing the work to the execute context. Exceptions are classified
 * through the error registry; a "Rerun" action makes errorHandling call run() again, up to three
 * times, and errorHandlingLevel keeps the final cleanup in the outermost call only. Thread ids
 * posted on the queue are kept so killSwitch can check, during DBUPGRADE, that those threads have
 * stopped.
 */
package oracle.upgrade.autoupgrade.dispatcher;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherExecuteContext;
import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherOSHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.autoupgrade.utils.threads.CheckThreads;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.ErrorControl;
import oracle.upgrade.commons.errors.ErrorManagement;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.JobLogger;
import oracle.upgrade.commons.io.StdUtil;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public class AutoUpgDispatcher extends AbstractJob {
      /**
       * The lang.
       */
      private final Language lang = Language.getInstance();

      /**
       * The List with result of Threads Created
       */
      private final List<String> listThreadsIds = new CopyOnWriteArrayList<>();
      /**
       * The upg cfg
       */
      private final UpgradeConfig upgCfg;
      /**
       * The logger
       */
      private final UpgLogger logger;
      /**
       * The global logger
       */
      private final UpgLogger globalLogger;
      /**
       * The queue for communication between all threads
       */
      private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(2048);
      /**
       * The dispatcher execute helper.
       */
      private DispatcherExecuteContext executeContext;
      /**
       * The manageStatus.
       */
      private ManageStatus manageStatus;
      /**
       * The number of retries that we will relaunch the retry
       */
      private int numberResumes = 0;
      /**
       * The handle of the thread that handles the queue with all job's events
       */
      private Thread bqueue;
      /**
       * The Job Done flag
       */
      private boolean jobDone = false;
      /**
       * Error handling Level
       */
      private int errorHandlingLevel = 0;
      /**
       * The settings
       */
      private final Settings settings;
      /**
       * The error details.
       */
      private oracle.upgrade.commons.pojos.Error error = null;

      /**
       * Error Management handler
       */
      private ErrorManagement errorHandler = null;

      /**
       * The user logger fullpath
       */
      private final String userLoggerFullpath;

      /**
       * The constructor
       *
       * @param upgCfg the config.
       * @param jobId the job id.
       * @param logger the logger.
       * @param settings the settings.
       */
      public AutoUpgDispatcher(UpgradeConfig upgCfg, int jobId, UpgLogger logger, Settings settings) {
            // The job id is set first; the name is "disp-" plus the id, so job 105 becomes
            // disp-105.
            this.setJobId(jobId);
            this.setName("disp-" + jobId);
            this.settings = settings;
            this.logger = logger;
            this.upgCfg = upgCfg;
            this.manageStatus = ManageStatus.getInstance();

            // Two loggers are kept: the global one from the settings for dispatcher-wide events
            // and the per-job one passed in, so most events below are written to both.
            this.globalLogger = settings.getLogger();
            // The job directory path is later passed to ErrorControl and shown in the message when
            // resumes are exhausted.
            this.userLoggerFullpath = upgCfg.path(Directories.JOB_DIRECTORY.name());

            globalLogger.info(lang.entxt("AUD_3", getJob().getJobId(), getJob().getDbname()));
            globalLogger.info(lang.entxt("JM_JOB_UPDATE", getJob().toString()));

            Utilities.printBuildInfo(this.logger, this.settings.getBuild());
            this.logger.info(lang.entxt("AUD_5", this.upgCfg.getWorkOption()));

            // Both workers get the same queue instance, the one the bqueue thread drains, so their
            // "catctl@", "monitor@", "checkerror@@" and "fixuperror@@" messages reach this
            // dispatcher.
            AutoUpgChecks autoUpgChecks = new AutoUpgChecks(this.upgCfg, this.logger, jobId, queue);
            AutoUpgrade autoUpgrade = new AutoUpgrade(this.upgCfg, this.logger, jobId, queue);
            // The context owns both workers; run() drives it through executeDispatcher and
            // killSwitch stops it through killCtx.
            this.executeContext = new DispatcherExecuteContext(this.upgCfg, getJob().getJobId(), this.logger, autoUpgChecks, autoUpgrade);

            new JobLogger(getJob(), upgCfg, this.logger).log();
      }

      @Override
      public void run() {
            // Recorded so getJobThread can report it; a nested rerun stores the same thread, and
            // only the outermost run clears it at the end.
            this.jobThread = Thread.currentThread();
            // A job still in SETUP and not already ERROR or ABORTED is logged as a fresh start.
            // Any other combination is treated as a resume: operation and status go back to
            // PREPARING and RUNNING and old error details are cleared.
            if(getJob().getStage() == Stage.SETUP && !Arrays.asList(Status.ERROR, Status.ABORTED).contains(getJob().getStatus())) {
                  updateMessage(lang.entxt("START"));
                  this.globalLogger.info(lang.entxt("AUD_1", upgCfg.getDbName(), settings.getDepMode().name()));
                  this.logger.info(lang.entxt("AUD_1", upgCfg.getDbName(), settings.getDepMode().name()));
            } else {
                  updateOperationAndStatus(Operation.PREPARING, Status.RUNNING);
                  updateErrorDetails("");
                  this.globalLogger.info(lang.entxt("AUD_2", upgCfg.getDbName(), settings.getDepMode().name()));
                  this.logger.info(lang.entxt("AUD_2", upgCfg.getDbName(), settings.getDepMode().name()));
            }

            // Monitoring and marks are set up before any work starts, so the stage end mark set in
            // the cleanup below has a matching start.
            getJob().setMonitored(true);
            getJob().initializeMarks();

            // Start bqueue thread to process all the messages posted by
            // dispatcher threads.
            try {
                  // The consumer must exist before execution starts, or workers posting to the
                  // 2048-slot queue could fill it with nothing draining it.
                  jobHeartbeat();
                  this.executeContext.executeDispatcher();
            } catch (JobAbortRequest jar) {
                  this.logger.warn(this.lang.entxt("ADF_M1", getJob().getJobId()), this.lang.txt("ADF_M1", getJob().getJobId()));
                  updateStatusAndMessage(Status.ABORTED, "");
                  updateStatusReport(Status.ABORTED, "", Status.ABORTED.name());
            } catch (AutoUpgException | IllegalArgumentException | IllegalStateException e) {
                  // Capture the error message
                  this.logger.error(lang.entxt("DISPATCHER_FAILED_DUE_TO", e.getMessage()), e, lang.txt("DISPATCHER_FAILED_DUE_TO", e.getMessage()));
                  // Follow the error recovery steps defined in the Error Registry
                  this.errorHandler = ErrorControl.printError(e.getMessage(), this.logger, userLoggerFullpath, getJob());
                  // These error details drive errorHandling. Unless a retry clears them, they also
                  // stop the end time from being recorded.
                  this.error = this.errorHandler.getErrorDetails();
                  this.globalLogger.error(this.lang.entxt("AUD_4", getJob().getJobId(), this.errorHandler.getErrorDetails().getCause()), e, this.lang.txt("AUD_4", getJob().getJobId(), this.errorHandler.getErrorDetails()
                      .getCause()));
                  this.logger.error(this.lang.entxt("AUD_4", getJob().getJobId(), this.errorHandler.getErrorDetails().getCause()), this.lang.txt("AUD_4", getJob().getJobId(), this.errorHandler
                      .getErrorDetails().getCause()));
                  // Decide if an abort or resume will be done
                  try {
                        // errorHandling may call run() recursively; anything it throws is turned
                        // into an ERROR status so the cleanup below still runs.
                        errorHandling();
                  } catch (Exception ex) {
                        this.logger.error(lang.entxt("INTERNAL_ERROR"), lang.txt("INTERNAL_ERROR"));
                        updateStatusAndMessage(Status.ERROR, lang.txt("DISPATCHER_INTERNAL_ERROR"));
                        updateErrorDetails(lang.txt("INTERNAL_ERROR"));
                        updateStatusReport(Status.ERROR, "", lang.txt("INTERNAL_ERROR"));
                  }
            } catch (Exception e) {
                  // Other exceptions are logged and end the job as ERROR, then the final steps below
                  // still run.
                  globalLogger.error(this.lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
                  logger.error(this.lang.entxt("EXCEPTION_ERROR"), e, lang.txt("EXCEPTION_ERROR"));
                  updateStatusAndMessage(Status.ERROR, lang.txt("DISPATCHER_INTERNAL_ERROR"));
                  updateErrorDetails(lang.txt("INTERNAL_ERROR"));
                  updateStatusReport(Status.ERROR, "", lang.txt("INTERNAL_ERROR"));
            }

            // Nested runs started by errorHandling see a level above zero and skip this block;
            // only the outermost call finishes the job once.
            if(errorHandlingLevel == 0) {
                  // error is null after success, after an abort or after the generic Exception
                  // branch; it stays set only when a registry error was not cleared by a
                  // successful rerun.
                  if(this.error == null) {
                        this.setJobEndTime();
                  }
                  this.setEndMark(getJob().getStage());
                  try {
                        // Any null along this getter chain is caught and logged as a warning so
                        // the remaining cleanup still runs.
                        this.manageStatus.getManageProgress().getProgress().getJob(upgCfg.getSID()).setJobDone();
                  } catch (NullPointerException e) {
                        logger.warn(lang.entxt("NULLPOINTER_ERROR"), lang.txt("NULLPOINTER_ERROR"));
                  }

                  globalLogger.info(this.lang.entxt("ENDING_DISPATCHER", upgCfg.getDbName()));
                  DispatcherOSHelper.writeStageSummary(getJob().getJobId(), this.logger);
                  logger.info(this.lang.entxt("ENDING_DISPATCHER", upgCfg.getDbName()));
                  // jobDone has to be true before the interrupt, because the consumer only leaves
                  // its loop when interrupted with jobDone already set.
                  this.jobDone = true;
                  if(this.bqueue != null) {
                        this.bqueue.interrupt();
                  }
                  this.logger.stopLogger();
                  this.updateOperation(Operation.STOPPED);
                  this.jobThread = null;
            }
      }

      /**
       * The Error Handling routine
       */
      private void errorHandling() {
            // Precondition: run() has just filled errorHandler and error from the registry; the
            // action decides between resume and abort, the error code becomes the status message.
            String message = errorHandler.getMessage();
            String action = error.getAction();
            String errorCode = error.getError();

            // The match on "Rerun" is exact and case-sensitive; any other action, or a job already
            // ABORTED, takes the failure branch.
            if(action.equals("Rerun") && getJob().getStatus() != Status.ABORTED) {
                  // numberResumes is never reset, so it counts over the whole dispatcher: at 0, 1
                  // and 2 a rerun happens, and the fourth failure gives up.
                  if(numberResumes < 3) {
                        numberResumes++;
                        logger.info(lang.entxt("DISPATCHER_RESUMING", getJob().getJobId(), upgCfg.getDbName()));
                        updateOperationAndStatus(Operation.EXECUTING, Status.RUNNING);
                        try {
                              // The level goes up before the nested run so its cleanup is skipped,
                              // and error is cleared so a successful rerun lets the outermost run
                              // record the end time. The finally block restores the level even if
                              // run() throws.
                              errorHandlingLevel++;
                              this.error = null;
                              run();
                        } finally {
                              errorHandlingLevel--;
                        }
                  } else {
                        this.logger.error(lang.entxt("DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY", message, this.userLoggerFullpath, getJob().getJobId()), lang.txt(
                            "DISPATCHER_TRIED_TO_RESUME_UNSUCCESSFULLY", message, this.userLoggerFullpath, getJob().getJobId()));
                        updateStatusAndMessage(Status.ERROR, errorCode);
                        updateErrorDetails(message);
                        updateStatusReport(Status.ERROR, message, errorCode);
                  }
            } else {
                  this.logger.error(lang.entxt("DISPATCHER_FAILED_DUE_TO_ABORTING", message, getJob().getJobId(), upgCfg.getDbName()), lang.txt("DISPATCHER_FAILED_DUE_TO_ABORTING", message, getJob()
                      .getJobId(), upgCfg.getDbName()));
                  // An ABORTED status is kept as it is; only the status report is written as
                  // ERROR.
                  if(getJob().getStatus() != Status.ABORTED) {
                        updateStatusAndMessage(Status.ERROR, errorCode);
                        updateErrorDetails(message);
                  }
                  updateStatusReport(Status.ERROR, message, errorCode);
            }
      }

      /**
       * Check ongoing status reports and kill all processes to be able to finish
       *
       * @return true after killing all processes.
       * @throws AutoUpgException any autoupg exception.
       */
      public boolean killSwitch() throws AutoUpgException {
            // pulse() runs first, then the context is killed. In DBUPGRADE the ids gathered from
            // "catctl@" and "monitor@" messages are checked; every other stage counts as killed at
            // once. Any failure is rethrown as ERROR1601 followed by "#" and the message.
            try {
                  pulse();
                  this.executeContext.killCtx();

                  boolean killed;
                  if(getJob().getStage() == Stage.DBUPGRADE) {
                        killed = CheckThreads.areDbUpgradThreadsDead(listThreadsIds, this.logger);
                  } else {
                        killed = true;
                  }

                  return killed;
            } catch (Exception e) {
                  throw new AutoUpgException(Constants.ERROR1601 + "#" + lang.entxt("DISPATCHER_FAILED_DUE_TO", e.getMessage()));
            }
      }

      /**
       * Update status report
       *
       * @param status the status
       * @param message the message
       * @param errorDetails the error details
       */
      public void updateStatusReport(Status status, String message, String errorDetails) {
            // ERROR and ABORTED map to 1, every other status to 0; the same value also sets the
            // boolean argument of writeJsonStatus.
            int st = status == Status.ERROR || status == Status.ABORTED ? 1 : 0;

            try {
                  manageStatus.writeJsonStatus(upgCfg.getSID(), getJob().getStage().name(), st, "", "", "", message, st == 1, errorDetails);
            } catch (UpgException e) {
                  String msgeng = lang.entxt("ERROR_WRITING_FILE", e.getMessage(), lang.entxt("CONTINUE"));
                  String msgLoc = lang.txt("ERROR_WRITING_FILE", e.getMessage(), lang.txt("CONTINUE"));
                  this.logger.warn(msgeng, e, msgLoc);
            }
      }//updateStatusReport

      /**
       * Start the thread that processes the messages posted on the job queue.
       */
      private void jobHeartbeat() {
            // For job 105 the name is bqueue-105; this name is how later calls detect a consumer
            // that is already running.
            String queueThreadName = "bqueue-" + getJob().getJobId();

            // We will check if we have a system responsible for monitoring this
            // thread already...
            Predicate<Thread> containsThreadsName = thread -> thread.getName().equals(queueThreadName);
            // Retries call this again. If a thread with this name exists, no second consumer is
            // started.
            if(Thread.getAllStackTraces().keySet().stream().anyMatch(containsThreadsName)) {
                  return;
            }

            // One consumer per job: it blocks on take() and sorts each message by its prefix;
            // messages with unknown prefixes are dropped.
            bqueue = new Thread(queueThreadName) {
                  @Override
                  public void run() {
                        while(true) {
                              try {
                                    String str = queue.take();

                                    // For "catctl@4711" the split on "@" gives "4711" at index 1,
                                    // which is stored. The list is copy-on-write because this
                                    // thread adds while killSwitch reads from another.
                                    if(str.startsWith("catctl@") || str.startsWith("monitor@")) {
                                          // Add to all running threads that were launched by
                                          // dbupgrade
                                          listThreadsIds.add(str.split("@")[1]);
                                          logger.info(lang.entxt("DBUPGRADE_SAYS", str));
                                    } else if(str.startsWith("checkerror@@")) {
                                          String mesg = lang.entxt("CHECK_WITH_RUNNING_EXCEPTION");
                                          String[] info = str.split("@@");
                                          String formatStr = mesg + "  (conName=\"{0}\",stage=\"{1}\",checkName=\"{2}\")";
                                          Object[] arguments = { info[3], info[1], info[2] };
                                          mesg = MessageFormat.format(formatStr, arguments);
                                          StdUtil.errPrintln(mesg);
                                    } else if(str.startsWith("fixuperror@@")) {
                                          String mesg = lang.entxt("FIXUP_WITH_RUNNING_EXCEPTION");
                                          String[] info = str.split("@@");
                                          String formatStr = mesg + "  (conName=\"{0}\",stage=\"{1}\",checkName=\"{2}\")";
                                          Object[] arguments = { info[3], info[1], info[2] };
                                          mesg = MessageFormat.format(formatStr, arguments);
                                          StdUtil.errPrintln(mesg);
                                    }
                              } catch (InterruptedException e) {
                                    // The interrupt flag is set again; the loop ends only when the
                                    // dispatcher has marked the job done.
                                    Thread.currentThread().interrupt();

                                    if(jobDone) {
                                          break;
                                    }
                              }//try-catch
                        }//while
                  }//run
            };//Thread

            // As a daemon the consumer never keeps the JVM alive, even if no final interrupt
            // reaches it.
            this.bqueue.setDaemon(true);
            this.bqueue.start();
      }//jobHeartbeat
}// AutoUpgDispatcher
