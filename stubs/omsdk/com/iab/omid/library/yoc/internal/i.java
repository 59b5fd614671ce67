// Plain stand-in for the OM SDK partner library (com.iab.omid.library.yoc), which no package
// registry serves. It has only the classes and members the SDK calls, under the names it calls,
// and records what is called so tests can check it.
package com.iab.omid.library.yoc.internal;

import com.iab.omid.library.yoc.devicevolume.b;
import com.iab.omid.library.yoc.devicevolume.e;

public final class i {
    /** The shared instance. */
    public static i f;

    public final e e;
    public final b b;
    public com.iab.omid.library.yoc.devicevolume.d d;

    public i(e e, b b) {
        this.e = e;
        this.b = b;
    }
}
