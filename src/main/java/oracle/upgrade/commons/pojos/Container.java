/*
 * Holds the properties of one container row, parsed from string input, and exposes them through
 * getters and Optionals. The "N/A" marker becomes -1 for the application root id and an empty
 * Optional for the GUID. From the application-root, clone and PDB flags it derives an upgrade
 * level. It can also find its application root in the config's PDB list. The only mutable state is
 * the plugged-in flag.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Optional;

import oracle.upgrade.autoupgrade.dbupgrade.UpgradeLevel;

/**
 * Holds information about PDB container.
 */

public class Container implements Serializable {

    private static final long serialVersionUID = 78876880234138278L;

    /**
     * Holds a number parsed from text, so a constructor argument that is not numeric fails with
     * NumberFormatException.
     */
    private final int conId;
    private final long dbid;
    private final String guid;
    private final String name;
    private final boolean isApplicationRoot;
    private final boolean isApplicationPDB;
    private final boolean isApplicationSeed;
    private final int applicationRootConID;
    private final boolean isApplicationRootClone;
    private final boolean isProxyPdb;

    /**
     * The only field that can change after construction; it starts false and is set only through
     * setPluggedIn.
     */
    private boolean pluggedIn = false;

    private Container(
            final String conId,
            final String dbid,
            final String guid,
            final String name,
            final boolean isApplicationRoot,
            final boolean isApplicationPDB,
            final boolean isApplicationSeed,
            final String applicationRootConID,
            final boolean isApplicationRootClone,
            final boolean isProxyPdb) {
        this.conId = Integer.parseInt(conId);
        this.dbid = Long.parseLong(dbid);
        this.guid = guid;
        this.name = name;
        this.isApplicationRoot = isApplicationRoot;
        this.isApplicationPDB = isApplicationPDB;
        this.isApplicationSeed = isApplicationSeed;
        // Records "N/A" as the sentinel -1; getApplicationRootConID and isApplicationRootNotClone
        // both test for that sentinel.
        this.applicationRootConID = applicationRootConID.equals("N/A") ? -1 : Integer.parseInt(applicationRootConID);
        this.isApplicationRootClone = isApplicationRootClone;
        this.isProxyPdb = isProxyPdb;
    }

    public static Container newContainer(
            final String conId,
            final String dbid,
            final String guid,
            final String name,
            final boolean isApplicationRoot,
            final boolean isApplicationPDB,
            final boolean isApplicationSeed,
            final String applicationRootConID,
            final boolean isApplicationRootClone,
            final boolean isProxyPdb) {

        return new Container(
                conId,
                dbid,
                guid,
                name,
                isApplicationRoot,
                isApplicationPDB,
                isApplicationSeed,
                applicationRootConID,
                isApplicationRootClone,
                isProxyPdb
        );
    }

    public static Container newNonCDBInstance(
            final String name,
            final String dbid,
            final String guid) {
        // A non-CDB is modelled as container id 0, with every application flag false and no
        // application root.
        return new Container(
                "0",
                dbid,
                guid,
                name,
                false,
                false,
                false,
                "N/A",
                false,
                false
        );
    }

    public String getName() {
        return name;
    }

    public boolean isApplicationRoot() {
        return isApplicationRoot;
    }

    /**
     * True only for an application root that is not a clone and has no parent root id recorded.
     */
    public boolean isApplicationRootNotClone() {
        return isApplicationRoot && !isApplicationRootClone && applicationRootConID == -1;
    }

    public boolean isApplicationPDB() {
        return isApplicationPDB;
    }

    public boolean isApplicationSeed() {
        return isApplicationSeed;
    }

    /**
     * True when none of the four application flags is set, for example an ordinary PDB or a
     * non-CDB instance.
     */
    public boolean isNotAnApplicationPDB() {
        return !isApplicationRoot && !isApplicationRootClone &&
                !isApplicationPDB && !isApplicationSeed;
    }

    public Optional<Integer> getApplicationRootConID() {
        // Turns the -1 sentinel back into an empty Optional, so callers never see -1.
        return applicationRootConID == -1 ?
                Optional.empty() :
                Optional.of(applicationRootConID);
    }

    public boolean isApplicationRootClone() {
        return isApplicationRootClone;
    }

    public int getConId() {
        return conId;
    }

    public long getDbid() {
        return dbid;
    }

    /**
     * An empty Optional means the GUID was supplied as "N/A"; any other text, including an empty
     * string, is returned as is.
     */
    public Optional<String> getGuid() {
        return guid.equals("N/A") ?
                Optional.empty() :
                Optional.of(guid);
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }

    public boolean isProxyPdb() {
        return isProxyPdb;
    }

    public void setPluggedIn(boolean pluggedIn) {
        this.pluggedIn = pluggedIn;
    }

    public Optional<Container> getRootContainer(final UpgradeConfig upgcfg) {
        // Compares each listed PDB's container id with the stored root id; findAny returns some
        // match when the id repeats, and an empty Optional when none matches.
        return upgcfg
                .getPdbList()
                .stream()
                .filter(c -> c.getConId() == applicationRootConID)
                .findAny();
    }

    public UpgradeLevel getUpgradeLevel() {
        // Order matters: a container with both the clone and the PDB flag gets level two, because
        // the clone check comes first.
        if (isNotAnApplicationPDB() || isApplicationRootNotClone()) {
            return UpgradeLevel.ONE_PDBS_AND_APPROOT;
        } else if (isApplicationRootClone()) {
            return UpgradeLevel.TWO_APPROOT_CLONES;
        } else if (isApplicationPDB()) {
            return UpgradeLevel.FOUR_APP_PDBS;
        } else {
            // Reached, for example, by a container whose only flag is the seed flag, which matches
            // none of the three levels.
            throw new IllegalStateException();
        }
    }

    @Override
    public String toString() {
        return "Container {" +
                "name [" + name + "]" + " " +
                "conId [" + conId + "]" + " " +
                "dbid [" + dbid + "]" + " " +
                "guid [" + guid + "]" + " " +
                "pluggedIn [" + pluggedIn + "]" + " " +
                "isApplicationRoot [" + isApplicationRoot + "]" + " " +
                "isApplicationPDB [" + isApplicationPDB + "]" + " " +
                "isApplicationSeed [" + isApplicationSeed + "]" + " " +
                "applicationRootConID [" + applicationRootConID + "]" + " " +
                "isApplicationRootClone [" + isApplicationRootClone + "]" + " " +
                "isProxyPdb [" + isProxyPdb + "]}";
    }
}
