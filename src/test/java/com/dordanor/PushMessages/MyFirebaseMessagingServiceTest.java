/*
 * Hands the push service and the install-referrer receiver the events Android would deliver, then
 * checks what reaches the backend and the app. The token test builds the service with Robolectric
 * and polls pushTokens for the user until the backend list changes. The referrer test sends the
 * Play install broadcast to the app's own package. It then checks the pending records and counts
 * the in-app announcement.
 */
package com.dordanor.PushMessages;

import static org.junit.Assert.assertEquals;
import static com.dordanor.TestApp.await;
import static com.dordanor.TestApp.awaitUser;
import static com.dordanor.TestApp.pushTokens;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dordanor.Application;
import com.dordanor.InstallReferrerListener;
import com.dordanor.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The push service and the install-referrer receiver as Android hands them their events.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Before
    public void freshInstall() throws Exception {
        TestApp.freshInstall(true);
    }

    @Test
    public void aNewTokenIsRegisteredAndReplacesThePreviousOne() throws Exception {
        // The user id is needed to read that user's token list from the backend.
        String userId = awaitUser();
        MyFirebaseMessagingService.setPushDisabled(false);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The nanoTime suffix makes each token unique, so a token left by an earlier run cannot
        // satisfy the waits.
        String first = "fcm-token:first-" + System.nanoTime();
        String second = "fcm-token:second-" + System.nanoTime();

        service.onNewToken(first);
        await(() -> pushTokens(userId).contains(first));
        service.onNewToken(second);
        // The second token must be present and the first one gone, so a new token replaces the old
        // one rather than adding to it.
        await(() -> pushTokens(userId).contains(second) && !pushTokens(userId).contains(first));
    }

    @Test
    public void anInstallReferrerIsKeptAndAnnounced() {
        // An array, so the anonymous receiver can increment a count captured from the enclosing
        // method.
        final int[] announced = {0};
        Application.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0]++;
            }
        }, new IntentFilter(InstallReferrerListener.ACTION_REFERRERS_UPDATED), Context.RECEIVER_NOT_EXPORTED);

        // setPackage addresses the broadcast to this app only. The referrer extra is URL-encoded,
        // and its %20 must come back as a space, as checked below.
        Application.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(Application.get().getPackageName()).putExtra("referrer", "utm_source=mail&utm_campaign=spring%20sale"));
        // Runs the main looper's queue so the referrer broadcast and the announcement that follows
        // it are both delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        List<InstallReferrerListener.ReferrerRecord> records = InstallReferrerListener.getPendingRecords();
        // One broadcast yields exactly one pending record.
        assertEquals(1, records.size());
        assertEquals("spring sale", records.get(0).getData().get("utm_campaign"));
        assertEquals(1, announced[0]);
    }
}
