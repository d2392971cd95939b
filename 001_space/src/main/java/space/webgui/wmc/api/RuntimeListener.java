package space.webgui.wmc.api;

/** Reports on the runtime: its state, its download and its failures. */
public interface RuntimeListener {

  /**
   * Every method is an empty default; implement only what is needed.
   */
  default void onState(RuntimeState state) {}

  /** Download progress, in bytes. */
  default void onDownload(long bytesReceived, long bytesTotal) {}

  default void onFailure(Throwable cause) {}
}
