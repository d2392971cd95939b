/*
 * Sub-allocates fixed-size page buffers, made and disposed through the Pages callbacks, into byte
 * ranges sized as a quad count times quadBytes. allocate tries the pages in list order, using each
 * page's cached largest gap to skip pages that can't fit. It then places a range first-fit through
 * pushRange, and opens a new page when no existing page has room. Each page keeps its ranges
 * sorted by offset and non-overlapping, which free relies on for its binary search. After close,
 * allocate throws, and free on any range handed out earlier does nothing.
 */
package com.telrario.common.ghost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A growable pool of fixed-size pages carved into section ranges, generic over the buffer handle. */
public final class SectionStore<P> {
   /** Allocates and frees the page buffers behind a store. */
   public interface Pages<P> {
      /** Creates a page of the requested capacity. */
      P create(long bytes);

      /** Disposes a page buffer. */
      void close(P buffer);

      /** Wipes a freed range. Optional. */
      default void clear(P buffer, long offset, long bytes) {}
   }

   /** One page: a fixed-capacity buffer sub-allocated into ranges by the store. */
   public static final class Page<P> {
      private final P buffer;
      private final int index;
      private final long capacity;
      private final List<Range<P>> ranges = new ArrayList<>();
      /**
       * Size of the biggest gap in the page, counting the tail after the last range; an empty page
       * starts with its whole capacity free.
       */
      private long largestFree;

      private Page(P buffer, int index, long capacity) {
         this.buffer = buffer;
         this.index = index;
         this.capacity = capacity;
         this.largestFree = capacity;
      }

      public P buffer() {
         return this.buffer;
      }

      public int index() {
         return this.index;
      }

      public long capacity() {
         return this.capacity;
      }

      public List<Range<P>> ranges() {
         return Collections.unmodifiableList(this.ranges);
      }

      /**
       * Walks the offset-sorted ranges, measuring each gap before a range and then the tail: with
       * capacity 100 and ranges [10,30) and [50,60), the gaps are 10, 20 and a tail of 40, so the
       * result is 40.
       */
      private void recomputeLargestFree() {
         long largest = 0L;
         long prevEnd = 0L;

         for (Range<P> r : this.ranges) {
            largest = Math.max(largest, r.offset - prevEnd);
            prevEnd = r.offset + r.bytes;
         }

         this.largestFree = Math.max(largest, this.capacity - prevEnd);
      }
   }

   /** A section's range within a page, sized in bytes and quads. */
   public static final class Range<P> {
      private final Page<P> page;
      private final long offset;
      private final long bytes;
      private final int firstQuad;
      private final int quads;
      private final Object owner;
      /**
       * Set by free and close so a second free of the same range returns without touching the page
       * or usedBytes.
       */
      private boolean freed;

      private Range(Page<P> page, long offset, long bytes, int firstQuad, int quads, Object owner) {
         this.page = page;
         this.offset = offset;
         this.bytes = bytes;
         this.firstQuad = firstQuad;
         this.quads = quads;
         this.owner = owner;
      }

      public Page<P> page() {
         return this.page;
      }

      public long offset() {
         return this.offset;
      }

      public long bytes() {
         return this.bytes;
      }

      public int firstQuad() {
         return this.firstQuad;
      }

      public int quads() {
         return this.quads;
      }

      public Object owner() {
         return this.owner;
      }

      /**
       * True only for a range in the same page that starts exactly where this one ends, e.g.
       * offset 0 with 64 bytes followed by offset 64.
       */
      public boolean touches(Range<P> next) {
         return next.page == this.page && next.offset == this.offset + this.bytes;
      }
   }

   private final Pages<P> pages;
   private final long pageBytes;
   private final int quadBytes;
   private final List<Page<P>> list = new ArrayList<>();
   /**
    * Running total of bytes in live ranges, raised by pushRange and lowered by free.
    */
   private long usedBytes;
   private boolean closed;

   public SectionStore(SectionStore.Pages<P> pages, long pageBytes, int quadBytes) {
      if (pageBytes > 0L && quadBytes > 0) {
         this.pages = pages;
         this.pageBytes = pageBytes;
         this.quadBytes = quadBytes;
      } else {
         throw new IllegalArgumentException("page and quad sizes must be positive");
      }
   }

   public int quadBytes() {
      return this.quadBytes;
   }

   public List<Page<P>> pages() {
      return Collections.unmodifiableList(this.list);
   }

   public long usedBytes() {
      return this.usedBytes;
   }

   public long capacityBytes() {
      long total = 0L;

      for (Page<P> page : this.list) {
         total += page.capacity;
      }

      return total;
   }

   /**
    * Reserves room for {@code quads} quads in the first page with a big enough gap,
    * opening a new page when none has room.
    */
   public SectionStore.Range<P> allocate(int quads, Object owner) {
      if (this.closed) {
         throw new IllegalStateException("store is closed");
      } else if (quads <= 0) {
         throw new IllegalArgumentException("quads must be positive: " + quads);
      } else {
         // Multiplies in long so a large quad count can't overflow int.
         long bytes = (long)quads * this.quadBytes;

         for (Page<P> page : this.list) {
            if (page.largestFree >= bytes) {
               SectionStore.Range<P> r = this.pushRange(page, bytes, quads, owner);
               if (r != null) {
                  return r;
               }
            }
         }

         // A new page is at least as big as the request: with pageBytes 1024 and a 3000-byte
         // request, the page holds 3000. Its index is its position in the list.
         long capacity = Math.max(this.pageBytes, bytes);
         Page<P> page = new Page<>(this.pages.create(capacity), this.list.size(), capacity);
         this.list.add(page);
         SectionStore.Range<P> r = this.pushRange(page, bytes, quads, owner);
         if (r == null) {
            throw new IllegalStateException("fresh page of " + capacity + " bytes can't hold " + bytes);
         } else {
            return r;
         }
      }
   }

   /** Returns a range to its page, wiping it through {@link Pages#clear}. */
   public void free(SectionStore.Range<P> range) {
      if (range != null && !range.freed) {
         range.freed = true;
         Page<P> page = range.page;
         // The binary search works because each page's ranges stay sorted by offset; the identity
         // check rejects a range that doesn't belong to this page.
         int slot = Collections.binarySearch(page.ranges, range, (x, y) -> Long.compare(x.offset, y.offset));
         if (slot >= 0 && page.ranges.get(slot) == range) {
            page.ranges.remove(slot);
            page.recomputeLargestFree();
            this.usedBytes -= range.bytes;
            this.pages.clear(page.buffer, range.offset, range.bytes);
         } else {
            throw new IllegalStateException("range not in its page");
         }
      }
   }

   /** Disposes every page buffer and invalidates outstanding ranges. */
   public void close() {
      if (!this.closed) {
         this.closed = true;

         for (Page<P> page : this.list) {
            // Marking ranges freed lets callers still holding them call free afterwards without
            // hitting the not-in-page exception.
            for (SectionStore.Range<P> range : page.ranges) {
               range.freed = true;
            }

            page.ranges.clear();
            this.pages.close(page.buffer);
         }

         this.list.clear();
         this.usedBytes = 0L;
      }
   }

   public boolean isClosed() {
      return this.closed;
   }

   private SectionStore.Range<P> pushRange(Page<P> page, long bytes, int quads, Object owner) {
      // First-fit scan: prevEnd tracks where the previous range ends, and the first gap of at
      // least bytes wins; otherwise the range goes at the tail if the capacity allows. With ranges
      // [0,64) and [128,192), a 64-byte request lands at offset 64 and is inserted at index 1,
      // keeping the order.
      long prevEnd = 0L;
      int at = page.ranges.size();

      for (int i = 0; i < page.ranges.size(); i++) {
         SectionStore.Range<P> cur = page.ranges.get(i);
         if (cur.offset - prevEnd >= bytes) {
            at = i;
            break;
         }

         prevEnd = cur.offset + cur.bytes;
      }

      if (at == page.ranges.size() && page.capacity - prevEnd < bytes) {
         return null;
      } else {
         // Offsets stay multiples of quadBytes, since every range's size is, so firstQuad is
         // exact: offset 64 with quadBytes 32 gives quad 2.
         SectionStore.Range<P> placed = new SectionStore.Range<>(page, prevEnd, bytes, (int)(prevEnd / this.quadBytes), quads, owner);
         page.ranges.add(at, placed);
         page.recomputeLargestFree();
         this.usedBytes += bytes;
         return placed;
      }
   }
}
