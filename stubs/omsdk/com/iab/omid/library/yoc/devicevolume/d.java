// Plain stand-in for the OM SDK partner library (com.iab.omid.library.yoc), which no package
// registry serves. It has only the classes and members the SDK calls, under the names it calls,
// and records what is called so tests can check it.
package com.iab.omid.library.yoc.devicevolume;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.yoc.internal.i;

public final class d {
    public final Handler handler;
    public final Context context;
    public final a converter;
    public final i owner;

    public d(Handler handler, Context context, a converter, i owner) {
        this.handler = handler;
        this.context = context;
        this.converter = converter;
        this.owner = owner;
    }
}
