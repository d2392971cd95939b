package space.webgui.wmc.api;

import java.util.concurrent.CompletableFuture;

/** The entry point to the web runtime. */
public interface WebRuntime {

  /** The runtime implementation on the classpath, or one that is honest about its absence. */
  static WebRuntime get() {
    // Never null. Without a provider it returns a runtime whose futures fail and whose state is
    // UNAVAILABLE.
    return RuntimeHolder.current();
  }

  /** The current state. */
  RuntimeState state();

  /** Completes once the runtime is up and {@link #open(WebViewSpec)} works. */
  CompletableFuture<Void> whenReady();

  /** Opens a view. */
  CompletableFuture<WebView> open(WebViewSpec spec);

  /** Registers a handler for a custom scheme. */
  void registerScheme(String scheme, SchemeHandler handler);

  RuntimeInfo info();

  void addListener(RuntimeListener listener);

  void removeListener(RuntimeListener listener);
}
