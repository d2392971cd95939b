/*
 * Calls the mixins' handler methods directly by reflection, without weaving them into the game
 * classes, and checks that they reach the listeners registered on ClientHooks. It also runs the
 * announcement filter on a set holding one hidden channel, and reads the mixin config resource to
 * check that each mixin is named.
 */
package com.telrario.common.hooks.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.hooks.ClientHooks;
import com.telrario.common.hooks.neoforge.NeoForgeHooks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.CommonPlayerSpawnInfo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.junit.jupiter.api.Test;

/** TR-F4, TR-F5, TR-F6: the new hooks mixins call the event lists, and the mixin config names them. */
class GameEventMixinsTest {
    /**
     * The instances are anonymous subclasses, so the handler is looked up on the superclass, the
     * mixin itself. The first method with the name is invoked whatever its parameters, and an
     * unknown name throws NoSuchMethodException.
     */
    static Object call(Object mixin, String name, Object... args) throws Exception {
        for (Method m : mixin.getClass().getSuperclass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(mixin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void TR_J55_arrivalChatAndCommandHooksFire() throws Exception {
        List<ClientHooks.LevelArrival> arrivals = new ArrayList<>();
        List<String> sent = new ArrayList<>();
        ClientHooks.onLevelArrival(arrivals::add);
        ClientHooks.onSendCommand(sent::add);
        ClientHooks.onChatMessage((m, source) -> source == ClientHooks.ChatSource.SERVER ? Component.literal("[seen] " + m.getString()) : null);

        // An empty anonymous subclass makes the abstract mixin instantiable.
        var listener = new ClientPacketListenerMixin() {};
        var nether = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
        // The trailing null fills the CallbackInfo parameter, which these handlers never touch.
        call(listener, "telrario_hooks$onLogin", new ClientboundLoginPacket(1, false, new CommonPlayerSpawnInfo(nether, 42L, false, 32)), null);
        call(listener, "telrario_hooks$onCommand", "gamemode creative", null);
        // The filter replaces only server lines and returns null for other sources, so "hi" comes
        // back as "[seen] hi".
        Object shown = call(new ChatListenerMixin() {}, "telrario_hooks$serverLine", Component.literal("hi"));

        // A login arrival carries the dimension as its id string and true in its last field.
        assertEquals(new ClientHooks.LevelArrival("minecraft:the_nether", 42L, false, 32, true), arrivals.getFirst());
        assertEquals(List.of("gamemode creative"), sent);
        assertEquals("[seen] hi", ((Component) shown).getString());
    }

    @Test
    void hiddenChannelsLeaveTheLoaderAnnouncement() throws Exception {
        Identifier quiet = Identifier.fromNamespaceAndPath("test", "quiet");
        Identifier open = Identifier.fromNamespaceAndPath("test", "open");
        // Registering a quiet payload with a sign set makes its channel hidden, while the sign
        // channel open stays announced.
        new NeoForgeHooks().quietPayload(new CustomPacketPayload.Type<>(quiet), null, p -> {}, null, Set.of(open));
        Method m = RegisterAnnouncementMixin.class.getDeclaredMethod("telrario_hooks$withoutHidden", Set.class);
        m.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<Identifier> shown = (Set<Identifier>) m.invoke(null, Set.of(quiet, open));
        assertEquals(Set.of(open), shown);
        assertFalse(shown.contains(quiet));
    }

    @Test
    void mixinConfigNamesTheEventMixins() throws Exception {
        String config = new String(getClass().getResourceAsStream("/telrario_hooks.mixins.json").readAllBytes());
        // A plain substring check on the quoted class name; the JSON is not parsed.
        for (String m : List.of("ClientPacketListenerMixin", "ChatListenerMixin", "BlockEntityRemoveMixin", "RegisterAnnouncementMixin"))
            assertTrue(config.contains("\"" + m + "\""), m);
    }
}
