package org.cef.browser;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.cef.CefBrowserSettings;
import org.cef.CefClient;
import org.cef.callback.CefDragData;
import org.cef.handler.CefRenderHandler;
import org.cef.handler.CefScreenInfo;

/**
 * An offscreen browser that is its own render handler and hands its pixels to a {@link PaintSink}.
 *
 * <p>Every call that reaches CEF runs on the executor given at construction, and no earlier than
 * creation.</p>
 */
public final class OffscreenBrowser extends CefBrowser_N implements CefRenderHandler {

  /**
   * Receives the pixels of each paint.
   *
   * <p>The buffer is CEF's. An implementation that must keep the pixels copies them before
   * returning.</p>
   */
  @FunctionalInterface
  public interface PaintSink {

    /** Keep it short, and copy before returning. */
    void onPaint(boolean popup, Rectangle[] dirtyRects, ByteBuffer buffer, int width, int height);

    /** Popup visibility and geometry. */
    default void onPopup(boolean shown, Rectangle rect) {}
  }

  /** Receives browser events, separate from the pixel path. */
  public interface EventSink {

    void onLoadStart(String frameUrl);

    void onLoadEnd(String frameUrl, int httpStatus);

    void onLoadFailed(String failedUrl, int errorCode, String errorText);

    void onTitle(String title);

    void onConsole(String level, String message, String source, int line);

    default void onDownload(int id, String url, String name, String path, long received, long total, boolean complete, boolean canceled) {}

    default void onCursor(int cursorType) {}
  }

  /**
   * Default sink, so events is never null; onDownload and onCursor keep their empty defaults.
   */
  private static final EventSink NO_EVENTS = new EventSink() {

    @Override public void onLoadStart(String frameUrl) {}

    @Override public void onLoadEnd(String frameUrl, int httpStatus) {}

    @Override public void onLoadFailed(String failedUrl, int errorCode, String errorText) {}

    @Override public void onTitle(String title) {}

    @Override public void onConsole(String level, String message, String source, int line) {}
  };

  /**
   * Copy-on-write, so a listener can remove itself during forEach, as the screenshot listener
   * does, without a ConcurrentModificationException. Each pass iterates a snapshot.
   */
  private final CopyOnWriteArrayList<Consumer<CefPaintEvent>> paintListeners = new CopyOnWriteArrayList<>();
  private final PaintSink sink;
  private final boolean transparent;
  private volatile EventSink events = NO_EVENTS;

  /** Returned by {@link #getUIComponent()} and {@link #eventSource()}. */
  private final Canvas canvas = new Canvas();

  /** Everything we tell CEF runs here. */
  private final Executor browserThread;

  /** Completed by {@link #markCreated()}. */
  private final CompletableFuture<Void> created = new CompletableFuture<>();

  /** Completed by {@link #markFirstLoadDone()}. */
  private final CompletableFuture<Void> firstLoad = new CompletableFuture<>();

  /** Chains requests in the order they were asked for. */
  private final Object pendingLock = new Object();
  /**
   * Starts as created, so nothing queued runs before markCreated(); each request then chains onto
   * the last one. Guarded by pendingLock.
   */
  private CompletableFuture<Void> pending;

  /** Reentry guard for {@link #setFocus(boolean)}. Read and written on {@link #browserThread}. */
  private boolean settingFocus;

  private volatile Rectangle viewRect;
  private volatile Rectangle popupRect = new Rectangle(0, 0, 0, 0);
  private volatile boolean popupVisible;
  private volatile int cursor;

  /**
   * Creates the browser object.
   *
   * <p>The native browser is created later, from {@link #createImmediately()}, on the thread
   * {@code browserThread} names, which is the same thread every other call arrives on.</p>
   */
  public OffscreenBrowser(
      CefClient client,
      String url,
      boolean transparent,
      CefRequestContext context,
      CefBrowserSettings settings,
      int width,
      int height,
      Executor browserThread,
      PaintSink sink
  ) {
    // A browser built here never has a parent or an inspect point.
    this(client, url, transparent, context, settings, width, height, browserThread, sink, null, null);
  }

  private OffscreenBrowser(
      CefClient client,
      String url,
      boolean transparent,
      CefRequestContext context,
      CefBrowserSettings settings,
      int width,
      int height,
      Executor browserThread,
      PaintSink sink,
      CefBrowser_N parent,
      Point inspectAt
  ) {
    super(client, url, context, parent, inspectAt, settings);
    this.sink = Objects.requireNonNull(sink, "sink");
    this.browserThread = Objects.requireNonNull(browserThread, "browserThread");
    this.transparent = transparent;
    // A zero or negative size becomes 1, so new OffscreenBrowser(..., 0, 600, ...) starts with a
    // 1x600 view.
    this.viewRect = new Rectangle(0, 0, Math.max(1, width), Math.max(1, height));
    this.pending = created;
  }

  private void onBrowserThread(Runnable request) {
    browserThread.execute(request);
  }

  /** Tells CEF, in request order, no earlier than creation. An earlier failure does not stop the chain. */
  private void whenCreatedOnBrowserThread(Runnable request) {
    synchronized (pendingLock) {
      // handle(...) drops the previous failure so the chain goes on. thenRun only posts the
      // request, so order on the browser thread holds only if the executor runs tasks in the order
      // given. Until markCreated(), requests wait indefinitely.
      pending = pending
          .handle((done, failure) -> null)
          .thenRun(() -> onBrowserThread(request));
    }
  }

  /** Creates the native offscreen browser on {@link #browserThread}. */
  @Override
  public void createImmediately() {
    // Goes straight to the executor, not through the chain, because the chain waits on created and
    // this call must not.
    onBrowserThread(() -> createBrowser(getClient(), 0L, getUrl(), true, transparent, null, getRequestContext()));
  }

  @Override
  public Component getUIComponent() {
    return canvas;
  }

  /** The same canvas {@link #getUIComponent()} returns. */
  public Component eventSource() {
    return canvas;
  }

  @Override
  public CefRenderHandler getRenderHandler() {
    return this;
  }

  /** Not supported; see {@link #openDevtoolsWindow()}. */
  @Override
  protected CefBrowser_N createDevToolsBrowser(
      CefClient client, String url, CefRequestContext context, CefBrowser_N parent, Point inspectAt) {
    throw new UnsupportedOperationException(
        "see openDevtoolsWindow");
  }

  /** Completes once {@link #markCreated()} has been called. */
  public CompletableFuture<Void> whenCreated() {
    return created;
  }

  /** Completes {@link #created}, which releases the requests waiting on it. */
  public void markCreated() {
    // Only the first call has an effect; later calls leave the future as it is.
    created.complete(null);
  }

  public CompletableFuture<Void> whenFirstLoaded() {
    return firstLoad;
  }

  public void markFirstLoadDone() {
    firstLoad.complete(null);
  }

  /** Swappable. Replaces the current event sink. */
  public void events(EventSink sink) {
    // Volatile because CEF callbacks such as onCursorChange read it on another thread.
    this.events = Objects.requireNonNull(sink, "sink");
  }

  public EventSink events() {
    return events;
  }

  /** Always throws; the message points to the debugging port instead. */
  public void openDevtoolsWindow() {
    throw new UnsupportedOperationException(
        "the developer tools cannot be opened in a window from here. java-cef hands the "
            + "inspector to Chromium's own ShowDevTools and leaves the window information empty on purpose "
            + "- its source says the tools \"cannot be integrated into Java UI but must be opened as a "
            + "pop-up\" - and that pop-up belongs to the thread driving CEF, which runs no message loop of "
            + "its own, so it renders once and answers nothing. Use the debugging port: settings, "
            + "devtools.enabled, then devtools().frontendUrl().");
  }

  public void closeDevtoolsWindow() {
    whenCreatedOnBrowserThread(this::closeDevTools);
  }

  public void resize(int width, int height) {
    // The queued step reads viewRect when it runs, so two quick resizes may both send the later
    // size. Sizes below 1 become 1, as in the constructor.
    viewRect = new Rectangle(0, 0, Math.max(1, width), Math.max(1, height));
    whenCreatedOnBrowserThread(() -> wasResized(viewRect.width, viewRect.height));
  }

  public Rectangle viewRect() {
    // A copy, so callers cannot change the shared rectangle.
    return new Rectangle(viewRect);
  }

  /** The last cursor type CEF reported. */
  public int cursor() {
    return cursor;
  }

  public void send(KeyEvent event) {
    whenCreatedOnBrowserThread(() -> sendKeyEvent(event));
  }

  public void send(MouseEvent event) {
    whenCreatedOnBrowserThread(() -> sendMouseEvent(event));
  }

  public void send(MouseWheelEvent event) {
    whenCreatedOnBrowserThread(() -> sendMouseWheelEvent(event));
  }

  public void repaint() {
    whenCreatedOnBrowserThread(this::invalidate);
  }

  @Override public void executeJavaScript(String script, String url, int row) {
    // Each override defers the base call into the chain, so it waits for creation and keeps its
    // place among other requests.
    whenCreatedOnBrowserThread(() -> super.executeJavaScript(script, url, row));
  }

  @Override public void loadURL(String url) {
    whenCreatedOnBrowserThread(() -> super.loadURL(url));
  }

  /**
   * Reentry-guarded.
   *
   * <p>A call that re-enters while a focus change is in progress on {@link #browserThread} finds
   * {@link #settingFocus} held and returns.</p>
   */
  @Override public void setFocus(boolean enable) {
    whenCreatedOnBrowserThread(() -> {
      if (settingFocus) {
        return;
      }
      settingFocus = true;
      try {
        super.setFocus(enable);
      } finally {
        settingFocus = false;
      }
    });
  }

  @Override public void setZoomLevel(double zoomLevel) {
    whenCreatedOnBrowserThread(() -> super.setZoomLevel(zoomLevel));
  }

  @Override public void reload() {
    whenCreatedOnBrowserThread(super::reload);
  }

  @Override public void reloadIgnoreCache() {
    whenCreatedOnBrowserThread(super::reloadIgnoreCache);
  }

  @Override public void setWindowlessFrameRate(int frameRate) {
    whenCreatedOnBrowserThread(() -> super.setWindowlessFrameRate(frameRate));
  }

  @Override public void stopLoad() {
    whenCreatedOnBrowserThread(super::stopLoad);
  }

  @Override public void close(boolean force) {
    // Queued like the rest, so a close before markCreated() waits for creation.
    whenCreatedOnBrowserThread(() -> super.close(force));
  }

  /**
   * Completes with the next frame of the base view, through a paint listener that removes itself at
   * first use. The future completes on the thread that delivers the paint.
   */
  @Override public CompletableFuture<java.awt.image.BufferedImage> createScreenshot(boolean nativeResolution) {
    CompletableFuture<java.awt.image.BufferedImage> done = new CompletableFuture<>();
    // Only the base view is a screenshot. The popup is its own frame.
    Consumer<CefPaintEvent> once = new Consumer<>() {
      @Override public void accept(CefPaintEvent frame) {
        if (frame.getPopup()) {
          return;
        }
        // Removed on the first base frame, so later frames never reach it; the snapshot iteration
        // tolerates removing the listener during forEach.
        removeOnPaintListener(this);
        // Converted inside the paint callback, while CEF's buffer is still valid.
        done.complete(toImage(frame.getRenderedFrame(), frame.getWidth(), frame.getHeight()));
      }
    };
    // addOnPaintListener, not setOnPaintListener: setOnPaintListener clears the other listeners first.
    addOnPaintListener(once);
    // Asks for a frame so the listener gets called.
    repaint();
    return done;
  }

  /** Converts CEF's BGRA pixels into an ARGB image. */
  static java.awt.image.BufferedImage toImage(ByteBuffer buffer, int width, int height) {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
    // duplicate() leaves the caller's position and limit untouched; rewind() reads from byte 0
    // wherever the position was. The buffer needs width*height*4 bytes or get() throws
    // BufferUnderflowException.
    ByteBuffer view = buffer.duplicate();
    view.rewind();
    int[] row = new int[width];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // & 0xff stops sign extension. Bytes 0x10, 0x20, 0x30, 0xFF (B, G, R, A) give 0xFF302010.
        int b = view.get() & 0xff;
        int g = view.get() & 0xff;
        int r = view.get() & 0xff;
        int a = view.get() & 0xff;
        row[x] = (a << 24) | (r << 16) | (g << 8) | b;
      }
      // One setRGB call per row; the row array is reused for every row.
      image.setRGB(0, y, width, 1, row, 0, width);
    }
    return image;
  }

  // ----- CefRenderHandler -----

  @Override
  public Rectangle getViewRect(CefBrowser browser) {
    return new Rectangle(viewRect);
  }

  @Override
  public boolean getScreenInfo(CefBrowser browser, CefScreenInfo info) {
    return false;
  }

  @Override
  public Point getScreenPoint(CefBrowser browser, Point viewPoint) {
    return new Point(viewPoint);
  }

  @Override
  public void onPopupShow(CefBrowser browser, boolean show) {
    // When hidden, the rectangle resets to empty, so a later show reports 0x0 until a size
    // arrives.
    popupVisible = show;
    if (!show) {
      popupRect = new Rectangle(0, 0, 0, 0);
    }
    tellAboutPopup();
  }

  @Override
  public void onPopupSize(CefBrowser browser, Rectangle size) {
    popupRect = new Rectangle(size);
    tellAboutPopup();
  }

  /** A failure in the sink is reported rather than thrown back to the caller. */
  private void tellAboutPopup() {
    try {
      // Goes through popupRect(), so a hidden popup always reports an empty rectangle.
      sink.onPopup(popupVisible, popupRect());
    } catch (RuntimeException | Error consumerFailed) {
      report(consumerFailed);
    }
  }

  public Rectangle popupRect() {
    // A copy, or an empty rectangle while hidden, whatever size was last reported.
    return popupVisible ? new Rectangle(popupRect) : new Rectangle(0, 0, 0, 0);
  }

  @Override
  public void onPaint(
      CefBrowser browser, boolean popup,
      Rectangle[] dirtyRects, ByteBuffer buffer, int width, int height
  ) {
    try {
      // The sink runs first. If it throws, the paint listeners miss this frame.
      sink.onPaint(popup, dirtyRects, buffer, width, height);
      if (!paintListeners.isEmpty()) {
        // Built only when someone listens.
        CefPaintEvent event = new CefPaintEvent(browser, popup, dirtyRects, buffer, width, height);
        paintListeners.forEach(listener -> listener.accept(event));
      }
    } catch (RuntimeException | Error e) {
      report(e);
    }
  }

  /** Sends the failure to this thread's uncaught exception handler, if it has one. */
  private static void report(Throwable failure) {
    Thread currentThread = Thread.currentThread();
    // For a running thread with no handler of its own, this returns its ThreadGroup, so the
    // failure still reaches the default handler or standard error.
    Thread.UncaughtExceptionHandler handler = currentThread.getUncaughtExceptionHandler();
    if (handler != null) {
      handler.uncaughtException(currentThread, failure);
    }
  }

  @Override
  public boolean onCursorChange(CefBrowser browser, int cursorType) {
    // Only changes are forwarded. The field starts at 0, so a first report of type 0 never reaches
    // the sink.
    if (cursor != cursorType) {
      cursor = cursorType;
      try {
        events.onCursor(cursorType);
      } catch (RuntimeException | Error consumerFailed) {
        report(consumerFailed);
      }
    }
    // Returns true even when the sink threw.
    return true;
  }

  @Override
  public boolean startDragging(CefBrowser browser, CefDragData dragData, int mask, int x, int y) {
    return false;
  }

  @Override
  public void updateDragCursor(CefBrowser browser, int operation) {}

  // ----- paint listeners -----

  @Override
  public void addOnPaintListener(Consumer<CefPaintEvent> listener) {
    // Duplicates are kept, so a listener added twice runs twice per frame.
    paintListeners.add(listener);
  }

  @Override
  public void setOnPaintListener(Consumer<CefPaintEvent> listener) {
    // A null listener just clears the list.
    paintListeners.clear();
    if (listener != null) {
      paintListeners.add(listener);
    }
  }

  @Override
  public void removeOnPaintListener(Consumer<CefPaintEvent> listener) {
    paintListeners.remove(listener);
  }
}
