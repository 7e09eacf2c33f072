/*
 * Looks up a string and an icon by their R ids and checks the app name text and the icon's entry
 * name, so the packaged resources agree with R.
 */
package com.zentatia.vpai;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void packagedResourcesKeepTheIdsOfR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("VPai", context.getString(R.string.app_name));
        assertEquals("ic_logo", context.getResources().getResourceEntryName(R.mipmap.ic_logo));
    }
}
