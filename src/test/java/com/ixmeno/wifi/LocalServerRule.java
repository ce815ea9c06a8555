package com.ixmeno.wifi;

import org.junit.rules.ExternalResource;

/**
 * Runs stubs/server/LocalServer for a test class and points the app at it (system property
 * ixmeno.server) before the application starts, so no outside host is called. LocalServer is a
 * single-file program in the unnamed package, so it is reached by reflection.
 */
public class LocalServerRule extends ExternalResource {

    private Object server;

    @Override
    protected void before() throws Throwable {
        Class<?> c = Class.forName("LocalServer");
        server = c.getMethod("start", int.class).invoke(null, 0);
        System.setProperty("ixmeno.server", (String) c.getMethod("url").invoke(server));
    }

    @Override
    protected void after() {
        System.clearProperty("ixmeno.server");
        try {
            server.getClass().getMethod("stop").invoke(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
