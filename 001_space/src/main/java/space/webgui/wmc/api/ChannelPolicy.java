/*
 * Holds a channel's allowed origins and message limits as an immutable value. A mutable Builder
 * starts at a 64 KiB payload cap, 20 messages per second and a ten-second request timeout, and
 * checks each limit as it is set.
 */
package space.webgui.wmc.api;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Which origins may use a channel, and the limits on its messages.
 *
 * <p>Immutable; built with {@link Builder}.</p>
 */
public final class ChannelPolicy {

  private final Set<String> origins;
  private final int maxPayloadBytes;
  private final int messagesPerSecond;
  private final Duration requestTimeout;

  private ChannelPolicy(Builder builder) {
    // Set.copyOf makes an unmodifiable copy, so later builder changes never reach this policy and
    // origins() can return the set directly. Its iteration order is unspecified, so the builder's
    // insertion order is lost.
    this.origins = Set.copyOf(builder.origins);
    this.maxPayloadBytes = builder.maxPayloadBytes;
    this.messagesPerSecond = builder.messagesPerSecond;
    this.requestTimeout = builder.requestTimeout;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Set<String> origins() {
    return origins;
  }

  public int maxPayloadBytes() {
    return maxPayloadBytes;
  }

  public int messagesPerSecond() {
    return messagesPerSecond;
  }

  public Duration requestTimeout() {
    return requestTimeout;
  }

  /** Whether the origin is one of the allowed ones. A null origin never is. */
  public boolean allows(String origin) {
    // The null check must come first, because the set from Set.copyOf throws on contains(null).
    // Matching is exact, case-sensitive string equality.
    return origin != null && origins.contains(origin);
  }

  public static final class Builder {

    private final Set<String> origins = new LinkedHashSet<>();
    private int maxPayloadBytes = 64 * 1024;
    private int messagesPerSecond = 20;
    private Duration requestTimeout = Duration.ofSeconds(10);

    private Builder() {
    }

    /** Adds an origin that is allowed. */
    public Builder allowOrigin(String verifiedOrigin) {
      // A null origin is accepted here, but build() then throws NullPointerException, because
      // Set.copyOf rejects null elements.
      this.origins.add(verifiedOrigin);
      return this;
    }

    public Builder maxPayload(int bytes) {
      if (bytes <= 0) throw new IllegalArgumentException("payload cap must be positive, got " + bytes);
      this.maxPayloadBytes = bytes;
      return this;
    }

    public Builder perSecond(int messages) {
      if (messages <= 0) throw new IllegalArgumentException("rate must be positive, got " + messages);
      this.messagesPerSecond = messages;
      return this;
    }

    public Builder requestTimeout(Duration timeout) {
      // A null timeout throws NullPointerException at isNegative before the range check runs.
      if (timeout.isNegative() || timeout.isZero()) {
        throw new IllegalArgumentException("timeout must be positive, got " + timeout);
      }
      this.requestTimeout = timeout;
      return this;
    }

    public ChannelPolicy build() {
      return new ChannelPolicy(this);
    }
  }
}
