/*
 * Checks the editor HUD mask by drawing the game's action-bar layer through a graphics extractor
 * whose pose stack records every vertical translate. With the editor closed, the layer draws with
 * no move. With it open, there is exactly one upward move, equal to EditorHudMask.overlayLift for
 * a 360-high screen.
 */
package com.brivezo.client.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The editor's HUD, as the start's HUD layers draw it. */
class EditLateJobsTest {
    @BeforeAll
    static void start() throws Exception {
        BuildprintStartTest.started();
    }

    /** How far the game's action-bar layer is moved down (negative: up) when drawn. */
    static List<Float> actionBarMoves() {
        List<Float> moves = new ArrayList<>();
        // Stack depth 16. Each translate's y is kept before it is applied, so the list reads in
        // call order.
        Matrix3x2fStack pose = new Matrix3x2fStack(16) {
            @Override
            public Matrix3x2f translate(float x, float y) {
                moves.add(y);
                return super.translate(x, y);
            }
        };
        // A 640×360 extractor whose pose() hands back the recording stack.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360) {
            @Override
            public Matrix3x2fStack pose() {
                return pose;
            }
        };
        // Renders the registered overlay-message layer as the HUD does, with DeltaTracker.ONE.
        RegisterGuiLayersEvent.LAYERS.get(VanillaGuiLayers.OVERLAY_MESSAGE).render(g, DeltaTracker.ONE);
        return moves;
    }

    @Test
    void BB_J65_editorHidesTheSurvivalHudAndLiftsTheActionBar() {
        Minecraft mc = Minecraft.getInstance();
        assertTrue(!EditorHudMask.hidesSurvivalHud());
        assertEquals(List.of(), actionBarMoves());
        assertTrue(EditorController.open(mc));
        try {
            assertTrue(EditorHudMask.hidesSurvivalHud());
            List<Float> moves = actionBarMoves();
            assertTrue(moves.size() == 1 && moves.get(0) < 0, moves.toString());
            // The single move matches overlayLift(360), the height given to the extractor.
            assertEquals(EditorHudMask.overlayLift(360), moves.get(0), 0f);
        } finally {
            EditorController.close(mc);
        }
        // Once the editor is closed, the lift is 0 again.
        assertEquals(0, EditorHudMask.overlayLift(360));
    }
}
