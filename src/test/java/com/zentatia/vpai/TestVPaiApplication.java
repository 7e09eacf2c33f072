package com.zentatia.vpai;

import com.zentatia.vpai.account.LoginHelper;
import com.zentatia.vpai.cloud.CloudConfig;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric starts this in place of VPaiApplication (the "Test" prefix): one process runs many
 * tests, so what the app keeps once per process is cleared before it sets it up again.
 */
public class TestVPaiApplication extends VPaiApplication {
    @Override
    public void onCreate() {
        clear(CloudConfig.class, "sInst", null);
        clear(LoginHelper.class, "mLoginBaseInfo", LoginHelper.getInstance());
        clear(com.zentatia.vpai.database.VpaiDatabase.class, "mInstance", null);
        // pages of earlier tests' activities may still be subscribed
        clear(EventBus.class, "defaultInstance", null);
        super.onCreate();
    }

    private static void clear(Class<?> type, String field, Object owner) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(owner, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
