// Stand-in for the game's GUI render state of a frame: the picture-in-picture elements submitted, and the first
// stratum drawn after a blur (Integer.MAX_VALUE while nothing was blurred).
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    public int firstStratumAfterBlur = Integer.MAX_VALUE;
    public final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void addPicturesInPictureState(PictureInPictureRenderState state) { picturesInPicture.add(state); }
}
