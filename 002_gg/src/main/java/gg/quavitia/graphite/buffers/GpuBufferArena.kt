/*
 * Sub-allocates upload-memory GPU buffers in pages. append copies bytes into the current page and
 * returns the buffer and byte offset where they landed. It moves to the next page when the current
 * one lacks room, and replaces a page with a larger one when a single request exceeds its size.
 * reset rewinds to the first page for reuse, so offsets handed out earlier are reused by later
 * appends.
 */
package gg.quavitia.graphite.buffers

import net.prismclient.vulkan.api.memory.MemoryUsage
import java.nio.ByteBuffer

internal class GpuBufferArena(
    private val usage: Int,
    private val pageBytes: Long,
) {

    /**
     * The offset is the byte position of the appended data inside that page's buffer.
     */
    data class Allocation(val buffer: GpuBuffer, val offset: Long)

    private val pages = mutableListOf<Page>()
    private var currentPageIndex = 0

    /**
     * Sums capacity, not used bytes, over all live pages.
     */
    val allocatedBytes: Long get() = pages.sumOf { it.capacityBytes }

    fun reset() {
        // indexOfLast gives -1 when no page holds data, and every page is then released. For
        // example, with 4 pages where only pages 0 and 1 were written, pages 3 and 2 are closed
        // and 2 remain.
        val lastUsedPageIndex = pages.indexOfLast { it.usedBytes > 0L }
        while (pages.size > lastUsedPageIndex + 1) {
            pages.removeLast().buffer.deferClose()
        }
        currentPageIndex = 0
        for (page in pages) {
            page.usedBytes = 0L
            page.buffer.reset()
        }
    }

    fun append(source: ByteBuffer, byteCount: Int): Allocation {
        require(byteCount >= 0) { "byteCount must be >= 0." }
        if (byteCount == 0) {
            // A zero-length append takes no space and reports the current write position without
            // advancing it.
            val page = currentPage(requiredBytes = 0)
            return Allocation(page.buffer, page.usedBytes)
        }

        var page = currentPage(byteCount)
        // If there is not enough room, the arena advances to the next page, which currentPage
        // creates or enlarges; the tail of the old page stays unused.
        if (page.usedBytes + byteCount > page.capacityBytes) {
            currentPageIndex++
            page = currentPage(byteCount)
        }

        val offset = page.usedBytes
        page.buffer.append(source, byteCount)
        page.usedBytes += byteCount.toLong()
        return Allocation(page.buffer, offset)
    }

    private fun currentPage(requiredBytes: Int): Page {
        // The buffer and the Page both get pageCapacity(requiredBytes), so the recorded capacity
        // matches the allocated size.
        while (pages.size <= currentPageIndex) {
            pages += Page(
                GpuBuffer(
                    usage,
                    pageCapacity(requiredBytes),
                    MemoryUsage.Upload,
                ),
                pageCapacity(requiredBytes),
            )
        }

        var page = pages[currentPageIndex]
        val requiredCapacity = pageCapacity(requiredBytes)
        // The replacement page starts empty. Earlier Allocations still point at the old buffer,
        // which goes through deferClose instead of being closed at once.
        if (page.capacityBytes < requiredCapacity) {
            page.buffer.deferClose()
            page = Page(
                GpuBuffer(
                    usage,
                    requiredCapacity,
                    MemoryUsage.Upload,
                ),
                requiredCapacity,
            )
            pages[currentPageIndex] = page
        }
        return page
    }

    private fun pageCapacity(requiredBytes: Int): Long {
        // Capacity starts at pageBytes but never below 256 KiB, then doubles until the request
        // fits. For example, pageBytes of 256 KiB and a 600 KiB request gives 512 KiB, then 1 MiB.
        var capacity = pageBytes.coerceAtLeast(256 * 1024L)
        while (capacity < requiredBytes) {
            capacity = capacity shl 1
        }
        return capacity
    }

    private data class Page(
        val buffer: GpuBuffer,
        val capacityBytes: Long,
        var usedBytes: Long = 0L,
    )
}
