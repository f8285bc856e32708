package oracle.upgrade.autoupgrade.jobManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the saved jobs table current as jobs change.
 */
public final class JobsMonitor implements Observer {

    public static JobsMonitor getInstance() {
        throw new UnsupportedOperationException("not joined yet");
    }

    @Override
    public void update(Observable o, Object arg) {
        throw new UnsupportedOperationException("not joined yet");
    }
}
