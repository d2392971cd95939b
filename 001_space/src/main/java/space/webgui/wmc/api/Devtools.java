package space.webgui.wmc.api;

import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/** Chromium's inspector, reached over the debugging port. */
public interface Devtools {

  /** Enables the debugging port, completing with the port number in use. */
  CompletableFuture<Integer> enable(int port);

  /** The port if the endpoint was brought up, empty otherwise. */
  OptionalInt port();

  /** Calls a DevTools protocol method, completing with the raw JSON result. */
  CompletableFuture<String> call(String method, String paramsJson);

  /** Receives DevTools protocol events as {@code (method, params)} pairs. */
  void onEvent(BiConsumer<String, String> listener);

  /** The address that serves the inspector frontend. */
  CompletableFuture<String> frontendUrl();

  void openWindow();

  void closeWindow();

  void disable();
}
