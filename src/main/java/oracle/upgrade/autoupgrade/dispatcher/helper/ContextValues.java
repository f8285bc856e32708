/*
 * Fixed set of lowercase constants; each name() is exactly the identifier as written.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

public enum ContextValues {
    rac,
    skip_tde_key_import,
    successful_fixups,
    fast_deploy,
    dbupgrade_summary_data,
    checklist,
    db_guid
}
