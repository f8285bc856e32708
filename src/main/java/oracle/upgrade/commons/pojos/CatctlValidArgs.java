package oracle.upgrade.commons.pojos;

/**
 * catctl.pl options a database entry may set; the names are the option letters.
 */
public enum CatctlValidArgs {
    n,
    N,
    t,
    T,
    z
}
