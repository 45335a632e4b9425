/*
 * Bridges a caller that polls static methods to the downloader service, which reports progress
 * through client callbacks. startOBB replaces the single static instance, and startOBBCore asks
 * DownloaderService whether a download is needed; only then does it create and connect a client
 * stub. On connection, onServiceConnected builds a service proxy and hands it this stub's
 * messenger, so progress and state callbacks update downloadRatio and result, which
 * getDownloadRatio and getResult read. Finalize disconnects the stub and drops the instance.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;

import com.unity3d.plugin.downloader.client.DownloadProgressInfo;
import com.unity3d.plugin.downloader.client.DownloaderClientMarshaller;
import com.unity3d.plugin.downloader.client.DownloaderServiceMarshaller;
import com.unity3d.plugin.downloader.client.IDownloaderClient;
import com.unity3d.plugin.downloader.client.IDownloaderService;
import com.unity3d.plugin.downloader.client.IStub;
import com.unity3d.plugin.downloader.service.DownloaderService;

public class UnityDownloaderTest implements IDownloaderClient
{
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    Context context;

    /**
     * Percent of bytes done, 0 to 100, set by onDownloadProgress.
     */
    private int downloadRatio = 0;
    /**
     * 0 while pending or not started, 1 once the state callback reports completion, -1 once it
     * reports a pause or failure.
     */
    private int result = 0;
    static UnityDownloaderTest instance;
    
    public static void Finalize()
    {
    	// The stub exists only when startOBBCore found a download was needed, so the null check
    	// covers the no-download case; after this, getResult and getDownloadRatio return 0.
    	if(instance != null && instance.mDownloaderClientStub != null)
    	{
    		instance.mDownloaderClientStub.disconnect(instance.context);
    	}
    	instance = null;
    	System.gc();
    }
    
    public static int getDownloadRatio()
    {
    	// Once result is 1 or -1 this returns 0, so a finished download reads as 0 percent and
    	// callers must check getResult first.
    	if(instance != null && instance.result == 0)
    	{
    		return instance.downloadRatio;
    	}
    	else
    	{
    		return 0;
    	}
    }
    
    public static int getResult()
    {
		if(instance == null)
		{
			return 0;
		}
		else
		{
			return instance.result;
		}
    }
    
    public static boolean startOBB(Activity activity)
    {
    	instance = new UnityDownloaderTest();
    	return instance.startOBBCore(activity);
    }
    
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
    	// done is multiplied by 100 in long arithmetic before dividing by total, and the quotient
    	// truncates: 250 of 1000 gives 25.
    	downloadRatio = (int)(progress.done*100L/progress.total);
    	Log.d("UnityOBB", "DownloadProgress:"+Integer.toString(downloadRatio)); 
    }
    public void onDownloadStateChanged(int newState)
    {
    	Log.d("UnityOBB", "newState:"+Integer.toString(newState));
		switch(newState)
		{
		case 1:
	    	Log.d("UnityOBB", "newState:idle"); 
			break;
		case 2:
	    	Log.d("UnityOBB", "newState:fetching"); 
			break;
		case 3:
	    	Log.d("UnityOBB", "newState:connecting"); 
			break;
		case 4:
	    	Log.d("UnityOBB", "newState:downloading"); 
			break;
		case 5:
	    	Log.d("UnityOBB", "newState:completed");
			// The stub is disconnected here, so no further callbacks are expected after
			// completion.
			mDownloaderClientStub.disconnect(context);
			result = 1;
			break;
		case 7:
	    	Log.d("UnityOBB", "newState:paused_by_request");
			result = -1;
			break;
		case 8:
	    	Log.d("UnityOBB", "newState:paused_wifi_disabled_need_cellular_permission");
			result = -1;
			break;
		case 9:
	    	Log.d("UnityOBB", "newState:paused_need_cellular_permission");
			result = -1;
			break;
		case 12:
	    	Log.d("UnityOBB", "newState:paused_roaming");
			result = -1;
			break;
		case 6:
	    	Log.d("UnityOBB", "newState:network_unavailable");
			result = -1;
			break;
		case 13:
	    	Log.d("UnityOBB", "newState:paused_network_setup_failure");
			result = -1;
			break;
		case 14:
	    	Log.d("UnityOBB", "newState:sdcard_unavailable");
			result = -1;
			break;
		case 15:
	    	Log.d("UnityOBB", "newState:failed_unlicensed");
			result = -1;
			break;
		case 16:
	    	Log.d("UnityOBB", "newState:failed_fetch");
			result = -1;
			break;
		case 17:
	    	Log.d("UnityOBB", "newState:failed_sdcard_full");
			result = -1;
			break;
		case 18:
	    	Log.d("UnityOBB", "newState:failed_canceled");
			result = -1;
			break;
		case 19:
	    	Log.d("UnityOBB", "newState:failed");
			result = -1;
			break;
		default:
	    	Log.d("UnityOBB", "newState:unknown");
			break;
		}	
		// Every pause or failure state above sets -1, and this single check disconnects the stub
		// for all of them; states such as idle or downloading leave result unchanged.
		if(result == -1)
		{
			mDownloaderClientStub.disconnect(context);
		}
    }
    
    public void onServiceConnected(Messenger m)
    {
    	Log.d("UnityOBB", "onServiceConnected:");
        mRemoteService = DownloaderServiceMarshaller.createProxy(m);
        // Registering this stub's messenger with the service is what routes progress and state
        // callbacks to this object.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    boolean startOBBCore(Activity activity)
    {
    	Log.d("UnityOBB", "StartOBB.");

    	boolean needDownload = false;

        context = activity.getApplicationContext(); 
        // The pending intent relaunches the calling activity's class as single top, and
        // FLAG_UPDATE_CURRENT refreshes any matching pending intent rather than creating a new
        // one.
        Intent launchIntent = new Intent(context, activity.getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.setAction("com.unity3d.plugin.downloader.UnityDownloaderTest.dummy");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try
        {
        	Log.d("UnityOBB", "StartDownload.");

    	    downloadRatio = 0;
    	    result = 0;
	        int startResult = DownloaderService.startDownloadServiceIfRequired(context, pendingIntent, UnityDownloaderService.class);
	        // A nonzero start result is taken to mean a download is needed; with 0 no stub is
	        // created and result stays 0.
	        if (0 != startResult)
	        {
	        	Log.d("UnityOBB", "NeedDownload.");
	
	    	    mDownloaderClientStub = DownloaderClientMarshaller.createStub(this, UnityDownloaderService.class);
	  		  
	        	Log.d("UnityOBB", "CreateStub.");
	    	    mDownloaderClientStub.connect(context); 
	    	    
	        	Log.d("UnityOBB", "connect Stub.");
	    	    needDownload = true;
	        }
	        else
	        {
	        	Log.d("UnityOBB", "No NeedDownload.");
	        }
        }
        catch(Exception e)
        {
        	// The exception is only logged, so any failure here returns false, the same as when no
        	// download was needed.
        	Log.d("UnityOBB", "StartOBB error.");
        }
        
        return needDownload;
    }
}
