package org.cocos2dx.cpp;

import com.rennoto.plugin.iap.IAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Android launches BaseAppActivity, then the game makes its first calls. The
 * store and the product ids are the settings iap.platform and iap.products; the native-layer
 * stand-in prints each callback that the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Game.start();
        Game.call(IAP::initIAP);
        Game.call(IAP::requestProducts);
    }
}
