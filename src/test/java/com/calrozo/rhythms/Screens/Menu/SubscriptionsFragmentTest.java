/*
 * Robolectric tests of the subscriptions screen opened by the menu's upgrade button. The first
 * test reads the three plans as "period: condition" strings through plans() and taps the month
 * plan. After the main looper drains, it expects neither the local nor the synced subscription
 * manager to hold a subscription, and the plan's check icon to stay hidden. The second test
 * scrolls the plan list and leaves for settings, then fires a scroll-changed event. It checks that
 * the detached screen no longer sets its toolbar title.
 */
package com.calrozo.rhythms.Screens.Menu;

import static com.calrozo.rhythms.Screens.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.rhythms.R;
import com.calrozo.rhythms.Views.SubscriptionButton;
import com.tordevio.rhythmssubscriptions.InappBilling.LocalSubscriptionsManager;
import com.tordevio.rhythmssubscriptions.InappBilling.SyncedSubscriptionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsFragmentTest {

    @Test
    public void showsThePlansWithTheStorePricesAndAnUnpaidPurchaseLeavesNoSubscription() {
        MenuFragmentActivity menu = Robolectric.buildActivity(MenuFragmentActivity.class).setup().get();
        menu.findViewById(R.id.navigation_button_upgrade).performClick();
        // Waiting for the third button alone is not enough, because the prices arrive after the
        // layout; the wait also needs a "$" in the third plan's condition text.
        waitFor(() -> menu.findViewById(R.id.subscriptions_button_3) != null && plans(menu).get(2).contains("$"));

        // A player who never subscribed is offered the week plan as a free trial.
        assertEquals(Arrays.asList("Start free trial: $0.99 per week", "1 month: $0.99 per month",
                "1 year: $0.99 per year"), plans(menu));

        SubscriptionButton month = menu.findViewById(R.id.subscriptions_button_2);
        month.getClickableArea().performClick();
        // idle() runs every task queued on the main looper, so the purchase flow's callbacks have
        // finished before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(LocalSubscriptionsManager.getLocalSubscription());
        assertNull(SyncedSubscriptionsManager.getSyncedSubscription());
        // The tapped plan's check icon stays GONE, so no plan is marked as the active one.
        assertEquals(View.GONE, month.findViewById(R.id.checkedIcon).getVisibility());
    }

    @Test
    public void aScrollAfterLeavingTheUpgradeScreenNoLongerReachesIt() {
        MenuFragmentActivity menu = Robolectric.buildActivity(MenuFragmentActivity.class).setup().get();
        menu.findViewById(R.id.navigation_button_upgrade).performClick();
        waitFor(() -> menu.findViewById(R.id.subscriptions_button_3) != null);
        ScrollView plans = menu.findViewById(R.id.subscriptions_scroll_view);
        Toolbar toolbar = menu.findViewById(R.id.subscriptions_menu_toolbar);

        // The user scrolls and opens the settings before the window's next frame reports the
        // scroll; the test stands in for that frame.
        plans.scrollTo(0, 1000);
        menu.findViewById(R.id.navigation_button_settings).performClick();
        // Both conditions are needed: dispatching the event while the scroll view is still
        // attached would test a live screen, not one that has been left.
        waitFor(() -> menu.findViewById(R.id.settings_seek_bar_volume) != null && !plans.isAttachedToWindow());
        // ViewTreeObserver does not expose dispatchOnScrollChanged publicly, so it is called by
        // reflection. It fires every scroll-changed listener on the decor view's observer,
        // including any the upgrade screen registered there.
        ReflectionHelpers.callInstanceMethod(menu.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        // A null title means no listener reacted to the scroll by setting the toolbar title.
        assertNull(toolbar.getTitle());
    }

    /**
     * Returns one string per plan in button order 1 to 3. Each string joins the period and
     * condition texts with ": ", the form the expected list in the first test uses.
     */
    private static List<String> plans(MenuFragmentActivity menu) {
        List<String> plans = new ArrayList<>();
        for (int id : new int[]{R.id.subscriptions_button_1, R.id.subscriptions_button_2, R.id.subscriptions_button_3}) {
            View plan = menu.findViewById(id);
            plans.add(((TextView) plan.findViewById(R.id.periodText)).getText() + ": "
                    + ((TextView) plan.findViewById(R.id.conditionText)).getText());
        }
        return plans;
    }
}
