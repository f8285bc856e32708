package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.io.PFileLocation;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Writes the pfiles a job keeps of its database: before, during and after the upgrade, made from
 * the source database's spfile. In upgrade mode the database is opened for the upgrade with the
 * during-upgrade pfile in the dbupgrade directory.
 */
public class PFileActions {

    private final UpgradeConfig uc;
    private final UpgLogger logger;
    private final Path before;
    private final List<Path> during = new ArrayList<>();
    private final Path after;

    public PFileActions(UpgradeConfig uc, UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;
        this.before = Paths.get(PFileLocation.getBeforePFileLocation(uc));
        this.after = Paths.get(PFileLocation.getAfterPFileLocation(uc));
        during.add(Paths.get(PFileLocation.getDuringPFileLocation(uc)));
        if (Settings.getInstance().getDepMode() == DeployMode.UPGRADE) {
            during.add(Paths.get(uc.path(Directories.DBUPGRADE_DIR.name()), PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora"));
        }
    }

    /**
     * Creates the pfiles that do not exist yet; the others are copies of the before-upgrade one.
     */
    public void createPFiles() throws IOException {
        if (!Files.exists(before)) {
            Files.createDirectories(before.getParent());
            String output = ExecuteSql.execFromSource(logger, uc).doSqlCmds(
                    Collections.singletonList("CREATE PFILE='" + before + "' FROM SPFILE;"), null, null, true);
            logger.info(output);
            if (new CheckForErrors().checkBuf(null, output) != 0 || !Files.exists(before)) {
                throw new IOException(output);
            }
        }
        List<Path> copies = new ArrayList<>(during);
        copies.add(after);
        for (Path pfile : copies) {
            if (!Files.exists(pfile)) {
                Files.createDirectories(pfile.getParent());
                Files.copy(before, pfile);
            }
        }
    }

    /**
     * Drops the hidden (underscore) parameters from the during-upgrade pfiles.
     */
    public void removeHiddenParameters() throws IOException {
        for (Path pfile : during) {
            Files.write(pfile, Files.readAllLines(pfile).stream()
                    .filter(line -> !line.trim().matches("(?:[\\w*]+\\.)?\"?_.*"))
                    .collect(Collectors.toList()));
        }
    }
}
