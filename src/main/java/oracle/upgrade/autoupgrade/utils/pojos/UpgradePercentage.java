package oracle.upgrade.autoupgrade.utils.pojos;

/**
 * One row of the upgrade progress table: a container and its completion text.
 */
public class UpgradePercentage {

    private final String conName;
    private String percentage;

    public UpgradePercentage(String conName, String percentage) {
        this.conName = conName;
        this.percentage = percentage;
    }

    public String getConName() {
        return conName;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
