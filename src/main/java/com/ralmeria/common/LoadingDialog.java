/*
 * Shows and dismisses a loading spinner built from an inflated layout. An instance holds at most
 * one dialog at a time; createLoadingDialog creates it and cancelLoadingDialog clears it.
 */
package com.ralmeria.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ralmeria.storyengine.R;

public class LoadingDialog 
{
    private ProgressDialog mProgressDialog;
  
    public LoadingDialog()
    {
    	mProgressDialog = null;
    }
    
    /**
     * 创建加载动画界面
     * @param context
     */
    public void createLoadingDialog(Context context)
    {
    	if (context == null)
    		return;
    	
    	// A repeat call while a dialog is held does nothing, so nested calls don't stack dialogs.
    	if (mProgressDialog == null) {
    		View v = LayoutInflater.from(context).inflate(R.layout.loading_progress_dialog_layout, null);
    		
    		// show() displays the dialog at once with an empty title and message. setContentView
    		// then puts the custom layout in their place, and taps outside no longer close it.
    		mProgressDialog = ProgressDialog.show(context, "", "");  
            mProgressDialog.setContentView(v);
            mProgressDialog.setCanceledOnTouchOutside(false);   
    	}
    }
    
    /**
     * 取消加载动画界面
     */
    public void cancelLoadingDialog()
    {
         // Dismisses the dialog only when it is showing, and clears the reference so the next
         // create call builds a new one.
         if(mProgressDialog != null && mProgressDialog.isShowing())
         {
             mProgressDialog.dismiss();
             mProgressDialog = null;
         }
    }
    
    /**
     * 当前是否显示动画层
     * @return
     */
    public boolean isShow()
    {
    	boolean bRet = false;
    	if (mProgressDialog != null) {
    		bRet = mProgressDialog.isShowing();
    	}
    	return bRet;
    }
}
