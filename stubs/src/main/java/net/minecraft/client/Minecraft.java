// Stand-in for the game client: the one instance with its world, player, options, font and resources.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft extends net.minecraft.util.thread.BlockableEventLoop<Runnable> {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    /** What the crosshair points at (a miss when nothing). */
    public net.minecraft.world.phys.HitResult hitResult;
    /** The game folder (the host's). */
    public final java.io.File gameDirectory = net.minecraft.client.main.Host.gameDir().toFile();
    private boolean windowActive = true;

    public boolean isWindowActive() { return windowActive; }

    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();

    public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }

    public void setWindowActive(boolean active) { windowActive = active; }
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode();
    public final Options options = new Options();
    public final Font font = new Font();

    public static Minecraft getInstance() { return INSTANCE; }

    // The 1.8.9 game generation's members (net.minecraft.unmapped, used by 002_gg): options, text renderer, open screen.
    public final net.minecraft.unmapped.GameOptions f_58088711 = new net.minecraft.unmapped.GameOptions();
    public final net.minecraft.unmapped.TextRenderer textRenderer = new net.minecraft.unmapped.TextRenderer();
    public net.minecraft.unmapped.C_85740840 legacyScreen;

    /** Opens a 1.8.9 screen (null closes the open one), sized 427x240. */
    public void m_52715402(net.minecraft.unmapped.C_85740840 screen) {
        legacyScreen = screen;
        if (screen != null) screen.resize(this, 427, 240);
    }

    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private final Thread gameThread = Thread.currentThread();
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    {
        net.minecraft.client.main.Host.CLIENT_TICK.add(this::runTasks);
    }

    public com.mojang.blaze3d.platform.Window getWindow() { return window; }

    public final net.minecraft.client.gui.components.debug.DebugScreenEntryList debugEntries = new net.minecraft.client.gui.components.debug.DebugScreenEntryList();
    private final net.minecraft.client.gui.components.DebugScreenOverlay debugOverlay = new net.minecraft.client.gui.components.DebugScreenOverlay();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.client.resources.model.AtlasManager atlasManager = new net.minecraft.client.resources.model.AtlasManager();
    private final net.minecraft.server.packs.repository.PackRepository packRepository = new net.minecraft.server.packs.repository.PackRepository();
    public InputType lastInputType = InputType.NONE;

    public net.minecraft.client.gui.components.DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return textureManager; }

    public net.minecraft.client.resources.model.AtlasManager getAtlasManager() { return atlasManager; }

    public net.minecraft.server.packs.repository.PackRepository getResourcePackRepository() { return packRepository; }

    public InputType getLastInputType() { return lastInputType; }

    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    /** The server joined over the network; null in single player (the start and tests may set one). */
    public net.minecraft.client.multiplayer.ServerData currentServer;

    public net.minecraft.client.multiplayer.ServerData getCurrentServer() { return currentServer; }

    private final User user = new User("Dev", java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(java.nio.charset.StandardCharsets.UTF_8)));

    public User getUser() { return user; }

    public net.minecraft.client.server.IntegratedServer getSingleplayerServer() {
        return net.minecraft.client.main.MojangGame.server instanceof net.minecraft.client.server.IntegratedServer s ? s : null;
    }

    public final MouseHandler mouseHandler = new MouseHandler();

    /** Whether a new screen may replace the open one: none is open, or the open one allows it. */
    public boolean canInterruptScreen() {
        var open = gui.screen();
        return open == null || open.canInterruptWithAnotherScreen();
    }

    /** Esc with no screen open: the pause screen (its menu unless only pausing). */
    public void pauseGame(boolean pauseOnly) {
        if (gui.screen() == null) gui.setScreen(new net.minecraft.client.gui.screens.PauseScreen(!pauseOnly));
    }

    /** The game is asked to stop (the title screen's Quit): the start ends as at the end of input. */
    public void stop() { net.minecraft.client.main.Host.stop(); }

    public boolean hasSingleplayerServer() { return net.minecraft.client.main.MojangGame.server != null; }

    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();

    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }

    /** True on the thread that runs the client (the host's main thread). */
    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    /** Queued to run on the client thread at the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public void schedule(Runnable task) { tasks.add(task); }

    /** Runs the tasks queued so far (each host client tick does). */
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public ResourceManager getResourceManager() { return ResourceManager.CLASS_PATH; }

    /** Frames per second; the start draws on demand, so a fixed rate. */
    public int fps = 60;

    public int getFps() { return fps; }

    private final net.minecraft.client.renderer.item.ItemModelResolver itemModelResolver = new net.minecraft.client.renderer.item.ItemModelResolver();

    public net.minecraft.client.renderer.item.ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    /** Whether the game is paused (the start never pauses; tests may set it). */
    public boolean paused;

    public boolean isPaused() { return paused; }

    private net.minecraft.world.entity.Entity cameraEntity;

    /** The entity the view is rendered from: the player unless something else was set. */
    public net.minecraft.world.entity.Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public void setCameraEntity(net.minecraft.world.entity.Entity entity) { cameraEntity = entity; }

    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();

    public net.minecraft.client.color.block.BlockColors getBlockColors() { return blockColors; }

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() { return gameRenderer.mainRenderTarget(); }

    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();

    /** 26.1: the frame's buffers live on the client. */
    public net.minecraft.client.renderer.RenderBuffers renderBuffers() { return renderBuffers; }

    /** The attack, use and pick-block keys' actions (private in the game, hooked by mods); the stand-in world has nothing to hit. */
    /** An attack (the attack key) on what the crosshair is on: an entity is hit, a block starts breaking. */
    private boolean startAttack() {
        if (player == null || gameMode == null) return false;
        if (hitResult instanceof net.minecraft.world.phys.EntityHitResult hit) {
            gameMode.attack(player, hit.getEntity());
            return true;
        }
        return hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
            && gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
    }

    private void continueAttack(boolean leftClick) {}

    /** A use (the use key): on the entity or block the crosshair is on, else with the held item. */
    private void startUseItem() {
        if (player == null || gameMode == null) return;
        if (hitResult instanceof net.minecraft.world.phys.EntityHitResult hit) {
            gameMode.interact(player, hit.getEntity(), hit, net.minecraft.world.InteractionHand.MAIN_HAND);
        } else if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            gameMode.useItemOn(player, net.minecraft.world.InteractionHand.MAIN_HAND, hit);
        } else {
            gameMode.useItem(player, net.minecraft.world.InteractionHand.MAIN_HAND);
        }
    }

    private void pickBlockOrEntity() {}

    /** A click of the grabbed mouse (the mouse handler's): left attacks, right uses, middle picks, as the game's key binds do. */
    void click(int button) {
        if (button == 0) startAttack();
        else if (button == 1) startUseItem();
        else if (button == 2) pickBlockOrEntity();
    }
}
