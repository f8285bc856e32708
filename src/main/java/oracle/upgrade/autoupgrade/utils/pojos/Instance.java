package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;

/**
 * One instance of a database, on one node, with the spfile it starts with.
 */
public class Instance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String node;
    private final String spfile;

    public Instance(String name, String node, String spfile) {
        this.name = name;
        this.node = node;
        this.spfile = spfile;
    }

    public String getName() {
        return name;
    }

    public String getNode() {
        return node;
    }

    public String getSpfile() {
        return spfile;
    }
}
