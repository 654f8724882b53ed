package com.valteren.valteren_lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Locale;

public class APORate {
	private Activity mActivity;
	private Context mContext;
	private String mLang;
	
	public APORate( Activity activity ) {
		mActivity = activity;
	    // Preferences are read through the application context rather than the activity.
	    mContext = mActivity.getApplicationContext();
		mLang = Locale.getDefault().getLanguage();
	}

    /**
     * Tells whether the app has been rated recently.
     * A rating is considered as "old" after 30 days !
     * @return true if the rating view was opened in the last 30 days, or if the app
     *         is flagged as rated without a rating time (which then gets stored)
     */
	public boolean isRated() {
		boolean rated = false, istime = true;
		long ratetime;
		SharedPreferences prefs = mContext.getSharedPreferences("valteren-lib", Context.MODE_PRIVATE);
		rated = prefs.getBoolean("IsRated", false);
		ratetime = prefs.getLong("RateTime", 0);
		
		// Flagged as rated but with no time: store the current time and report true, so the 30-day
		// window starts now.
		if (rated && ratetime <= 0) {
			setRateStatus();
		} else {
			long currtime = System.currentTimeMillis();
			// Whole seconds since the stored time. With no stored time (0) this is the seconds
			// since the epoch, which is far over 30 days, so the result is false.
			int diff = (int)((currtime-ratetime)/1000);
			// 30 days = 86400 * 30 = 2,592,000 seconds.
			istime = ( diff <= 86400 * 30 );
		}
		
		return istime;
	}
	
	private void setRateStatus() {
		SharedPreferences prefs = mContext.getSharedPreferences("valteren-lib", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("RateTime", System.currentTimeMillis());
		editor.commit();
	}
    
	/**
	 * Open a view on google play allowing user to rate our app
	 */
    public void openRateView() {
        // The time is stored before the store opens, so isRated() returns true for 30 days whether
        // or not the user actually rates.
        setRateStatus();
        openAppView(mActivity.getPackageName());
    }
    
    /**
     * Open a view on google play allowing user to see our apps
     */
    public void openAppListView() {
        setRateStatus();
        try {
            Uri marketUri = Uri.parse("market://search?q=pub:Sample-Studio");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            mActivity.startActivity(marketIntent);
        } catch (Exception e) {
			String url = "https://play.google.com/store/apps/developer?id=Demo+Developer";
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			mActivity.startActivity(i);
        }
    }
    
    /**
     * Open a view on google play allowing user to rate the given app
     */
    public void openAppView(String packName) {
        // startActivity throws when no app handles market: links, so the catch opens a web page
        // instead.
        try {
            Uri marketUri = Uri.parse("market://details?id=" + packName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            mActivity.startActivity(marketIntent);
        } catch (Exception e) {
			String url = "http://games-portal.example/interface/game/detail/?id="+packName+"&sdkver=10&lang=" + mLang;
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			mActivity.startActivity(i);
        }
    }
    
    /**
     * Shows a "please rate" dialog window
     * @param dialogMsg the text to show in the dialog window
     */
    public void showRateDialog(String dialogMsg) {
    	String dialogTit = "Hey Body!";
    	String dialogText = "Thanks for choosing our piano game, and we wish you have fun with it";
    	String strOk = "Rate ?";
    	String strCancel = "Remind Me Later";
		if ( mLang.equalsIgnoreCase("zh") ) {
			dialogTit = "邀请评价";
			dialogText = "非常感谢您支持我们的游戏，我们邀请您在应用市场中给予评价，您的评价对我们非常重要，一个五星的评价可以鼓励我们坚持不懈的改进产品";
			strOk = "评价";
			strCancel = "稍后提示";
		}
    	
    	// A message of null, empty or a single character keeps the default text.
    	if ( dialogMsg != null && dialogMsg.length() > 1 )
    		dialogText = dialogMsg;
    	
    	// Creates an Alert Box and response
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(dialogText)
               .setCancelable(false)
               .setTitle(dialogTit)
               .setPositiveButton(strOk, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   APORate.this.openRateView();
                   }
               })
               .setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    public void showRateDialog() {
    	showRateDialog(null);
    }
    
    /**
     * Counts calls and shows the rate dialog once the count reaches the given number.
     * @param times number of call after which user is asked to rate.
     */
    public void askForRateAfterTimes( int times ) {
		SharedPreferences prefs = mContext.getSharedPreferences("valteren-lib", Context.MODE_PRIVATE);
		int callTimes = prefs.getInt("CallTimes", 0);
		// The dialog appears on call times+1, not call times. With times = 3, calls 1 to 3 raise
		// the count to 3, call 4 shows the dialog and resets the count to 0. With times <= 0 it
		// shows on every call.
		if ( callTimes >= times ) {
			callTimes = 0;
			showRateDialog(null);
		} else {
			callTimes++;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("CallTimes", callTimes);
		editor.commit();
    }
}
