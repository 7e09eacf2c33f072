package com.zentatia.vpai;

import com.zentatia.vpai.cloud.CloudConfig;

import java.lang.reflect.Field;

/**
 * Robolectric starts this in place of VPaiApplication (the "Test" prefix): one process runs many
 * tests, so what the app sets up once per process is cleared before it sets it up again.
 */
public class TestVPaiApplication extends VPaiApplication {
    @Override
    public void onCreate() {
        try {
            Field inst = CloudConfig.class.getDeclaredField("sInst");
            inst.setAccessible(true);
            inst.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
