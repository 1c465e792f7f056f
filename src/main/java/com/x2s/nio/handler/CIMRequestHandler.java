package com.x2s.nio.handler;

import com.x2s.nio.mutual.ReplyBody;
import com.x2s.nio.mutual.SentBody;
import com.x2s.nio.session.CIMSession;

/**
 * 处理MGS请求
 *
 */
public interface CIMRequestHandler {
    /**
     * 处理请求方法
     *
     * @param session
     * @param message
     */
    ReplyBody process(CIMSession session, SentBody message);
 
}
