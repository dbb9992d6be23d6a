/*
 * Robolectric tests of the Store screen, which JobSupport.openStore opens. One test runs with no
 * product known to the PaidBilling fake and walks through the screen in order: the default price,
 * a failed buy, a restore with nothing to restore, a buy while offline, and close. The other
 * registers the premium product with a price, then checks that buying sets both purchase flags and
 * swaps the purchasing view for the purchased one. The PaidBilling class state and the online flag
 * from setOnline are shared between tests. Each test sets the flag itself, and PaidBilling is
 * reset after every test.
 */
package com.mellarix.collagemaker.others;

import static com.mellarix.collagemaker.others.JobSupport.dialogMessage;
import static com.mellarix.collagemaker.others.JobSupport.openStore;
import static com.mellarix.collagemaker.others.JobSupport.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.android.billingclient.api.PaidBilling;
import com.mellarix.collagemaker.R;
import com.mellarix.collagemaker.util.SharedPrefsUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 17: Home's Premium button opens the Store: price, buy, restore, close. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobTest {

    /**
     * Clicks, then idles the main looper so that posted work such as the toast, the dialog or a
     * visibility change has run before the test asserts on it.
     */
    private static void click(StoreActivity store, int id) {
        store.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unpaidAgain() {
        // PaidBilling is used through static calls, so a product registered by sell in one test
        // would still be there in the next without this reset.
        PaidBilling.reset();
    }

    @Test
    public void storeAnswersUnpaid() {
        setOnline(true);
        StoreActivity store = openStore();
        // The billing service knows no product, so the default price stays.
        assertEquals(store.getString(R.string.purchase_premium_default_price),
                ((TextView) store.findViewById(R.id.price_text_view)).getText().toString());
        assertEquals(View.VISIBLE, store.findViewById(R.id.view_for_purchasing).getVisibility());

        click(store, R.id.purchase_btn);
        assertEquals(store.getString(R.string.purchase_unsuccessful_message), ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPrefsUtil.isAppPurchased(store));
        assertEquals(View.VISIBLE, store.findViewById(R.id.view_for_purchasing).getVisibility());

        click(store, R.id.restore_purchase_btn);
        assertEquals(store.getString(R.string.purchase_restore_no_purchase_message), ShadowToast.getTextOfLatestToast());
        assertFalse(SharedPrefsUtil.isAppPurchased(store));

        // Going offline after the store is already open makes the next buy show the no-internet
        // dialog rather than a toast.
        setOnline(false);
        click(store, R.id.purchase_btn);
        assertEquals(store.getString(R.string.no_internet_message), dialogMessage());

        click(store, R.id.cross_btn);
        assertTrue(store.isFinishing());
    }

    @Test
    public void paidBillingShowsItsPriceAndBuyingMakesPremium() {
        setOnline(true);
        // The product is registered before openStore, because the price text is checked right
        // after the store opens.
        PaidBilling.sell("com.mellarix.collagemaker.premium", "€1.49");
        StoreActivity store = openStore();
        assertEquals("€1.49", ((TextView) store.findViewById(R.id.price_text_view)).getText().toString());

        click(store, R.id.purchase_btn);
        assertTrue(SharedPrefsUtil.isAppPurchased(store));
        // There are two SharedPrefsUtil classes, one in the collage app and one in photo_edit, and
        // a purchase must set the flag in both.
        assertTrue(com.mellarix.photo.photo_edit.Utils.SharedPrefsUtil.isAppPurchased(store));
        assertEquals(View.INVISIBLE, store.findViewById(R.id.view_for_purchasing).getVisibility());
        assertEquals(View.VISIBLE, store.findViewById(R.id.view_for_purchased).getVisibility());
    }
}
