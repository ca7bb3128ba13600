/*
 * Receives HttpClientHelper results: a key for reading stored data, or an error code with its
 * message.
 */
package com.ralmeria.common;

public interface HttpClientHelperListener 
{	
	public void onRespDataSuccess(String strRespDataKey);
	public void onRespDataFail(int nError, String strErr);
}
