package com.telrario.common.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.TelraRioCommon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.debug.DebugEntryCategory;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Registry;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;

/**
 * Calls into the game whose names or shapes differ between Minecraft versions, kept in one place.
 */
public final class VanillaCalls {

    private VanillaCalls() {}

    /**
     * Whether the graphics context carries the mouse position and partial ticks itself, so that the
     * draw methods take only the graphics instead of graphics, mouse and delta.
     */
    public static final boolean GRAPHICS_CARRY_MOUSE;
    private static final MethodHandle MOUSE_X;
    private static final MethodHandle MOUSE_Y;
    private static final MethodHandle PARTIAL_TICKS;
    private static final MethodHandle WITHOUT_MOUSE;
    static {
        MethodHandles.Lookup l = MethodHandles.publicLookup();
        MethodHandle mx = null, my = null, pt = null, wm = null;
        try {
            mx = l.findVirtual(GuiGraphicsExtractor.class, "mouseX", MethodType.methodType(int.class));
            my = l.findVirtual(GuiGraphicsExtractor.class, "mouseY", MethodType.methodType(int.class));
            pt = l.findVirtual(GuiGraphicsExtractor.class, "partialTicks", MethodType.methodType(float.class));
            wm = l.findVirtual(GuiGraphicsExtractor.class, "extractWithoutMouse", MethodType.methodType(void.class, Runnable.class));
        } catch (ReflectiveOperationException e) {
            // Any one lookup failing clears mx. The new shape is then used only when all four
            // handles were found, so WITHOUT_MOUSE is never null while GRAPHICS_CARRY_MOUSE is
            // true.
            mx = null;
        }
        GRAPHICS_CARRY_MOUSE = mx != null;
        MOUSE_X = mx;
        MOUSE_Y = my;
        PARTIAL_TICKS = pt;
        WITHOUT_MOUSE = wm;
    }

    private static final MethodType OLD_DRAW =
            MethodType.methodType(void.class, GuiGraphicsExtractor.class, int.class, int.class, float.class);
    private static final MethodType NEW_DRAW = MethodType.methodType(void.class, GuiGraphicsExtractor.class);
    /**
     * Every draw handle is looked up with this type, so it decides which argument list callDraw
     * must pass.
     */
    private static MethodType drawShape() {
        return GRAPHICS_CARRY_MOUSE ? NEW_DRAW : OLD_DRAW;
    }

    /**
     * Only for the shape where the graphics carry the mouse; otherwise MOUSE_X is null and this
     * throws NullPointerException. The same holds for mouseY and partialTicks.
     */
    public static int mouseX(GuiGraphicsExtractor g) {
        try {
            return (int) MOUSE_X.invokeExact(g);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    public static int mouseY(GuiGraphicsExtractor g) {
        try {
            return (int) MOUSE_Y.invokeExact(g);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static float partialTicks(GuiGraphicsExtractor g) {
        try {
            return (float) PARTIAL_TICKS.invokeExact(g);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Grab the direct (non-overriding) handle to one of the super's draw methods.
     * invokespecial resolves at link, so the lookup must live in the class whose super(s) are wanted.
     */
    public static MethodHandle superDraw(MethodHandles.Lookup lookup, Class<?> owner, String name) {
        try {
            // The special caller is the lookup's own class, so the lookup needs private access
            // there and the receiver is narrowed to that class.
            return lookup.findSpecial(owner, name, drawShape(), lookup.lookupClass());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no " + owner.getSimpleName() + "." + name + " in this Minecraft", e);
        }
    }

    /**
     * invoke, not invokeExact, adapts the Object receiver to the handle's owner type. In the new
     * shape the mouse and delta arguments are dropped because the graphics already carry them.
     */
    public static void callDraw(MethodHandle draw, Object self, GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        try {
            if (GRAPHICS_CARRY_MOUSE) draw.invoke(self, g);
            else draw.invoke(self, g, mouseX, mouseY, delta);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * These call drawShape(), so they must stay below the static block that sets
     * GRAPHICS_CARRY_MOUSE. A missing method fails this class's initialisation, not a later draw.
     */
    private static final MethodHandle RENDERABLE_DRAW = virtualDraw(Renderable.class, "extractRenderState");
    private static final MethodHandle SCREEN_DRAW = virtualDraw(Screen.class, "extractRenderState");
    private static final MethodHandle SCREEN_BACKGROUND = virtualDraw(Screen.class, "extractBackground");

    private static MethodHandle virtualDraw(Class<?> owner, String name) {
        try {
            return MethodHandles.publicLookup().findVirtual(owner, name, drawShape());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no " + owner.getSimpleName() + "." + name + " in this Minecraft", e);
        }
    }

    /**
     * Draws through the given handle; when the graphics carry the mouse and the given position is
     * negative, the drawing runs with the mouse hidden from the graphics.
     */
    private static void drawHere(MethodHandle draw, Object self, GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // A negative coordinate means no mouse. In the old shape it is passed to the draw method
        // unchanged.
        if (GRAPHICS_CARRY_MOUSE && (mouseX < 0 || mouseY < 0) && WITHOUT_MOUSE != null) {
            try {
                WITHOUT_MOUSE.invoke(g, (Runnable) () -> callDraw(draw, self, g, mouseX, mouseY, delta));
            } catch (Throwable t) {
                throw rethrow(t);
            }
        } else {
            callDraw(draw, self, g, mouseX, mouseY, delta);
        }
    }

    /** Draws a renderable with the draw shape this Minecraft uses. */
    public static void render(Renderable r, Gfx ctx, int mouseX, int mouseY, float delta) {
        drawHere(RENDERABLE_DRAW, r, ExtractorGfx.unwrap(ctx), mouseX, mouseY, delta);
    }

    public static void renderScreen(Screen s, Gfx ctx, int mouseX, int mouseY, float delta) {
        drawHere(SCREEN_DRAW, s, ExtractorGfx.unwrap(ctx), mouseX, mouseY, delta);
    }

    /** Draws the screen's background. */
    public static void renderScreenBackground(Screen s, Gfx ctx, int mouseX, int mouseY, float delta) {
        drawHere(SCREEN_BACKGROUND, s, ExtractorGfx.unwrap(ctx), mouseX, mouseY, delta);
    }

    private static final MethodHandle IS_VISIBLE;
    private static final MethodHandle SET_VISIBLE;
    static {
        MethodHandle get;
        MethodHandle set;
        try {
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            get = l.findVirtual(AbstractWidget.class, "isVisible", MethodType.methodType(boolean.class));
            set = l.findVirtual(AbstractWidget.class, "setVisible", MethodType.methodType(void.class, boolean.class));
        } catch (ReflectiveOperationException e) {
            // Older lines kept a public "visible" boolean instead.
            try {
                MethodHandles.Lookup l = MethodHandles.publicLookup();
                get = l.findGetter(AbstractWidget.class, "visible", boolean.class);
                set = l.findSetter(AbstractWidget.class, "visible", boolean.class);
            } catch (ReflectiveOperationException e2) {
                throw new IllegalStateException("no way to a widget's visibility in this Minecraft", e2);
            }
        }
        // The method handles and the field handles share the types (AbstractWidget)boolean and
        // (AbstractWidget,boolean)void, so the invokeExact calls below match either one.
        IS_VISIBLE = get;
        SET_VISIBLE = set;
    }

    public static boolean visible(AbstractWidget w) {
        try {
            return (boolean) IS_VISIBLE.invokeExact(w);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void setVisible(AbstractWidget w, boolean visible) {
        try {
            SET_VISIBLE.invokeExact(w, visible);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Unchecked exceptions come back as they are, so callers can write throw rethrow(t). Errors
     * are thrown from here, and checked exceptions come back wrapped in IllegalStateException.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) return r;
        if (t instanceof Error e) throw e;
        return new IllegalStateException(t);
    }

    /** Unwraps the input wrapper before handing it to the game. */
    public static boolean mouseClicked(GuiEventListener l, Click click, boolean doubleClick) {
        return l.mouseClicked(ExtractorInput.unwrap(click), doubleClick);
    }

    public static InputConstants.Key key(KeyPress press) {
        return InputConstants.getKey(ExtractorInput.unwrap(press));
    }


    /** Draws the game's tooltip background. */
    public static void tooltipBackground(Gfx ctx, int x, int y, int w, int h) {
        TooltipRenderUtil.extractTooltipBackground(ExtractorGfx.unwrap(ctx), x, y, w, h, null);
    }

    public static void menuBackgroundTexture(Gfx ctx, Identifier texture, int x, int y, int w, int h) {
        Screen.extractMenuBackgroundTexture(ExtractorGfx.unwrap(ctx), texture, x, y, 0f, 0f, w, h);
    }

    private static Field renderState;
    private static Field firstAfterBlur;
    private static boolean unreadable;

    /**
     * Whether anything was blurred so far this frame, read by reflection from the private render state.
     * The fields are resolved once, on the first call. If they can't be read, this returns false from
     * then on and leaves blur to the game's own check.
     */
    public static boolean blurredThisFrame(Gfx ctx) {
        // Once a lookup or read has failed, the reflection is never tried again.
        if (unreadable) return false;
        GuiGraphicsExtractor g = ExtractorGfx.unwrap(ctx);
        try {
            // renderState is set before firstAfterBlur. If the second field lookup fails,
            // unreadable keeps later calls from reaching the half-filled cache.
            if (renderState == null) {
                renderState = GuiGraphicsExtractor.class.getDeclaredField("guiRenderState");
                renderState.setAccessible(true);
                Object state = renderState.get(g);
                firstAfterBlur = state.getClass().getDeclaredField("firstStratumAfterBlur");
                firstAfterBlur.setAccessible(true);
            }
            // The field still holding Integer.MAX_VALUE is read as nothing blurred yet this frame.
            return firstAfterBlur.getInt(renderState.get(g)) != Integer.MAX_VALUE;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A null render state also lands here, as NullPointerException, and marks the state
            // unreadable.
            unreadable = true;
            TelraRioCommon.LOGGER.debug(
                    "TelraRio: can't read the frame's blur state; relying on the game's check", e);
            return false;
        }
    }

    /** The time a chat line was added, or Integer.MIN_VALUE for anything that isn't a chat line. */
    public static int chatLineAddedTime(Object o) {
        // No added time can be lower than Integer.MIN_VALUE, so anything that isn't a chat line
        // compares as older than every line.
        return o instanceof GuiMessage.Line line ? line.addedTime() : Integer.MIN_VALUE;
    }

    public static boolean debugOverlayVisible(Minecraft mc) {
        return mc.debugEntries.isOverlayVisible();
    }

    /** Counts the enabled debug entries that show text on screen; entries that can't be looked up are skipped. */
    public static int pinnedDebugText(Minecraft mc) {
        int n = 0;
        // The ids are taken as Object because debugEntry accepts either an Identifier or a
        // ResourceKey.
        for (Object id : mc.debugEntries.getCurrentlyEnabled()) {
            DebugScreenEntry e = debugEntry(id);
            // Only entries in the SCREEN_TEXT category are counted. An entry that resolves to null
            // is skipped.
            if (e != null && DebugEntryCategory.SCREEN_TEXT.equals(e.category())) n++;
        }
        return n;
    }

    private static final MethodHandle DEBUG_ENTRY_BY_ID;
    private static final Registry<?> DEBUG_ENTRIES;
    static {
        // When neither lookup works, both handles stay null, debugEntry always returns null, and
        // pinnedDebugText returns 0.
        MethodHandle byId = null;
        Registry<?> registry = null;
        try {
            byId = MethodHandles.publicLookup().findStatic(DebugScreenEntries.class, "getEntry",
                    MethodType.methodType(DebugScreenEntry.class, Identifier.class));
        } catch (ReflectiveOperationException e) {
            // Fall back to the client registry of debug entries.
            try {
                registry = (Registry<?>) Class.forName("net.minecraft.client.core.registries.BuiltInClientRegistries")
                        .getField("DEBUG_SCREEN_ENTRY").get(null);
            } catch (ReflectiveOperationException e2) {
                TelraRioCommon.LOGGER.debug("TelraRio: can't look up F3's options in this Minecraft", e2);
            }
        }
        DEBUG_ENTRY_BY_ID = byId;
        DEBUG_ENTRIES = registry;
    }

    /**
     * Any failure, including a throwing getEntry, yields null.
     */
    private static DebugScreenEntry debugEntry(Object id) {
        try {
            if (id instanceof Identifier ident && DEBUG_ENTRY_BY_ID != null)
                return (DebugScreenEntry) DEBUG_ENTRY_BY_ID.invoke(ident);
            if (id instanceof ResourceKey key && DEBUG_ENTRIES != null)
                return (DebugScreenEntry) DEBUG_ENTRIES.getValue(key);
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** A sprite from the GUI atlas, by name. */
    public static TextureAtlasSprite guiSprite(Identifier id) {
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.GUI).getSprite(id);
    }

    /** Whether the item components are bound yet. */
    public static boolean itemsReady() {
        return Items.STONE.builtInRegistryHolder().areComponentsBound();
    }

    /** One pixel of the image, as the game's NativeImage reads it. */
    public static int pixel(NativeImage img, int x, int y) {
        return img.getPixel(x, y);
    }

    public static void setPixel(NativeImage img, int x, int y, int argb) {
        img.setPixel(x, y, argb);
    }

    /** Plays the game's button click sound. */
    public static void clickSound() {
        AbstractWidget.playButtonClickSound(Minecraft.getInstance().getSoundManager());
    }

    /**
     * The name the runtime looks a method up under. Nothing is remapped, so this is the name itself.
     */
    public static String runtimeName(Class<?> owner, String name) {
        return name;
    }
}
