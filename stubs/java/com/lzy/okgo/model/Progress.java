/* Stand-in for OkGo's Progress (see com.lzy.okgo.OkGo): how much of an upload is sent. */
package com.lzy.okgo.model;

public class Progress {
    /** 0 to 1 */
    public float fraction;
    public long currentSize;
    public long totalSize;
}
