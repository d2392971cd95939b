/*
 * Keeps the latest painted page as a tightly packed buffer of 4 bytes per pixel, plus an optional
 * popup layer that is composited only when pixels are copied out. Each pixel update, popup resize,
 * placement or hide increments a revision counter and records that step's dirty rectangle in a
 * small ring indexed by revision. Readers remember the revision they last saw and ask damageSince
 * for the single rectangle covering everything changed after it, then copy the whole frame or just
 * that rectangle. All state is guarded by one lock, so writers and readers may run on different
 * threads.
 */
package space.webgui.wmc.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.OptionalLong;

import space.webgui.wmc.api.Damage;
import space.webgui.wmc.api.Frame;

final class CefFrame implements Frame {
    /**
     * Ring size for per-revision damage, so a reader more than 16 revisions behind gets a
     * full-frame rectangle instead of a union.
     */
    private static final int REMEMBERED = 16;
    private final Object lock = new Object();
    private final Damage[] changed = new Damage[REMEMBERED];
    private ByteBuffer pixels;
    private int width;
    private int height;
    /**
     * Starts at 0 and is bumped by accept and by every popup change, so 0 means neither has been
     * called yet.
     */
    private long revision;
    /**
     * Popup geometry is in frame coordinates; popupPixels holds popupWidth by popupHeight pixels
     * with rows packed at popupWidth * 4 bytes.
     */
    private ByteBuffer popupPixels;
    private int popupWidth;
    private int popupHeight;
    private int popupX;
    private int popupY;
    private boolean popupVisible;

    @Override
    public int width() {
        synchronized (lock) {
            return width;
        }
    }

    @Override
    public int height() {
        synchronized (lock) {
            return height;
        }
    }

    @Override
    public long revision() {
        synchronized (lock) {
            return revision;
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (lock) {
            return revision == 0L;
        }
    }

    /**
     * Unions the stored rectangles for revisions seenRevision + 1 through revision. Example:
     * revision 20 and seenRevision 4 reads 16 slots, 5 through 15 and then 0 through 4, where slot
     * 4 now holds revision 20. With seenRevision 3 the oldest needed entry was overwritten, so the
     * whole frame is returned.
     */
    @Override
    public Damage damageSince(long seenRevision) {
        synchronized (lock) {
            if (revision == 0L) {
                return Damage.NONE;
            }
            if (seenRevision >= revision) {
                return Damage.NONE;
            }
            if (seenRevision < revision - REMEMBERED || seenRevision < 0L) {
                return everything();
            }
            Damage union = null;
            for (long at = seenRevision + 1L; at <= revision; at++) {
                Damage one = changed[Math.floorMod(at, REMEMBERED)];
                if (one == null) {
                    return everything();
                }
                // Empty rectangles, such as a popup change wholly outside the frame, add nothing,
                // so a run of them yields NONE.
                if (!one.isEmpty()) {
                    union = union == null ? one : cover(union, one);
                }
            }
            return union == null ? Damage.NONE : union;
        }
    }

    private Damage everything() {
        return new Damage(0, 0, width, height);
    }

    /**
     * Bounding box of two rectangles, which may include area neither touched. Example: (0,0,10,10)
     * and (20,20,5,5) give (0,0,25,25).
     */
    private static Damage cover(Damage first, Damage second) {
        int left = Math.min(first.x(), second.x());
        int top = Math.min(first.y(), second.y());
        int right = Math.max(first.x() + first.width(), second.x() + second.width());
        int bottom = Math.max(first.y() + first.height(), second.y() + second.height());
        return new Damage(left, top, right - left, bottom - top);
    }

    /**
     * Writes width * height * 4 bytes at the destination's position and advances it, then
     * overwrites the popup's rows in place using absolute offsets from the starting position.
     */
    @Override
    public void copyTo(ByteBuffer destination) {
        synchronized (lock) {
            if (pixels == null) {
                return;
            }
            int start = destination.position();
            ByteBuffer source = pixels.duplicate();
            source.position(0).limit(width * height * 4);
            destination.put(source);
            layPopupOver(destination, start, new Damage(0, 0, width, height));
        }
    }

    /**
     * Copies only the clipped region, packed row after row with part.width() * 4 bytes per row, so
     * the destination receives part.width() * part.height() * 4 bytes rather than full-width rows.
     */
    @Override
    public void copyTo(ByteBuffer destination, Damage region) {
        synchronized (lock) {
            if (pixels == null) {
                return;
            }
            Damage part = clip(region);
            if (part.isEmpty()) {
                return;
            }
            int start = destination.position();
            ByteBuffer source = pixels.duplicate();
            int rowBytes = part.width() * 4;
            for (int row = part.y(); row < part.y() + part.height(); row++) {
                // Offset of the region's left edge in this row of the full-width source. Example:
                // width 800, row 10, x 5 gives (8000 + 5) * 4 = 32020.
                int from = (row * width + part.x()) * 4;
                source.limit(from + rowBytes).position(from);
                destination.put(source);
            }
            layPopupOver(destination, start, part);
        }
    }

    /**
     * Draws the part of the popup that falls inside part, translating popup-local and part-local
     * coordinates. Example: popup at (10,20), 100 wide, part at (0,0) 800 wide, row 25, left 10:
     * from = (5 * 100 + 0) * 4 = 2000 and to = start + (25 * 800 + 10) * 4. Absolute puts leave
     * both buffers' positions unchanged.
     */
    private void layPopupOver(ByteBuffer destination, int start, Damage part) {
        if (!popupVisible || popupPixels == null) {
            return;
        }
        Damage menu = clip(popupArea());
        int left = Math.max(menu.x(), part.x());
        int top = Math.max(menu.y(), part.y());
        int right = Math.min(menu.x() + menu.width(), part.x() + part.width());
        int bottom = Math.min(menu.y() + menu.height(), part.y() + part.height());
        if (right <= left || bottom <= top) {
            return;
        }
        int rowBytes = (right - left) * 4;
        for (int row = top; row < bottom; row++) {
            int from = ((row - popupY) * popupWidth + (left - popupX)) * 4;
            int to = start + ((row - part.y()) * part.width() + (left - part.x())) * 4;
            destination.put(to, popupPixels, from, rowBytes);
        }
    }

    private Damage popupArea() {
        if (!popupVisible || popupPixels == null || popupWidth <= 0 || popupHeight <= 0) {
            return Damage.NONE;
        }
        return new Damage(popupX, popupY, popupWidth, popupHeight);
    }

    @Override
    public OptionalLong sharedTextureHandle() {
        return OptionalLong.empty();
    }

    /**
     * Copies at most width * height * 4 bytes from the start of source, ignoring its current
     * position, and grows the buffer only when it is too small.
     */
    void accept(ByteBuffer source, Damage dirty, int paintedWidth, int paintedHeight) {
        int needed = paintedWidth * paintedHeight * 4;
        synchronized (lock) {
            boolean resized = paintedWidth != width || paintedHeight != height;
            if (pixels == null || pixels.capacity() < needed) {
                pixels = ByteBuffer.allocateDirect(needed).order(ByteOrder.nativeOrder());
            }
            ByteBuffer incoming = source.duplicate();
            incoming.rewind();
            incoming.limit(Math.min(incoming.capacity(), needed));
            pixels.clear();
            pixels.put(incoming);
            width = paintedWidth;
            height = paintedHeight;
            revision++;
            // everything() runs after width and height are updated, so a resize or missing dirty
            // rectangle marks the whole new frame.
            changed[Math.floorMod(revision, REMEMBERED)] = resized || dirty == null
                    ? everything() : clip(dirty);
        }
    }

    /**
     * Damage is the union of the popup's area before and after the size change, so space it no
     * longer covers gets repainted too.
     */
    void acceptPopup(ByteBuffer source, int paintedWidth, int paintedHeight) {
        int needed = paintedWidth * paintedHeight * 4;
        synchronized (lock) {
            if (popupPixels == null || popupPixels.capacity() < needed) {
                popupPixels = ByteBuffer.allocateDirect(needed).order(ByteOrder.nativeOrder());
            }
            ByteBuffer incoming = source.duplicate();
            incoming.rewind();
            incoming.limit(Math.min(incoming.capacity(), needed));
            popupPixels.clear();
            popupPixels.put(incoming);
            Damage before = popupArea();
            popupWidth = paintedWidth;
            popupHeight = paintedHeight;
            Damage after = popupArea();
            marked(before.isEmpty() ? after : after.isEmpty() ? before : cover(before, after));
        }
    }

    void placePopup(boolean visible, int x, int y, int menuWidth, int menuHeight) {
        synchronized (lock) {
            Damage before = popupArea();
            popupVisible = visible;
            if (!visible) {
                popupPixels = null;
            }
            popupX = x;
            popupY = y;
            // A size from placement is used only until popup pixels arrive. After that,
            // acceptPopup sets the size. Hiding drops the pixels, so the next popup starts over.
            if (visible && menuWidth > 0 && menuHeight > 0 && popupPixels == null) {
                popupWidth = menuWidth;
                popupHeight = menuHeight;
            }
            Damage after = popupArea();
            marked(before.isEmpty() ? after : after.isEmpty() ? before : cover(before, after));
        }
    }

    /**
     * Popup changes advance the revision like a paint, so readers see them through damageSince
     * even when the page pixels are unchanged.
     */
    private void marked(Damage area) {
        revision++;
        changed[Math.floorMod(revision, REMEMBERED)] = clip(area);
    }

    /**
     * Intersects with the frame bounds. Example: (-5,-5,20,20) in a 10 by 10 frame gives
     * (0,0,10,10); anything fully outside gives NONE.
     */
    private Damage clip(Damage dirty) {
        int left = Math.max(0, dirty.x());
        int top = Math.max(0, dirty.y());
        int right = Math.min(width, dirty.x() + dirty.width());
        int bottom = Math.min(height, dirty.y() + dirty.height());
        if (right <= left || bottom <= top) {
            return Damage.NONE;
        }
        return new Damage(left, top, right - left, bottom - top);
    }
}
