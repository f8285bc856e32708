/*
 * Drives the database layer the jobs use: describing a database into an UpgradeConfig, running SQL
 * through ExecuteSql and changing its state through Database. Each test starts from reset
 * databases and calls described first, which also sets the logger field the later calls use. The
 * tests cover how rows are parsed, shutdown and each startup mode, switching PDB$SEED between open
 * modes, and the errors raised by a refused statement and by a closed database.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.TestRun;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DBOpenMode;
import oracle.upgrade.commons.pojos.DBStatus;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The database layer driven through the stand-in as the jobs drive it.
 */
class DatabaseTest {

    @TempDir
    Path dir;

    /**
     * Set by described, so every test must call described before using it.
     */
    private UpgLogger logger;

    @BeforeEach
    void databases() throws Exception {
        TestRun.resetDatabases();
    }

    /**
     * Builds the settings for the SID in the temp directory, fills them from the database with
     * describeDatabase (second argument false) and returns them.
     */
    private UpgradeConfig described(String sid) throws SQLException {
        UpgradeConfig uc = TestRun.settings(dir, sid);
        logger = Settings.getInstance().getLogger();
        uc.describeDatabase(logger, false);
        return uc;
    }

    @Test
    void rowsComeBackAsTheCallersParseThem() throws Exception {
        UpgradeConfig uc = described("CDB1");
        assertTrue(uc.isCdb());
        assertEquals("18.0.0.0.0", uc.getSourceVersion());
        // getPdbList includes PDB$SEED, while getPdbNamesList for PRECHECKS leaves it out.
        assertEquals(List.of("PDB$SEED", "PDB1", "PDB2"),
                uc.getPdbList().stream().map(Container::getName).collect(Collectors.toList()));
        assertEquals(List.of("PDB1", "PDB2"), uc.getPdbNamesList(Stage.PRECHECKS));

        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        // A NULL value is a row of its own; no row is an empty list.
        assertEquals(List.of(""), sql.quickSQL("PDB1",
                "SELECT NULL FROM sys.dba_users WHERE username = 'SYS' AND temporary_tablespace = 'TEMP';"));
        // No PDB matches the condition, so the result is an empty list rather than a list with one
        // empty string.
        assertEquals(List.of(), sql.quickSQL("CDB$ROOT", "SELECT name FROM sys.v$pdbs WHERE recovery_status = 'DISABLED';"));
    }

    @Test
    void shutdownUpgradeStartAndOpenChangeWhatTheDatabaseReports() throws Exception {
        UpgradeConfig uc = described("NCDB");
        Database db = Database.useSource(logger, uc, Stage.DBUPGRADE.name());
        assertTrue(db.isDBOpened(false));
        assertEquals(DBOpenMode.READ_WRITE, db.getDbOpenMode());

        // After shutdown the status is CLOSED and isDBOpened gives false.
        db.shutDownDatabase();
        assertEquals(DBStatus.CLOSED, db.getDbStatus());
        assertFalse(db.isDBOpened(false));
        // Opening for upgrade with a pfile that does not exist returns a nonzero code and leaves
        // the database CLOSED.
        assertNotEquals(0, db.dbOpenForUpgradeRootOnly(dir.resolve("missing.ora").toString()));
        assertEquals(DBStatus.CLOSED, db.getDbStatus());

        // A pfile holding just db_name and processes is enough for the three open calls below to
        // return 0.
        Path pfile = Files.writeString(dir.resolve("initNCDB.ora"), "*.db_name=NCDB\n*.processes=300\n");
        // Opening for upgrade shows as MIGRATE mode; the next calls move it to MOUNTED and then
        // READ_WRITE, with no shutdown in between.
        assertEquals(0, db.dbOpenForUpgradeRootOnly(pfile.toString()));
        assertTrue(db.isDBOpenedUpgrade(false));
        assertEquals(DBOpenMode.MIGRATE, db.getDbOpenMode());
        assertEquals(0, db.dbStartupMount(pfile.toString()));
        assertEquals(DBStatus.MOUNTED, db.getDbStatus());
        assertEquals(0, db.dbOpenNormal(pfile.toString()));
        assertEquals(DBOpenMode.READ_WRITE, db.getDbOpenMode());
    }

    @Test
    void pdbSeedSwitchesToReadWriteAndBack() throws Exception {
        UpgradeConfig uc = described("CDB1");
        // Through useSmartDB at PRECHECKS, the seed starts READ_ONLY, and each set call is checked
        // by reading the seed's mode back.
        Database db = Database.useSmartDB(logger, uc, Stage.PRECHECKS);
        assertEquals(DBOpenMode.READ_ONLY, db.getDbOpenMode("PDB$SEED"));
        db.setPdbSeedReadWrite();
        assertEquals(DBOpenMode.READ_WRITE, db.getDbOpenMode("PDB$SEED"));
        db.setPdbSeedReadOnly();
        assertEquals(DBOpenMode.READ_ONLY, db.getDbOpenMode("PDB$SEED"));
    }

    @Test
    void aStatementTheDatabaseRefusesIsAnError() throws Exception {
        UpgradeConfig uc = described("NCDB");
        ExecuteSql sql = ExecuteSql.execFromSource(logger, uc);
        // simpleQuery raises ORA-00942 for a missing table, while simpleQueryNoError returns null
        // for the same statement.
        SQLException e = assertThrows(SQLException.class, () -> sql.simpleQuery("SELECT nothing FROM nowhere;"));
        assertTrue(e.getMessage().contains("ORA-00942"), e.getMessage());
        assertNull(sql.simpleQueryNoError("SELECT nothing FROM nowhere;"));

        // The shutdown goes through a new Database object, yet the earlier ExecuteSql then gets
        // ORA-01034, so the closed state belongs to the database and not to the Java objects.
        Database.useSource(logger, uc, Stage.PRECHECKS.name()).shutDownDatabase();
        e = assertThrows(SQLException.class, () -> sql.simpleQuery("SELECT name FROM sys.v$database;"));
        assertTrue(e.getMessage().contains("ORA-01034"), e.getMessage());
    }
}
