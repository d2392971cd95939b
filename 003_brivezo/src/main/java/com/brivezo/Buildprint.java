package com.brivezo;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.format.axiom.AxiomFormat;
import com.brivezo.schematic.format.classic.ClassicSchematicFormat;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.format.sponge.SpongeSchematicFormat;
import com.brivezo.schematic.format.structure.StructureNbtFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point that loads the config and registers every schematic format once at startup.
 */
public class Buildprint {
    public static final String MOD_ID = "buildprint";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Old data is moved into the config folder first, so the config is loaded from where it now
     * lies; the config is loaded before any format is registered.
     */
    public static void init() {
        BuildprintPaths.migrateLegacy();
        ConfigManager.load();
        SchematicFormatRegistry.register(new LitematicaFormat());
        SchematicFormatRegistry.register(new SpongeSchematicFormat());
        SchematicFormatRegistry.register(new StructureNbtFormat());
        SchematicFormatRegistry.register(new ClassicSchematicFormat());
        SchematicFormatRegistry.register(new AxiomFormat());
        LOGGER.info("BuildPrint initialized");
    }
}
