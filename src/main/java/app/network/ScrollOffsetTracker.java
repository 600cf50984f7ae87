/*
 * Watches the activity's root content view and, when it is a ScrollView, starts an ad's trigger on
 * the InAppManager once the user has scrolled far enough. attachToContent registers two
 * self-removing observers: a layout listener that adds the content height to scrollOffset once,
 * and a scroll listener that fires the trigger once. Any other root view gets no listeners, so
 * this class never fires the trigger for it.
 */
package app.network;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import app.ad.AdData;
import app.ad.InAppManager;

import java.util.ArrayList;

public class ScrollOffsetTracker {

    public int scrollOffset = 0;
    public Context context;

    public ArrayList items = new ArrayList(); 
    public InAppManager host;
    public boolean measured = false;
    public AdData ad;
    public  ScrollOffsetTracker(InAppManager inAppManager) {
        host = inAppManager;
        context = inAppManager.context;
        items = host.eligibleNotifications;
    }
    public ScrollView scrollView;
    public  View contentView ;
    public void attachToContent(AdData ad){
        this.ad = ad;
        // The host's context must be an Activity or the cast throws. The first child of
        // android.R.id.content is the layout set by setContentView.
        final ViewGroup frameLayout = ((Activity) context).findViewById(android.R.id.content);
        View contentView = frameLayout.getChildAt(0);
        this.contentView = contentView;
        if(contentView instanceof ScrollView){
            scrollView	= (ScrollView) contentView;
            // add the scroll content height once it has been laid out
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollOffset += scrollView.getChildAt(0).getHeight();
                    ScrollOffsetTracker.this.contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // The ad is shown once the bottom of the visible part reaches its scroll percentage of the content.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    int contentHeight = scrollView.getChildAt(0).getHeight();
                    // Example: with ad.scroll 50, content 2000 px and viewport 800 px, the trigger
                    // fires once scrollY + 800 >= 1000, that is at scrollY 200. The long multiply
                    // avoids int overflow, and a zero height before layout is skipped.
                    if (contentHeight > 0 && (scrollView.getScrollY() + scrollView.getHeight()) * 100L >= (long) ad.scroll * contentHeight) {
                        scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
                        host.startTrigger(ad);
                    }
                }
            });
        }
    }
}
