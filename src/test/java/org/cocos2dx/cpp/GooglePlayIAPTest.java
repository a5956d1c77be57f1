/*
 * Robolectric tests of IAP on the ANDROID platform against the BillingClient stub. A fresh RSA key
 * pair's public half is the app key in iap.publicKey, and BillingClient.pay chooses the key that
 * signs the next purchase and the state it is given. Each test resets the stub's purchases, its
 * connection count and the payment, launches the activity, and compares the callback strings
 * collected by Game.call.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.rennoto.plugin.iap.IAP;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {
    private static final KeyPair APP_KEY = newKey();
    /**
     * A purchase that is not bought fails with an empty message.
     */
    private static final String NOT_BOUGHT = "onPurchaseFailure(remove_ads, )";

    private ActivityController<BaseAppActivity> controller;

    /**
     * Checked exceptions from key generation become an IllegalStateException, so the static field
     * can use this method.
     */
    private static KeyPair newKey() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void start() {
        System.setProperty("iap.platform", "ANDROID");
        System.setProperty("iap.publicKey", Base64.getEncoder().encodeToString(APP_KEY.getPublic().getEncoded()));
        System.setProperty("iap.products", "remove_ads,coins_500,unknown");
        BillingClient.purchases.clear();
        BillingClient.connections = 0;
        // With no signing key and state 0, a purchase ends as onPurchaseCanceled until a test
        // calls pay itself.
        BillingClient.pay(null, 0);
        controller = Game.start();
    }

    /** Connects, then loads the products, as the game does before it sells anything. */
    private void connect() {
        Game.call(IAP::initIAP);
        Game.call(IAP::requestProducts);
    }

    @Test
    public void initConnectsToPlayBilling() {
        assertEquals(List.of("onInitialized(true)"), Game.call(IAP::initIAP));
        assertEquals(1, BillingClient.connections);
    }

    @Test
    public void requestProductsListsTheCatalogueProducts() {
        Game.call(IAP::initIAP);
        // "unknown" is asked for as well, yet only the two known products are counted and listed.
        assertEquals(List.of("onRequestProductsSuccess(2 remove_ads=$2.99 coins_500=$0.99)"), Game.call(IAP::requestProducts));
    }

    @Test
    public void purchaseIsCanceledUnpaidAndSucceedsPaidOrOwned() {
        connect();
        assertEquals(List.of("onPurchaseCanceled(remove_ads)"), Game.purchase("remove_ads"));
        // Signed with the app key and PURCHASED, the purchase succeeds and is acknowledged; buying
        // it again succeeds because the product is already owned.
        BillingClient.pay(APP_KEY.getPrivate(), Purchase.PurchaseState.PURCHASED);
        assertEquals(List.of("onPurchaseSuccess(remove_ads)"), Game.purchase("remove_ads"));
        assertTrue(BillingClient.purchases.get(0).isAcknowledged());
        assertEquals(List.of("onPurchaseSuccess(remove_ads)"), Game.purchase("remove_ads"));
    }

    @Test
    public void onlyAVerifiedCompletedPurchaseIsBought() {
        connect();
        // A signature from another key fails verification, so the purchase is reported as not
        // bought.
        BillingClient.pay(newKey().getPrivate(), Purchase.PurchaseState.PURCHASED);
        assertEquals(List.of(NOT_BOUGHT), Game.purchase("remove_ads"));
        // The unverified purchase is cleared so that it cannot count as owned in the next check.
        BillingClient.purchases.clear();
        // A correctly signed PENDING purchase is not bought either; only PURCHASED counts.
        BillingClient.pay(APP_KEY.getPrivate(), Purchase.PurchaseState.PENDING);
        assertEquals(List.of(NOT_BOUGHT), Game.purchase("remove_ads"));
    }

    @Test
    public void restoreReportsEachOwnedProduct() {
        connect();
        BillingClient.pay(APP_KEY.getPrivate(), Purchase.PurchaseState.PURCHASED);
        Game.purchase("remove_ads");
        assertEquals(List.of("onRestoreProduct(remove_ads)", "onRestoreSuccess()"), Game.call(IAP::restore));
    }

    @Test
    public void restoreOnAClientNotReadyFails() {
        connect();
        // A second init replaces the connected client with one still connecting.
        assertEquals(List.of("onRestoreFailure(AndroidIAPImpl restore fails, native api not ready)", "onInitialized(true)"),
                Game.call(() -> {
                    IAP.initIAP();
                    IAP.restore();
                }));
    }

    @Test
    public void consumedPurchasesCanBeBoughtAgainAndCountOnce() {
        connect();
        BillingClient.pay(APP_KEY.getPrivate(), Purchase.PurchaseState.PURCHASED);
        Game.purchase("coins_500");
        // Consuming removes the purchase from the store, so coins_500 can be bought again and
        // succeeds.
        Game.call(IAP::consumeAllPurchases);
        assertTrue(BillingClient.purchases.isEmpty());
        assertEquals(List.of("onPurchaseSuccess(coins_500)"), Game.purchase("coins_500"));
    }

    @Test
    public void destroyEndsTheConnection() {
        Game.call(IAP::initIAP);
        // Destroying the activity closes the billing connection, bringing the count back from 1 to
        // 0.
        Game.call(() -> controller.pause().stop().destroy());
        assertEquals(0, BillingClient.connections);
    }
}
