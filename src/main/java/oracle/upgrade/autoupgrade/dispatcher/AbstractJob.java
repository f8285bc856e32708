package oracle.upgrade.autoupgrade.dispatcher;

import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;

/**
 * The type Abstract job.
 */
public abstract class AbstractJob extends BackBone implements Runnable {

      /**
       * The Future.
       */
      private ScheduledFuture<?> future = null;
      /**
       * The Job thread.
       */
      Thread jobThread = null;  // set in AutoUpgDispatcher

      /**
       * Sets future.
       *
       * @param future the future
       */
      public void setFuture(ScheduledFuture<?> future) {
            this.future = future;
      }

      /**
       * Gets future.
       *
       * @return the future
       */
      public Optional<ScheduledFuture<?>> getFuture() {
            // This is empty until a future has been assigned.
            return Optional.ofNullable(future);
      }

      /**
       * Gets job thread.
       *
       * @return the job thread
       */
      public Optional<Thread> getJobThread() {
            // This is empty before run() starts and after the outermost run() finishes, since the
            // dispatcher sets and clears it.
            return Optional.ofNullable(jobThread);
      }
}
