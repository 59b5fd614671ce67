// Plain stand-in for the OM SDK partner library (com.iab.omid.library.yoc), which no package
// registry serves. It has only the classes and members the SDK calls, under the names it calls,
// and records what is called so tests can check it.
package com.iab.omid.library.yoc;

public final class Omid {
    /** The shared activation state. */
    public static final Activation a = new Activation();

    public static final class Activation {
        /** True once the SDK has been activated. */
        public boolean a;
    }
}
