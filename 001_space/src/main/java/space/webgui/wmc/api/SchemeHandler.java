package space.webgui.wmc.api;

import java.util.concurrent.CompletableFuture;

/** Answers requests for a registered scheme. */
@FunctionalInterface
public interface SchemeHandler {

  /**
   * Completes with the answer. Resource.notFound() gives a 404.
   */
  CompletableFuture<Resource> resolve(SchemeRequest request);
}
