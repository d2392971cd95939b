// Stand-in for the game's thread-owned task queue (the client and the server are ones): tasks run on its thread.
package net.minecraft.util.thread;

import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    @Override
    public abstract void execute(Runnable task);
}
