package oracle.upgrade.autoupgrade.utils.errors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

/**
 * Finds database errors (ORA-, SP2-) in the output of sqlplus and the upgrade tools: 0 when there
 * is none, 1 otherwise.
 */
public class CheckForErrors {

    private static final Pattern ERROR = Pattern.compile("^\\s*(ORA|SP2)-\\d+", Pattern.MULTILINE);

    public int checkBuf(String conName, String buffer) {
        return buffer != null && ERROR.matcher(buffer).find() ? 1 : 0;
    }

    /**
     * A file that cannot be read counts as an error.
     */
    public int checkFile(String conName, String fileName) {
        try {
            return checkBuf(conName, new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return 1;
        }
    }
}
