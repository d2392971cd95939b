// Stand-in for the abstract texture (AbstractTexture) under intermediary names: holds a GPU texture and its view.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 implements AutoCloseable {
    protected GpuTexture field_56974;
    protected GpuTextureView field_60597;

    /** Frees the GPU texture and its view. */
    @Override
    public void close() {
        if (field_60597 != null) {
            field_60597.close();
            field_60597 = null;
        }
        if (field_56974 != null) {
            field_56974.close();
            field_56974 = null;
        }
    }
    public class_12137 field_63613;


}
