package space.webgui.wmc.core;

/** The browser runtime could not be installed, loaded or started. */
public class InstallException extends RuntimeException {

    public InstallException(String message) {
        super(message);
    }

    public InstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
