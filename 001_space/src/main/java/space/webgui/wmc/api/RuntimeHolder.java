/*
 * Finds the WebRuntime service once and caches it for every later call. The first provider found
 * through this class's loader is used. If there is none, Absent is used: it reports UNAVAILABLE,
 * fails its futures and ignores registrations and listeners.
 */
package space.webgui.wmc.api;

import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;

/**
 * Finds the runtime through {@link ServiceLoader}, once, and falls back to one that reports its
 * absence when none is installed.
 */
final class RuntimeHolder {

  /**
   * The field is volatile so that the unlocked fast path only ever sees a fully built instance.
   */
  private static volatile WebRuntime current;

  private RuntimeHolder() {
  }

  static WebRuntime current() {
    WebRuntime found = current;
    if (found != null) return found;
    // The check is repeated under the lock so that threads racing on the first call run the
    // ServiceLoader lookup only once.
    synchronized (RuntimeHolder.class) {
      if (current == null) {
        current = ServiceLoader.load(WebRuntime.class, RuntimeHolder.class.getClassLoader())
            .findFirst()
            .orElseGet(Absent::new);
      }
      return current;
    }
  }

  /** Reports {@link RuntimeState#UNAVAILABLE} and fails every future instead of throwing. */
  private static final class Absent implements WebRuntime {

    private static final String WHY = "no wmc runtime is installed";

    @Override
    public RuntimeState state() {
      return RuntimeState.UNAVAILABLE;
    }

    @Override
    public CompletableFuture<Void> whenReady() {
      return CompletableFuture.failedFuture(new IllegalStateException(WHY));
    }

    @Override
    public CompletableFuture<WebView> open(WebViewSpec spec) {
      return CompletableFuture.failedFuture(new IllegalStateException(WHY));
    }

    /**
     * Scheme registrations and listeners are silently dropped when no runtime is installed.
     */
    @Override
    public void registerScheme(String scheme, SchemeHandler handler) {
    }

    @Override
    public RuntimeInfo info() {
      return RuntimeInfo.absent();
    }

    @Override
    public void addListener(RuntimeListener listener) {
    }

    @Override
    public void removeListener(RuntimeListener listener) {
    }
  }
}
