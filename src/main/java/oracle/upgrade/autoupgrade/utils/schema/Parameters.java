/*
 * Fixed names of stored files and buffers; val() returns the text, for example "dbstate" for
 * DB_STATE.
 */
package oracle.upgrade.autoupgrade.utils.schema;

public enum Parameters {
   SETTINGS("oBuffer"),
   JOBS_TABLE("upgradeJobs.bin"),
   JOBS_INDEX("jmBuffer"),
   DEFAULT_INTERNAL_CONFIG("autoupg.cfg"),
   DB_STATE("dbstate"),
   JOB_CONTEXT("job_context");

   private String value;

   Parameters(String value) {
      this.value = value;
   }

   public String val() {
      return value;
   }

}
