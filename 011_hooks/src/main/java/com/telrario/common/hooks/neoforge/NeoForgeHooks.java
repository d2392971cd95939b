/*
 * Connects the common loader hooks to NeoForge. Some hooks add a game event bus listener right
 * away. Others queue a consumer in a copy-on-write list, and install replays each list when the
 * matching mod bus registration event fires. Hiding and moving vanilla HUD parts keep one
 * condition or offset list per part. The first call for a part queues the layer wraps, and later
 * calls only append to the list those wraps read on every frame. Payloads register as optional
 * under version "1", and foreign or quiet payloads are also handed to NeoForgeForeignChannels to
 * be announced.
 */
package com.telrario.common.hooks.neoforge;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.hooks.CommandOutput;
import com.telrario.common.hooks.CommandRegistrar;
import com.telrario.common.hooks.HooksBackend;
import com.telrario.common.hooks.HudLayer;
import com.telrario.common.hooks.VanillaHud;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The NeoForge side of the loader hooks.
 */
public final class NeoForgeHooks implements HooksBackend {

	/**
	 * Sends command feedback and errors through the command source
	 */
	private static final CommandOutput<CommandSourceStack> OUTPUT = new CommandOutput<>() {

		@Override
		public void feedback(CommandSourceStack source, Component message) {
			// The supplier only hands back the message that is already built; false keeps the
			// feedback from being broadcast to other operators.
			source.sendSuccess(() -> message, false);
		}

		@Override
		public void error(CommandSourceStack source, Component message) {
			source.sendFailure(message);
		}
	};

	/**
	 * Collected here and handed to the matching mod bus events in {@link #install}
	 */
	private static final List<KeyMapping> KEYS = new CopyOnWriteArrayList<>();
	/**
	 * Holds both new layers and wraps of vanilla layers, applied in the order the calls were made.
	 */
	private static final List<Consumer<RegisterGuiLayersEvent>> GUI_LAYERS = new CopyOnWriteArrayList<>();
	private static final List<Consumer<RegisterPayloadHandlersEvent>> PAYLOADS = new CopyOnWriteArrayList<>();
	/**
	 * Each entry registers one configuration task per connection being configured, once
	 * RegisterConfigurationTasksEvent fires for it.
	 */
	private static final List<Consumer<RegisterConfigurationTasksEvent>> CONFIGURATION_TASKS =
			new CopyOnWriteArrayList<>();
	private static final List<Consumer<AddClientReloadListenersEvent>> RELOADS = new CopyOnWriteArrayList<>();

	/**
	 * Must be given the mod bus before these events fire, since the lists are read only inside the
	 * listeners. Each listener replays every entry collected so far, in insertion order.
	 */
	static void install(IEventBus modBus) {
		modBus.addListener(RegisterKeyMappingsEvent.class, e -> KEYS.forEach(e::register));
		modBus.addListener(RegisterGuiLayersEvent.class, e -> GUI_LAYERS.forEach(c -> c.accept(e)));
		modBus.addListener(RegisterPayloadHandlersEvent.class, e -> PAYLOADS.forEach(c -> c.accept(e)));
		modBus.addListener(RegisterConfigurationTasksEvent.class, e -> CONFIGURATION_TASKS.forEach(c -> c.accept(e)));
		modBus.addListener(AddClientReloadListenersEvent.class, e -> RELOADS.forEach(c -> c.accept(e)));
		modBus.addListener(RegisterPictureInPictureRenderersEvent.class, e -> PIPS.forEach(c -> c.accept(e)));
	}

	@Override
	public void onTick(Consumer<Minecraft> listener) {
		// Post fires after the client tick has run; onStartTick below uses Pre to run before it.
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> listener.accept(Minecraft.getInstance()));
	}

	@Override
	public void onStartTick(Consumer<Minecraft> listener) {
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Pre.class, e -> listener.accept(Minecraft.getInstance()));
	}

	@Override
	public void onScreenKey(ClientHooks.ScreenKey listener) {
		NeoForge.EVENT_BUS.addListener(ScreenEvent.KeyPressed.Pre.class, e -> {
			// A true result cancels the event, so the screen does not handle that key itself.
			if (listener.keyPressed(e.getScreen(), e.getKeyEvent().key())) {
				e.setCanceled(true);
			}
		});
	}

	@Override
	public void afterScreen(ClientHooks.ScreenOverlay overlay) {
		// Runs after the screen has drawn, so the overlay is painted on top with the same mouse
		// position.
		NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Post.class,
				e -> overlay.draw(e.getScreen(), e.getGuiGraphics(), e.getMouseX(), e.getMouseY()));
	}

	@Override
	public void onJoin(Consumer<Minecraft> listener) {
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class,
				e -> listener.accept(Minecraft.getInstance()));
	}

	@Override
	public void onLeave(Consumer<Minecraft> listener) {
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
				e -> listener.accept(Minecraft.getInstance()));
	}

	@Override
	public void onChunkLoad(BiConsumer<ClientLevel, LevelChunk> listener) {
		NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, e -> {
			// The chunk load event also fires for server levels; these checks pass on only client
			// levels with full LevelChunk instances.
			if (e.getLevel() instanceof ClientLevel level && e.getChunk() instanceof LevelChunk chunk) {
				listener.accept(level, chunk);
			}
		});
	}

	@Override
	public void onBlockEntityUnload(BiConsumer<BlockEntity, ClientLevel> listener) {
		// No event is registered here; listeners are only stored and run when blockEntityUnloaded
		// is called.
		BLOCK_ENTITY_UNLOADS.add(listener);
	}

	/**
	 * Passes an unloaded client-side block entity to every registered listener
	 */
	public static void blockEntityUnloaded(BlockEntity blockEntity, ClientLevel level) {
		// The copy-on-write list lets listeners be added while a dispatch is looping, without
		// disturbing it.
		for (BiConsumer<BlockEntity, ClientLevel> l : BLOCK_ENTITY_UNLOADS) {
			l.accept(blockEntity, level);
		}
	}

	private static final List<BiConsumer<BlockEntity, ClientLevel>> BLOCK_ENTITY_UNLOADS = new CopyOnWriteArrayList<>();

	@Override
	public void onUseBlock(ClientHooks.UseBlock listener) {
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, e -> {
			// The interaction event fires on both sides; only the client-side one reaches the
			// listener.
			if (e.getLevel().isClientSide()) {
				listener.used(e.getEntity(), e.getLevel(), e.getHand(), e.getHitVec());
			}
		});
	}

	@Override
	public void onUseEntity(ClientHooks.UseEntity listener) {
		NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.EntityInteract.class, e -> {
			if (e.getLevel().isClientSide()) {
				listener.used(e.getEntity(), e.getLevel(), e.getHand(), e.getTarget());
			}
		});
	}

	@Override
	public void commands(CommandRegistrar registrar) {
		// Client commands get OUTPUT so they report through the command source's success and
		// failure messages.
		NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class,
				e -> registrar.register(e.getDispatcher(), e.getBuildContext(), OUTPUT));
	}

	@Override
	public void keyMapping(KeyMapping key) {
		// Held until RegisterKeyMappingsEvent, where install registers every queued key.
		KEYS.add(key);
	}

	@Override
	public void hudLayer(Identifier id, HudLayer layer) {
		// Drawn above every other layer.
		GUI_LAYERS.add(e -> e.registerAboveAll(id, layer::render));
	}

	@Override
	public void hudLayerUnderChat(Identifier id, HudLayer layer) {
		// Placed directly below chat, so chat draws over it.
		GUI_LAYERS.add(e -> e.registerBelow(VanillaGuiLayers.CHAT, id, layer::render));
	}

	/**
	 * Conditions and offsets per vanilla part; the first one for a part installs the wrap
	 */
	private static final Map<VanillaHud, List<BooleanSupplier>> HIDDEN = new EnumMap<>(VanillaHud.class);
	/**
	 * One list shared by every overlay message lift, unlike the per-part maps beside it.
	 */
	private static final List<IntUnaryOperator> LIFTS = new CopyOnWriteArrayList<>();
	private static final Map<VanillaHud, List<VanillaHud.Offset>> MOVES = new EnumMap<>(VanillaHud.class);

	@Override
	public void hideVanillaHud(VanillaHud part, BooleanSupplier when) {
		// EnumMap is not thread-safe, so lookups and puts happen under this lock. Later calls
		// append to the copy-on-write list the wraps already captured, so a new condition takes
		// effect without another wrap. The layer is skipped while any condition is true. INFO_BAR
		// maps to two ids and gets two wraps sharing one list.
		synchronized (HIDDEN) {
			List<BooleanSupplier> list = HIDDEN.get(part);
			if (list != null) {
				list.add(when);
				return;
			}
			List<BooleanSupplier> whens = new CopyOnWriteArrayList<>(List.of(when));
			HIDDEN.put(part, whens);
			for (Identifier id : ids(part)) {
				HudLayerWrap.hide(id, whens, GUI_LAYERS);
			}
		}
	}

	@Override
	public void moveVanillaHud(VanillaHud part, VanillaHud.Offset by) {
		// Captured by the shift lambdas below; it is assigned only on the first call for a part,
		// because every later call returns early.
		List<VanillaHud.Offset> bys;
		synchronized (MOVES) {
			List<VanillaHud.Offset> list = MOVES.get(part);
			if (list != null) {
				list.add(by);
				return;
			}
			bys = new CopyOnWriteArrayList<>(List.of(by));
			MOVES.put(part, bys);
		}
		// The wraps are queued outside the lock. Each frame the wrap passes the list and screen
		// size to VanillaHud.Offset.first, and a null or {0, 0} result draws the layer unmoved.
		for (Identifier id : ids(part)) {
			HudLayerWrap.shift(id, (w, h) -> VanillaHud.Offset.first(bys, w, h), GUI_LAYERS);
		}
	}

	@Override
	public void liftOverlayMessage(IntUnaryOperator lift) {
		synchronized (LIFTS) {
			// Only the first lift queues the wrap; later lifts join the list it reads each frame.
			boolean first = LIFTS.isEmpty();
			LIFTS.add(lift);
			if (!first) {
				return;
			}
		}
		HudLayerWrap.shift(VanillaGuiLayers.OVERLAY_MESSAGE, (w, h) -> {
			// The largest lift wins rather than a sum. Lifts of 10 and 24 for a given height give
			// by = 24, so the message is drawn 24 pixels higher. Starting at 0 drops negative
			// results; if every lift gives -5, by stays 0 and the layer renders unmoved.
			int by = 0;
			for (IntUnaryOperator l : LIFTS) {
				by = Math.max(by, l.applyAsInt(h));
			}
			return new int[] { 0, -by };
		}, GUI_LAYERS);
	}

	@Override
	public <T extends CustomPacketPayload> void clientboundPayload(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
		// Marked optional so the payload does not block connecting to a server that lacks the
		// channel; the handler gets only the payload and ignores the context.
		PAYLOADS.add(e -> e.registrar("1").optional()
				.playToClient(type, codec, (payload, context) -> handler.accept(payload)));
	}

	@Override
	public <T extends CustomPacketPayload> void configurationPayload(CustomPacketPayload.Type<T> type,
			StreamCodec<? super FriendlyByteBuf, T> codec,
			Function<MinecraftServer, T> send, Consumer<T> receive) {
		PAYLOADS.add(e -> e.registrar("1").optional()
				.configurationToClient(type, codec, (payload, context) -> receive.accept(payload)));
		// The task type is keyed by the payload id string, which gives each configuration payload
		// its own task.
		ConfigurationTask.Type task = new ConfigurationTask.Type(type.id().toString());
		CONFIGURATION_TASKS.add(e -> {
			// Taken from the event, so each configuration run checks and finishes against its own
			// connection.
			ServerConfigurationPacketListener listener = e.getListener();
			e.register(new ICustomConfigurationTask() {
				@Override
				public void run(Consumer<CustomPacketPayload> sender) {
					MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
					// only send when the client said it hears the channel
					T payload = server != null && listener.hasChannel(type) ? send.apply(server) : null;
					if (payload != null) {
						sender.accept(payload);
					}
					// Called even when nothing was sent, so configuration moves on instead of
					// waiting on this task.
					listener.finishCurrentTask(task);
				}

				@Override
				public ConfigurationTask.Type type() {
					return task;
				}
			});
		});
	}

	@Override
	public <T extends CustomPacketPayload> void payloadBothWays(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {
		// Incoming payloads on the server side are dropped by the empty handler; only the client
		// handler does anything.
		PAYLOADS.add(e -> e.registrar("1").optional()
				.playBidirectional(type, codec, (payload, context) -> handler.accept(payload),
						(payload, context) -> {}));
	}

	@Override
	public <T extends CustomPacketPayload> void foreignPayload(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler, Runnable opened) {
		payloadBothWays(type, codec, handler);
		// The channel's own id is its only sign, so it is announced once the server lists that
		// same channel.
		NeoForgeForeignChannels.add(type.id(), opened, Set.of(type.id()));
	}

	@Override
	public <T extends CustomPacketPayload> void quietPayload(CustomPacketPayload.Type<T> type,
			StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler, Runnable opened,
			Set<Identifier> signs) {
		payloadBothWays(type, codec, handler);
		// the channel is announced once the server lists any of the signs
		NeoForgeForeignChannels.add(type.id(), opened, signs);
	}

	@Override
	public boolean serverListens(Identifier channel) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// False when there is no connection as well as when the server has not listed the channel.
		return connection != null && connection.hasChannel(channel);
	}

	@Override
	public boolean sendToServer(CustomPacketPayload payload) {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// Sends only to a server that listed the channel; the return value tells the caller
		// whether anything was sent.
		if (connection != null && connection.hasChannel(payload.type())) {
			ClientPacketDistributor.sendToServer(payload);
			return true;
		}
		return false;
	}

	@Override
	public void onTagsLoaded(Runnable listener) {
		// Runs on every tag update event, with no check of which side loaded the tags.
		NeoForge.EVENT_BUS.addListener(TagsUpdatedEvent.class, e -> listener.run());
	}

	@Override
	public void onResourceReload(Identifier id, Runnable listener) {
		// The cast makes the lambda a ResourceManagerReloadListener, so the listener runs on each
		// resource reload and the manager is ignored.
		RELOADS.add(e -> e.addListener(id, (ResourceManagerReloadListener) manager -> listener.run()));
	}

	@Override
	public void configScreen(String modId, UnaryOperator<Screen> factory) {
		// Nothing is registered when no loaded mod has this id.
		ModList.get().getModContainerById(modId).ifPresent(c ->
				c.registerExtensionPoint(IConfigScreenFactory.class,
						(IConfigScreenFactory) (mod, parent) -> factory.apply(parent)));
	}

	/**
	 * The register method of the event differs between versions, so it is looked up by name
	 */
	@Override
	public <S extends PictureInPictureRenderState> void pictureInPicture(
			Class<S> stateClass,
			Supplier<? extends PictureInPictureRenderer<S>> factory,
			Function<Object, ? extends PictureInPictureRenderer<S>> on261) {
		// Queued until RegisterPictureInPictureRenderersEvent, where registerPip runs once per
		// entry.
		PIPS.add(e -> registerPip(e, stateClass, factory, on261));
	}

	private static final List<Consumer<RegisterPictureInPictureRenderersEvent>> PIPS = new CopyOnWriteArrayList<>();

	private static void registerPip(RegisterPictureInPictureRenderersEvent e, Class<?> stateClass,
			Supplier<?> factory,
			Function<Object, ?> on261) {
		try {
			// The Supplier overload is tried first; a missing method throws NoSuchMethodException,
			// which the first catch turns into the fallback.
			e.getClass().getMethod("register", Class.class, Supplier.class)
					.invoke(e, stateClass, factory);
		} catch (NoSuchMethodException ex) {
			// no Supplier overload: fall back to the Function one when a 26.1 factory is given
			if (on261 != null) {
				try {
					// The on261 factory is passed through a fresh Function lambda, so the argument
					// matches the Function parameter of this overload.
					e.getClass().getMethod("register", Class.class, Function.class)
							.invoke(e, stateClass, (Function<Object, Object>) on261::apply);
				} catch (ReflectiveOperationException e261) {
					TelraRioCommon.LOGGER.error(
							"Could not register the 26.1 picture-in-picture renderer for {}", stateClass.getName(), e261);
				}
				// Returns so the message below, meant for when there is no fallback factory, is
				// not logged as well.
				return;
			}
			TelraRioCommon.LOGGER.error(
					"Picture-in-picture renderers need Minecraft 26.2 or newer; {} left out", stateClass.getName());
		} catch (ReflectiveOperationException ex) {
			// Covers the other reflective failures, such as the Supplier overload throwing from
			// inside or not being accessible.
			TelraRioCommon.LOGGER.error(
					"Could not register the picture-in-picture renderer for {}", stateClass.getName(), ex);
		}
	}

	private static List<Identifier> ids(VanillaHud part) {
		// The switch has no default, so adding a VanillaHud constant fails to compile until it is
		// mapped here. INFO_BAR maps to both the background and the bar, so they hide and move
		// together.
		return switch (part) {
			case HOTBAR -> List.of(VanillaGuiLayers.HOTBAR);
			case HEALTH -> List.of(VanillaGuiLayers.PLAYER_HEALTH);
			case FOOD -> List.of(VanillaGuiLayers.FOOD_LEVEL);
			case AIR -> List.of(VanillaGuiLayers.AIR_LEVEL);
			case ARMOR -> List.of(VanillaGuiLayers.ARMOR_LEVEL);
			case MOUNT_HEALTH -> List.of(VanillaGuiLayers.VEHICLE_HEALTH);
			case EXPERIENCE_LEVEL -> List.of(VanillaGuiLayers.EXPERIENCE_LEVEL);
			case HELD_ITEM_NAME -> List.of(VanillaGuiLayers.SELECTED_ITEM_NAME);
			case INFO_BAR -> List.of(VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND, VanillaGuiLayers.CONTEXTUAL_INFO_BAR);
			case CROSSHAIR -> List.of(VanillaGuiLayers.CROSSHAIR);
			case EFFECTS -> List.of(VanillaGuiLayers.EFFECTS);
		};
	}
}
