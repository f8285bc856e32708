package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * What a job does with its database. The names are the values of the work option key.
 */
public enum WorkOption {
    /**
     * Upgrades the database in place.
     */
    normal(null, false),
    /**
     * Upgrades a non-CDB, then plugs it into a CDB.
     */
    noncdb2pdb(Stage.NONCDBTOPDB, false),
    /**
     * Upgrades a non-CDB and converts it to a PDB in the same run.
     */
    noncdb20(Stage.NONCDBTOPDBXY, false),
    /**
     * Plugs a non-CDB of the same version into a CDB, with no upgrade.
     */
    sameverpdb(Stage.NONCDBTOPDB, false),
    /**
     * Unplugs PDBs from the source CDB and plugs them into the target CDB before the upgrade.
     */
    unplugPlug(Stage.NONCDBTOPDBXY, true);

    private final Stage transitionStage;
    private final boolean pluginBeforeUpgrade;

    WorkOption(Stage transitionStage, boolean pluginBeforeUpgrade) {
        this.transitionStage = transitionStage;
        this.pluginBeforeUpgrade = pluginBeforeUpgrade;
    }

    /**
     * The stage that makes the database a PDB, for the options that do.
     */
    public Optional<Stage> getTransitionStage() {
        return Optional.ofNullable(transitionStage);
    }

    public boolean pluginBeforeUpgrade() {
        return pluginBeforeUpgrade;
    }
}
