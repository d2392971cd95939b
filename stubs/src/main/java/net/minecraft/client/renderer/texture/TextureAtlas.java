// Stand-in for the game's texture atlas: a sprite is the PNG under textures/<atlas path>/<sprite path>.png on the
// class path, sized from that file; an id with no file gives the 16x16 missing sprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    private final Identifier location;
    private final String folder;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier location, String folder) {
        this.location = location;
        this.folder = folder;
    }

    public Identifier location() { return location; }

    public synchronized TextureAtlasSprite getSprite(Identifier id) {
        return sprites.computeIfAbsent(id, k -> {
            Identifier file = Identifier.fromNamespaceAndPath(k.getNamespace(), "textures/" + folder + "/" + k.getPath() + ".png");
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(file); NativeImage img = NativeImage.read(in)) {
                return new TextureAtlasSprite(location, new SpriteContents(k, img.getWidth(), img.getHeight()));
            } catch (Exception e) {
                return new TextureAtlasSprite(location, new SpriteContents(MISSING, 16, 16));
            }
        });
    }
}
