// Stand-in for WTHIT's looked-at accessor (WTHIT is not served).
package mcp.mobius.waila.api;

public interface ICommonAccessor {
}
