// Stand-in for FML's config spec type: loads its values from a config file.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Reads the file (writing defaults when it is missing). */
    void load(java.nio.file.Path file);
}
