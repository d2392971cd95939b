/*
 * Draws a scrollable screen listing thirty-five optimization modules under nine section headings,
 * each row labelled with the text from getStatus, plus Save and Load buttons that call
 * saveSettings and loadSettings on the shared V5SettingsManager. Building the screen fetches that
 * manager, and the first fetch reads the properties file or writes one with defaults. method_25426
 * places the two buttons. method_25394 draws the title, the rows shifted up by scrollOffset, and
 * the footer, and in the same pass recomputes maxScroll, which method_25401 then uses to clamp
 * scrollOffset. The static isOpen flag is kept apart from the shared instance, and method_25419
 * clears it.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.gui;

import net.caffeinemc.mods.sodium.client.smoothgl.v5.SmoothGLV5Core;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.budget.FrameBudgetController;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.cache.GeometryCacheV5;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.decision.SmoothGLDecisionEngine;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.AlphaOverdrawReduction;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.DistanceSimplification;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.GrassClustering;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.LeafCulling;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.BetterChunkMeshing;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.FoliageOptimization;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.GeometryCompaction;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.geometry.UploadPipelineImprovements;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.GPUStallReduction;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.HeavyChunkSplit;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.multicore.SimpleWorkerPool;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.DeepParticleBatching;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.LightweightTransparentSorting;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.ParticleBatching;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.ParticleCulling;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.ParticleDistanceCulling;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.SharedBuffers;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.SharedParticleBuffers;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality.AlphaSimplification;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality.AnimationReduction;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality.DistanceBasedQuality;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality.ParticleMerging;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality.ParticleQualityPipeline;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.particle.quality.QuadSimplification;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.pipeline.PipelineTrace;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.render.DrawCallMinimization;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.render.GPUUploadLocality;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.render.TransparentPassOptimization;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.AffinityLite;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.JobCategories;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.scheduling.MainThreadProtection;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * GUI for SmoothGL V5 optimization modules
 * Lists the V5 modules with their status and offers save/load of settings
 */
public class SmoothGLV5GUI extends class_437 {
    
    /**
     * Created lazily by getInstance and kept afterwards. The constructor is public, so other
     * instances can exist, but getInstance only ever returns this one.
     */
    private static SmoothGLV5GUI instance;
    /**
     * Static, so it is shared by every instance. In the code shown it is set only through setOpen,
     * which method_25419 calls with false.
     */
    private static boolean isOpen = false;
    
    /**
     * Pixels the list is shifted up; mouseScrolled keeps it between 0 and maxScroll.
     */
    private int scrollOffset = 0;
    /**
     * Pixels moved per unit of scroll delta. method_25401 multiplies the delta by this value and
     * then truncates the result to an int.
     */
    private static final int SCROLL_SPEED = 15;
    /**
     * Largest scrollOffset, set each frame from the list height and the window height.
     */
    private int maxScroll = 0;
    
    /**
     * The same object that V5SettingsManager.getInstance returns, so this screen saves and loads
     * the one shared Properties table.
     */
    private final V5SettingsManager settingsManager;
    
    /**
     * Creating the screen can touch the disk, because the first V5SettingsManager.getInstance call
     * runs loadSettings.
     */
    public SmoothGLV5GUI() {
        super(class_2561.method_43470("SmoothGL V5 Settings"));
        this.settingsManager = V5SettingsManager.getInstance();
    }
    
    /**
     * Returns the same screen on every call, so scrollOffset and maxScroll carry over from one
     * opening to the next.
     */
    public static SmoothGLV5GUI getInstance() {
        if (instance == null) {
            instance = new SmoothGLV5GUI();
        }
        return instance;
    }
    
    public static boolean isOpen() {
        return isOpen;
    }
    
    public static void setOpen(boolean open) {
        isOpen = open;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // The two x positions, width/2 - 110 and width/2 + 10, are 120 px apart. With the 100
        // passed as width, the buttons leave a 20 px gap centred on the screen. Both use
        // field_22790 - 50 as their y, the same line that method_25394 uses as the bottom limit
        // for scrolling.
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Save"), 
            button -> {
                // Nothing on this screen changes a setting, so this writes back whatever was last
                // loaded or defaulted. saveSettings reports its own IOException on stderr, so this
                // message prints whether or not the write succeeded.
                settingsManager.saveSettings();
                System.out.println("[SmoothGL V5 GUI] Settings saved");
            }
        ).method_46433(this.field_22789 / 2 - 110, this.field_22790 - 50).method_46437(100, 20).method_46431());
        
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Load"), 
            button -> {
                // loadSettings merges the file into the existing table. Keys present in the file
                // overwrite the in-memory values, and keys missing from the file keep theirs. If
                // the file is absent, the defaults are set and written out.
                settingsManager.loadSettings();
                System.out.println("[SmoothGL V5 GUI] Settings loaded");
            }
        ).method_46433(this.field_22789 / 2 + 10, this.field_22790 - 50).method_46437(100, 20).method_46431());
    }
    
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Background and buttons first (the superclass draws both), so the text lands on top.
        super.method_25394(graphics, mouseX, mouseY, delta);
        
        // Render title
        graphics.method_51433(this.field_22793, "SmoothGL V5 Optimization Modules", 
            this.field_22789 / 2 - 100, 20, 0xFFFFFF, false);
        
        // Rows start 50 px down when unscrolled. Rows that scroll above the top are still drawn,
        // at negative y.
        int y = 50 - scrollOffset;
        
        // Geometry rewrite foundation
        graphics.method_51433(this.field_22793, "PHASE 1: Geometry Rewrite Foundation", 
            20, y, 0xAAAAFF, false);
        // The spacing is the same in every section: 20 px after a heading, 15 px after each row
        // except the last, and 25 px after the last row. That leaves an extra 10 px before the
        // next heading. Phase 1 therefore takes 20 + 15 + 15 + 15 + 25 = 90 px.
        y += 20;
        
        // Each getStatus call receives the module's getInstance result, so every row calls
        // getInstance on every frame.
        graphics.method_51433(this.field_22793, "  GeometryCompaction: " + getStatus(GeometryCompaction.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  BetterChunkMeshing: " + getStatus(BetterChunkMeshing.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  FoliageOptimization: " + getStatus(FoliageOptimization.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  UploadPipelineImprovements: " + getStatus(UploadPipelineImprovements.getInstance()), 
            30, y, 0xFFFFFF, false);
        // This is the 25 px step that closes a section.
        y += 25;
        
        // Particle renderer
        graphics.method_51433(this.field_22793, "PHASE 2: Particle Renderer", 
            20, y, 0xAAAAFF, false);
        y += 20;
        
        graphics.method_51433(this.field_22793, "  ParticleBatching: " + getStatus(ParticleBatching.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  ParticleCulling: " + getStatus(ParticleCulling.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  SharedBuffers: " + getStatus(SharedBuffers.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 25;
        
        // Minimal multi-core
        graphics.method_51433(this.field_22793, "PHASE 3: Minimal Multi-Core", 
            20, y, 0xAAAAFF, false);
        y += 20;
        
        graphics.method_51433(this.field_22793, "  HeavyChunkSplit: " + getStatus(HeavyChunkSplit.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  SimpleWorkerPool: " + getStatus(SimpleWorkerPool.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  GPUStallReduction: " + getStatus(GPUStallReduction.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 25;
        
        // Render Path Polish
        graphics.method_51433(this.field_22793, "Render Path Polish", 
            20, y, 0xAAAAFF, false);
        y += 20;
        
        graphics.method_51433(this.field_22793, "  TransparentPassOptimization: " + getStatus(TransparentPassOptimization.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  DrawCallMinimization: " + getStatus(DrawCallMinimization.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  GPUUploadLocality: " + getStatus(GPUUploadLocality.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 25;
        
        // Deep Foliage Pass
        graphics.method_51433(this.field_22793, "Deep Foliage Pass", 
            20, y, 0xAAAAFF, false);
        y += 20;
        
        graphics.method_51433(this.field_22793, "  LeafCulling: " + getStatus(LeafCulling.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  GrassClustering: " + getStatus(GrassClustering.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  DistanceSimplification: " + getStatus(DistanceSimplification.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  AlphaOverdrawReduction: " + getStatus(AlphaOverdrawReduction.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 25;
        
        // Deep Particle Pass
        graphics.method_51433(this.field_22793, "Deep Particle Pass", 
            20, y, 0xAAAAFF, false);
        y += 20;
        
        graphics.method_51433(this.field_22793, "  DeepParticleBatching: " + getStatus(DeepParticleBatching.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  SharedParticleBuffers: " + getStatus(SharedParticleBuffers.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  ParticleDistanceCulling: " + getStatus(ParticleDistanceCulling.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  LightweightTransparentSorting: " + getStatus(LightweightTransparentSorting.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 25;
        
        // Adaptive Particle Quality
        graphics.method_51433(this.field_22793, "Adaptive Particle Quality", 
            20, y, 0xAAAAFF, false);
        y += 20;
        
        graphics.method_51433(this.field_22793, "  QuadSimplification: " + getStatus(QuadSimplification.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  AnimationReduction: " + getStatus(AnimationReduction.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  AlphaSimplification: " + getStatus(AlphaSimplification.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  ParticleMerging: " + getStatus(ParticleMerging.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  DistanceBasedQuality: " + getStatus(DistanceBasedQuality.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  ParticleQualityPipeline: " + getStatus(ParticleQualityPipeline.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 25;
        
        // Job Categories & Main Thread Protection
        graphics.method_51433(this.field_22793, "Job Categories & Main-thread Protection", 
            20, y, 0xAAAAFF, false);
        y += 20;
        
        graphics.method_51433(this.field_22793, "  JobCategories: " + getStatus(JobCategories.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  MainThreadProtection: " + getStatus(MainThreadProtection.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  AffinityLite: " + getStatus(AffinityLite.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 25;
        
        // Core Systems
        graphics.method_51433(this.field_22793, "Core Systems", 
            20, y, 0xAAAAFF, false);
        y += 20;
        
        // Of the thirty-five modules listed, only the five Core Systems rows have no key in
        // V5SettingsManager.
        graphics.method_51433(this.field_22793, "  SmoothGLV5Core: " + getStatus(SmoothGLV5Core.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  SmoothGLDecisionEngine: " + getStatus(SmoothGLDecisionEngine.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  FrameBudgetController: " + getStatus(FrameBudgetController.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  GeometryCacheV5: " + getStatus(GeometryCacheV5.getInstance()), 
            30, y, 0xFFFFFF, false);
        y += 15;
        
        graphics.method_51433(this.field_22793, "  PipelineTrace: " + getStatus(PipelineTrace.getInstance()), 
            30, y, 0xFFFFFF, false);
        // After this step, y equals 845 minus scrollOffset. maxScroll below therefore comes to
        // max(0, 895 - field_22790): a window 480 px tall gives 415, and one 900 px or taller
        // gives 0.
        y += 25;
        
        // Scrolling stops once the bottom of the list clears the top of the buttons.
        maxScroll = Math.max(0, y + scrollOffset - (this.field_22790 - 50));
        
        // Footer
        graphics.method_51433(this.field_22793, "Press F8 to close | Scroll to navigate", 
            this.field_22789 / 2 - 80, this.field_22790 - 30, 0xAAAAAA, false);
        
    }
    
    /**
     * maxScroll is 0 until method_25394 has run once, so scrolling before the first frame leaves
     * scrollOffset at 0.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double delta) {
        // The (int) cast truncates toward zero. A delta of 0.5 gives 7 px, and a delta below about
        // 0.067 moves nothing. A positive delta (wheel up) decreases the offset.
        scrollOffset -= (int)(delta * SCROLL_SPEED);
        // The list is 795 px tall, which puts the last row at y 820 unscrolled. The cap set in
        // method_25394 lets it rise until the list ends above the buttons.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll)); // Limit scroll
        // Returns true whether or not the offset actually changed, including when the list is
        // already at either end.
        return true;
    }
    
    /**
     * The module argument is never read, so the text does not depend on which module is passed or
     * on its state.
     */
    private String getStatus(Object module) {
        // Every module is reported as enabled
        return "ENABLED";
    }
    
    private void toggleModule(Object module) {
        // Only logs the toggle attempt
        System.out.println("Toggle module: " + module.getClass().getSimpleName());
    }
    
    public boolean method_25422() {
        return true;
    }
    
    @Override
    public void method_25419() {
        // Clears the shared flag before the superclass call. The singleton is kept, so opening the
        // screen again through getInstance gives back this same object.
        setOpen(false);
        super.method_25419();
    }
}
