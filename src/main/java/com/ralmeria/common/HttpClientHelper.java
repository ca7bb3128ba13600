/*
 * Wraps a shared LoopJ async client to POST form parameters or PUT a file to endpoints under one
 * base URL, and keeps each successful response body in a map until the caller reads it. A POST is
 * keyed by its relative URL followed by each parameter name and value. The key is returned at once
 * and later handed back through HttpClientHelperListener.onRespDataSuccess. The caller then passes
 * the key to one of the getters, which return the raw string, one field, a flat map, a list of
 * maps or a parsed object. Every getter goes through getHttpRespJsonData, which removes what it
 * returns, so each stored response can be read once. Request failures, a missing network and
 * unusable POST replies come back through onRespDataFail instead.
 */
package com.ralmeria.common;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于LoopJ AsyncHttpClient的http请求封装，请求成功的回调数据按请求key缓存，
 * 通过key取出后即删除
 */

public class HttpClientHelper {
		
	/**
	 * Both clients are static and shared by every caller; the async one serves the POST and upload
	 * paths, the sync one the GET.
	 */
	private static AsyncHttpClient m_AsyncHttpClient = new AsyncHttpClient(); 
	private static SyncHttpClient m_SyncHttpClient = new SyncHttpClient();
	/**
	 * getAbsoluteUrl appends relative URLs directly after this prefix's trailing slash, so
	 * "user/login" becomes the prefix followed by user/login.
	 */
	private final String BASE_URL = "http://api.appserver.example:8080/service/";
	private final String TAG = "HttpClientHelper";
	
	/**
	 * 请求成功时的回调数据，key由相对URL和请求参数拼接而成，数据被读取后即删除
	 */
	private Map<String, String> m_mapHttpRespData = new HashMap<String, String>();
	
	/**
	 * 写入回调数据时的同步对象锁
	 */
	private Object mObject = new Object();
	
	/**
	 * 单例对象，私有化构造函数，通过getInstance获取单例
	 */
    private static class HttpClientHelperHolder {
        /**
         * Created when the holder class is first loaded, which happens on the first getInstance
         * call; class initialization makes this lazy creation happen once even across threads.
         */
        private static final HttpClientHelper INSTANCE = new HttpClientHelper();
    } 
    
	private HttpClientHelper(){}
	
	public static HttpClientHelper getInstance(){
		return HttpClientHelperHolder.INSTANCE;
	}
	
	/**
	 * 获取http请求回调方法数据，POST方式，每次都会重新请求
	 * 
	 * @param relativeUrl
	 * @param paramsMap
	 * @param listener
	 * @return 本次请求的key，由相对URL和请求参数拼接而成；listener为空或网络不可用时返回null
	 */
	public String initAsyncPostRespData (String relativeUrl, Map<String,String> paramsMap, HttpClientHelperListener listener) {
		// Always passes bRefresh as true, so this overload never answers from a stored response.
		return initAsyncPostRespData(relativeUrl, paramsMap, true, listener); 
	}
	
	/**
	 * 获取http请求回调方法数据，POST方式
	 * 
	 * @param relativeUrl
	 * @param paramsMap
	 * @param bRefresh
	 * @param listener
	 * @return 如果相应的key已有缓存数据且bRefresh为false，则不发起请求，直接回调请求成功结果；
	 *         返回本次请求的key，listener为空或网络不可用时返回null
	 */
	public String initAsyncPostRespData (String relativeUrl, Map<String,String> paramsMap, boolean bRefresh, final HttpClientHelperListener listener){
		YDLog.i(TAG, "initSyncPostRespData");
		String strRespDatakey = null;
		
		if (listener == null) {
			YDLog.i(TAG, "listener is null");
			return strRespDatakey;
		}
		
		// The network check comes before the cache check, so with no network the listener fails
		// even when bRefresh is false and data for this key is already stored. Both early exits
		// return null, and on this one onRespDataFail has already run on the caller's thread.
		if (!Tools.getInstance().networkReachable()) {
			listener.onRespDataFail(Configs.ERROR_CODE_NOT_NET, Configs.ERROR_MSG_NOT_NET);
			return strRespDatakey;
		}
		
		strRespDatakey = getHttpMapDataKey(relativeUrl, paramsMap);
		//如果不需要刷新，当前请求map数据中又有对应的数据，则将跳过实际的httpclient请求，直接返回缓存中的本地数据
		if (!bRefresh && m_mapHttpRespData.containsKey(strRespDatakey)) {
			listener.onRespDataSuccess(strRespDatakey);
			return strRespDatakey;
		}
		
		RequestParams requestParams = null;
		// With a null map no parameters are sent, and the key is the bare relative URL.
		if (paramsMap != null) {
			requestParams = new RequestParams();
		
			Iterator<Map.Entry<String, String>> paraItor = paramsMap.entrySet().iterator();
			while(paraItor.hasNext()){
				Map.Entry<String, String> entry = paraItor.next();
				String key = entry.getKey();
				String val = entry.getValue();
				requestParams.put(key, val);
				YDLog.i(TAG, "key: "+key+", value:"+val);
			}
		}

		YDLog.i(TAG, "start request data");
		// Copied into a final local so the anonymous handler can capture it.
		final String respDataKey = strRespDatakey;
		m_AsyncHttpClient.post(getAbsoluteUrl(relativeUrl), requestParams, new AsyncHttpResponseHandler() {
		
		    @Override
		    public void onSuccess(String response) {
				YDLog.i(TAG, response);
				try {
					// Only a reply whose code field equals the configured success value is stored;
					// any other code is reported with the server's message, or with a generic one
					// when that message is empty.
					JSONObject jsonValue = new JSONObject(response);
					int nCode = jsonValue.getInt(Configs.HTTP_RESP_SUCCESS_CODE_KEY);
					if(nCode == Configs.HTTP_RESP_SUCCESS_CODE_VALUE) {
						synchronized (mObject) {
							m_mapHttpRespData.put(respDataKey, response);
						}
			        	listener.onRespDataSuccess(respDataKey);
					}else{
						// If the message field is absent, getString throws and the catch below
						// reports a parse failure instead of nCode.
						String strErr = jsonValue.getString(Configs.ERROR_MSG_RESP_CODE_EXCEPTION_KEY);
						if (CommFuncs.isStringEmpty(strErr))
							strErr = Configs.ERROR_MSG_RESP_CODE_EXCEPTION_VALUE;
						listener.onRespDataFail(nCode, strErr); 
					}
				} catch (JSONException e) {
					// Bad JSON or a missing code field is reported with the parse-failure code,
					// and nothing is stored.
					listener.onRespDataFail(Configs.ERROR_CODE_JSON_PARSE_FAIL, Configs.ERROR_MSG_RESP_CODE_EXCEPTION_VALUE);
					e.printStackTrace();
				}
		    }
		    
		    @Override
		    public void onFailure(final int statusCode, Header[] headers, byte[] responseBody, final Throwable error) {
		    	//这里处理的是网络请求失败的逻辑
		    	YDLog.i(TAG, relativeUrl+" request fail, code:"+statusCode+",error msg:"+error.toString());
		    	String errStr = error.toString();
		    	// Outside debug builds the raw exception text is replaced by the generic message;
		    	// the status code is passed on either way.
		    	if (!Configs.DEBUG)
		    		errStr = Configs.ERROR_MSG_RESP_CODE_EXCEPTION_VALUE;
		        listener.onRespDataFail(statusCode, errStr);	
		    }

		});

		// Returned before the response arrives; the listener receives this same key later.
		return strRespDatakey;
	}
	
	/**
	 * 上传文件到服务器
	 * 
	 * @param relativeUrl
	 * @param filePath
	 * @param uploadParam
	 * @param listener
	 * @return 文件不存在时返回false，否则返回true
	 */
	public boolean asynUploadFile(final String relativeUrl, final String filePath, 
								  final String uploadParam, final HttpClientHelperListener listener) {
		// The file is sent in a PUT as a part named uploadParam. The method returns false only
		// when the file is missing, and then no listener callback is made. True means the request
		// was started, not that it succeeded.
		boolean bRet = false;
		File myFile = new File(filePath);

		RequestParams params = new RequestParams();
		try {
			if (!myFile.exists())
				throw new FileNotFoundException(filePath);
			params.put(uploadParam, myFile);
			m_AsyncHttpClient.put(getAbsoluteUrl(relativeUrl), params, new AsyncHttpResponseHandler() {
		
			    @Override
			    public void onSuccess(String response) {
					YDLog.i(TAG, "upload file success, file name:"+filePath);
					synchronized (mObject) {
						// Upload responses are stored under the relative URL alone, so a later
						// upload to the same URL overwrites an unread earlier response.
						m_mapHttpRespData.put(relativeUrl, response);
					}
					listener.onRespDataSuccess(relativeUrl);
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			    	//这里处理的是网络请求失败的逻辑
			    	YDLog.i(TAG, relativeUrl+" request fail, code:"+statusCode+",error msg:"+error.toString()+",file name"+filePath);
			    	// Unlike the POST path, the raw error text is passed on in every build.
			    	listener.onRespDataFail(statusCode, error.toString());
			    }
				
			});
			bRet = true;
		}catch (FileNotFoundException e) {
		}
		return bRet;
	}
	
	
	/**
	 * @param strRespDataKey
	 * 根据回调数据key获取整个数据，使用后删除对应key值的数据
	 */
	public String getHttpRespJsonData(String strRespDataKey) {
		YDLog.i(TAG, "getHttpRespJsonData");
		String strValue = null;
		// Returns null when the key is absent or was already read; the removal lets each stored
		// response be read once, by whichever getter asks first.
		if (m_mapHttpRespData.containsKey(strRespDataKey)) {
			strValue = m_mapHttpRespData.get(strRespDataKey);
			m_mapHttpRespData.remove(strRespDataKey);
		}
		return strValue;
	}
	
	/**
	 * 获取回调数据条目，使用后删除对应key值的数据
	 * @param strRespDataKey
	 * @param strEntryKey
	 * @return 返回strRespDataKey对应的回调数据中strEntryKey条目对应的值，如果strEntryKey
	 * 不存在，则返回null，也会删除strRespDataKey对应的数据
	 */
	public String getHttpRespDataEntry(String strRespDataKey, String strEntryKey) {
		YDLog.i(TAG, "getHttpRespDataEntry");
		String strEntryValue = null;
		// The whole response is removed even when the entry is missing or the JSON fails to parse;
		// in both cases null is returned.
		String strRespDataValue = getHttpRespJsonData(strRespDataKey);
		if (strRespDataValue != null) {
			try {
				JSONObject jsonValue = new JSONObject(strRespDataValue);
				strEntryValue = jsonValue.getString(strEntryKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return strEntryValue;
	}
	
	/**
	 * data中携带key:val键值对数据
	 * 获取整个回调的键值对数据
	 * @param strRespDataKey
	 * @param mapRespData 数据容器
	 */
	public void getHttpRespData(String strRespDataKey, Map<String,String> mapRespData) {
		YDLog.i(TAG, "getHttpRespData");
		// Copies each top-level field into mapRespData as a string. Nothing is added when the key
		// is unknown or the body is not JSON, and the stored response is removed either way.
		String strRespDataValue = getHttpRespJsonData(strRespDataKey);
		if (strRespDataValue != null) {
			try {
				JSONObject jsonValue = new JSONObject(strRespDataValue);
				parseJsonData(jsonValue, mapRespData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * data中携带list<key:val>等列表数据
	 * 获取整个回调的列表数据
	 * @param strRespDataKey
	 * @param listData 数据容器
	 */
	public void getHttRespData(String strRespDataKey, List<Map<String,String>> listData) {
		YDLog.i(TAG, "getHttRespData");
		String strRespDataValue = getHttpRespJsonData(strRespDataKey);
		if (strRespDataValue != null) {
			try {
				JSONObject jsonValue = new JSONObject(strRespDataValue);
				
				// Each top-level field that holds an array adds one map per element, so arrays
				// under several keys are merged into one list in key iteration order. Fields that
				// are not arrays are skipped. An element that is not an object throws and stops
				// the loop, and the maps already added stay in listData.
				Iterator<String> iterator = jsonValue.keys();
				while(iterator.hasNext()) {
					String key = iterator.next();
					JSONArray arrData = jsonValue.optJSONArray(key);
					if (arrData != null) {
						YDLog.i(TAG, "json arr key:"+key);
						for (int index=0; index<arrData.length(); index++) {
							JSONObject jsonEntry = arrData.getJSONObject(index);
							Map<String,String> mapEntry = new HashMap<String,String>();
							parseJsonData(jsonEntry, mapEntry);
							if (mapEntry != null)
								listData.add(mapEntry);
						}
					}
				}
				YDLog.i(TAG, "list length:"+listData.size());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据回调key获取回调数据，已经对回调的json数据做了实体类的解析
	 * @param strRespDataKey
	 * @param objectClass 回调的json字符串对应的Java实体类
	 * @return 返回strRespDataKey对应的回调json数据使用Java实体类的返回，需要自己对其进行实体
	 * 类类型转换
	 */
	public Object getHttRespDataByKey(String strRespDataKey, Class<?> objectClass) {
		Object retObject = null;
		String strRespDataValue = getHttpRespJsonData(strRespDataKey);
		if (strRespDataValue != null) {
			try {
				// Any exception from the parse is logged and null is returned; the stored response
				// has already been removed.
				retObject = CommFuncs.parseFromJson(strRespDataValue, objectClass);
			} catch (Exception e) {
				YDLog.e(TAG, "getHttRespDataByKey ERROR!");
				e.printStackTrace();
			}
		}
		return retObject;
	}
	
	
	/**
	 * 发起http请求，GET方式，不处理回调数据
	 * @param relativeUrl
	 */
	public void initSyncGetRespData(String relativeUrl)
	{
		// The sync client runs the request on the calling thread, and every handler callback is
		// empty, so the response is discarded.
		m_SyncHttpClient.get(getAbsoluteUrl(relativeUrl), new AsyncHttpResponseHandler() {


		    @Override
		    public void onStart() {
		        // called before request is started
		    }

		    @Override
		    public void onSuccess(String response) {

		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		    }

		    @Override
		    public void onRetry() {
		        // called when request is retried
		    }
		    
		    @Override
		    public void onProgress(int bytesWritten, int totalSize) {
		    }
		    
		    @Override
		    public void onFinish() {
		    }
		});
	}
	
	private String getAbsoluteUrl(String relativeUrl) {
	    return BASE_URL + relativeUrl;
	}
	
	/**
	 * Appends each name and value with no separator, in the map's iteration order. For example,
	 * "user/info" with {"id":"7"} gives "user/infoid7". The same entries held in maps that iterate
	 * in different orders give different keys.
	 */
	private String getHttpMapDataKey(String relativeUrl,Map<String,String> paramsMap){
		String key = relativeUrl;
		if (paramsMap != null) {
			Iterator<Map.Entry<String, String>> paraItor = paramsMap.entrySet().iterator();
			while(paraItor.hasNext()){
				Map.Entry<String, String> entry = paraItor.next();
				String mapKey = entry.getKey();
				String mapVal = entry.getValue();
				key +=mapKey+mapVal;
			}
			return key;
		}
		return key;
	}
	
	/**
	 * A field whose value getString rejects is logged and skipped, and the rest are still copied;
	 * a null object or a null map adds nothing.
	 */
	private void parseJsonData(JSONObject jsonObject, Map<String,String> mapData) {
		YDLog.i(TAG, "parseJsonData");
		if (jsonObject != null && mapData != null) {
			Iterator<String> iterator = jsonObject.keys();
			while(iterator.hasNext()) {
				String key = iterator.next();
				try {
					String value = jsonObject.getString(key);
					mapData.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
