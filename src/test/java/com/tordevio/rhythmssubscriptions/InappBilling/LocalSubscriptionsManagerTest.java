package com.tordevio.rhythmssubscriptions.InappBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calrozo.utils.System.MyThreadPool;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The billing stand-in answers unpaid: the user owns no subscription.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LocalSubscriptionsManagerTest {

    @Test
    public void reachesReadyStateAndDropsTheStoredSubscriptionWhenNothingIsOwned() throws Exception {
        MyThreadPool.init();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(new LocalSubscription());
        realm.commitTransaction();
        realm.close();

        LocalSubscriptionsManager manager = new LocalSubscriptionsManager(RuntimeEnvironment.getApplication(), () -> { });
        // A one-element array lets the lambda write the reported state; -1 means nothing has been
        // reported yet.
        int[] reportedState = {-1};
        manager.onSubscriptionsViewResumed(state -> reportedState[0] = state);
        // Billing answers arrive as main-looper messages, so the looper is idled up to 200 times,
        // 10 ms apart, which is about 2 s, before the assertions run.
        for (int i = 0; i < 200 && reportedState[0] != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(0, reportedState[0]);
        assertEquals(0, manager.getState());
        assertNull(LocalSubscriptionsManager.getLocalSubscription());
    }
}
