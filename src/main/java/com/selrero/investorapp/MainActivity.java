/*
 * Starts the Cordova web app, initialises a push-notification SDK and exposes an in-app review
 * prompt to page JavaScript. onCreate sets up the SDK, loads the start page and registers an
 * AppRatingBanner object on the WebView. That object's one bridged method requests the Play review
 * flow and then launches it.
 */
package com.selrero.investorapp;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;

import app.notify.api.PushManager;

public class MainActivity extends CordovaActivity 
{
	
	/**
	 * Each call returns a new banner bound to the application context; onCreate calls it once.
	 */
	public final AppRatingBanner createAppRatingBanner() {
        return new AppRatingBanner(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The SDK's start-up work (settings, launch count, update check) runs while FirstCall is set.
        PushManager.getInstance(this).markFirstCall();
        PushManager.getInstance(this).initializeSdk();

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // Only an explicit true for cdvStartInBackground sends the task behind other apps; a
        // missing extra defaults to false.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) 
        {
            moveTaskToBack(true);
        }

        try
        {
            loadUrl(launchUrl);	
			// The cast assumes the engine's view is a WebView; any other view type throws, which
			// lands in the catch below.
			WebView webView = (WebView) appView.getEngine().getView();
            // Pages reach this object as AppRatingBanner and can call only its
            // @JavascriptInterface methods.
            webView.addJavascriptInterface(this.createAppRatingBanner(), "AppRatingBanner");
        }
        catch(Exception e)
        {
			
        }
	}

    public class AppRatingBanner extends CordovaPlugin {
        public Context context;

        public AppRatingBanner(Context context) {
            this.context = context;
        }

        /**
         * Runs on the WebView's bridge thread, not the main thread, which is why listener
         * registration is posted to the UI thread.
         */
        @JavascriptInterface
        public void showAppRatingBanner() {
            try {
                // The activity, not the stored context, is passed because launching the review
                // flow needs an Activity.
                ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                Task<ReviewInfo> task = manager.requestReviewFlow();
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        task.addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                if (task.isSuccessful()) {
                                    ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                                    if (reviewInfo != null) {
                                        // The review is launched only after a successful request
                                        // with a non-null result; its completion listener does
                                        // nothing, so the page learns no outcome.
                                        Task flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                                        flow.addOnCompleteListener(new OnCompleteListener() {
                                            @Override
                                            public void onComplete(Task task) {
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });
            }
            catch(Exception ex)
            {}
        }
    }
}
