package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * One patch applied to a container, from the SQL patch registry.
 */
public class PatchRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String action_time;
    private final String description;

    public PatchRecord(String action_time, String description) {
        this.action_time = action_time;
        this.description = description;
    }

    /**
     * Text in yyyy-MM-dd HH:mm:ss form, so it sorts in time order.
     */
    public String getAction_time() {
        return action_time;
    }

    public String getDescription() {
        return description;
    }
}
