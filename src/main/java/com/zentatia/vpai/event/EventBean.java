package com.zentatia.vpai.event;

/**
 * What EventBusHelper posts: a flag of EventFlag and, where the event has one, a text such as the
 * path of a new picture.
 */
public class EventBean {
    private final int mFlag;
    private String mStr;

    public EventBean(int flag) {
        mFlag = flag;
    }

    public int getFlag() {
        return mFlag;
    }

    public void setStr(String str) {
        mStr = str;
    }
}
