/*
 * Robolectric tests of IAP on the AMAZON platform, driven through the PurchasingService stub. Each
 * test sets the store settings, launches the activity, makes game calls through Game.call and
 * compares the callback strings that the game received. The stub's receipts, fulfilled set and
 * paying flag are static, so @Before empties them and each test starts with no purchase history
 * and a user who does not pay.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.rennoto.plugin.iap.IAP;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {
    private ActivityController<BaseAppActivity> controller;

    @Before
    public void start() {
        System.setProperty("iap.platform", "AMAZON");
        System.setProperty("iap.products", "remove_ads,coins_500");
        System.setProperty("amazon.user", "amzn1.user-1");
        System.setProperty("amazon.marketplace", "US");
        PurchasingService.receipts.clear();
        PurchasingService.fulfilled.clear();
        PurchasingService.paying = false;
        controller = Game.start();
    }

    @Test
    public void initSucceedsOnlyWithASignedInUser() {
        // The stub reads amazon.user on every getUserData call, so clearing it after start turns
        // the same init into a FAILED user answer, reported as onInitialized(false).
        assertEquals(List.of("onInitialized(true)"), Game.call(IAP::initIAP));
        System.clearProperty("amazon.user");
        assertEquals(List.of("onInitialized(false)"), Game.call(IAP::initIAP));
    }

    @Test
    public void requestProductsListsOnlyEntitledProducts() {
        Game.call(IAP::initIAP);
        // Both remove_ads and coins_500 are asked for, yet the count is 1 and only remove_ads is
        // listed with its price.
        assertEquals(List.of("onRequestProductsSuccess(1 remove_ads=$2.99)"), Game.call(IAP::requestProducts));
    }

    @Test
    public void paidPurchaseSucceedsAndIsFulfilled() {
        Game.call(IAP::initIAP);
        // With paying set and no receipts yet, the stub creates receipt-1 (receipts.size() + 1); a
        // successful purchase must also be reported as fulfilled under that id.
        PurchasingService.paying = true;
        assertEquals(List.of("onPurchaseSuccess(remove_ads)"), Game.purchase("remove_ads"));
        assertEquals(Set.of("receipt-1"), PurchasingService.fulfilled);
    }

    @Test
    public void purchaseFailsUnpaidOrInvalidAndSucceedsWhenOwned() {
        Game.call(IAP::initIAP);
        // Unpaid gives a stub FAILED status and an unknown id gives INVALID_SKU, and the game sees
        // both as the same "invalid product" failure.
        assertEquals(List.of("onPurchaseFailure(remove_ads, invalid product)"), Game.purchase("remove_ads"));
        assertEquals(List.of("onPurchaseFailure(unknown, invalid product)"), Game.purchase("unknown"));
        // An uncanceled ENTITLED receipt makes the stub answer ALREADY_PURCHASED, which the game
        // receives as a success rather than a failure.
        PurchasingService.receipts.add(new Receipt("receipt-1", "remove_ads", ProductType.ENTITLED, false));
        assertEquals(List.of("onPurchaseSuccess(remove_ads)"), Game.purchase("remove_ads"));
    }

    @Test
    public void restoreSkipsCanceledReceipts() {
        Game.call(IAP::initIAP);
        PurchasingService.receipts.add(new Receipt("receipt-1", "remove_ads", ProductType.ENTITLED, false));
        // receipt-2 is marked canceled, so only remove_ads is restored, followed by a single
        // onRestoreSuccess.
        PurchasingService.receipts.add(new Receipt("receipt-2", "unlock_levels", ProductType.ENTITLED, true));
        assertEquals(List.of("onRestoreProduct(remove_ads)", "onRestoreSuccess()"), Game.call(IAP::restore));
    }

    @Test
    public void consumeAllPurchasesAndDestroyLeaveTheReceipts() {
        Game.call(IAP::initIAP);
        PurchasingService.receipts.add(new Receipt("receipt-1", "coins_500", ProductType.CONSUMABLE, false));
        // Neither consuming nor destroying sends a callback, and the CONSUMABLE receipt stays in
        // the Appstore history.
        assertEquals(List.of(), Game.call(IAP::consumeAllPurchases));
        assertEquals(List.of(), Game.call(() -> controller.pause().stop().destroy()));
        assertEquals(1, PurchasingService.receipts.size());
    }
}
