// Stand-in for the platform's injector: a Guice injector with no modules; concrete classes such as
// ConnectorRegistry are bound just in time.
package com.ixsadex.common.models;

import com.google.inject.Guice;
import com.google.inject.Injector;

public class Defaults {
    public static Injector injector = Guice.createInjector();
}
