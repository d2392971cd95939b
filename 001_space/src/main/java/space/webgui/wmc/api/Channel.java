package space.webgui.wmc.api;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A named conversation with the page inside one {@link WebView}.
 *
 * <p>Messages move as strings. A channel is obtained from the {@link WebView} it concerns.</p>
 */
public interface Channel {

  /** The name the host and the page agreed on. */
  String name();

  /** Applies a policy to this channel. */
  Channel withPolicy(ChannelPolicy policy);

  /** The handler for page-initiated requests. */
  void onRequest(Function<String, CompletableFuture<String>> handler);

  /** Receives fire-and-forget events from the page. They carry no return path. */
  void onEvent(Consumer<String> listener);

  /** Asks the page side and completes with its answer. */
  CompletableFuture<String> request(String message);

  /** Fire-and-forget to the page; nothing comes back. */
  void emit(String message);

  /** Releases the channel. */
  void close();
}
