package com.telrario.common.api;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.platform.Platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A reflective, failure-tolerant way to call the static API of an optional dependency. */
public final class SoftApi {
    private final String modId;
    private final String className;
    private final boolean installed;

    /**
     * api and resolved are only touched inside the synchronized resolveType, so concurrent callers
     * see one lookup.
     */
    private Class<?> api;
    private boolean resolved;

    private SoftApi(String modId, String className) {
        this.modId = modId;
        this.className = className;
        // Fixed at construction; a mod that loads later is never noticed.
        this.installed = Platform.isModLoaded(modId);
    }

    public static SoftApi of(String modId, String className) {
        return new SoftApi(modId, className);
    }

    /** True when the mod is loaded (its API type may still be missing; see {@link #present}). */
    public boolean installed() {
        return installed;
    }

    /** True when the mod is installed AND its API type resolved. */
    public boolean present() {
        return resolveType() != null;
    }

    /** The named public method, or null when either the type or the method is missing. */
    public Method method(String name, Class<?>... params) {
        Class<?> apiClass = resolveType();
        if (apiClass == null) {
            return null;
        }
        try {
            // getMethod finds public methods only, inherited ones included. The method is not
            // cached, so callers should keep the result.
            return apiClass.getMethod(name, params);
        } catch (NoSuchMethodException | LinkageError e) {
            TelraRioCommon.LOGGER.info("{} has no {}.{} (older version?); that part stays off", modId, className, name);
            return null;
        }
    }

    /** Invoke the static, but never throw: any failure logs once per method name and answers {@code fallback}. */
    @SuppressWarnings("unchecked")
    public <T> T call(Method m, T fallback, Object... args) {
        if (m == null) {
            return fallback;
        }
        try {
            Object result = m.invoke(null, args);
            // A null result, which includes every void method, also answers fallback, so a real
            // null and a failure look alike.
            return result == null ? fallback : (T) result;
        } catch (InvocationTargetException e) {
            // Unwrapped so the log shows the exception the API itself threw, not the reflective
            // wrapper.
            warnOnce(m, e.getCause());
            return fallback;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warnOnce(m, e);
            return fallback;
        }
    }

    /** {@link #call} for purely side-effecting API. */
    public void run(Method m, Object... args) {
        call(m, null, args);
    }

    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    private void warnOnce(Method m, Throwable t) {
        // The key is the method name only, so overloads sharing a name share a single warning.
        if (!warned.add(m.getName())) {
            return;
        }
        TelraRioCommon.LOGGER.warn("{}: {}.{} failed; carrying on without it", modId, className, m.getName(), t);
    }

    private synchronized Class<?> resolveType() {
        if (resolved) {
            return api;
        }
        // Set before the lookup so a missing class is looked up and logged once, never retried.
        resolved = true;
        if (!installed) {
            return null;
        }
        try {
            api = Class.forName(className);
            TelraRioCommon.LOGGER.info("{} found: using {}", modId, className);
        } catch (ClassNotFoundException | LinkageError e) {
            TelraRioCommon.LOGGER.info("{} is installed but has no {} (older version?)", modId, className);
        }
        return api;
    }
}
