package com.velteno.crystal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import backend.CrystalServer;

import com.velteno.crystal.ui.activities.GlobalNavigationActivity;
import com.velteno.crystal.ui.viewgroups.ModalView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying virtual currency from the currency page, through the store and the server. */
@RunWith(RobolectricTestRunner.class)
public class VirtualCurrencyTest {
    private final CrystalServer server = SdkTestSupport.SERVER;

    @After
    public void tearDown() {
        CrystalSession.close();
    }

    @Test
    public void aBuyLinkAsksTheStoreAndOnlyAPaidPurchaseAddsTheCurrency() {
        // The main UI is already signed in, so the currency page can be opened directly.
        GlobalNavigationActivity ui = DialogsTest.signedInMainUi();
        ui.buttonPressed("giftingtab", "tab", "gifts_and_market.cuid");
        assertTrue(MainUiTest.showing(ui, "/ui/gifts_and_market.cuid").startsWith("Buy 100 coins;"));

        // Unpaid: the store's buy page opens and the purchase is canceled.
        MainUiTest.tapRow(ui, 0);
        ModalView notice = DialogsTest.dialogIn(ui.viewToShowDialogIn());
        // The store's buy page was opened, but nothing was paid, so the notice reports failure.
        assertEquals("com.android.vending.billing.BUY", shadowOf(ui).getNextStartedActivity().getAction());
        assertEquals("The purchase did not happen.",
                DialogsTest.find(notice, com.velteno.crystal.ui.skinning.SkinnedView.class).uiElement().stringForField("body"));
        notice.buttonPressed(ModalView.ENTER_BUTTON, null, null);
        // An unpaid purchase never reaches the server: no nonce is requested.
        assertFalse(server.requests().stream().anyMatch(r -> r.path.endsWith("/store/get_nonce.cuid")));

        // Paid, by the test's own call: the nonce and the receipt reach the server.
        SdkTestSupport.store.completePurchase(ui.getPackageName(), "coins", null);
        assertEquals("100 coins added;", MainUiTest.showing(ui, "/store/buy_virtual_currency.cuid"));
        // The first request to the path carries the receipt.
        CrystalServer.Request receipt = server.requests().stream().filter(r -> r.path.endsWith("/store/buy_virtual_currency.cuid")).findFirst().get();
        assertTrue(receipt.body.contains("\"productID\":\"coins\""));
        // The balance arrives later, so the check polls; null balances mean not loaded yet.
        SdkTestSupport.settle(() -> CrystalSession.crystalVirtualGoods().balances() != null
                && Double.valueOf(100).equals(CrystalSession.crystalVirtualGoods().balances().get("coins")));
    }
}
