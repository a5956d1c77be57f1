package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennoto.plugin.iap.IAP;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.ShadowIAP;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Android starting the game, and the game's calls, for the start and the tests. */
final class Game {
    private Game() {
    }

    /** Launches BaseAppActivity as Android does: created, started, resumed. */
    static ActivityController<BaseAppActivity> start() {
        return Robolectric.buildActivity(BaseAppActivity.class).setup();
    }

    /** Makes the game's calls, lets the main thread run, and gives the callbacks that the game received. */
    static List<String> call(Runnable calls) {
        ShadowIAP.received.clear();
        calls.run();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(ShadowIAP.received);
    }

    /** The game buying a product, and the callbacks that it received. */
    static List<String> purchase(String productId) {
        return call(() -> IAP.purchase(productId));
    }
}
