package com.brivezo.schematic;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.ModdedBlocksPrompt;
import com.brivezo.client.WorldFingerprints;
import com.brivezo.client.contents.ContainerSightings;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.save.EntityReach;
import com.brivezo.client.save.SaveWalk;
import com.brivezo.compat.BobbyChunks;
import com.brivezo.schematic.capture.CaptureJob;
import com.brivezo.schematic.capture.CaptureRegion;
import com.brivezo.schematic.capture.SaveOptions;
import com.brivezo.schematic.capture.SaveThread;
import com.brivezo.schematic.capture.SelectionCapture;
import com.brivezo.schematic.capture.WorldCaptureService;
import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;
import com.telrario.common.config.SafeFiles;
import com.telrario.common.feedback.Tone;
import com.telrario.common.world.CurrentWorld;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Loads schematic files into the world, and saves schematics and captured
 * selections as Litematica ({@code *.litematic}) files.
 */
public final class SchematicLoader {

  /** Save output. Only {@code .litematic} is written. */
  public static final String EXPORT_EXTENSION = "litematic";

  /** How many rounds Bobby may be asked for missing chunks before capturing. */
  private static final int BOBBY_ROUNDS = 4;

  private SchematicLoader() {}

  /** See {@link #loadIntoWorld(Path, BlockPos, Consumer, Consumer, boolean)} — loads at the player's own position. */
  public static void loadIntoWorld(Path path, Consumer<LoadedSchematic> onLoaded) {
    loadIntoWorld(path, onLoaded, null);
  }

  /**
   * See {@link #loadIntoWorld(Path, BlockPos, Consumer, Consumer, boolean)} — loads at the player's own position.
   */
  public static void loadIntoWorld(Path path, Consumer<LoadedSchematic> onLoaded, Consumer<Component> onError) {
    loadIntoWorld(path, onLoaded, onError, false);
  }

  /**
   * See {@link #loadIntoWorld(Path, BlockPos, Consumer, Consumer, boolean)} — loads at the player's own position.
   */
  public static void loadIntoWorld(
      Path path, Consumer<LoadedSchematic> onLoaded, Consumer<Component> onError, boolean silent) {
    loadIntoWorld(path, null, onLoaded, onError, silent);
  }

  /**
   * Read a schematic file into a fresh {@link LoadedSchematic} placed in the
   * current world at {@code at}. A {@code null} {@code at} falls back to the
   * player's position.
   *
   * <p>The file is read on a background thread, so even a huge schematic never
   * stalls a frame. The schematic is then {@linkplain #placeDecoded placed}
   * on the client thread, where the world and the managers are.
   *
   * @param onError notified with the error if the file cannot be read or its
   *                format is not readable; the same message is also shown in chat
   *                (as an error for a failed read, as a warning for an
   *                unsupported format).
   * @param silent  when {@code true} the success message, the history entry and
   *                the modded blocks prompt are skipped.
   */
  public static void loadIntoWorld(
      Path path, BlockPos at, Consumer<LoadedSchematic> onLoaded, Consumer<Component> onError, boolean silent) {
    Minecraft mc = Minecraft.getInstance();
    String fileName = path.getFileName().toString();

    Optional<SchematicFormat> format = SchematicFormatRegistry.forFileName(fileName);
    // The format is checked before any thread starts, so an unknown or write-only extension is
    // reported at once. It is a GRAY failure, which reportFailure shows as a warning rather than
    // an error.
    if (format.isEmpty() || !format.get().canRead()) {
      String ext = SchematicLibrary.formatLabelFor(fileName).orElse("Unknown");
      reportFailure(
          mc, Component.translatable("buildprint.loaded.unsupported", fileName, ext), ChatFormatting.GRAY, onError);
      return;
    }

    // A library schematic can be very large: decoding it is slow enough to hang
    // the game, so the read leaves the render thread. `placeDecoded` finishes on
    // the client thread — the world, the managers, and the chat are all theirs alone.
    Thread loader = new Thread(
        () -> {
          final Schematic schematic;
          try {
            schematic = SchematicFormatRegistry.read(path);
          } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to read schematic {}", fileName, e);
            mc.execute(() -> reportFailure(
                    mc, Component.translatable("buildprint.loaded.error", fileName), ChatFormatting.RED, onError));
            return;
          }
          mc.execute(() -> placeDecoded(mc, path, fileName, schematic, at, onLoaded, silent));
        },
        "buildprint-load-" + fileName);
    // Daemon, so a load still running when the game exits does not keep the JVM alive.
    loader.setDaemon(true);
    loader.start();
  }

  /** Writes a {@code .litematic} to {@code file}; empty if writing failed. */
  public static Optional<Path> saveAsLitematic(Schematic schematic, Path file) {
    Path target = toLitematicPath(file);
    String name = target.getFileName().toString();
    try {
      // This runs on the calling thread. Throwable is caught so that even an Error from encoding
      // becomes a failure message and an empty result instead of escaping to the caller.
      SafeFiles.write(target, out -> new LitematicaFormat().write(schematic, out));
      BuildprintClient.VOICE.success("buildprint.saved.ok", name).send();
      return Optional.of(target);
    } catch (Throwable t) {
      Buildprint.LOGGER.warn("Failed to save schematic to {}", target, t);
      BuildprintClient.VOICE.error("buildprint.saved.error", name).send();
      return Optional.empty();
    }
  }

  /** {@link #saveAsLitematic(Schematic, Path)}, with the encoding and the disk write moved off the render thread. */
  public static void saveAsLitematicInBackground(Schematic schematic, Path file) {
    Minecraft mc = Minecraft.getInstance();
    Path target = toLitematicPath(file);
    String name = target.getFileName().toString();
    SaveThread.run(() -> {
      boolean ok;
      try {
        SafeFiles.write(target, out -> new LitematicaFormat().write(schematic, out));
        ok = true;
      } catch (Throwable t) {
        Buildprint.LOGGER.warn("Failed to save schematic to {}", target, t);
        ok = false;
      }
      // The lambda below needs an effectively final copy; ok is assigned on both paths.
      boolean saved = ok;
      mc.execute(() -> {
        if (saved) {
          BuildprintClient.VOICE.success("buildprint.saved.ok", name).send();
        } else {
          BuildprintClient.VOICE.error("buildprint.saved.error", name).send();
        }
      });
    });
  }

  /**
   * Capture the blocks of the selection and write them to a {@code .litematic}
   * at {@code file}, showing a "saving…" progress bar while capturing. The
   * callback receives the written path (empty on failure). Without an
   * integrated server, an incomplete capture is handed to a {@link SaveWalk}
   * instead of being written right away.
   */
  public static void saveSelection(SelectionSet set, Path file, String description, Consumer<Optional<Path>> callback) {
    saveSelection(set, file, description, SaveOptions.DEFAULT, callback);
  }

  /** See {@link #saveSelection(SelectionSet, Path, String, Consumer)}. */
  public static void saveSelection(
      SelectionSet set,
      Path file,
      String description,
      SaveOptions options,
      Consumer<Optional<Path>> callback) {
    Minecraft mc = Minecraft.getInstance();
    // These early exits answer the callback synchronously on the caller's thread, before any
    // capture starts.
    if (mc.level == null || mc.player == null || set.isEmpty()) {
      callback.accept(Optional.empty());
      return;
    }
    if (PolicyRules.refuse(PolicyFeature.CREATE_SCHEMATICS)) {
      // The create-schematics policy forbids this save; the selection is left
      // untouched, and the caller sees no file.
      callback.accept(Optional.empty());
      return;
    }

    SaveWalk walking = SaveWalk.current();
    if (walking != null && walking.covers(set)) {
      // A save walk covering this selection is already running — pull it
      // forward instead of starting another pass. This call writes no file itself.
      walking.saveNow();
      callback.accept(Optional.empty());
      return;
    }
    String name = file.getFileName().toString();
    capture(
        set,
        false,
        options,
        percent -> BuildprintClient.VOICE.bar("buildprint.saving", name, percent),
        cap -> {
          // && binds tighter than ||. A null capture always fails. A capture missing chunks or
          // entities only goes to a walk when there is no integrated server. In single-player it
          // is written as is, and write() warns about missing chunks.
          if (cap == null
              || (!cap.result().complete() || !cap.entitiesUnseen().isEmpty()) && !mc.hasSingleplayerServer()) {
            // From here on, a null capture means failure. A non-null one only reaches this point
            // when it is incomplete in multiplayer.
            if (cap != null) {
              // The capture is missing chunks or entities; let the walk gather the rest.
              SaveWalk.start(
                  mc,
                  copy(set),
                  cap,
                  chunksOf(set).size(),
                  file,
                  description,
                  options,
                  callback);
              return;
            }
            if (mc.player != null) {
              BuildprintClient.VOICE.error("buildprint.saved.error", name).send();
            }
            callback.accept(Optional.empty());
            return;
          }
          warnContainers(cap.unseenContainers(), cap.sortedContainers());
          // This count is non-zero only when Bobby supplied chunks. Otherwise far chunks are in
          // entitiesUnseen, which sends the capture to a walk.
          if (cap.farEntityChunks() > 0) {
            BuildprintClient.VOICE
                .warn("buildprint.capture.far_entities", cap.farEntityChunks())
                .send();
          }
          write(mc, cap.result(), file, description, callback);
        });
  }

  /** What a capture produced, and what it could not carry away. */
  public record Capture(
      SelectionCapture.Result result,
      int unseenContainers,
      int sortedContainers,
      Set<Long> entitiesUnseen,
      int farEntityChunks) {}

  /**
   * Warn about {@code unseen} containers whose contents were not captured, and
   * about {@code sorted} containers whose contents came from sorted sightings.
   */
  public static void warnContainers(int unseen, int sorted) {
    if (unseen > 0) {
      BuildprintClient.VOICE.warn("buildprint.capture.unseen_containers", unseen).send();
    }
    if (sorted > 0) {
      BuildprintClient.VOICE.warn("buildprint.capture.sorted_containers", sorted).send();
    }
  }

  /** Capture the selection, flattened, with the default save options and no progress reporting. */
  public static void capture(SelectionSet set, Consumer<Capture> callback) {
    capture(set, true, SaveOptions.DEFAULT, null, callback);
  }

  /**
   * Copy a selection set region by region, so the copy can be handed to a
   * background capture or save walk while the live selection keeps changing.
   */
  public static SelectionSet copy(SelectionSet set) {
    SelectionSet out = new SelectionSet();
    for (RegionSelection region : set.regions()) {
      // New region objects, so editing the live selection's regions later cannot reach the copy.
      RegionSelection copy = new RegionSelection(region.min(), region.max());
      copy.setOnly(region.only());
      out.add(copy);
    }
    return out;
  }

  /** Flatten an already-collected capture and write it as a {@code .litematic}. */
  public static void writeCollected(
      Minecraft mc, SelectionCapture.Result cap, Path file, String description, Consumer<Optional<Path>> callback) {
    write(mc, cap, file, description, callback);
  }

  /** Show {@code error} in chat and notify the caller. */
  private static void reportFailure(Minecraft mc, Component error, ChatFormatting failColor, Consumer<Component> onError) {
    // Only RED maps to an error tone; any other colour is shown as a warning.
    BuildprintClient.VOICE.line(failColor == ChatFormatting.RED ? Tone.ERROR : Tone.WARNING, error)
        .send();
    if (onError != null) {
      onError.accept(error);
    }
  }

  /** Place a freshly decoded schematic in the world — client thread. */
  private static void placeDecoded(
      Minecraft mc,
      Path path,
      String fileName,
      Schematic schematic,
      BlockPos at,
      Consumer<LoadedSchematic> onLoaded,
      boolean silent) {
    // An explicit position wins, then the player's block position, and without a player the world
    // origin.
    BlockPos pos = at != null ? at : (mc.player != null ? mc.player.blockPosition() : BlockPos.ZERO);
    Placement placement = new Placement(pos.getX(), pos.getY(), pos.getZ());
    String displayName = SchematicLibrary.displayName(fileName);
    LoadedSchematic loaded = SchematicManager.add(displayName, schematic, placement, path);
    // Stamp the dimension we are standing in, so a restart back here finds it.
    loaded.setDimension(CurrentWorld.dimension());
    WorldFingerprints.onPlaced(loaded);
    PlacementPersistence.saveCurrent();
    if (!silent) {
      // Record the file among the recently opened schematics.
      SchematicHistory.recordOpened(path);
      BuildprintClient.VOICE
          .success(
              "buildprint.loaded.ok",
              fileName,
              schematic.blockCount(),
              schematic.width(),
              schematic.height(),
              schematic.length())
          .send();
      ModdedBlocksPrompt.offer(loaded);
    }
    if (onLoaded != null) {
      onLoaded.accept(loaded);
    }
  }

  /**
   * Capture the selection's world cells, from the integrated server's level when
   * there is one, otherwise from the client's copy.
   */
  private static void capture(
      SelectionSet set,
      boolean warnIncomplete,
      SaveOptions options,
      IntConsumer progress,
      Consumer<Capture> callback) {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null || set.isEmpty()) {
      callback.accept(null);
      return;
    }
    // The region rides over to the capture job, and the live selection must
    // not change shape while the capture runs on another thread.
    SelectionSet selection = copy(set);

    // The server level must match the client's current dimension; a missing match takes the
    // multiplayer path.
    IntegratedServer server = mc.hasSingleplayerServer() ? mc.getSingleplayerServer() : null;
    ServerLevel serverLevel = server == null ? null : server.getLevel(mc.level.dimension());
    if (serverLevel == null) {
      // No integrated server level (multiplayer): only the client's copy of the
      // world is readable, helped by Bobby where it is installed.
      captureWithBobby(mc, selection, warnIncomplete, options, progress, callback);
      return;
    }

    // Capture from the integrated server's level; if that fails while the same
    // world is still open, fall back to the client's copy.
    ClientLevel clientLevel = mc.level;
    CaptureJob.start(
        mc,
        selection,
        server,
        serverLevel,
        null,
        Map.of(),
        warnIncomplete,
        options,
        progress,
        cap -> {
          if (cap != null) {
            callback.accept(new Capture(cap, 0, 0, Set.of(), 0));
          } else if (mc.level == clientLevel && mc.player != null) {
            Buildprint.LOGGER.warn("[buildprint] capturing from the single-player world failed; using the client's copy");
            // The fallback uses no Bobby chunks, only what the client level holds right now.
            captureFromClient(mc, selection, Map.of(), warnIncomplete, options, progress, callback);
          } else {
            // The world changed under us — the selection is gone.
            callback.accept(null);
          }
        });
  }

  /** Every long-packed chunk position a selection touches. */
  private static Set<Long> chunksOf(SelectionSet selection) {
    Set<Long> chunks = new HashSet<>();
    for (RegionSelection region : selection.regions()) {
      // >> 4 turns a block coordinate into a chunk coordinate and floors negatives. Block x -1 is
      // in chunk -1, x 17 in chunk 1, and x 0..31 spans chunks 0 and 1. The HashSet drops chunks
      // shared by overlapping regions.
      for (int cx = region.min().getX() >> 4; cx <= region.max().getX() >> 4; cx++) {
        for (int cz = region.min().getZ() >> 4; cz <= region.max().getZ() >> 4; cz++) {
          chunks.add(WorldCaptureService.chunkKey(cx, cz));
        }
      }
    }
    return chunks;
  }

  /**
   * Capture from the client's own copy of the level. When <em>Bobby</em> is
   * available, it is first asked, for up to {@link #BOBBY_ROUNDS} rounds, for
   * the selected chunks the level does not hold. Without Bobby this is the live
   * capture, untouched.
   */
  private static void captureWithBobby(
      Minecraft mc,
      SelectionSet selection,
      boolean warnIncomplete,
      SaveOptions options,
      IntConsumer progress,
      Consumer<Capture> callback) {
    // A fresh map per capture. It gathers Bobby's chunks across rounds and is only touched on the
    // client thread.
    collectFromBobby(mc, mc.level, selection, new HashMap<>(), BOBBY_ROUNDS, warnIncomplete, options, progress, callback);
  }

  /**
   * One round of the Bobby loading: load whatever selected chunks the level does not hold,
   * then go again or capture. The loader hands chunks back asynchronously, so this cannot
   * be a single loop; and it gives up, rather than spinning, at the first round that brought
   * nothing new back.
   */
  private static void collectFromBobby(
      Minecraft mc,
      ClientLevel level,
      SelectionSet selection,
      Map<Long, LevelChunk> sightings,
      int rounds,
      boolean warnIncomplete,
      SaveOptions options,
      IntConsumer progress,
      Consumer<Capture> callback) {
    // Recomputed each round, because the level itself may have loaded some of the chunks while
    // Bobby was working.
    Set<Long> missing = chunksOf(selection);
    missing.removeAll(sightings.keySet());
    // Keys are decoded here as chunk x in the high 32 bits and z in the low 32 bits. (int)(long)
    // unboxes, then keeps the low half.
    missing.removeIf(key -> level.getChunkSource().hasChunk((int) (key >> 32), (int) (long) key));
    // This is the only way out to a capture: nothing left to fetch, rounds used up, or Bobby not
    // installed.
    if (missing.isEmpty() || rounds == 0 || !BobbyChunks.available()) {
      captureFromClient(mc, selection, sightings, warnIncomplete, options, progress, callback);
      return;
    }
    int before = sightings.size();
    // The future may complete on another thread; the result is handled on the client thread. An
    // error leaves found null, which counts as a round with nothing new.
    BobbyChunks.load(level, missing).whenComplete((found, error) -> mc.execute(() -> {
      // The world or the player went away while Bobby was loading; the capture is abandoned.
      if (mc.level != level || mc.player == null) {
        callback.accept(null);
        return;
      }
      if (found != null) {
        sightings.putAll(found);
      }
      // A round that added nothing sets rounds to 0, so the next call captures. With BOBBY_ROUNDS
      // of 4, there are at most four loads before the capture.
      collectFromBobby(mc, level, selection, sightings, sightings.size() == before ? 0 : rounds - 1,
          warnIncomplete, options, progress, callback);
    }));
  }

  /** Capture from the client's own level, together with any chunks Bobby supplied. */
  private static void captureFromClient(
      Minecraft mc,
      SelectionSet selection,
      Map<Long, LevelChunk> sightings,
      boolean warnIncomplete,
      SaveOptions options,
      IntConsumer progress,
      Consumer<Capture> callback) {
    ContainerSightings.Filler seen = new ContainerSightings.Filler();
    CaptureJob.start(mc, selection, null, mc.level, seen, sightings, warnIncomplete, options, progress, cap -> {
      if (cap != null && mc.player != null) {
        // Absent chunks are taken out here, since they are already counted as missing blocks.
        Set<Long> farChunks = computeFarChunks(mc, selection, cap.absent());
        // With chunks from Bobby, far entity chunks are only reported as a count
        // rather than handed on as unseen.
        boolean hydrated = !sightings.isEmpty();
        callback.accept(new Capture(
            cap,
            seen.unseen(),
            seen.fromSorted(),
            hydrated ? Set.of() : farChunks,
            hydrated ? farChunks.size() : 0));
      } else {
        callback.accept(null);
      }
    });
  }

  /**
   * Chunks of the selection beyond the player's entity reach — their entities
   * are not loaded in the client world, so nothing was read from them.
   */
  private static Set<Long> computeFarChunks(Minecraft mc, SelectionSet selection, Set<Long> absent) {
    int reach = EntityReach.blocks(mc.options.getEffectiveRenderDistance());
    // The player's position when the capture finishes, not when it started.
    int px = mc.player.blockPosition().getX(), pz = mc.player.blockPosition().getZ();
    Set<Long> farChunks = chunksOf(selection);
    farChunks.removeAll(absent);
    farChunks.removeIf(
        key -> EntityReach.covers(px, pz, (int) (key >> 32), (int) (long) key, reach));
    return farChunks;
  }

  /** Flatten the capture and write the {@code .litematic} file off the render thread. */
  private static void write(Minecraft mc, SelectionCapture.Result cap, Path file, String description, Consumer<Optional<Path>> callback) {
    if (!cap.complete()) {
      BuildprintClient.VOICE.warn("buildprint.capture.incomplete", cap.missingChunks()).send();
    }
    Path target = toLitematicPath(file);
    String name = target.getFileName().toString();
    // Flattening and the metadata are done here on the client thread, before the save thread reads
    // them.
    Schematic flatten = cap.flatten();
    flatten.name = SchematicLibrary.displayName(name);
    flatten.author = mc.player != null ? mc.player.getName().getString() : "";
    flatten.description = description == null ? "" : description.trim();
    // A long sum over region volumes. One region of 200 × 200 × 100 is exactly 4,000,000 cells and
    // already gets the bar.
    long cells = 0;
    for (CaptureRegion region : cap.regions()) {
      cells += region.box().volume();
    }
    boolean say = cells >= SAY_WRITING_FROM;
    if (say) {
      BuildprintClient.VOICE.bar("buildprint.saving.file", name);
    }
    SaveThread.run(() -> {
      Optional<Path> written;
      try {
        long writing = System.nanoTime();
        SafeFiles.write(target,
            out -> new LitematicaFormat().writeRegions(flatten, buildNamedRegions(cap.regions(), flatten.name), out));
        Buildprint.LOGGER.info("[buildprint] wrote {} in {} ms", name, (System.nanoTime() - writing) / 1_000_000);
        written = Optional.of(target);
      } catch (Throwable t) {
        Buildprint.LOGGER.warn("Failed to save selection to {}", target, t);
        written = Optional.empty();
      }
      // Clear the bar and report on the client thread before handing the result back.
      Optional<Path> result = written;
      // The callback always runs, on the client thread, even if the player left. Only the chat
      // messages depend on a player being present.
      mc.execute(() -> {
        if (say) {
          BuildprintClient.VOICE.clearBar();
        }
        if (mc.player != null) {
          if (result.isPresent()) {
            BuildprintClient.VOICE.success("buildprint.saved.ok", name).send();
          } else {
            BuildprintClient.VOICE.error("buildprint.saved.error", name).send();
          }
        }
        callback.accept(result);
      });
    });
  }

  /**
   * This is ".litematic", including the dot.
   */
  private static final String EXT = "." + EXPORT_EXTENSION;

  /** Selection volume in cells from which the file write shows its own progress bar. */
  private static final long SAY_WRITING_FROM = 4_000_000L;

  /** Normalize the save path to a {@code .litematic} file. */
  private static Path toLitematicPath(Path file) {
    String name = file.getFileName().toString();
    // The check ignores case, so "Base.LITEMATIC" is kept. "base" becomes "base.litematic" and
    // "base.schem" becomes "base.schem.litematic".
    if (name.toLowerCase(Locale.ROOT).endsWith(EXT)) {
      return file;
    }
    return file.resolveSibling(file.getFileName() + EXT);
  }

  /**
   * Name the regions after the schematic. A multi-region save gets a numbered
   * name per region; a single-region save keeps the schematic's name.
   */
  private static List<CaptureRegion> buildNamedRegions(List<CaptureRegion> regions, String schematicName) {
    // A blank name or no regions leaves the captured regions and their own names untouched.
    if (schematicName == null || schematicName.isBlank() || regions.isEmpty()) {
      return regions;
    }
    boolean multi = regions.size() > 1;
    List<CaptureRegion> out = new ArrayList<>(regions.size());
    for (int i = 0; i < regions.size(); i++) {
      CaptureRegion region = regions.get(i);
      // For a schematic named "Tower" with two regions this gives "Tower 1" and "Tower 2", counted
      // from 1 in list order.
      String title = multi ? schematicName + " " + (i + 1) : schematicName;
      out.add(
          new CaptureRegion(title, region.offX(), region.offY(), region.offZ(), region.box()));
    }
    return out;
  }
}
