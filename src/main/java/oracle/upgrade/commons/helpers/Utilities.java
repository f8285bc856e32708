package oracle.upgrade.commons.helpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.context.Version;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Static helpers shared by the whole program: versions, files, dates and a few database facts.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * The Windows command interpreter, or an empty text on other platforms. It runs while
     * Constants loads, so it reads only the Constants fields declared above its use there.
     */
    public static String getWindowsCmd() {
        if (!Constants.IS_WINDOWS) {
            return "";
        }
        String comSpec = System.getenv("ComSpec");
        return comSpec != null ? comSpec : "C:\\Windows\\System32\\cmd.exe";
    }

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0, so "19" equals
     * "19.0.0.0.0".
     */
    public static int cmpVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? Long.parseLong(pa[i]) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i]) : 0;
            if (va != vb) {
                return Long.compare(va, vb);
            }
        }
        return 0;
    }

    public static int cmpVersions(String a, Version v) {
        return cmpVersions(a, v.to0DotVal());
    }

    /**
     * Compares only the first dots + 1 parts of the version; with 0, only the release number.
     */
    public static int cmpVersions(String a, Version v, int dots) {
        return cmpVersions(convert_version_to_n_dots(a, dots), v.to0DotVal());
    }

    /**
     * Keeps the first n + 1 parts, padding with ".0": ("19.3.0.0.0", 0) gives "19", ("12.2", 3)
     * gives "12.2.0.0".
     */
    public static String convert_version_to_n_dots(String version, int n) {
        List<String> parts = new ArrayList<>(Arrays.asList(version.trim().split("\\.")));
        while (parts.size() < n + 1) {
            parts.add("0");
        }
        return String.join(".", parts.subList(0, n + 1));
    }

    public static int getMajorVersion(String version) {
        return Integer.parseInt(convert_version_to_n_dots(version, 0));
    }

    /**
     * Suffix of the per-release resource bundles, such as "_19".
     */
    public static String getFileSuffix(String targetVersion) {
        return "_" + getMajorVersion(targetVersion);
    }

    /**
     * Daemon threads named prefix-1, prefix-2 and so on.
     */
    public static ThreadFactory threadPoolFactory(String namePrefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, namePrefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * The session parameter that, set to FALSE, shows PDB$SEED in the CDB_ views; empty before
     * 12.1.0.2.
     */
    public static Optional<String> getExcludeSeedParam(String dbVersion) {
        if (cmpVersions(dbVersion, "12.2") >= 0) {
            return Optional.of("\"_exclude_seed_cdb_view\"");
        } else if (cmpVersions(dbVersion, "12.1.0.2") >= 0) {
            return Optional.of("exclude_seed_cdb_view");
        }
        return Optional.empty();
    }

    public static String getConID(UpgradeConfig uc, UpgLogger logger, ExecuteSql sql, String con) throws SQLException {
        return sql.simpleQuery(con, "SELECT sys_context('USERENV','CON_ID') FROM sys.dual;");
    }

    public static String getTimeZone(UpgLogger logger, ExecuteSql sql, String con) throws SQLException {
        return sql.simpleQuery(con, "SELECT version FROM sys.v$timezone_file;");
    }

    public static String getDBLogMode(UpgLogger logger, ExecuteSql sql) throws SQLException {
        return sql.quickSQL("CDB$ROOT", "SELECT LOG_MODE from sys.v$database;").get(0);
    }

    /**
     * "TRUE" when the container is open read only, "FALSE" otherwise.
     */
    public static String getDB_is_readonly(UpgLogger logger, ExecuteSql sql, String con) throws SQLException {
        String openMode = sql.simpleQuery(con,
                "SELECT open_mode FROM sys.v$containers WHERE con_id = sys_context('USERENV','CON_ID');");
        return openMode.startsWith("READ ONLY") ? "TRUE" : "FALSE";
    }

    /**
     * The edition prefix, EE, SE or XE, as v$version names it.
     */
    public static String getDB_edition(UpgLogger logger, ExecuteSql sql) throws SQLException {
        if (Integer.parseInt(sql.simpleQuery("CDB$ROOT", Constants.EE_QUERY)) > 0) {
            return "EE";
        }
        return Integer.parseInt(sql.simpleQuery("CDB$ROOT", Constants.SE_QUERY)) > 0 ? "SE" : "XE";
    }

    /**
     * The PDBs of the target CDB that standby databases do not receive, or null when the target
     * cannot be asked.
     */
    public static List<String> getStandbyNonePdbList(UpgradeConfig uc) {
        if (!uc.isCdb()) {
            return new ArrayList<>();
        }
        UpgLogger logger = Settings.getInstance().getLogger();
        try {
            return ExecuteSql.execFromTarget(logger, uc).quickSQL("CDB$ROOT",
                    "SELECT name FROM sys.v$pdbs WHERE recovery_status = 'DISABLED';");
        } catch (SQLException e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }

    public static void writeAryToFile(List<String> lines, String fileName) throws UpgException {
        try {
            Files.write(Paths.get(fileName), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UpgException(e.getMessage());
        }
    }

    /**
     * The lines of a file; a file that cannot be read raises IllegalArgumentException.
     */
    public static List<String> readFileToAry(String fileName) {
        try {
            return Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static void copyFile(String src, String dst) throws UpgException {
        try {
            Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UpgException(e.getMessage());
        }
    }

    public static LocalDateTime parseDate(String text, String pattern) {
        return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(pattern));
    }

    public static int getCurrentYear() {
        return LocalDate.now().getYear();
    }
}
