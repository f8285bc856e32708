package oracle.upgrade.commons.processes;

/**
 * Work that can be asked to stop while it runs.
 */
public interface Stoppable {

    void stopNow();
}
