/*
 * Checks what the upgrade needs before anything is changed: executeStage marks PREUPGRADE as
 * running, then tests that catctl.pl is a regular file in the target home and that the source
 * database is open. Each failed check goes through fail, which logs the text and throws it as an
 * AutoUpgException.
 */
package oracle.upgrade.autoupgrade.dispatcher.facade.subsystems;

import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.dispatcher.facade.interfaces.IExecFacade;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * The PREUPGRADE stage of a job: what must hold before anything is changed. The target home
 * holds the upgrade driver and the source database is open.
 */
public class ExecutePreupgrade extends BackBone implements IExecFacade {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public ExecutePreupgrade(int jobId, UpgradeConfig uc, UpgLogger logger) {
        setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    @Override
    public void executeStage() throws AutoUpgException {
        updateAllFields(Stage.PREUPGRADE, Operation.EXECUTING, Status.RUNNING, uc.getSID());
        // Builds the path as the target home plus rdbms/admin/catctl.pl.
        String driver = Paths.get(uc.getTargetHome(), "rdbms", "admin", "catctl.pl").toString();
        // isRegularFile is false for a missing path and for a directory, so either one fails the
        // stage.
        if (!Files.isRegularFile(Paths.get(driver))) {
            fail(lang.txt("PREUPGRADE_NO_DRIVER", driver));
        }
        // Since fail throws, the database is only queried once the driver has been found.
        if (!Database.useSource(logger, uc, Stage.PREUPGRADE.name()).isDBOpened(true)) {
            fail(lang.txt("PREUPGRADE_DB_NOT_OPEN", uc.getSID()));
        }
    }

    private void fail(String text) throws AutoUpgException {
        // The message is built as "ERROR1001#text", with the code before the '#'.
        logger.error(text);
        throw new AutoUpgException(Constants.ERROR1001 + "#" + text);
    }
}
