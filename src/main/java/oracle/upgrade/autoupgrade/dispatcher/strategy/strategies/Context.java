/*
 * Keeps one IExecuteTask and runs its exec on executeCommand; the field starts null, so calling
 * executeCommand before setContext throws NullPointerException.
 */
package oracle.upgrade.autoupgrade.dispatcher.strategy.strategies;

import oracle.upgrade.autoupgrade.dispatcher.strategy.interfaces.IExecuteTask;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;

/**
 * Holds the strategy of the job's mode and runs it.
 */
public class Context {

    private IExecuteTask context;

    public void setContext(IExecuteTask context) {
        this.context = context;
    }

    public IExecuteTask getContext() {
        return context;
    }

    public void executeCommand() throws AutoUpgException {
        context.exec();
    }
}
