// Stand-in for WTHIT's client plugin interface (WTHIT is not served).
package mcp.mobius.waila.api;

public interface IWailaClientPlugin {
    void register(IClientRegistrar registrar);
}
