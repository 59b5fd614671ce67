// Plain stand-in for the OM SDK partner library (com.iab.omid.library.yoc), which no package
// registry serves. It has only the classes and members the SDK calls, under the names it calls,
// and records what is called so tests can check it.
package com.iab.omid.library.yoc.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class AdSession {
    /** Every session whose c() (start) was called, in order. */
    public static final List<AdSession> startedSessions = new ArrayList<>();

    public View adView;
    public boolean started;
    public final List<FriendlyObstruction> friendlyObstructions = new ArrayList<>();

    public static final class FriendlyObstruction {
        public final View view;
        public final FriendlyObstructionPurpose purpose;
        public final String reason;

        FriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
            this.view = view;
            this.purpose = purpose;
            this.reason = reason;
        }
    }

    public void registerAdView(View view) {
        adView = view;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) {
        friendlyObstructions.add(new FriendlyObstruction(view, purpose, reason));
    }

    /** Starts the session. */
    public void c() {
        started = true;
        startedSessions.add(this);
    }
}
