package com.x2s.nio.session;

import java.util.Collection;

/**
 * 会话管理
 * 
 */
public interface SessionManager {

	/**
	 * 添加Session登录
	 * 
	 * @param account
	 * @param session
	 */
	void addSession(String account, CIMSession session);

	/**
	 * 移除Session注销
	 * 
	 * @param cimSession
	 */
	void removeSession(CIMSession cimSession);

	/**
	 * 移除Session注销
	 * 
	 * @param account
	 */
	void removeSession(String account);

	/**
	 * 判断是否存在
	 * 
	 * @param cimSession
	 * @return
	 */
	boolean containsCIMSession(CIMSession cimSession);

	/**
	 * 获取Session对象
	 * 
	 * @param account
	 * @return
	 */
	CIMSession getSession(String account);

	/**
	 * 所有Session对象
	 * 
	 * @return
	 */
	Collection<CIMSession> getSessions();

	/**
	 * 获得Session中的登录
	 * 
	 * @param session
	 * @return
	 */
	String getAccount(CIMSession session);
}
