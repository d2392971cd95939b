/*
 * Reads where JourneyMap's minimap and its labels sit on screen, through reflection, and returns
 * that as a rectangle in GUI-scale pixels. On its first call, live() resolves every handle through
 * find(). Each call then reads the UI singleton, checks that the minimap is enabled, divides the
 * display variables' texture coordinates by the scale factor, widens the box for labels and clamps
 * it to the screen. Any Throwable sets failed for good, so later calls return null at once.
 */
package com.telrario.common.ui.hud;

import com.telrario.common.TelraRioCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Where JourneyMap's minimap (with its labels) is drawn, read reflectively
 * from JourneyMap's own classes.
 *
 * Any failure disables the lookup for the rest of the session; live() then
 * answers null.
 */
final class JourneyMapMinimap {
    private JourneyMapMinimap() {}

    /**
     * Set only in live()'s catch and never cleared; it is shared static state across every call.
     */
    private static boolean failed;

    private static Field instance;          //UIManager.INSTANCE
    private static Field labelY;            //LabelVars.y
    private static Field labelFontScale;    //LabelVars.fontScale
    private static Method getMinimap;       //UIManager.getMinimap()
    private static Method enabled;          //UIManager.isMiniMapEnabled()
    private static Method displayVars;      //MiniMap.getDisplayVars()
    private static Method scaleFactor;      //JmUI.calculateScaleFactor() (static)
    private static Method textureX;         //DisplayVars.getTextureX() (Float)
    private static Method textureY;
    private static Method width;
    private static Method height;
    private static Method labels;           //DisplayVars.getLabels()
    private static Method tupleFirst;       //Tuple2.a()

    /** True after any read failure this session: the caller stops asking. */
    static boolean failed() { return failed; }

    static HudPanel.Rect live(int sw, int sh) {
        if (failed) return null;
        try {
            // find() assigns instance first, so a null instance means find() has not run yet; if
            // find() throws partway, failed is set and the partly filled handles are never read
            // again.
            if (instance == null) find();
            Object ui = instance.get(null);
            if (ui == null || !(boolean) enabled.invoke(ui)) return null;
            Object map = getMinimap.invoke(ui);
            if (map == null) return null;
            Object dv = displayVars.invoke(map);
            if (dv == null) return null;
            // Dividing texture pixels by f gives GUI-scale coordinates, e.g. textureX 640 with f 2
            // gives left 320; the !(f > 0) test rejects zero, negatives and NaN before any
            // division.
            double f = (double) scaleFactor.invoke(null);
            if (!(f > 0)) return null;
            double left = ((float) textureX.invoke(dv)) / f;
            double top = ((float) textureY.invoke(dv)) / f;
            double right = left + ((float) width.invoke(dv)) / f;
            double bottom = top + ((float) height.invoke(dv)) / f;
            //Widen the box to take in the minimap's labels.
            Object list = labels.invoke(dv);
            if (list instanceof List<?> ls) {
                for (Object pair : ls) {
                    Object label = tupleFirst.invoke(pair);
                    if (label == null) continue;
                    double ly = labelY.getDouble(label) / f;
                    // Each label is taken to reach one line above and below its y; the line is 11
                    // times the font scale, floored at 0.5, so fontScale 0.3 gives 5.5 and 2.0
                    // gives 22.
                    double line = 11.0 * Math.max(0.5, labelFontScale.getDouble(label));
                    top = Math.min(top, ly - line);
                    bottom = Math.max(bottom, ly + line);
                }
            }
            //Clamped to the screen.
            int x = (int) Math.floor(Math.max(0, left));
            int y = (int) Math.floor(Math.max(0, top));
            // Left and top clamp to 0, right and bottom to sw and sh; e.g. left 10.4 and right
            // 50.2 give x 10 and w 41, and a box wholly off screen yields w or h of 0 or less,
            // hence null.
            int w = (int) Math.ceil(Math.min(sw, right)) - x;
            int h = (int) Math.ceil(Math.min(sh, bottom)) - y;
            return w > 0 && h > 0 ? new HudPanel.Rect(x, y, w, h) : null;
        } catch (Throwable t) {
            failed = true;
            TelraRioCommon.LOGGER.warn(
                    "TelraRio HUD: couldn't read where JourneyMap's minimap is; using its default corner", t);
            return null;
        }
    }

    private static void find() throws ReflectiveOperationException {
        ClassLoader cl = JourneyMapMinimap.class.getClassLoader();
        // Passing false to Class.forName loads the class without running its static initializers.
        Class<?> uiManager = Class.forName("journeymap.client.ui.UIManager", false, cl);
        instance = uiManager.getField("INSTANCE");
        getMinimap = uiManager.getMethod("getMinimap");
        enabled = uiManager.getMethod("isMiniMapEnabled");
        displayVars = Class.forName("journeymap.client.ui.minimap.MiniMap", false, cl).getMethod("getDisplayVars");
        scaleFactor = Class.forName("journeymap.client.ui.component.screens.JmUI", false, cl).getMethod("calculateScaleFactor");
        Class<?> dv = Class.forName("journeymap.client.ui.minimap.DisplayVars", false, cl);
        textureX = dv.getMethod("getTextureX");
        textureY = dv.getMethod("getTextureY");
        width = dv.getMethod("getMinimapWidth");
        height = dv.getMethod("getMinimapHeight");
        labels = dv.getMethod("getLabels");
        tupleFirst = Class.forName("journeymap.api.v2.common.tuple.Tuple2", false, cl).getMethod("a");
        Class<?> lv = Class.forName("journeymap.client.ui.minimap.LabelVars", false, cl);
        //Read as fields, not through getters.
        labelY = lv.getDeclaredField("y");
        labelFontScale = lv.getDeclaredField("fontScale");
        labelY.setAccessible(true);
        labelFontScale.setAccessible(true);
    }
}
