/*
 * Holds the latest outcome of one named stage of a job and renders it as JSON. Each update
 * replaces the previous state, so at most one Error is held, and only for a non-zero status.
 * getJson writes the module name, the status and that error list, turning null text fields into
 * the string "null" through String.valueOf.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

/**
 * The latest outcome of one module (a stage) of a job: 0 for success, and the error of a failure.
 */
public class ModuleStatus {

    /**
     * What went wrong in a module, as the stage reported it.
     */
    public static class Error {
        private final String cause;
        private final String reason;
        private final String action;
        private final String info;
        private final boolean isExecutionError;
        private final String errorMsg;

        /**
         * Package-private; update builds one from its own arguments.
         */
        Error(String cause, String reason, String action, String info, boolean isExecutionError, String errorMsg) {
            this.cause = cause;
            this.reason = reason;
            this.action = action;
            this.info = info;
            this.isExecutionError = isExecutionError;
            this.errorMsg = errorMsg;
        }

        public String getCause() {
            return cause;
        }

        public String getReason() {
            return reason;
        }

        public String getAction() {
            return action;
        }

        public String getInfo() {
            return info;
        }

        public boolean getIsExecutionError() {
            return isExecutionError;
        }

        public String getErrorMsg() {
            return errorMsg;
        }
    }

    private final String moduleName;
    /**
     * 0 before any update, which reads as success.
     */
    private int status;
    /**
     * getErrors hands out this same list, so callers see later updates.
     */
    private final List<Error> errors = new ArrayList<>();

    ModuleStatus(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Records an outcome; a success clears the error of an earlier failure.
     */
    void update(int status, String cause, String reason, String action, String info, boolean isExecutionError,
                String errorMsg) {
        this.status = status;
        // Clearing first keeps at most one error. Example: status 1 then 0 leaves an empty list,
        // and 1 then 2 keeps only the second error.
        errors.clear();
        // Any non-zero status, negative ones included, counts as a failure.
        if (status != 0) {
            errors.add(new Error(cause, reason, action, info, isExecutionError, errorMsg));
        }
    }

    public String getModuleName() {
        return moduleName;
    }

    public int getStatus() {
        return status;
    }

    public List<Error> getErrors() {
        return errors;
    }

    JsonObject getJson() {
        JsonArrayBuilder errorArray = Json.createArrayBuilder();
        for (Error error : errors) {
            // JSON builders reject a null String value with NullPointerException, hence the
            // String.valueOf on each text field.
            errorArray.add(Json.createObjectBuilder()
                    .add("cause", String.valueOf(error.cause))
                    .add("reason", String.valueOf(error.reason))
                    .add("action", String.valueOf(error.action))
                    .add("info", String.valueOf(error.info))
                    .add("isExecutionError", error.isExecutionError)
                    .add("errorMsg", String.valueOf(error.errorMsg)));
        }
        // A successful module gets an empty errors array.
        return Json.createObjectBuilder()
                .add("moduleName", moduleName)
                .add("status", status)
                .add("errors", errorArray)
                .build();
    }
}
