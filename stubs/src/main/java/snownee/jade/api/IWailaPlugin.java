// Stand-in for Jade's plugin interface (Jade is not served).
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {
    }
}
