package com.brivezo.client.assist;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

/**
 * Exemption registry for hotbar slots: features that place with their own
 * routines declare the slots whose stacks must not be consumed by others.
 *
 * <h2>Contract</h2>
 * <ul>
 *   <li><b>Register</b> an {@link IntFunction} that answers, for a hotbar slot index, the literal
 *       string {@code "KEEP"} (case-insensitive) when the slot is to be kept, and anything else -
 *       or {@code null} - otherwise. The owner id is for replacement/removal only; queries scan
 *       every live provider.</li>
 *   <li><b>Unregister</b> via {@link #release(String)} when the feature stops, so a stale
 *       exemption can never freeze a slot.</li>
 *   <li><b>Failure:</b> a provider that throws is dropped on the spot, and the drop is reported
 *       through the {@code onThrow} hook.</li>
 * </ul>
 *
 * Snapshot-on-write: queries never lock.
 */
public final class SlotProtections {

    /** The literal answer that exempts a slot. */
    public static final String KEEP = "KEEP";

    private record Owner(String id, IntFunction<String> answer) {
    }

    private volatile List<Owner> owners = List.of();
    private final BiConsumer<String, Throwable> onThrow;

    /** @param onThrow invoked when a provider throws and is dropped. */
    public SlotProtections(BiConsumer<String, Throwable> onThrow) {
        this.onThrow = onThrow;
    }

    /** Registers (or replaces) the provider under {@code owner}; a null provider removes it. */
    public synchronized void register(String owner, IntFunction<String> answer) {
        List<Owner> next = new ArrayList<>(owners);
        int at = indexOf(next, owner);
        if (answer == null) {
            if (at >= 0) next.remove(at);
        } else if (at >= 0) {
            next.set(at, new Owner(owner, answer));
        } else {
            next.add(new Owner(owner, answer));
        }
        this.owners = List.copyOf(next);
    }

    /** Removes {@code owner}'s provider, if any. */
    public void release(String owner) {
        register(owner, null);
    }

    /** The owner id whose provider currently exempts {@code slot}, or {@code null} if none does. */
    public String keeper(int slot) {
        for (Owner o : owners) {
            String level;
            try {
                level = o.answer().apply(slot);
            } catch (Throwable t) {
                drop(o, t);
                continue;
            }
            if (level != null && level.equalsIgnoreCase(KEEP)) return o.id();
        }
        return null;
    }

    /** Whether any live provider exempts {@code slot}. */
    public boolean keeps(int slot) {
        return keeper(slot) != null;
    }

    private synchronized void drop(Owner cur, Throwable t) {
        int at = indexOf(owners, cur.id());
        if (at < 0 || owners.get(at) != cur) return;   // already replaced/removed
        register(cur.id(), null);
        onThrow.accept(cur.id(), t);
    }

    private static int indexOf(List<Owner> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(id)) return i;
        }
        return -1;
    }
}
