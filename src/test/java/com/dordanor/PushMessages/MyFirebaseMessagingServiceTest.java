package com.dordanor.PushMessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.InstallReferrerListener;
import com.dordanor.R;
import com.dordanor.backend.BackendLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The push service and the install-referrer receiver as Android hands them their events.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The push tokens the backend holds for the app's account (GET admin/users). */
    private static String pushTokens() {
        try {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = new URL(Application.get().getString(R.string.backend_url) + "admin/users").openStream()) {
                in.transferTo(reply);
            }
            JSONArray users = new JSONObject(reply.toString(StandardCharsets.UTF_8)).getJSONArray("Users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("UserId").equals(CloudUploader.getInstance().getUserId())) {
                    return users.getJSONObject(i).getJSONArray("PushTokens").toString();
                }
            }
            return "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aNewTokenIsRegisteredAndReplacesThePreviousOne() throws Exception {
        BackendLauncher.ensureRunning();
        await(() -> CloudUploader.getInstance().getUserId() != null);
        MyFirebaseMessagingService.setPushDisabled(false);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        String first = "fcm-token:first-" + System.nanoTime();
        String second = "fcm-token:second-" + System.nanoTime();

        service.onNewToken(first);
        await(() -> pushTokens().contains(first));
        service.onNewToken(second);
        await(() -> pushTokens().contains(second) && !pushTokens().contains(first));
    }

    @Test
    public void anInstallReferrerIsKeptAndAnnounced() {
        final int[] announced = {0};
        Application.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0]++;
            }
        }, new IntentFilter(InstallReferrerListener.ACTION_REFERRERS_UPDATED), Context.RECEIVER_NOT_EXPORTED);

        Application.get().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(Application.get().getPackageName()).putExtra("referrer", "utm_source=mail&utm_campaign=spring%20sale"));
        shadowOf(Looper.getMainLooper()).idle();

        List<InstallReferrerListener.ReferrerRecord> records = InstallReferrerListener.getPendingRecords();
        assertEquals(1, records.size());
        assertEquals("spring sale", records.get(0).getData().get("utm_campaign"));
        assertEquals(1, announced[0]);
    }
}
