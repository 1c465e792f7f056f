/*
 * Callback contract for an HTTP API call: it supplies the request parameters, is told when the
 * request starts, and receives the success or failure result.
 */
package com.velsavo.android.jn.driver.message.network;

import java.util.List;
import java.util.Map;

public abstract interface HttpAPIResponser
{
  public abstract Map<String, Object> getRequestParams();

  public abstract void onFailed(Exception paramException);

  public abstract void onRequest();

  public abstract void onSuccess(Object paramObject, List<?> paramList, Page paramPage, String paramString1, String paramString2);
}
