// Stand-in for NeoForge's payload context: the side a payload arrived on, and the game thread to run work on.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
    IPayloadContext CLIENT = () -> true;
    IPayloadContext SERVER = () -> false;

    boolean clientSide();

    default void enqueueWork(Runnable work) { work.run(); }
}
