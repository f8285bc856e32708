/*
 * Turns the statistics CONCURRENT preference off on the source before the upgrade and puts the old
 * value back on the target afterwards. fixStateOnSource must run first, because it stores the
 * source value that resetStateOnTarget needs. That value is a serialized field, while the logger
 * is transient and comes back through setLogger.
 */
package oracle.upgrade.autoupgrade.utils.dbstate;

import java.sql.SQLException;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The CONCURRENT statistics preference, turned off on the source and set back on the target.
 */
public class ConcurrentStat implements DBStateItem {

    private static final long serialVersionUID = 1L;
    private static final String OFF = "OFF";
    private static final String GET_PREF = "SELECT dbms_stats.get_prefs('CONCURRENT') FROM sys.dual;";
    private static final String SET_PREF = "EXEC dbms_stats.set_global_prefs('CONCURRENT', :b1)";

    private final UpgradeConfig uc;
    /**
     * The value found on the source; null until fixStateOnSource has read it.
     */
    private String sourceValue;
    private transient UpgLogger logger;

    public ConcurrentStat(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public boolean fixStateOnSource() throws AutoUpgException {
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        try {
            // The value is stored before any change, so the reset knows what to put back.
            sourceValue = sql.simpleQuery(GET_PREF);
            // The comparison ignores case; a value already OFF is not written again.
            if (!OFF.equalsIgnoreCase(sourceValue)) {
                sql.simpleQuery(null, SET_PREF, OFF);
            }
            logger.info(Language.getInstance().entxt("DBS_CONCURRENT", sourceValue, OFF));
            return true;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            // SQL failures are logged and reported as false instead of being thrown.
            return false;
        }
    }

    @Override
    public boolean resetStateOnTarget() throws AutoUpgException {
        // There is nothing to restore when the source was never read or was already OFF. Example:
        // a source value TRUE is set back to TRUE on the target.
        if (sourceValue == null || OFF.equalsIgnoreCase(sourceValue)) {
            return true;
        }
        try {
            ExecuteSql.execFromTarget(logger, uc).simpleQuery(null, SET_PREF, sourceValue);
            logger.info(Language.getInstance().entxt("DBS_CONCURRENT", OFF, sourceValue));
            return true;
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }
}
