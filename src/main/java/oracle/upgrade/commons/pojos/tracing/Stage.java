package oracle.upgrade.commons.pojos.tracing;

/**
 * The stages of a job, in the order a deploy runs them. getVal gives that order.
 */
public enum Stage {
    SETUP(0),
    GRP(10),
    PREUPGRADE(20),
    PRECHECKS(30),
    PREFIXUPS(40),
    DRAIN(50),
    DBUPGRADE(60),
    NONCDBTOPDBXY(70),
    POSTCHECKS(80),
    POSTFIXUPS(90),
    POSTUPGRADE(100),
    NONCDBTOPDB(110),
    SYSUPDATES(120),
    GRPRESTORE(130);

    private final int val;

    Stage(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /**
     * The check and fixup stages that run against the source before the upgrade.
     */
    public boolean isPre() {
        return this == PRECHECKS || this == PREFIXUPS;
    }

    /**
     * The check and fixup stages that run against the target after the upgrade.
     */
    public boolean isPost() {
        return this == POSTCHECKS || this == POSTFIXUPS;
    }
}
