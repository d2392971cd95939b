package com.brivezo.schematic.align;

import com.brivezo.client.BuildprintClient;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.telrario.common.feedback.Tone;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Runs {@link AutoAlignJob}s from the client tick.
 *
 * <p>The planning and voting stages run on a daemon worker; the results are applied here, on the
 * tick thread, when they are ready. Only one job runs at a time; starting another cancels the one
 * in flight.
 */
public final class AutoAlignService {

  private AutoAlignService() {}

  /**
   * A single thread, so one job's stages run in order. A cancelled job's queued task still runs
   * first and holds up the next job. As a daemon thread, it does not keep the JVM alive.
   */
  private static final ExecutorService WORKER =
      Executors.newSingleThreadExecutor(
          task -> {
            Thread thread = new Thread(task, "buildprint-auto-align");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
          });

  private static AutoAlignJob current;

  /** Client ticks left before the outcome of a finished job is announced. */
  private static int announceIn;

  static ExecutorService worker() {
    return WORKER;
  }

  /**
   * Starts aligning {@code loaded} around the local player, cancelling whatever was running.
   *
   * @return the job to watch, or {@code null} when there is no player to scan around.
   */
  public static AutoAlignJob start(LoadedSchematic loaded) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null) {
      return null;
    }
    if (current != null) {
      current.cancel();
    }
    current = new AutoAlignJob(loaded, mc.player.blockPosition());
    return current;
  }

  public static AutoAlignJob current() {
    return current;
  }

  /** The running job for {@code schematicId}, or {@code null} when none is running for it. */
  public static AutoAlignJob activeFor(int schematicId) {
    AutoAlignJob job = current;
    return job != null && job.schematicId() == schematicId && !job.phase().finished()
        ? job
        : null;
  }

  /** Stops the running job, if any. */
  public static void cancel() {
    if (current != null) {
      current.cancel();
    }
  }

  /**
   * Advances the job, applies a finished {@code DONE} outcome to the schematic, then -- a couple of
   * client ticks later -- announces what happened.
   *
   * <p>Called once per client tick; the announcement after a job has finished waits on it.
   */
  public static void tick(Minecraft mc) {
    AutoAlignJob job = current;
    if (job == null) {
      return;
    }
    // A job cancelled between ticks skips finished(), so nothing is applied. Its message would be
    // null anyway.
    if (!job.phase().finished()) {
      if (job.tick(mc)) {
        return;
      }
      finished(job);
      return;
    }
    // This counts down once per tick. claimOutcome makes sure the outcome is announced at most
    // once.
    if (announceIn > 0 && --announceIn == 0 && job.claimOutcome()) {
      announce(mc, job);
    }
  }

  private static void finished(AutoAlignJob job) {
    // Announce a couple of ticks from now.
    announceIn = 2;
    // Only DONE moves the schematic; UNCHANGED keeps the placement it already has.
    if (job.phase() != AutoAlignJob.Phase.DONE) {
      return;
    }
    LoadedSchematic loaded = SchematicManager.get(job.schematicId());
    // If the schematic was unloaded meanwhile, nothing is applied, but the outcome is still
    // announced.
    if (loaded == null) {
      return;
    }
    AutoAlign.apply(loaded, job.result());
    PlacementPersistence.saveCurrent();
  }

  private static void announce(Minecraft mc, AutoAlignJob job) {
    // The claim is already taken at this point, so a message dropped here is never sent.
    if (mc.player == null) {
      return;
    }
    Component message = job.outcomeMessage(true);
    if (message == null) {
      return;
    }
    BuildprintClient.VOICE
        .line(job.outcomeGood() ? Tone.SUCCESS : Tone.ERROR, message)
        .send();
  }
}
