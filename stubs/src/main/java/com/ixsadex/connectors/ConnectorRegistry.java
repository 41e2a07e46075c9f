// Stand-in for the platform's registry of connector plug-ins: knows only where plug-ins live.
package com.ixsadex.connectors;

public class ConnectorRegistry {

    /**
     * The plug-ins folder: the plugins.dir system property, or "plugins".
     */
    public String getPluginsDir() {
        return System.getProperty("plugins.dir", "plugins");
    }
}
