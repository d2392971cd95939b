// Stand-in for WTHIT's plugin settings (WTHIT is not served).
package mcp.mobius.waila.api;

public interface IPluginConfig {
}
