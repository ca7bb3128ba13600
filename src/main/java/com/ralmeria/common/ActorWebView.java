/*
 * Builds and drives a single WebView for a host Activity. init() configures it once, with
 * JavaScript, zoom and a custom User-Agent, and loadUrl() opens the base page. The WebViewClient
 * sends tel: links to the dialer, reloads http and https links itself with the previous URL as
 * Referer, and shows a loading dialog while a page loads. After each finished page it reads the
 * c_userid cookie for the base URL. A changed id is saved through Configs and reported to the push
 * server by updatePushInfo, and a failed report resets m_userId so that a later page load reports
 * it again.
 */
package com.ralmeria.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class ActorWebView {
	private final String TAG = "ActorWebView";
	
	private Activity m_context = null;
	private boolean m_bInit = false;
	private WebView m_webView = null;
	private LoadingDialog m_loading = null;
	/**
	 * Holds the URL loaded most recently. While it still equals Configs.ERROR_MSG_NONE, no Referer
	 * header is sent.
	 */
	private String m_strLastUrl = Configs.ERROR_MSG_NONE;

	private WebSettings m_settings = null;
	private String m_baseUrl = null;
	/**
	 * -1 means no id has been reported yet, so any numeric cookie value counts as a change.
	 */
	private int m_userId = -1;
	private int m_retryCount = 0;
	private final int MAX_RETRY_COUNT = 10;
	
	public ActorWebView(Activity context) {
		m_context = context;
		
		mInst = this;
	}
	
	/**
	 * Holds the instance constructed most recently; each new ActorWebView overwrites it.
	 */
	public static Object mInst = null; 
	
	public static Object getJavaActivity(){ 
		return mInst; 
	} 

	
	public void init() {
		// Repeated calls keep the first WebView and its listeners instead of building new ones.
		if (!m_bInit) {
			m_bInit = true;
			
			m_webView = new WebView(m_context);
			m_settings = m_webView.getSettings();
			m_settings.setJavaScriptEnabled(true);
			m_settings.setBuiltInZoomControls(true);
			m_settings.setBlockNetworkImage(true);

	        /// 获得当前的User-Agent的值  
	        String userAgent = m_settings.getUserAgentString();  
	        YDLog.i(TAG, "userAgent:" + userAgent); 
	        
	        YDLog.i(TAG, 
	        		"mobile info, type:" + android.os.Build.MODEL
	        		+ " sdk version:" + android.os.Build.VERSION.SDK
	        		+ ", os version:" + android.os.Build.VERSION.RELEASE);
	        // This replaces the default agent rather than appending to it. For example, model X on
	        // release 4.4 gives "model=X-osverison=4.4-deviceid=<id>" followed by the -app suffix.
	        userAgent = "model=" + android.os.Build.MODEL 
	        		+ "-osverison=" + android.os.Build.VERSION.RELEASE 
	        		+ "-deviceid=" + Tools.getInstance().getDeviceId()
	        		+ "-app=examplecorp_storyapp_android";
	        /// 替换当前的User-Agent的值  
	        m_settings.setUserAgentString(userAgent);  
	        
			m_loading = new LoadingDialog();

			m_webView.setWebViewClient(new WebViewClient() {
				

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true for every URL means the WebView never navigates on its own,
					// so links with any other scheme are neither loaded nor handed off.
					if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						m_context.startActivity(intent);
					} else if (url.startsWith("http:") || url.startsWith("https:")) {
						HashMap<String, String> extraHeaders = new HashMap<String, String>();
						// The Referer is the previous navigation's URL. m_strLastUrl is updated
						// only afterwards, so the next link refers to this one.
						if (!m_strLastUrl.equals(Configs.ERROR_MSG_NONE)) {
							extraHeaders.put("Referer", m_strLastUrl);
						}
						
						m_strLastUrl = url;
						
						m_settings.setBlockNetworkImage(true);
						
						view.loadUrl(url, extraHeaders);
					}
					
					return true;
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					addLoadingDlg();
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					removeLoadingDlg();

					m_settings.setBlockNetworkImage(false);
					
					// The cookie is read for m_baseUrl, the URL given to loadUrl, not for the page
					// that just finished.
					String userId = getCookie(m_baseUrl,"c_userid");
					YDLog.i(TAG,"get user_id:" + userId);
					if (userId != null) {
						// Only a change is saved and reported. With m_userId at -1 and a cookie of
						// "42", the id 42 is stored and updatePushInfo runs, while a later page
						// that still has "42" does nothing.
						if (Integer.parseInt(userId) != m_userId) {
							m_userId = Integer.parseInt(userId);
							Configs.getInstance().saveUserId(m_userId);
							
							updatePushInfo();
						}
					}
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Toast.makeText(m_context, "哦，出错了，请稍后重试", Toast.LENGTH_SHORT).show();
				}
				
			});
			
			m_webView.setWebChromeClient(new WebChromeClient() {
		        // html input tag: open and file upload 上传照片
		        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		            // Each overload stores the callback in mUploadMessage and opens a chooser. The
		            // result arrives in the host Activity's onActivityResult under
		            // Configs.FILECHOOSER_RESULTCODE.
		            mUploadMessage = uploadMsg;
		            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		            i.addCategory(Intent.CATEGORY_OPENABLE);
		            i.setType("image/*");
		            m_context.startActivityForResult(Intent.createChooser(i, "File Chooser"), Configs.FILECHOOSER_RESULTCODE);
		        }

		        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
		             mUploadMessage = uploadMsg;
		             Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		             i.addCategory(Intent.CATEGORY_OPENABLE);
		             i.setType("*/*");
		             m_context.startActivityForResult(Intent.createChooser(i, "File Browser"), Configs.FILECHOOSER_RESULTCODE);
		        }

		        // This overload asks for images whatever acceptType and capture hold.
		        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
		            mUploadMessage = uploadMsg;
		           Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		           i.addCategory(Intent.CATEGORY_OPENABLE);
		           i.setType("image/*");
		           m_context.startActivityForResult(Intent.createChooser(i,"File Chooser"), Configs.FILECHOOSER_RESULTCODE);
		        }
		    });
		}
	}
	
	public void loadUrl(String url) {
		YDLog.i(TAG, "load url:" + url);
		if (m_webView != null) {
			// The URL becomes both the Referer source and the site whose cookies are read. Before
			// init() this method does nothing.
			m_strLastUrl = url;
			
			m_webView.loadUrl(url);
			
			m_baseUrl = url;
		}
	}
	
	/**
	 * Unlike loadUrl, this leaves m_strLastUrl and m_baseUrl unchanged, so the cookie lookup and
	 * the next Referer still use the earlier values.
	 */
	public void redirectUrl(String url) {
		if (m_webView != null) {
			m_webView.loadUrl(url);
		}
	}
	
	public WebView getWebView() {
		return m_webView;
	}
	
	private void addLoadingDlg() {
		// The dialog is created on the UI thread, while removeLoadingDlg cancels it directly on
		// the calling thread.
		m_context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_loading.createLoadingDialog(m_context);
			}
		});
	}
	
	private void removeLoadingDlg() {
		if (m_loading != null) {
			m_loading.cancelLoadingDialog();
		}
	}
	
	/**
	 * Splits the cookie string on ";" and then on "=", trims only the name, and returns the value
	 * of the last matching pair or null. For example, "a=1; c_userid=42" gives "42", and a value
	 * containing "=", such as "k=a=b", gives only "a".
	 */
	public String getCookie(String  siteName,String CookieName){
		String CookieValue = null;
	    CookieManager cookieManager =CookieManager.getInstance();
	    String cookies = cookieManager.getCookie(siteName);
	    YDLog.i(TAG,"cookies:" + cookies);
	    if (cookies == null) {
	        return CookieValue;
	    }
	    String[] temp = cookies.split("[;]");
	    for (String ar1 : temp ){
	        String[] temp1=ar1.split("[=]");
	        if(temp1[0].trim().equals(CookieName) && temp1.length > 1){
	            CookieValue = temp1[1];
	        }
	    }
	    return CookieValue;
	}
	

	/**
	 * Posts the device id, platform and member id to "pusher_index". A failure resets m_userId to
	 * -1 so that the next finished page sends the report again. After 10 failures without a
	 * success in between, m_userId is no longer reset and retries stop until a different id
	 * appears.
	 */
	private void updatePushInfo(){
		Map<String, String> pushserParams = new HashMap<String, String>();
		pushserParams.put("device_id", Tools.getInstance().getDeviceId());
		pushserParams.put("platform", "android");
		pushserParams.put("member_id", String.valueOf(m_userId));
		HttpClientHelper.getInstance().initAsyncPostRespData("pusher_index", pushserParams,true, new HttpClientHelperListener() {
			@Override
			public void onRespDataSuccess(String strHttpRespDataKey) {
				m_retryCount = 0;
			}

			@Override
			public void onRespDataFail(int errCode, String errMsg) {
				// 重置用户ID，使下次页面加载完成时重新上报，最多重试MAX_RETRY_COUNT次
				if(m_retryCount < MAX_RETRY_COUNT){
					m_retryCount++;
					m_userId = -1;
				}
			}
		});
	}
	
    native void onStartLoadPage();
    native void onFinshLoadPage();
    
    /**
     * Holds the callback from the latest chooser request; each request overwrites it.
     */
    public ValueCallback<Uri> mUploadMessage;    

}
