/*
 * Holds shared values for the upgrade tools: size units, OS detection from system properties, path
 * fragments, SQL statements, language-resource paths and error code strings. Every field is static
 * and is set when the class is initialized, in declaration order, so a field may use only fields
 * declared above it, as the size units and OS flags do. The private constructor keeps the class
 * from being instantiated. WINDOWS_CMD_PTH and CDBROOT_CONTAINER are produced by calls into helper
 * classes during that same initialization.
 */
package oracle.upgrade.commons.context;

import java.io.File;

import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.pojos.Container;

@SuppressWarnings("PMD.AddEmptyString")
public final class Constants {

    private Constants() {
    }

    /**
     * Binary size units that build on each other: c_mb = 1024 * 1024 = 1048576, c_gb = 1073741824,
     * c_tb = 1099511627776.
     */
    public static long c_kb = 1024;
    public static long c_mb = c_kb * c_kb;
    public static long c_gb = c_mb * c_kb;
    public static long c_tb = c_gb * c_kb;
    /**
     * 500 * 1024 = 512000; likewise the undo and temp values below come to 409600 and 204800.
     */
    public static long c_sysaux_minsz_kb = 500 * c_kb;
    public static long c_undo_minsz_kb = 400 * c_kb;
    public static long c_temp_minsz_kb = 200 * c_kb;
    public static String UPGRADE_PFILES = "upg_pfiles";
    /**
     * Sampled once when the class loads, so later changes in available processors are not seen.
     */
    public static final int CPU_CORES = Runtime.getRuntime().availableProcessors();
    public static final String NOT_DEFINED = "N/A";
    public static final String SEMI_COLON = ";";
    public static final String COLON = ":";
    public static final String SPACE = " ";
    public static final String SINGLE_QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String COMMA = ",";
    public static final String NEW_LINE = System.lineSeparator();
    public static final String FILE_SEP = File.separator;
    public static final String PATH_SEP = File.pathSeparator;
    /**
     * Lowercased once so the IS_WINDOWS, IS_SOLARIS, IS_AIX and IS_HPUX checks can compare against
     * lowercase literals.
     */
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    /**
     * NONE is plain null, so comparing against it is a null check.
     */
    public static final Version NONE = null;
    public static final String TMP_DIR = System.getProperty("java.io.tmpdir");
    public static final String USER_DIR = System.getProperty("user.dir");
    public static final String USERNAME = System.getProperty("user.name");
    public static final String ARCHIVELOG = "ARCHIVELOG";
    public static final boolean IS_WINDOWS = OS_NAME.contains("windows");
    public static final boolean IS_SOLARIS = OS_NAME.contains("sunos");
    public static final boolean IS_AIX = OS_NAME.contains("aix");
    public static final boolean IS_HPUX = OS_NAME.contains("hpux");

    /**
     * Constant names are spelled exactly as the account and group names, so name() yields that
     * text.
     */
    public enum WindowsUsers {
        Administrator,
        SYSTEM;
    }

    public enum WindowsGroups {
        Administrators,
        ORA_DBA;
    }
    /**
     * Example on a POSIX system: "/rdbms/admin/"; the leading and trailing separators let it sit
     * between a home path and a file name.
     */
    public static final String RDBMS_ADMIN = FILE_SEP + "rdbms" + FILE_SEP + "admin" + FILE_SEP;
    /**
     * Computed once during class initialization by the commons helper, before any caller can read
     * it.
     */
    public static final String WINDOWS_CMD_PTH = Utilities.getWindowsCmd();
    public static final String WINDOWS_CMD_PAR = "/C";
    public static final String DBS_POSIX = FILE_SEP + "dbs";
    public static final String DBS_WINDOWS = FILE_SEP + "database";
    /**
     * On POSIX this is "cfgtoollogs/upgrade/auto", a relative path with no leading separator.
     */
    public static final String JOBMGR_DIR = "cfgtoollogs" + FILE_SEP + "upgrade" + FILE_SEP + "auto";
    /**
     * Picks "\database" on Windows and "/dbs" elsewhere, using IS_WINDOWS, which is declared above
     * and therefore already set.
     */
    public static final String pfileForTZUpgPath = IS_WINDOWS ? DBS_WINDOWS : DBS_POSIX;
    public static final int START_VERSION_FOR_2_DIGIT_COMPARISON = 18;
    public static final String PREUPGRADE = "preupgrade";
    public static final String WINDOWS_EXE = ".exe";
    public static final String WINDOWS_BAT = ".bat";
    public static final String WINDOWS_CMD = ".cmd";
    /**
     * Pattern used by useFastDeploy in the schema Utilities when it parses the stored
     * fixup-success time.
     */
    public static final String fullDateFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String PFILE_PREFIX = "upg_pfile";
    public static final String PDBSEED = "PDB$SEED";
    public static final String CDBROOT = "CDB$ROOT";
    /**
     * Built at class load with the same name text as CDBROOT.
     */
    public static final Container CDBROOT_CONTAINER = Container.newContainer("0", "0", "0", "CDB$ROOT", false, false, false, "N/A", false, false);
    /*
     * To shorter sql scripts pre and post upgrade containers for SQL files
     * */
    public static final String SET_CONTAINER_TO_PDB_SEED = "alter session set container=PDB$SEED;\n";
    /**
     * Each of these statements ends in ";\n", so they can be concatenated into a script with one
     * statement per line.
     */
    public static final String ORACLE_SCRIPT_ON = "alter session set \"_oracle_script\"=true;\n";
    public static final String ORACLE_SCRIPT_OFF = "alter session set \"_oracle_script\"=false;\n";
    public static final String CLOSE_PDB = "alter pluggable database close immediate force instances=all;\n";
    public static final String CLOSE_PDB_12101 = "alter pluggable database PDB$SEED close immediate instances=all;\n";
    public static final String OPEN_PDB_RW = "alter pluggable database open read write instances=all;\n";
    public static final String OPEN_PDB_RO = "alter pluggable database open read only instances=all;\n";
    public static final String OPEN_PDBSEED_RO = "alter pluggable database PDB$SEED open read only instances=all;\n";
    /**
     * These queries end in ";" with no newline, unlike the session and container statements above.
     */
    public static final String RECOVERY_FILE_DEST = "select count(*) FROM SYS.V$RECOVERY_FILE_DEST WHERE NAME IS NOT NULL;";
    public static final String RECOVERY_FILE_DEST_SIZE = "select VALUE bytes from sys.v$parameter where upper(name)='DB_RECOVERY_FILE_DEST_SIZE';";
    public static final String EE_QUERY = "SELECT count(*) FROM sys.v$version where upper(banner) like '%DATABASE%ENTERPRISE EDITION%';";
    public static final String SE_QUERY = "SELECT count(*) FROM sys.v$version where upper(banner) like '%DATABASE%STANDARD EDITION%';";
    public static final String CATCTL_ORA = "catctl.ora";
    /*
     * Default tablespace names
     * */
    public static final String SYSTEM_TBS = "SYSTEM";
    public static final String SYSAUX_TBS = "SYSAUX";
    /*
     * Yes and No used when the tool provides options 
     */
    public static final String YES = "YES";
    public static final String NO = "NO";
    /*
     * All strings related with verbs called when errors occur.
     */
    public static final String ACTION_START = "STARTED";
    public static final String ACTION_END = "FINISHED";
    /**
     * Suffixes beginning with a dot, to be appended to a key.
     */
    public static final String err = ".ERROR";
    public static final String cse = ".CAUSE";
    public static final String actn = ".ACTION";
    public static final String HASHTAG = "#";
    /*
     * Some message related with the error manager.
     */
    public static final String STARTING_ERROR_MANAGEMENT_ROUTINE = "Starting error management routine";
    public static final String FINISHING_ERROR_MANAGEMENT_ROUTINE = "Ended error management routine";
    public static final String ERROR_MANAGEMENT_ROUTINE = "Something went wrong with the error managment routine, please review the logs";

    /*
     * Path of text files within the jar.
     */
    public static final String COMMON_LANG_TEXT = "/resources/common/lang/text";
    public static final String PREUPGRADE_LANG_TEXT = "/resources/preupgrade/lang/text";
    public static final String AUTOPREUPGRADE_LANG_TEXT = "/resources/autoupgrade/lang/text";
    public static final String ERROR_MANAGEMENT_LANG_TEXT = "/resources/common/error_mgtm/errors";
    public static final String ERROR_LANG_TEXT = "common/error_mgtm/errors";
    /**
     * -1 and "UNKNOWN" are the values used where a number or a string could not be determined.
     */
    public static final long C_UNKNOWN_NUMBER = -1L;
    public static final String C_UNKNOWN_STRING = "UNKNOWN";
    /*
     * Error codes.
     */
    public static String ERROR1000 = "UPG-1000";
    public static String ERROR1001 = "UPG-1001";
    public static String ERROR1002 = "UPG-1002";
    public static String ERROR1100 = "UPG-1100";
    public static String ERROR1200 = "UPG-1200";
    public static String ERROR1300 = "UPG-1300";
    public static String ERROR1301 = "UPG-1301";
    public static String ERROR1302 = "UPG-1302";
    public static String ERROR1303 = "UPG-1303";
    public static String ERROR1304 = "UPG-1304";
    public static String ERROR1305 = "UPG-1305";
    public static String ERROR1306 = "UPG-1306";
    public static String ERROR1307 = "UPG-1307";
    public static String ERROR1308 = "UPG-1308";
    public static String ERROR1309 = "UPG-1309";
    public static String ERROR1310 = "UPG-1310";
    public static String ERROR1311 = "UPG-1311";
    public static String ERROR1312 = "UPG-1312";
    public static String ERROR1313 = "UPG-1313";
    public static String ERROR1314 = "UPG-1314";
    public static String ERROR1315 = "UPG-1315";
    public static String ERROR1316 = "UPG-1316";
    public static String ERROR1317 = "UPG-1317";
    public static String ERROR1318 = "UPG-1318";
    public static String ERROR1319 = "UPG-1319";
    public static String ERROR1400 = "UPG-1400";
    public static String ERROR1401 = "UPG-1401";
    public static String ERROR1402 = "UPG-1402";
    public static String ERROR1403 = "UPG-1403";
    public static String ERROR1404 = "UPG-1404";
    public static String ERROR1405 = "UPG-1405";
    public static String ERROR1406 = "UPG-1406";
    public static String ERROR1407 = "UPG-1407";
    public static String ERROR1408 = "UPG-1408";
    public static String ERROR1409 = "UPG-1409";
    public static String ERROR1410 = "UPG-1410";
    public static String ERROR1411 = "UPG-1411";
    public static String ERROR1412 = "UPG-1412";
    public static String ERROR1413 = "UPG-1413";
    public static String ERROR1414 = "UPG-1414";
    public static String ERROR1415 = "UPG-1415";
    public static String ERROR1416 = "UPG-1416";
    public static String ERROR1417 = "UPG-1417";
    public static String ERROR1418 = "UPG-1418";
    public static String ERROR1419 = "UPG-1419";
    public static String ERROR1420 = "UPG-1420";
    public static String ERROR1421 = "UPG-1421";
    public static String ERROR1500 = "UPG-1500";
    public static String ERROR1501 = "UPG-1501";
    public static String ERROR1502 = "UPG-1502";
    public static String ERROR1503 = "UPG-1503";
    public static String ERROR1504 = "UPG-1504";
    public static String ERROR1505 = "UPG-1505";
    public static String ERROR1506 = "UPG-1506";
    public static String ERROR1507 = "UPG-1507";
    public static String ERROR1508 = "UPG-1508";
    public static String ERROR1509 = "UPG-1509";
    public static String ERROR1510 = "UPG-1510";
    public static String ERROR1511 = "UPG-1511";
    public static String ERROR1512 = "UPG-1512";
    public static String ERROR1513 = "UPG-1513";
    public static String ERROR1514 = "UPG-1514";
    public static String ERROR1515 = "UPG-1515";
    public static String ERROR1516 = "UPG-1516";
    public static String ERROR1517 = "UPG-1517";
    public static String ERROR1518 = "UPG-1518";
    public static String ERROR1519 = "UPG-1519";
    public static String ERROR1520 = "UPG-1520";
    public static String ERROR1521 = "UPG-1521";
    public static String ERROR1522 = "UPG-1522";
    public static String ERROR1523 = "UPG-1523";
    public static String ERROR1600 = "UPG-1600";
    public static String ERROR1601 = "UPG-1601";
    public static String ERROR1602 = "UPG-1602";
    public static String ERROR1603 = "UPG-1603";
    public static String ERROR1604 = "UPG-1604";
    public static String ERROR1605 = "UPG-1605";
    public static String ERROR1606 = "UPG-1606";
    public static String ERROR1607 = "UPG-1607";
    public static String ERROR1608 = "UPG-1608";
    public static String ERROR1699 = "UPG-1699";
    public static String ERROR1700 = "UPG-1700";
    public static String ERROR1701 = "UPG-1701";
    public static String ERROR1702 = "UPG-1702";
    public static String ERROR1703 = "UPG-1703";
    public static String ERROR1704 = "UPG-1704";
    public static String ERROR1705 = "UPG-1705";
    public static String ERROR1706 = "UPG-1706";
    public static String ERROR1707 = "UPG-1707";
    public static String ERROR1708 = "UPG-1708";
    public static String ERROR1709 = "UPG-1709";
    public static String ERROR1710 = "UPG-1710";
    public static String ERROR1711 = "UPG-1711";
    public static String ERROR1800 = "UPG-1800";
    public static String ERROR1900 = "UPG-1900";
    public static String ERROR1901 = "UPG-1901";
    public static String ERROR2000 = "UPG-2000";
    public static String ERROR2001 = "UPG-2001";
    public static String ERROR2002 = "UPG-2002";
    public static String ERROR2003 = "UPG-2003";
    public static String ERROR2004 = "UPG-2004";
    public static String ERROR2005 = "UPG-2005";
    public static String ERROR3000 = "UPG-3000";
    public static String ERROR3001 = "UPG-3001";
    public static String ERROR3002 = "UPG-3002";
    public static String ERROR3003 = "UPG-3003";
    public static String ERROR3004 = "UPG-3004";
    public static String ERROR3005 = "UPG-3005";
    public static String ERROR3006 = "UPG-3006";
    public static String ERROR3007 = "UPG-3007";
    public static String ERROR3008 = "UPG-3008";
    public static String ERROR3009 = "UPG-3009";
    public static String ERROR3010 = "UPG-3010";
    public static String ERROR3100 = "UPG-3100";
    public static String ERROR3101 = "UPG-3101";
    public static String ERROR3102 = "UPG-3102";
    public static String ERROR3103 = "UPG-3103";
    public static String ERROR3104 = "UPG-3104";
    public static String ERROR3105 = "UPG-3105";
    public static String ERROR3106 = "UPG-3106";
    public static String ERROR3107 = "UPG-3107";
    public static String ERROR3108 = "UPG-3108";
    public static String ERROR3109 = "UPG-3109";
    public static String ERROR3110 = "UPG-3110";
    public static String ERROR3111 = "UPG-3111";
    public static String ERROR3112 = "UPG-3112";
    public static String ERROR3113 = "UPG-3113";
    public static String ERROR3114 = "UPG-3114";
    public static String ERROR3115 = "UPG-3115";
    /**
     * The last two codes use the "CON-" prefix instead of "UPG-", with the same digit matching.
     */
    public static String ERROR4000 = "CON-4000";
    public static String ERROR4001 = "CON-4001";
}
