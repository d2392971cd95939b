// Stand-in for the game class net.minecraft.class_320 (the signed-in user) under intermediary names: name, UUID and token.
package net.minecraft;

public record class_320(String method_1676, java.util.UUID method_44717, String accessToken,
                        java.util.Optional<Object> xuid, java.util.Optional<Object> clientId) {
}
