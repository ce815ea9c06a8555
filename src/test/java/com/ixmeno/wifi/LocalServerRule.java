package com.ixmeno.wifi;

import org.junit.rules.ExternalResource;

import java.util.List;

/**
 * Runs stubs/server/LocalServer for a test class and points the app at it (system property
 * ixmeno.server) before the application starts, so no outside host is called. LocalServer is a
 * single-file program in the unnamed package, so it is reached by reflection.
 */
public class LocalServerRule extends ExternalResource {

    private Object server;
    private String saved;

    @Override
    protected void before() throws Throwable {
        saved = System.getProperty("ixmeno.server");
        server = Class.forName("LocalServer").getMethod("start", int.class).invoke(null, 0);
        System.setProperty("ixmeno.server", url());
    }

    @Override
    protected void after() {
        if (saved == null) System.clearProperty("ixmeno.server");
        else System.setProperty("ixmeno.server", saved);
        call("stop");
    }

    /** The server's base URL (http://127.0.0.1:PORT). */
    public String url() {
        return (String) call("url");
    }

    /** Calls one of LocalServer's public methods by name. */
    public Object call(String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : server.getClass().getMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length)
                    return m.invoke(server, args);
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The messages the server received with action a, as JSON texts ("ping": the clients of bare pings). */
    @SuppressWarnings("unchecked")
    public List<String> received(String action) {
        return (List<String>) call("received", action);
    }
}
