/*
 * Predicate over WorkReq, used to pick out requests that count as the same one.
 */
package com.zentatia.common.util;

/**
 * 用于匹配相同的请求
 */
public interface Match4Req{
    boolean matches(WorkReq work);
}
