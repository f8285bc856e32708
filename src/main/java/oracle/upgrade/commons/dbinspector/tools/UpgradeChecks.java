package oracle.upgrade.commons.dbinspector.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.ArchiveInfo;
import oracle.upgrade.commons.pojos.Component;
import oracle.upgrade.commons.pojos.Parameter;
import oracle.upgrade.commons.pojos.RecoveryInfo;
import oracle.upgrade.commons.pojos.Tablespace;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Judges what a loaded SteadyData computed: one check per finding, per container. A check whose
 * repair is one statement carries that statement as its fixup.
 */
public final class UpgradeChecks {

    public static final String ERROR = "ERROR";
    public static final String WARNING = "WARNING";
    public static final String INFO = "INFO";

    /**
     * One finding in one container.
     */
    public static final class Check {
        private final String container;
        private final String name;
        private final String severity;
        private final String message;
        private final String fixup;

        Check(String container, String name, String severity, String message, String fixup) {
            this.container = container;
            this.name = name;
            this.severity = severity;
            this.message = message;
            this.fixup = fixup;
        }

        public String getContainer() {
            return container;
        }

        public String getName() {
            return name;
        }

        public String getSeverity() {
            return severity;
        }

        public String getMessage() {
            return message;
        }

        /**
         * The statement that repairs the finding, or null when there is none.
         */
        public String getFixup() {
            return fixup;
        }
    }

    private final Language lang = Language.getInstance();
    private final SteadyData sd;
    private final Stage stage;
    private final List<Check> checks = new ArrayList<>();

    private UpgradeChecks(SteadyData sd, Stage stage) {
        this.sd = sd;
        this.stage = stage;
    }

    /**
     * The checks of a stage, container by container. A kind of check that fails to run is
     * reported to onFailure with its name and container, and the others go on.
     */
    public static List<Check> run(SteadyData sd, Stage stage, BiConsumer<String, String> onFailure) {
        UpgradeChecks judge = new UpgradeChecks(sd, stage);
        UpgradeConfig uc = sd.getUpgradeConfig();
        for (String con : containers(uc, stage)) {
            boolean root = !uc.isCdb() || uc.isContainerRoot(con);
            judge.check("TABLESPACE_SIZE", con, onFailure, () -> judge.tablespaces(con));
            judge.check("PARAMETERS", con, onFailure, () -> judge.parameters(con, root));
            judge.check("COMPONENT_STATUS", con, onFailure, () -> judge.components(con));
            judge.check("INVALID_OBJECTS", con, onFailure, () -> judge.invalidObjects(con));
            judge.check("TDE_IN_USE", con, onFailure, () -> judge.tde(con));
            if (root) {
                judge.check("RECOVERY_AREA", con, onFailure, () -> judge.recoveryArea(con));
            }
        }
        return judge.checks;
    }

    /**
     * The containers a stage checks: the root and the PDBs of a CDB, or the non-CDB by its SID.
     */
    public static List<String> containers(UpgradeConfig uc, Stage stage) {
        List<String> containers = new ArrayList<>();
        if (uc.isCdb()) {
            containers.add(Constants.CDBROOT);
            containers.addAll(uc.getPdbNamesList(stage));
        } else {
            containers.add(uc.getSID());
        }
        return containers;
    }

    private void check(String name, String con, BiConsumer<String, String> onFailure, Runnable kind) {
        try {
            kind.run();
        } catch (RuntimeException e) {
            onFailure.accept(name, con);
        }
    }

    private void add(String con, String name, String severity, String fixup, String key, Object... args) {
        checks.add(new Check(con, name, severity, lang.entxt(key, args), fixup));
    }

    /**
     * A tablespace that lacks the space the upgrade needs (sizes in MB).
     */
    private void tablespaces(String con) {
        Map<String, Tablespace> tablespaces = sd.getTBInfo(con);
        if (tablespaces == null) {
            return;
        }
        tablespaces.forEach((name, ts) -> {
            if (ts.getToIncrease() > 0) {
                add(con, "TABLESPACE_SIZE_" + name, ERROR, null, "CHECK_TABLESPACE_SIZE", name, ts.getToIncrease(),
                        ts.getMinReqForUpgrade(), ts.getAvailable());
            }
        });
    }

    /**
     * Parameters the target release removed, made obsolete, deprecated or renamed, and the
     * instance-wide ones below the minimum the upgrade needs.
     */
    private void parameters(String con, boolean root) {
        Map<String, Parameter> parameters = sd.getMyParameters(con);
        Set<String> removed = sd.getRemovedParams(con);
        if (parameters == null) {
            return;
        }
        parameters.forEach((name, p) -> {
            String upper = name.toUpperCase();
            String reset = "ALTER SYSTEM RESET " + name + " SCOPE=SPFILE SID='*';";
            if (removed != null && removed.contains(name) && p.isSpecified()) {
                add(con, "REMOVED_PARAMETER_" + upper, ERROR, reset, "CHECK_REMOVED_PARAMETER", name);
            } else if (p.isObsoleted() && p.isSpecified()) {
                add(con, "OBSOLETE_PARAMETER_" + upper, WARNING, reset, "CHECK_OBSOLETE_PARAMETER", name);
            } else if (p.isDeprecated() && p.isSpecified()) {
                add(con, "DEPRECATED_PARAMETER_" + upper, INFO, null, "CHECK_DEPRECATED_PARAMETER", name);
            }
            if (p.isRenamed() && p.isSpecified()) {
                add(con, "RENAMED_PARAMETER_" + upper, WARNING, null, "CHECK_RENAMED_PARAMETER", name, p.getNewName());
            }
            if (root && !p.isDefault() && p.getMinValue() > 0 && Double.parseDouble(p.getValue()) < p.getMinValue()) {
                add(con, "MIN_VALUE_" + upper, ERROR, "ALTER SYSTEM SET " + name + "=" + p.getMinValue()
                        + " SCOPE=SPFILE SID='*';", "CHECK_MIN_VALUE", name, p.getValue(), p.getMinValue());
            }
        });
    }

    /**
     * Components the upgrade processes that are not VALID.
     */
    private void components(String con) {
        Map<String, Component> components = sd.getCompInfo().m_compHashMap.get(con);
        if (components == null) {
            return;
        }
        components.forEach((cid, c) -> {
            String status = c.getStatus();
            if (c.isProcessed() && status != null && !status.equals("VALID") && !status.equals("OPTION OFF")) {
                add(con, "COMPONENT_STATUS_" + cid, WARNING, null, "CHECK_COMPONENT_STATUS", c.getCname(), cid, status);
            }
        });
    }

    private void invalidObjects(String con) {
        SteadyData.MiscPdbInfo info = sd.getPdbInfo(con);
        if (info == null) {
            return;
        }
        if (info.invalidObjectDetails.inv_ora_obj_cnt > 0) {
            add(con, "INVALID_ORACLE_OBJECTS", WARNING, null, "CHECK_INVALID_ORACLE_OBJECTS",
                    info.invalidObjectDetails.inv_ora_obj_cnt);
        }
        if (info.invalidObjectDetails.inv_usr_obj_cnt > 0) {
            add(con, "INVALID_USER_OBJECTS", INFO, null, "CHECK_INVALID_USER_OBJECTS",
                    info.invalidObjectDetails.inv_usr_obj_cnt);
        }
    }

    private void tde(String con) {
        SteadyData.MiscPdbInfo info = sd.getPdbInfo(con);
        if (info != null && info.tdeUsage) {
            add(con, "TDE_IN_USE", WARNING, null, "CHECK_TDE_IN_USE");
        }
    }

    /**
     * No archive destination with room for the archived logs of the upgrade (kB), a recovery area
     * too small for the archived logs and flashback logs of the upgrade (bytes),
     * and, before an upgrade that keeps a restore point, the archive log mode and recovery area
     * that the restore point needs.
     */
    private void recoveryArea(String con) {
        RecoveryInfo recovery = sd.getRecoveryInfo();
        ArchiveInfo archive = sd.getArchiveInfo();
        boolean archiveLogMode = Constants.ARCHIVELOG.equalsIgnoreCase(sd.get_db_log_mode());
        if (archiveLogMode && archive != null && "INACTIVE".equals(archive.getStatus())
                && !(recovery != null && recovery.isArchivelogInFra())) {
            add(con, "ARCHIVE_DEST_SPACE", ERROR, null, "CHECK_ARCHIVE_DEST_SPACE", sd.get_pMinArchiveLogGen());
        }
        if (recovery != null && recovery.get_db_fra_set() && recovery.getAdditionalSize() > 0) {
            add(con, "RECOVERY_AREA_SIZE", ERROR, "ALTER SYSTEM SET db_recovery_file_dest_size="
                    + recovery.getNewSpaceLimit() + " SCOPE=BOTH SID='*';", "CHECK_RECOVERY_AREA_SIZE",
                    recovery.getNewSpaceLimit(), recovery.getAdditionalSize());
        }
        if (stage.isPre() && sd.getUpgradeConfig().isRestoration()) {
            if (!archiveLogMode) {
                add(con, "ARCHIVE_MODE_FOR_RESTORATION", ERROR, null, "CHECK_ARCHIVE_MODE_FOR_RESTORATION");
            }
            if (recovery == null || !recovery.get_db_fra_set()) {
                add(con, "RECOVERY_AREA_FOR_RESTORATION", ERROR, null, "CHECK_RECOVERY_AREA_FOR_RESTORATION");
            }
        }
    }
}
