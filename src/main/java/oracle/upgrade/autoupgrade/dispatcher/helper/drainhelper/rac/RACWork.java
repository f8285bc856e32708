package oracle.upgrade.autoupgrade.dispatcher.helper.drainhelper.rac;

import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.dispatcher.helper.DispatcherHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * A cluster action of a job, run with srvctl and the other cluster tools.
 */
public abstract class RACWork extends BackBone {

    protected final Language lang = Language.getInstance();
    protected UpgLogger logger;
    protected UpgradeConfig upgradeConfig;
    protected String targetBin;
    protected String sourceBin;
    protected String strDB;
    protected RACProgressHelper racProgressHelper;

    protected RACWork(DispatcherHelper dispatcherHelper, ExecutionEnv.SelectDB selectDB) {
        throw new UnsupportedOperationException("not joined yet");
    }

    public abstract void action() throws AutoUpgException;

    protected String process(List<String> command, String input, String errorSpec, Pattern okPattern)
            throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    protected String process(List<String> command, String input, String errorSpec, Pattern okPattern, boolean matchAll)
            throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}
