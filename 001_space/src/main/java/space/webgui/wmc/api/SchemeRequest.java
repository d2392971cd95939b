package space.webgui.wmc.api;

/** A request for a URL of a registered scheme. */
public interface SchemeRequest {

  String url();

  String method();
}
