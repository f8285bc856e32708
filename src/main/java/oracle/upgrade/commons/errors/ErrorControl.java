/*
 * Turns a failure message into a registry error: printError splits it with the CODE pattern, looks
 * up its cause and action in the bundle, logs both for the job and returns them with the failure
 * text.
 */
package oracle.upgrade.commons.errors;

import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Error;
import oracle.upgrade.commons.pojos.Job;

/**
 * Finds the cause and action of a failure in the error registry. A failure message is
 * "CODE#text", a bare code, or a text without a code, which counts as the general error
 * UPG-1000.
 */
public final class ErrorControl {

    /**
     * The bundle base name comes from the constant path, with its leading character dropped and
     * its slashes turned into dots.
     */
    private static final ResourceBundle registry =
            ResourceBundle.getBundle(Constants.ERROR_MANAGEMENT_LANG_TEXT.substring(1).replace('/', '.'));
    /**
     * The pattern must match the whole message: "UPG-1234#disk full" gives code "UPG-1234" and
     * text "disk full", and a bare "ERROR2002" gives no text. A code that is not at the start is
     * not recognized, and DOTALL lets the text span lines.
     */
    private static final Pattern CODE = Pattern.compile("((?:UPG|CON)-\\d{4}|ERROR\\d{4})(?:#(.*))?", Pattern.DOTALL);

    private ErrorControl() {
    }

    public static ErrorManagement printError(String exceptionMessage, UpgLogger logger, String userLogPath, Job job) {
        Language lang = Language.getInstance();
        logger.info(Constants.STARTING_ERROR_MANAGEMENT_ROUTINE);
        String message = exceptionMessage != null ? exceptionMessage : "";
        Matcher matcher = CODE.matcher(message);
        String code = Constants.ERROR1000;
        String text = message;
        if (matcher.matches()) {
            code = matcher.group(1);
            text = matcher.group(2) != null ? matcher.group(2) : "";
        }
        String cause = registry.containsKey(code + Constants.cse) ? registry.getString(code + Constants.cse) : text;
        // An unknown code takes the general error's action, so that key must exist or getString
        // throws MissingResourceException.
        String action = registry.containsKey(code + Constants.actn) ? registry.getString(code + Constants.actn)
                : registry.getString(Constants.ERROR1000 + Constants.actn);
        logger.error(lang.entxt("ERROR_REGISTRY_CAUSE", job.getJobId(), code, cause),
                lang.txt("ERROR_REGISTRY_CAUSE", job.getJobId(), code, cause));
        logger.error(lang.entxt("ERROR_REGISTRY_ACTION", action, userLogPath),
                lang.txt("ERROR_REGISTRY_ACTION", action, userLogPath));
        logger.info(Constants.FINISHING_ERROR_MANAGEMENT_ROUTINE);
        // With no failure text, the cause stands in as the message.
        return new ErrorManagement(new Error(code, cause, action), text.isEmpty() ? cause : text);
    }
}
