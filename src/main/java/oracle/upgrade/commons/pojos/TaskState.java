package oracle.upgrade.commons.pojos;

/**
 * State of a task on a shared work queue, such as a restore.
 */
public enum TaskState {
    PREPARING,
    IN_PROGRESS,
    FINISHED,
    FAILED
}
