package com.brivezo.sync;

import com.brivezo.marketplace.MarketplaceApi;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** One-line texts for failed sync calls. */
public final class SyncErrors {

    private SyncErrors() {}

    /** {@code message}, then the short cause in parentheses when there is one. */
    public static String combine(String message, Throwable cause) {
        String detail = detail(cause);
        return detail == null ? message : message + " (" + detail + ")";
    }

    /**
     * The short cause of a failure: the HTTP status for a refused call, else the innermost
     * message or class name; null without a cause.
     */
    public static String detail(Throwable error) {
        Throwable t = error;
        while ((t instanceof CompletionException || t instanceof ExecutionException)
                && t.getCause() != null && t.getCause() != t) t = t.getCause();
        if (t == null) return null;
        if (t instanceof MarketplaceApi.HttpException http) return "HTTP " + http.status;
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        String msg = root.getMessage();
        return msg == null || msg.isBlank() ? root.getClass().getSimpleName() : msg;
    }
}
