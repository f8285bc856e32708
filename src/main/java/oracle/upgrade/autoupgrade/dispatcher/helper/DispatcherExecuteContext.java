/*
 * Runs one job step. It picks the execution strategy that matches the deploy mode read from the
 * global Settings, wraps it in a shared Context and runs it. Before running, it logs a localized
 * start message with the SID. A failure is logged and rethrown unchanged. For ANALYZE and FIXUPS
 * modes the job context is saved through ContextStorage whether the run succeeded or not. killCtx
 * reads the same Context afterwards to stop whichever strategy executeDispatcher installed; before
 * any strategy is set it does nothing.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dbchecks.AutoUpgChecks;
import oracle.upgrade.autoupgrade.dbupgrade.AutoUpgrade;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.AnalyzeDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.Context;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployDBS;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployFixUps;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployPostFixUps;
import oracle.upgrade.autoupgrade.dispatcher.strategy.strategies.DeployUpgrade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.ContextStorage;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class DispatcherExecuteContext extends BackBone {
    private final Language lang = Language.getInstance();
    /**
     * Captured once at construction, so a later change to Settings does not alter the mode this
     * instance dispatches on.
     */
    private final DeployMode depMode = Settings.getInstance().getDepMode();
    private final UpgradeConfig upgCfg;
    private final AutoUpgChecks auto;
    private final AutoUpgrade autoUpgrade;
    private final UpgLogger logger;
    private final ContextStorage contextStorage;
    /**
     * Shared between executeDispatcher, which installs the strategy, and killCtx, which reads it
     * back.
     */
    private final Context ctx = new Context();

    public DispatcherExecuteContext(UpgradeConfig upgCfg, int jobId, UpgLogger logger, AutoUpgChecks auto,
                                    AutoUpgrade autoUpgrade) {
        // The job id is set first because the ContextStorage built below is given getJob().
        this.setJobId(jobId);
        this.logger = logger;
        this.upgCfg = upgCfg;
        this.auto = auto;
        this.autoUpgrade = autoUpgrade;
        this.contextStorage = new ContextStorage(this.getJob(), upgCfg, logger);
    }

    public void executeDispatcher() throws AutoUpgException {
        switch (depMode) {
            case ANALYZE:
                this.logger.info(this.lang.entxt("EXECUTING_ANALYSIS", this.upgCfg.getSID()));
                ctx.setContext(new AnalyzeDBS(upgCfg, this.getJob().getJobId(), this.logger, auto));
                this.callExecuteContext("EXECUTING_ANALYSIS", ctx);
                break;
            case FIXUPS:
                ctx.setContext(new DeployFixUps(upgCfg, this.getJob().getJobId(), this.logger, this.auto, this.autoUpgrade));
                this.callExecuteContext("EXECUTING_FIXUPS_OF", ctx);
                break;
            case UPGRADE:
                ctx.setContext(new DeployUpgrade(this.upgCfg, this.getJob().getJobId(), this.logger, this.auto, this.autoUpgrade));
                this.callExecuteContext("EXECUTING_UPGRADE_OF", ctx);
                break;
            case POSTFIXUPS:
                ctx.setContext(new DeployPostFixUps(this.upgCfg, this.getJob().getJobId(), this.logger, this.auto, this.autoUpgrade));
                this.callExecuteContext("EXECUTING_POSTFIXUPS_OF", ctx);
                break;
            case DEPLOY:
                ctx.setContext(new DeployDBS(this.upgCfg, this.getJob().getJobId(), this.logger, this.auto, this.autoUpgrade));
                this.callExecuteContext("EXECUTING_DEPLOY", ctx);
                break;
            // An unknown mode creates no strategy, so ctx stays empty, nothing is stored and a
            // later killCtx is a no-op.
            default:
                this.logger.error(this.lang.entxt("DISPATCHER_FAILED"));
                throw new AutoUpgException(lang.txt("ERROR"));
        }
    }

    /**
     * Logs the given message key with the SID, then runs the strategy held by ctx. An
     * AutoUpgException is logged with its cause and rethrown as the same object; other exception
     * types pass through unlogged.
     */
    private void callExecuteContext(String message, Context ctx) throws AutoUpgException {
        String sid = this.upgCfg.getSID();
        this.logger.info(this.lang.entxt(message, sid));
        try {
            ctx.executeCommand();
        } catch (AutoUpgException e) {
            this.logger.error(this.lang.entxt("DISPATCHER_FAILED_CAUSE", e.getMessage()), e);
            throw e;
        } finally {
            // Runs in finally, so analysis and fixup results are persisted even when
            // executeCommand threw; the other modes persist nothing here.
            if (this.depMode == DeployMode.ANALYZE || this.depMode == DeployMode.FIXUPS) {
                this.contextStorage.storeContext();
            }
        }
    }

    /**
     * Calls killJob on whichever of the five strategy types is installed, or does nothing when
     * none is. Any other type raises IllegalStateException. That exception, and any failure from
     * killJob, is wrapped in an AutoUpgException.
     */
    public void killCtx() throws AutoUpgException {
        try {
            if (this.ctx.getContext() instanceof DeployDBS) {
                ((DeployDBS) this.ctx.getContext()).killJob();
            } else if (this.ctx.getContext() instanceof DeployUpgrade) {
                ((DeployUpgrade) this.ctx.getContext()).killJob();
            } else if (this.ctx.getContext() instanceof DeployFixUps) {
                ((DeployFixUps) this.ctx.getContext()).killJob();
            } else if (this.ctx.getContext() instanceof AnalyzeDBS) {
                ((AnalyzeDBS) this.ctx.getContext()).killJob();
            } else if (this.ctx.getContext() instanceof DeployPostFixUps) {
                ((DeployPostFixUps) this.ctx.getContext()).killJob();
            } else if (this.ctx.getContext() != null) {
                throw new IllegalStateException();
            }
        } catch (Exception e) {
            // The message is the code constant, '#', then the cause's message; the bare
            // IllegalStateException has none, so the text ends in "#null".
            throw new AutoUpgException(Constants.ERROR1602 + "#" + e.getMessage());
        }
    }
}
