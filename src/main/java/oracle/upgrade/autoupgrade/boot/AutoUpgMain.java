package oracle.upgrade.autoupgrade.boot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.commons.pojos.Job;

/**
 * The start of the program.
 */
public final class AutoUpgMain {

    /**
     * Every job of the run, by job id.
     */
    public static Map<Integer, Job> jobsTable = new ConcurrentHashMap<>();

    public static void main(String[] args) {
        throw new UnsupportedOperationException("not joined yet");
    }
}
