package oracle.upgrade.autoupgrade.postupgrade;

/**
 * The post-upgrade actions of a job.
 */
public class PostActions {

    /**
     * The state of one post-upgrade step.
     */
    public enum PostStatus {
        PENDING,
        SUCCESS,
        FAILURE
    }
}
