package oracle.upgrade.commons.logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Builds an UpgLogger whose files lie in one directory. Files are appended to, so a resumed job
 * keeps its earlier log.
 */
public class UpgLoggerBuilder {

    private final String dir;
    private String englishFile;
    private String localFile;
    private String incidentsFile;
    private boolean debug = false;

    public UpgLoggerBuilder(String dir) {
        this.dir = dir;
    }

    public UpgLoggerBuilder newAppender(String file) {
        this.englishFile = file;
        return this;
    }

    public UpgLoggerBuilder newLocalAppender(String file) {
        this.localFile = file;
        return this;
    }

    public UpgLoggerBuilder newIncidentsAppender(String file) {
        this.incidentsFile = file;
        return this;
    }

    public UpgLoggerBuilder debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public UpgLogger create() {
        try {
            Files.createDirectories(Paths.get(dir));
            return new UpgLogger(open(englishFile), open(localFile), open(incidentsFile), debug);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private PrintWriter open(String file) throws IOException {
        if (file == null) {
            return null;
        }
        return new PrintWriter(new OutputStreamWriter(new FileOutputStream(Paths.get(dir, file).toFile(), true),
                StandardCharsets.UTF_8));
    }
}
