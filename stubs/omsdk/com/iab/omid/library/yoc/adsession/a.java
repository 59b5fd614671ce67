// Plain stand-in for the OM SDK partner library (com.iab.omid.library.yoc), which no package
// registry serves. It has only the classes and members the SDK calls, under the names it calls,
// and records what is called so tests can check it.
package com.iab.omid.library.yoc.adsession;

public final class a extends AdSession {
    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    public final String id;

    public a(AdSessionConfiguration configuration, AdSessionContext context, String id) {
        this.configuration = configuration;
        this.context = context;
        this.id = id;
    }
}
