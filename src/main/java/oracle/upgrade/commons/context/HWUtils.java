/*
 * Gives the local host name as InetAddress resolves it, or "localhost" with a warning logged when
 * the host cannot be resolved.
 */
package oracle.upgrade.commons.context;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Facts about the host the program runs on.
 */
public final class HWUtils {

    private HWUtils() {
    }

    public static String findCurrentHostname(UpgLogger logger) {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.warn(e.getMessage(), e);
            return "localhost";
        }
    }
}
