package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * How a database runs: one instance, a cluster database, or a cluster database on one node.
 */
public enum DBType {
    SINGLE,
    RAC,
    RACOneNode
}
