// Plain stand-in for the OM SDK partner library (com.iab.omid.library.yoc), which no package
// registry serves. It has only the classes and members the SDK calls, under the names it calls,
// and records what is called so tests can check it.
package com.iab.omid.library.yoc.adsession;

public final class AdSessionConfiguration {
    public final Owner owner;

    public AdSessionConfiguration(Owner owner) {
        if (owner == null) {
            throw new IllegalArgumentException("Impression owner is null");
        }
        this.owner = owner;
    }
}
