package oracle.upgrade.autoupgrade.dbupgrade;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Runs one catctl.pl command and reports its status. Its output goes to autoupgrade<id>.log in
 * the dbupgrade directory, the file the upgrade monitor of the container watches. When the abort
 * file appears, catctl is stopped and the file deleted.
 */
public class CatctlThread implements Callable<Integer> {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig upgCfg;
    private final List<String> runCommand;
    private final UpgLogger logger;
    private final String containerName;
    private final CheckForErrors checkForErrors;
    private final File catctlAbortFile;
    private final BlockingQueue<String> queue;
    private final String outputFile;

    public CatctlThread(UpgradeConfig upgCfg, List<String> runCommand, String logFileName, String formattedDate, UpgLogger logger,
                        String containerName, CheckForErrors checkForErrors, String catctlAbortFile, BlockingQueue<String> queue,
                        DbUpgUtils dbUpgUtils) {
        this.upgCfg = upgCfg;
        this.runCommand = runCommand;
        this.logger = logger;
        this.containerName = containerName;
        this.checkForErrors = checkForErrors;
        this.catctlAbortFile = new File(catctlAbortFile);
        this.queue = queue;
        // The same id as the -i option of the command and the monitor's log name.
        this.outputFile = upgCfg.path(Directories.DBUPGRADE_DIR.name()) + Constants.FILE_SEP + "autoupgrade"
                + dbUpgUtils.getCatctlLogFile(containerName, upgCfg.getDbName().toLowerCase(), true, formattedDate) + ".log";
    }

    /**
     * 0 when catctl ended well and printed no error; 1 otherwise, also when it was stopped.
     */
    @Override
    public Integer call() {
        Process process = null;
        int retStat = 1;
        try {
            queue.put("catctl@" + Thread.currentThread().getId());
            ProcessBuilder builder = new ProcessBuilder(runCommand).redirectErrorStream(true)
                    .redirectOutput(new File(outputFile));
            builder.environment().putAll(ExecutionEnv.getTargetEnv(upgCfg).getEnv());
            process = builder.start();
            process.getOutputStream().close();
            while (!process.waitFor(1, TimeUnit.SECONDS)) {
                if (catctlAbortFile.exists()) {
                    logger.info(lang.entxt("CATCTL_STOPPED", containerName != null ? containerName : upgCfg.getDbName()));
                    break;
                }
            }
            if (!process.isAlive() && process.exitValue() == 0 && !catctlAbortFile.exists()) {
                retStat = checkForErrors.checkFile(containerName, outputFile);
            }
        } catch (IOException e) {
            logger.error(String.join(" ", runCommand), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (process != null && process.isAlive()) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            // The abort waits for this file to go.
            catctlAbortFile.delete();
        }
        return retStat;
    }
}
