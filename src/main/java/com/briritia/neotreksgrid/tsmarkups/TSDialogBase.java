/*
 * Runs a two-dialog flow for content that must load before it is shown: a non-cancelable
 * "Loading..." dialog and a content dialog. The set* and Cancel methods post status messages to a
 * main-looper handler, so each transition, and the dialog calls it makes, run on the UI thread
 * whatever thread reports progress. Each transition updates loadingStatus, calls an empty on* hook
 * for subclasses, and shows or dismisses dialogs only once show() has been called. show() begins
 * loading by calling onLoadStart, and completion comes back through setLoadFinished or
 * setLoadCancel.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

public abstract class TSDialogBase
{
	private Context context;
	private AlertDialog waitDialog;
	private AlertDialog dlg;
	
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage)
        {
        	// LOADING only shows the wait dialog and leaves loadingStatus unchanged; every other
        	// message goes to its matching private transition.
        	switch (LoadingStatus.fromInt(inputMessage.what))
        	{
        	case LOADING:
        		if (isShow) waitDialog.show();
        		break;
        	case LOAD_CANCELED:
        		loadCanceled();
        		break;
        	case LOADED:
        		loadFinished();        		
        		break;
        	case CANCELED:
        		dialogCancel();
        		break;
        	case SAVING:
        		savingStart();
        		break;
        	case SAVED:
        		savingEnd();
        		break;
        	}
        	
        }
    };
    
    private LoadingStatus loadingStatus = LoadingStatus.NONE;
    /**
     * Only show() sets this, and nothing here clears it, so transitions that arrive before the
     * first show() change the status without touching any dialog.
     */
    private boolean isShow = false;
        
    public TSDialogBase(Context context)
    {
    	this.context = context;
    	
    	waitDialog = new AlertDialog.Builder(context)
    	.setMessage("Loading...")
		.setCancelable(false).create();    	
    	
    	dlg = new AlertDialog.Builder(context).create();
    	
    }
    
    /**
     * Replaces the content dialog with a non-cancelable one holding the view; an earlier content
     * dialog that is already showing is not dismissed.
     */
    public void setContentView(View view)
    {
    	dlg =  new AlertDialog.Builder(context)
			.setView(view)
			.setCancelable(false).create();
    }
    
    public LoadingStatus getStatus() {
    	return loadingStatus;
	}
    
    public void show()
    {
    	isShow = true;
    	
    	// NONE and LOAD_CANCELED start loading, then fall through to show the wait dialog.
    	switch (loadingStatus) {
		case LOAD_CANCELED:
		case NONE:
			// onLoadStart runs synchronously on the caller's thread, before the wait dialog
			// appears.
			startLoading();
		case LOADING:
			waitDialog.show();
			break;
		case LOADED:
			dlg.show();
			break;
		case CANCELED:
		case SAVED:
			// A saved dialog is reopened as LOADED without reloading.
			loadingStatus=LoadingStatus.LOADED;
			dlg.show();
			break;
		}
    }
    
    public void setLoadStart()
    {
    	Message completeMessage = mHandler.obtainMessage(LoadingStatus.LOADING.id, null);
    	completeMessage.sendToTarget();
    }
    
    public void setLoadCancel()
    {
    	Message completeMessage = mHandler.obtainMessage(LoadingStatus.LOAD_CANCELED.id, null);
    	completeMessage.sendToTarget();
    }
    
    /**
     * Posts the same CANCELED message as setCancel.
     */
    public void Cancel()
    {
    	Message completeMessage = mHandler.obtainMessage(LoadingStatus.CANCELED.id, null);
    	completeMessage.sendToTarget();
    }
    
    protected void setLoadFinished()
    {		
    	Message completeMessage = mHandler.obtainMessage(LoadingStatus.LOADED.id, null);
    	completeMessage.sendToTarget();
    }
    
    protected void setSavingStart()
    {
    	Message completeMessage = mHandler.obtainMessage(LoadingStatus.SAVING.id, null);
    	completeMessage.sendToTarget();
    }
    
    protected void setSavingEnd()
    {
    	Message completeMessage = mHandler.obtainMessage(LoadingStatus.SAVED.id, null);
    	completeMessage.sendToTarget();
    }
    
    protected void setCancel()
    {
    	Message completeMessage = mHandler.obtainMessage(LoadingStatus.CANCELED.id, null);
    	completeMessage.sendToTarget();
    }
    
    protected void onLoadCancel()
    {
    	
    }
    
    protected void onLoadStart()
    {
    	
    }
    
    protected void onLoadEnd()
    {
    	
    }
    
    protected void onCancel()
    {
    	
    }
    
    protected void onSaveStart()
    {
    	
    }
    
    protected void onSaveEnd()
    {
    	
    }
    
    private void startLoading()
    {
    	loadingStatus = LoadingStatus.LOADING;
    	onLoadStart();
    }
    
    private void loadFinished()
    {
    	loadingStatus = LoadingStatus.LOADED;
    	onLoadEnd();
    	
    	if (isShow)
    	{
    		waitDialog.dismiss();
    		dlg.show();
    	}
    }
    
    private void loadCanceled()
    {
    	loadingStatus = LoadingStatus.LOAD_CANCELED;
    	onLoadCancel();
    	
    	if (isShow)
    	{
    		waitDialog.dismiss();    		
    	}
    }
    
    private void dialogCancel()
    {
    	// Resetting to NONE makes the next show() load again from scratch.
    	loadingStatus = LoadingStatus.NONE;
    	onCancel();
    	
    	if (isShow)
    	{
    		dlg.dismiss();
    		waitDialog.dismiss();
    	}
    }
    
    private void savingStart()
    {
    	loadingStatus = LoadingStatus.SAVING;		
    	
    	if (isShow)
    	{
    		// The content dialog is hidden behind the wait dialog while saving; onSaveStart runs
    		// after this swap.
    		dlg.dismiss();
    		waitDialog.show();
    	}
    	   			
		onSaveStart();
    }
    
    private void savingEnd()
    {
    	loadingStatus = LoadingStatus.SAVED;
    	
    	onSaveEnd();
    	
    	if (isShow) 
    	{
    		dlg.dismiss();
    		waitDialog.dismiss();
    	}    	
    }

	public Context getContext() { return context; }
}
