/*
 * Initializes the application process once at startup. onCreate copies the WX_APP_ID and
 * WX_APP_SECRET fields of the package's generated BuildConfig into LibsConfig by reflection. Then
 * initApp starts logging, HTTP, thumbnail caching, sounds, Config, WXManager, CloudConfig and
 * VELBEVIA in that order.
 */
package com.zentatia.vpai;

import android.app.Application;

import com.zentatia.common.LibsConfig;
import com.zentatia.common.ThumbnailCacheManager;
import com.zentatia.vpai.cloud.CloudConfig;
import com.zentatia.vpai.util.SoundPoolUtil;
import com.zentatia.vpai.util.UMengUtils;
import com.zentatia.vpai.util.weixin.WXManager;
import com.lzy.okgo.OkGo;
import com.socks.library.KLog;
import com.velbevia.VELBEVIA;

import java.lang.reflect.Field;

public class VPaiApplication extends Application {
	@SuppressWarnings("unused")
	private static final String TAG = "VPai_VPaiApplication";

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			String pkgName = this.getPackageName();
			// The class name is built from getPackageName. If the class lookup or a field read
			// fails, the stack trace is printed, any later assignment is skipped, and initApp
			// still runs.
			Class<?> buildConfig = Class.forName(pkgName + ".BuildConfig");
			LibsConfig.WX_APP_ID = getConfigField(buildConfig, "WX_APP_ID");
			LibsConfig.WX_APP_SECRET = getConfigField(buildConfig, "WX_APP_SECRET");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		initApp();
	}

	private void initApp() {
		UMengUtils.init(this);
		KLog.init(false);

		OkGo.getInstance().init(this);

		ThumbnailCacheManager.initialize(this);

		SoundPoolUtil.init(this);

		Config.init(this);

		WXManager.initialize(this);

		CloudConfig.initialize(this);

		VELBEVIA.init(this);
	}

	// reads a public static field of BuildConfig by name
	private <T> T getConfigField(Class<?> buildConfig, String name) throws NoSuchFieldException, IllegalAccessException {
		Field field = buildConfig.getField(name);
		T ret = null;

		// Accessibility is restored after the read. Because of the unchecked cast, a field of the
		// wrong type only fails at the caller's assignment.
		boolean access = field.isAccessible();
		if (!access)
			field.setAccessible(true);
		ret = (T)field.get(buildConfig);
		if (!access)
			field.setAccessible(false);

		return ret;
	}
}
