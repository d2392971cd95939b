/*
 * Exposes the Graphite Vulkan renderer to outside code as static, Java-callable accessors. Frame
 * lifecycle calls forward to GraphiteRenderer, and the handle getters read GraphiteVK,
 * FrameManager and GraphiteRuntime at call time. RawHandles turns wrapper objects into LWJGL
 * objects, raw handles or native addresses. Getters for per-frame state return null or 0 when
 * nothing is current, so callers can test for absence without catching exceptions. Format getters
 * translate the wrapper enums into Vulkan's numeric enum values.
 */
package gg.quavitia.graphite

import gg.quavitia.graphite.frame.FrameManager
import gg.quavitia.graphite.queue.GraphiteQueue
import gg.quavitia.graphite.render.Renderer
import net.prismclient.vulkan.api.interop.RawHandles
import net.prismclient.vulkan.api.types.enum_.Format
import org.lwjgl.vulkan.VK
import org.lwjgl.vulkan.VK12
import org.lwjgl.vulkan.VkCommandBuffer
import org.lwjgl.vulkan.VkDevice

object GraphiteInterop {

    fun initialize() {
        GraphiteRenderer.initialize()
    }

    val isActive: Boolean
        get() = GraphiteRuntime.active

    fun beginFrame() {
        GraphiteRenderer.beginFrame()
    }

    fun endFrame() {
        GraphiteRenderer.endFrame()
    }

    fun setVsync(enabled: Boolean) {
        // Calls initialize() before touching GraphiteRuntime. An unchanged value returns early, so
        // a swapchain update is only scheduled on a real change.
        initialize()
        if (GraphiteRuntime.vsync == enabled) return
        GraphiteRuntime.vsync = enabled
        Renderer.scheduleSwapChainUpdate()
    }

    @JvmStatic
    fun isRecording(): Boolean {
        return GraphiteRenderer.isRecording()
    }

    /** Schedules a closure to run when the frame manager releases deferred resources. */
    @JvmStatic
    fun deferResourceRelease(action: Runnable) {
        // Wraps the Java Runnable in a Kotlin lambda that calls run(), to fit FrameManager's
        // closure parameter.
        FrameManager.deferResourceRelease { action.run() }
    }

    /**
     * Raw VkDevice view of the logical device.
     */
    @JvmStatic
    fun device(): VkDevice {
        // Converts the GraphiteVK device wrapper into LWJGL's VkDevice, the type LWJGL command
        // functions take.
        return RawHandles.vkDevice(GraphiteVK.device)
    }

    /**
     * Raw allocator handle.
     */
    @JvmStatic
    fun allocator(): Long {
        return GraphiteVK.allocator.handle
    }

    @JvmStatic
    fun isPushDescriptorsSupported(): Boolean {
        return GraphiteVK.supportsPushDescriptors
    }

    @JvmStatic
    fun isMultiDrawSupported(): Boolean {
        return GraphiteVK.supportsMultiDraw
    }

    @JvmStatic
    fun isMultiDrawIndirectSupported(): Boolean {
        return GraphiteVK.supportsMultiDrawIndirect
    }

    @JvmStatic
    fun maxMultiDrawCount(): Int {
        val count = GraphiteVK.physicalDevice.properties.maxMultiDrawCount
        // When the device properties give no maxMultiDrawCount, 1 is returned, so callers fall
        // back to one draw per call.
        return if (count != null) count else 1
    }

    /** True if dynamic rendering is used through its extension entry points. */
    @JvmStatic
    fun useDynamicRenderingExtension(): Boolean {
        return GraphiteVK.usesDynamicRenderingExtension
    }

    @JvmStatic
    fun commandBuffer(): VkCommandBuffer? {
        val cb = FrameManager.currentCommandBuffer
        // Null when FrameManager has no current command buffer; otherwise the wrapper is converted
        // to LWJGL's VkCommandBuffer.
        return if (cb != null) RawHandles.vkCommandBuffer(cb) else null
    }

    @JvmStatic
    fun swapchainColorView(): Long {
        // Current main-color view handle, or 0 when none is set.
        return FrameManager.currentColorViewHandle ?: 0L
    }

    @JvmStatic
    fun swapchainDepthView(): Long {
        return RawHandles.imageView(GraphiteVK.depthImageView)
    }

    @JvmStatic
    fun swapchainWidth(): Int {
        return GraphiteVK.swapchain.extent.width
    }

    @JvmStatic
    fun swapchainHeight(): Int {
        return GraphiteVK.swapchain.extent.height
    }

    @JvmStatic
    fun swapchainColorFormat(): Int {
        // Map a fixed set of supported color formats to their Vulkan numeric enum value.
        // Unknown formats fall through to VK_FORMAT_UNDEFINED (0).
        val format = GraphiteVK.swapchain.format.format
        // Any other swapchain format gives 0, which callers receive as a value rather than an
        // error.
        return when (format) {
            Format.R8G8B8A8_UNorm -> 37 // VK_FORMAT_R8G8B8A8_UNORM
            Format.B8G8R8A8_UNorm -> 44 // VK_FORMAT_B8G8R8A8_UNORM
            else -> 0 // VK_FORMAT_UNDEFINED
        }
    }

    @JvmStatic
    fun defaultDepthFormat(): Int {
        // Same scheme as the color format: only the three listed depth formats map to nonzero
        // values.
        return when (GraphiteVK.depthFormat) {
            Format.D24_UNorm_S8_UInt -> 129 // VK_FORMAT_D24_UNORM_S8_UINT
            Format.D32_SFloat -> 126 // VK_FORMAT_D32_SFLOAT
            Format.D32_SFloat_S8_UInt -> 130 // VK_FORMAT_D32_SFLOAT_S8_UINT
            else -> 0 // VK_FORMAT_UNDEFINED
        }
    }

    @JvmStatic
    fun vkInstanceAddress(): Long {
        // address() yields the native pointer behind the LWJGL object, for native code that
        // expects raw Vulkan handles.
        return RawHandles.vkInstance(GraphiteVK.instance).address()
    }

    @JvmStatic
    fun vkPhysicalDeviceAddress(): Long {
        return RawHandles.vkPhysicalDevice(GraphiteVK.physicalDevice).address()
    }

    @JvmStatic
    fun vkDeviceAddress(): Long {
        return RawHandles.vkDevice(GraphiteVK.device).address()
    }

    @JvmStatic
    fun vkGraphicsQueueAddress(): Long {
        return RawHandles.vkQueue(GraphiteVK.graphicsQueue).address()
    }

    @JvmStatic
    fun graphicsQueueFamilyIndex(): Int {
        return GraphiteVK.graphicsFamily.index
    }

    @JvmStatic
    fun vkGetInstanceProcAddr(): Long {
        // Resolved through LWJGL's function provider rather than through the instance or device,
        // so the result does not depend on GraphiteVK state.
        return VK.getFunctionProvider().getFunctionAddress("vkGetInstanceProcAddr")
    }

    @JvmStatic
    fun vkGetDeviceProcAddr(): Long {
        return VK.getFunctionProvider().getFunctionAddress("vkGetDeviceProcAddr")
    }

    @JvmStatic
    fun vkApiVersion(): Int {
        // A fixed Vulkan 1.2 constant, not a version queried from the instance or device.
        return VK12.VK_API_VERSION_1_2
    }

    @JvmStatic
    fun currentMainColorImageHandle(): Long {
        val image = FrameManager.currentMainColorImage
        // 0 means no main color image is current.
        return if (image != null) RawHandles.image(image) else 0L
    }

    @JvmStatic
    fun swapchainHandle(): Long {
        return RawHandles.swapchain(GraphiteVK.swapchain)
    }

    @JvmStatic
    fun flushForExternalRenderer(): Boolean {
        // Returns true when anything was flushed.
        return FrameManager.flushForExternalRenderer()
    }

    @JvmStatic
    fun withGraphicsQueueLock(action: Runnable) {
        // Runs the action while holding the graphics queue lock.
        GraphiteQueue.withQueueLock(GraphiteVK.graphicsQueue, action)
    }

    @JvmStatic
    fun prepareSwapchainAttachmentsForRendering() {
        // Only acts while a frame is being recorded.
        if (isRecording()) {
            // Main rendering is ended before the attachment transition, so the transition is
            // recorded after the main rendering scope has closed.
            FrameManager.endMainRendering()
            FrameManager.transitionAttachmentsForRendering()
        }
    }
}
