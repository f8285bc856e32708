package oracle.upgrade.autoupgrade.dbupgrade;

/**
 * The order in which the containers of a CDB are upgraded: the root, then plain PDBs and
 * application roots, then application root clones (upgrade, then compile), then application PDBs.
 */
public enum UpgradeLevel {
    ZERO_ROOT,
    ONE_PDBS_AND_APPROOT,
    TWO_APPROOT_CLONES,
    THREE_COMPILE_APPROOT_CLONES,
    FOUR_APP_PDBS
}
