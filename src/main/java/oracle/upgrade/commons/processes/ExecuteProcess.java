package oracle.upgrade.commons.processes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Runs a program in an ExecutionEnv, with the given text on its standard input, and collects its
 * output (standard error included) in a file or as text.
 */
public class ExecuteProcess {

    /**
     * What a finished program left: its exit code and, when it went to no file, its output.
     */
    public static class ProcessResult {
        private final int exitCode;
        private final String output;

        ProcessResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public boolean wasSuccessful() {
            return exitCode == 0;
        }

        public String getOutput() {
            return output;
        }
    }

    private final ExecutionEnv env;
    private final UpgLogger logger;

    public ExecuteProcess(ExecutionEnv env, UpgLogger logger) {
        this.env = env;
        this.logger = logger;
    }

    /**
     * An interrupt stops the program and leaves the thread interrupted; a program that cannot be
     * started gives exit code -1 with the reason as output.
     */
    public ProcessResult doCmds(List<String> command, String input, String outputFile) {
        Process process = null;
        File output = null;
        try {
            output = outputFile != null ? new File(outputFile) : File.createTempFile("process", ".out");
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
            builder.environment().putAll(env.getEnv());
            process = builder.start();
            try (OutputStream stdin = process.getOutputStream()) {
                if (input != null) {
                    stdin.write(input.getBytes(StandardCharsets.UTF_8));
                }
            }
            int exitCode = process.waitFor();
            return new ProcessResult(exitCode, outputFile != null ? "" : new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.error(String.join(" ", command), e);
            return new ProcessResult(-1, e.getMessage());
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return new ProcessResult(-1, String.valueOf(e));
        } finally {
            if (outputFile == null && output != null) {
                output.delete();
            }
        }
    }
}
