package space.webgui.wmc.api;

/**
 * Where the runtime stands.
 *
 * @see WebRuntime#state()
 */
public enum RuntimeState {

  /** No runtime implementation is installed. */
  UNAVAILABLE,

  /** Installed, nothing requested yet. */
  IDLE,

  /** Downloading the runtime. */
  DOWNLOADING,

  /** Starting up. */
  STARTING,

  /** {@link WebRuntime#open(WebViewSpec)} works. */
  READY,

  /** Failed; {@link RuntimeListener#onFailure} gives the cause. */
  FAILED
}
