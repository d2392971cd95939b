// Stand-in for the (integrated) game server: players (their play time counted each tick), tick count and time, tick rate, commands.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private int tickCount;
    private long averageTickTimeNanos;

    public PlayerList getPlayerList() { return playerList; }

    public ServerTickRateManager tickRateManager() { return tickRateManager; }

    public int getTickCount() { return tickCount; }

    public long getAverageTickTimeNanos() { return averageTickTimeNanos; }

    /** One server tick, timed; the average is a running mean over the last hundred ticks. */
    public void tick(Runnable work) {
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        work.run();
        overworld().tickEntities();
        // Each player's tick counts its play time.
        for (net.minecraft.server.level.ServerPlayer p : playerList.getPlayers()) {
            p.getStats().increment(p, net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.PLAY_TIME), 1);
            p.connection.tick();
            // each second the player is told the world's time, as the game's server does
            if (tickCount % 20 == 0 && p.connection.client != null) {
                long time = p.level().getGameTime();
                p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTimePacket(time, time, true));
            }
        }
        tickCount++;
        long took = System.nanoTime() - start;
        averageTickTimeNanos = averageTickTimeNanos == 0 ? took : (averageTickTimeNanos * 99 + took) / 100;
    }

    public boolean isSingleplayer() { return true; }

    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();

    /** The server's command tree, with the game's own commands. */
    public net.minecraft.commands.Commands getCommands() { return commands; }

    /** The owner of the integrated server is the local client's player. */
    public boolean isSingleplayerOwner(net.minecraft.server.players.NameAndId who) {
        var local = net.minecraft.client.Minecraft.getInstance().player;
        return local != null && who != null && local.getUUID().equals(who.id());
    }

    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, net.minecraft.server.level.ServerLevel> levels =
        new java.util.LinkedHashMap<>();
    private final net.minecraft.world.level.storage.WorldData worldData = new net.minecraft.world.level.storage.WorldData("New World");

    { levels.put(net.minecraft.world.level.Level.OVERWORLD, new net.minecraft.server.level.ServerLevel()); }

    /** Runs the task on the server thread at the start of the next tick. */
    public java.util.concurrent.CompletableFuture<Void> submit(Runnable task) {
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        tasks.add(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    public void execute(Runnable task) { tasks.add(task); }

    public net.minecraft.server.level.ServerLevel getLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) { return levels.get(dimension); }

    public net.minecraft.server.level.ServerLevel overworld() { return levels.get(net.minecraft.world.level.Level.OVERWORLD); }

    public Iterable<net.minecraft.server.level.ServerLevel> getAllLevels() { return levels.values(); }

    public net.minecraft.world.level.storage.WorldData getWorldData() { return worldData; }

    /** A path in the save folder: <game dir>/saves/<level name>/<resource>. */
    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        java.nio.file.Path save = net.minecraft.client.main.Host.gameDir().resolve("saves").resolve(worldData.getLevelName());
        try {
            java.nio.file.Files.createDirectories(save);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return save.resolve(resource.id()).normalize();
    }

    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.BUILT_IN; }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
}
