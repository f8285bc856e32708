package oracle.upgrade.autoupgrade.utils.pojos;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * How a database is known to the clusterware: its type, spfile and instances.
 */
public class RACInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DBType dbType;
    private final boolean clusterwareResource;
    private final String spfile;
    private final List<Instance> instances;
    private final String tnsRac;

    public RACInfo(DBType dbType, boolean clusterwareResource, String spfile, List<Instance> instances,
                   String tnsRac) {
        this.dbType = dbType;
        this.clusterwareResource = clusterwareResource;
        this.spfile = spfile;
        this.instances = instances;
        this.tnsRac = tnsRac;
    }

    public DBType getDbType() {
        return dbType;
    }

    public boolean isClusterwareResource() {
        return clusterwareResource;
    }

    public String getSpfile() {
        return spfile;
    }

    /**
     * The TNS_ADMIN the clusterware gives the database, when one is set.
     */
    public Optional<String> getTnsRac() {
        return Optional.ofNullable(tnsRac);
    }

    public List<Instance> getInstances() {
        return instances;
    }

    /**
     * The instance on the node the upgrade runs on; on "localhost", the instance of the entry's SID.
     */
    public Instance getLocalNode(UpgradeConfig uc) {
        boolean local = uc.getUpgradeNode().equalsIgnoreCase("localhost");
        return instances.stream().filter(i -> local ? i.getName().equalsIgnoreCase(uc.getSID())
                : i.getNode().equalsIgnoreCase(uc.getUpgradeNode())).findFirst()
                .orElseThrow(IllegalStateException::new);
    }
}
