package com.zentatia.common.util;

/**
 * 工作请求（用于控制请求的生命周期）
 * <p><b>作用<br>
 * 1.用于控制请求的生命周期<br>
 * 2.用于控制并发请求
 */
public interface WorkReq{
    /**
     * Starts the work; together with cancel, this bounds the request's lifecycle.
     */
    void execute();

    void cancel();
}
