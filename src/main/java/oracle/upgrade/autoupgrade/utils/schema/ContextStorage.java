/*
 * Keeps each job's key-value context for one UpgradeConfig in two places: a static cache shared by
 * all instances, and a serialized file named job_context in the temp directory under the log
 * directory. getContext returns the cached map for the config. On first use it loads the map from
 * the file, or uses an empty map when the file is missing or cannot be read. storeContext makes
 * the cached map match the job's context and writes it to the file. addPreviousContextToJob copies
 * the file contents straight into another job.
 */
package oracle.upgrade.autoupgrade.utils.schema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public class ContextStorage {

   //config:contextMap
   private static final Map<UpgradeConfig, Map<String, String>> jobContextMap
      = Collections.synchronizedMap(new HashMap<>());

   private final UpgradeConfig upgcfg;
   private final Map<String, String> context;
   private final Path targetPath;
   private final UpgLogger logger;
   private final Language lang = Language.getInstance();

   public ContextStorage(Job job, UpgradeConfig upgcfg, UpgLogger logger) {
      this.upgcfg = upgcfg;
      // Without a job, context is null: reads still work, but storeContext throws
      // IllegalStateException.
      context = job != null ? job.getFullContextTable() : null;
      this.targetPath = Paths.get(upgcfg.getLogDir(), Directories.TEMP_DIR.val(), Parameters.JOB_CONTEXT.val());
      this.logger = logger;
   }

   public Optional<String> getJobContext(String key) {
      return Utilities.getMapValue(getContext(), key);
   }

   public Optional<String> getJobContext(ContextValues key) {
      return getJobContext(key.name());
   }

   public Map<String, String> getContext() {
      logger.info(lang.entxt("START"));
      // The lock covers both the lookup and the put, so two threads using the same config cannot
      // both load the file and install different maps.
      synchronized (jobContextMap) {
         Map<String, String> context = jobContextMap.get(upgcfg);
         if (context != null) {
            logger.info(lang.entxt("END"));
            return context;
         } else {
            // Only the first call reads the file; later calls return the same map object, so a
            // change made by storeContext is seen by every instance keyed by an equal config.
            Map<String, String> newContext = getPreviousContext();
            jobContextMap.put(upgcfg, newContext);
            logger.info(lang.entxt("END"));
            return newContext;
         }
      }
   }

   private Map<String, String> getPreviousContext() {
      logger.info(lang.entxt("START"));
      // A modifiable map, so storeContext's retainAll and putAll work on it.
      Map<String, String> emptyMap = new ConcurrentHashMap<>();
      if (!Files.exists(targetPath)) {
         logger.info(lang.entxt("CS_M6"));
         logger.info(lang.entxt("END"));
         return emptyMap;
      }
      try {
         logger.info(lang.entxt("CS_M2", targetPath));
         Map<String, String> map = (Map<String, String>) ObjectSerializer.deserialize(targetPath.toString(), logger);

         logger.info(lang.entxt("CS_M3", map));
         return map;
      } catch (Exception e) {
         logger.warn(lang.entxt("CS_M5"), e);
         //continue with an empty context
         return emptyMap;
      } finally {
         logger.info(lang.entxt("END"));
      }
   }

   /**
    * The stored context becomes the job's: job values overwrite cached values with the same key,
    * and keys the job removed are removed from the cache and the file too. The lock is on the
    * config object itself, so it only orders stores that share that instance.
    */
   public void storeContext() {
      logger.info(lang.entxt("START"));
      if (context == null) {
         throw new IllegalStateException();
      }
      synchronized (upgcfg) {
         Map<String, String> newContext = getContext();
         // Example: cache {a=1,b=2} and job {b=3,c=4}; retainAll leaves {b=2}, then putAll gives
         // {b=3,c=4}.
         newContext.keySet().retainAll(context.keySet());
         newContext.putAll(context);
         try {
            logger.info(lang.entxt("CS_M1", targetPath));
            ObjectSerializer.serialize(newContext, targetPath.toString(), logger);
         } catch (Exception e) {
            logger.warn(lang.entxt("CS_M4"), e);
            //a failed store does not stop the job
         } finally {
            logger.info(lang.entxt("END"));
         }
      }
   }

   public void addPreviousContextToJob(Job targetJob) {
      // Reads the file rather than the cache, so it reflects the last successful store.
      getPreviousContext().forEach(targetJob::addJobContext);
   }

}
