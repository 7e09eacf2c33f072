/*
 * Wraps EventBus's default instance so that the app registers, unregisters and posts EventBeans in
 * one place.
 */
package com.zentatia.vpai.event;

import org.greenrobot.eventbus.EventBus;

/** The app's one event bus; subscribers register once, a second register is ignored. */
public class EventBusHelper {
    private static final EventBusHelper INSTANCE = new EventBusHelper();

    private EventBusHelper() {
    }

    public static EventBusHelper getInstance() {
        return INSTANCE;
    }

    public void regist(Object subscriber) {
        // EventBus throws if a subscriber registers twice, so the call is guarded.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unregist(Object subscriber) {
        // This check makes a second unregister, or one before any register, do nothing.
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public void post(EventBean event) {
        EventBus.getDefault().post(event);
    }
}
