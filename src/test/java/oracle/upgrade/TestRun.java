/*
 * Prepares the database files under STUB_DB_DIR, writes config files, and starts AutoUpgMain in a
 * child JVM with the test's own classpath; settings instead builds an UpgradeConfig and loads it
 * into the Settings singleton for tests that run in this JVM. Call resetDatabases before
 * editDatabase or databaseFile, because those read the per-SID ".db" files it copies in. Both
 * config and settings point source and target home at HOME, so one home plays both roles unless a
 * test rewrites the config. run blocks until the child ends, while start returns at once so a test
 * can stop a run midway.
 */
package oracle.upgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Runs the program as a user does, against fresh copies of the stand-in databases, or sets up the
 * settings of a run in this JVM as the start does.
 */
public final class TestRun {

    /**
     * A relative path resolves against the working directory, so the tests expect to start from
     * the directory that holds stubs/.
     */
    public static final String HOME = Paths.get("stubs", "oracle_home").toAbsolutePath().toString();
    /**
     * Read once, when the class loads; every copy, edit and read of a database file goes through
     * this directory.
     */
    public static final Path DB_DIR = Paths.get(System.getenv("STUB_DB_DIR"));

    private TestRun() {
    }

    /**
     * Fresh copies of the sample databases in STUB_DB_DIR.
     */
    public static void resetDatabases() throws IOException {
        // Copies left by an earlier test are cleared here, because Files.copy below has no
        // REPLACE_EXISTING option and fails on a file that already exists.
        if (Files.exists(DB_DIR)) {
            Utilities.deleteDirContent(DB_DIR.toFile());
        }
        // Does nothing when the directory exists, and creates it on the first run.
        Files.createDirectories(DB_DIR);
        try (Stream<Path> samples = Files.list(Paths.get("stubs", "db"))) {
            // The cast lets a for loop walk the stream, and the try-with-resources closes the
            // directory listing afterwards.
            for (Path sample : (Iterable<Path>) samples::iterator) {
                Files.copy(sample, DB_DIR.resolve(sample.getFileName()));
            }
        }
    }

    /**
     * Replaces the first match of a pattern in the file of a stand-in database.
     */
    public static void editDatabase(String sid, String regex, String replacement) throws IOException {
        Path file = DB_DIR.resolve(sid + ".db");
        String text = Files.readString(file);
        // "(?m)" makes ^ and $ match at every line, so "^status .*" finds the status line anywhere
        // in the file; only the first match is replaced, and the replacement may use $1 for a
        // captured group.
        String edited = text.replaceFirst("(?m)" + regex, replacement);
        // If the text is unchanged, the pattern found nothing, and the test fails at once instead
        // of running against an unedited database.
        if (edited.equals(text)) {
            throw new IllegalArgumentException(regex);
        }
        Files.writeString(file, edited);
    }

    public static String databaseFile(String sid) throws IOException {
        return Files.readString(DB_DIR.resolve(sid + ".db"));
    }

    /**
     * A config file with one entry per SID, on the stand-in home.
     */
    public static Path config(Path logDir, String... sids) throws IOException {
        // For example, config(dir, "NCDB") writes global.autoupg_log_dir=dir and then four lines
        // prefixed db_ncdb.: sid=NCDB, source_home, target_home and target_version=19.
        StringBuilder text = new StringBuilder("global.autoupg_log_dir=" + logDir + "\n");
        for (String sid : sids) {
            // Only the prefix is lower-cased; the sid value keeps the case it was given.
            String p = "db_" + sid.toLowerCase() + ".";
            text.append(p).append("sid=").append(sid).append('\n')
                    .append(p).append("source_home=").append(HOME).append('\n')
                    .append(p).append("target_home=").append(HOME).append('\n')
                    .append(p).append("target_version=19\n");
        }
        // The file is written inside logDir, which is created first so that the write has a
        // directory to go into.
        Path config = logDir.resolve("test.cfg");
        Files.createDirectories(logDir);
        Files.writeString(config, text.toString());
        return config;
    }

    /**
     * The program with these arguments; its exit status and all it printed.
     */
    public static Result run(String... args) throws Exception {
        return new Result(start(args));
    }

    public static Process start(String... args) throws IOException {
        // Uses the test's own java binary and class path, so the child runs the compiled program
        // and finds the stub classes.
        List<String> command = new java.util.ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), "oracle.upgrade.autoupgrade.boot.AutoUpgMain"));
        command.addAll(List.of(args));
        // Standard error is merged into standard output, so Result.output holds both in the order
        // they were printed.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * How a run of the program ended.
     */
    public static final class Result {
        public final int exitCode;
        public final String output;

        public Result(Process process) throws Exception {
            // Reads until the child closes its output before waiting. A child that fills an unread
            // pipe would otherwise block.
            this.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor(5, TimeUnit.MINUTES);
            this.exitCode = process.exitValue();
        }
    }

    /**
     * keyValues are taken as key, value pairs; for example, settings(dir, "DB19", "work_option",
     * "sameverpdb") adds that key to the defaults, and a key repeated from the defaults replaces
     * the default.
     */
    public static UpgradeConfig settings(Path logDir, String sid, String... keyValues) {
        Map<String, String> values = new HashMap<>(Map.of("sid", sid, "autoupg_log_dir", logDir.toString(),
                "target_version", "19", "source_home", HOME, "target_home", HOME));
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        UpgradeConfig uc = new UpgradeConfig(values);
        // Settings is one shared instance, so this call replaces the globals, logger and config
        // entries set by any earlier call in the same JVM.
        Settings settings = Settings.getInstance();
        settings.setGlobals(Map.of("autoupg_log_dir", logDir.toString()));
        settings.setLogger(new UpgLoggerBuilder(logDir.toString()).newAppender("test.log").create());
        settings.setUpgradeConfigEntries(List.of(uc));
        return uc;
    }
}
