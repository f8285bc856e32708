package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Cluster actions of a job, run through srvctl.
 */
public final class DispatcherHelperEngine {

    public static void shutdownTargetRAC(DispatcherHelper helper) throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    public static void shutdownSourceRAC(DispatcherHelper helper) throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }

    public static void downgradeRACSource(DispatcherHelper helper) throws AutoUpgException {
        throw new UnsupportedOperationException("not joined yet");
    }
}
