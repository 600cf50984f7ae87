/*
 * Adds swipe-left action buttons to RecyclerView rows. While a row is swiped, onChildDraw asks the
 * subclass for its buttons once, caches them by adapter position and paints them into the
 * uncovered strip. onSwiped makes that row the open one, takes its cached buttons as the tappable
 * set and clears the cache. A touch listener on the list passes touches within the open row's
 * vertical span to a gesture detector, whose confirmed single tap goes to the first button whose
 * last drawn bounds contain it. A touch elsewhere closes the row, and closed rows are redrawn
 * through a de-duplicating queue of positions.
 */
package app.network;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AppIconLoader;
import app.device.NvUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class SwipeButtonsCallback extends ItemTouchHelper.SimpleCallback {
    /**
     * -1 means no row is open. onChildDraw can also store a negative adapter position here.
     */
    public int swipedPosition = -1;// position swiped in/out for notification
    public float swipeThreshold = 0.5f;// swipe threshold
    public List<SwipeButton> buttons;

    /**
     * Static and overwritten by each new callback. SwipeButton.draw reads it for icons and sizes,
     * so it uses the newest instance's context.
     */
    public static Context appContext;// context
    public GestureDetector gestureDetector;

    public static NvUtils packageHelper;
    public Queue<Integer> pendingRefresh;
    /**
     * Keyed by adapter position. It is filled lazily in onChildDraw and emptied in each onSwiped.
     */
    public Map<Integer, List<SwipeButton>> buttonCache;
    //Seperate Tap Event Listner
    public GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Event coordinates are relative to the list, matching bounds drawn on the list's
            // canvas. Only the first button hit is notified.
            for (SwipeButton btn: buttons){
                if(btn.handleTap(event.getX(), event.getY())){
                    break;
                }
            }
            return true;
        }
    };

    public RecyclerView recyclerView;
    public View.OnTouchListener touchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // With no open row, touches pass through. Returning false on every path leaves
            // scrolling and ItemTouchHelper handling intact.
            if (swipedPosition < 0) return false;

            // Raw screen coordinates match getGlobalVisibleRect, and only the vertical span is
            // compared.
            Point point = new Point((int) event.getRawX(), (int) event.getRawY());

            RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPosition);
            if(swipedViewHolder != null){
                View swipedItem = swipedViewHolder.itemView;
                if(swipedItem != null){

                    Rect rect = new Rect();
                    swipedItem.getGlobalVisibleRect(rect);

                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (rect.top < point.y && rect.bottom > point.y) {
                            gestureDetector.onTouchEvent(event);
                        } else {
                            // A touch outside the open row queues it, marks no row open and
                            // flushes, so the adapter rebinds the row closed.
                            pendingRefresh.add(swipedPosition);
                            swipedPosition = -1;
                            flushPendingRefresh();
                        }
                    }
                }
            }
            return false;
        }
    };

    public SwipeButtonsCallback(final Context context, final RecyclerView recyclerView) {
        // No drag directions; only left swipes are enabled.
        super(0, ItemTouchHelper.LEFT);
        this.recyclerView = recyclerView;
        this.buttons = new ArrayList<>();
        //store app context
        appContext = context;
        //create gesture detector instance
        this.gestureDetector = new GestureDetector(context, tapListener);
        this.recyclerView.setOnTouchListener(touchListener);
        // helper to fetch the package info
        packageHelper = new NvUtils(context);
        // holds button base on notification position
        buttonCache = new HashMap<>();
        // holds pending notification to be refresh
        pendingRefresh = new LinkedList<Integer>() {
            public boolean addIfAbsent(Integer i) {
                if (contains(i))
                    return false;

                return super.add(i);
            }

            @Override
            public boolean add(Integer e) {
                return addIfAbsent(e);
            }
        };

        attachToRecyclerView();
    }

    /**
     * Helper to refresh the views of the pending positions
     */
    public final synchronized void flushPendingRefresh(){
        // Drains the whole queue, calling notifyItemChanged for each valid position. The -1 queued
        // by a first swipe is dropped.
        while (!pendingRefresh.isEmpty()){
            int pos = pendingRefresh.poll();
            if(pos > -1){
                recyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }
    /**
     * Attach callback to recyclerview
     */
    public void attachToRecyclerView(){
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction){
        // Swiping a different row queues the previously open one (or -1 when none was open) so its
        // buttons disappear.
        int position = viewHolder.getAdapterPosition();

        // keep track of swiped notification
        if (swipedPosition != position)
            pendingRefresh.add(swipedPosition);

        //new position to be swiped
        swipedPosition = position;
        // read button for the swiped position
        if(buttonCache.containsKey(swipedPosition)){
            // The buttons drawn during this swipe become the tappable set. Without a cached entry
            // the list is emptied, so no button answers taps. Clearing the cache afterwards makes
            // each row rebuild its buttons on its next swipe.
            buttons = buttonCache.get(swipedPosition);
        } else{
            buttons.clear();
        }
        buttonCache.clear();
        // Each button takes 200 px, and the threshold is a fraction of the list's width. Example:
        // 2 buttons in a 1000 px list give 0.5 * 2 * 200 / 1000 = 0.2, and getSwipeThreshold
        // returns this value.
        swipeThreshold = 0.5f * buttons.size() * 200 / recyclerView.getWidth();

        flushPendingRefresh();
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder){
        // The fraction of the row width a swipe must pass. onSwiped sets it, so the first swipe
        // uses the initial 0.5.
        return swipeThreshold;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue){
        // A tenth of the default escape velocity lets slower flings count as swipes.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue){
        return 5.0f * defaultValue;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target){
        return false;
    }
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
        int position = viewHolder.getAdapterPosition();
        View itemView = viewHolder.itemView;
        float width = 200;
        // A row with no adapter position is stored as the open position, which stops touch
        // routing, and it returns before both button and default drawing.
        if(position < 0) {
            swipedPosition = position;
            return;
        }
        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            // Only a leftward offset draws buttons. A row at rest or moving right gets only the
            // default drawing.
            if (dX < 0) {
                List<SwipeButton> btns = new ArrayList<>();
                if (!buttonCache.containsKey(position)) {
                    createButtons(viewHolder, btns);
                    buttonCache.put(position, btns);
                } else {
                    btns = buttonCache.get(position);
                }
                // Scales the offset by the button count times 200 px over the row width: 2
                // buttons, a 1000 px row and dX -500 give -200. The buttons and the row's own
                // translation both use this value.
                dX = btns.size() * dX * width / itemView.getWidth();
                drawButtons(c, itemView, btns, position, dX);
            }
        }
        // render out default action panel
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
    /**
     * Helper to draw the button based on the given position
     */
    public final void drawButtons(final Canvas c, final View itemView, final List<SwipeButton> buttons, final int position, float dX){
        float right = itemView.getRight();
        // Buttons share the uncovered strip equally, laid out in list order from the right edge
        // leftward. For example, dX -200 with 2 buttons gives two 100 px slots.
        float width = (-1 * dX ) / (float) buttons.size();
        for (SwipeButton button : buttons) {
            float left = right - width;
            button.draw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), position);

            right = left;
        }
    }
    /**
     * Implemented by the child class to fill in the buttons to be rendered
     */
    public abstract void createButtons(RecyclerView.ViewHolder viewHolder, List<SwipeButton> buttons);
    /**
     * Helper class for item/row swipe
     */
    public static class SwipeButton{
        public int iconRes;
        public int color;
        public String title;
        public Resources resources;
        public ButtonClickListener listener;

        //button render bounds and position in notification
        public RectF bounds;
        public int position;


        public SwipeButton(String title, int iconRes, int color, ButtonClickListener listener, Resources resources) {
            this.title = title;
            this.iconRes = iconRes;
            this.color = color;
            this.listener = listener;
            this.resources = resources;
        }
        /**
         * Implemented to handle tap event
         */
        public boolean handleTap(float x, float y){
            // bounds stays null until the first draw, so an undrawn button ignores taps. The
            // position reported is the one from the last draw.
            if (bounds != null && bounds.contains(x, y)) {
                listener.onButtonClicked(position);
                return true;
            }

            return false;
        }
        /**
         * Render out the button based on the given position
         */
        public void draw(Canvas canvas, RectF rect, int pos){
            Bitmap bmp = BitmapFactory.decodeResource(appContext.getResources(),iconRes);

            Paint paint = new Paint();

            // fill the button background
            paint.setColor(color);
            canvas.drawRect(rect, paint);

            paint.setColor(Color.BLACK);
            int dpHeight = 30;
            // Optional integer resources, looked up by name, override the 30 dp icon size. A
            // missing resource (id 0) or a non-positive value keeps 30.
            int hRes = appContext.getResources().getIdentifier("nv_center_removeIcon_height", "integer", appContext.getPackageName());
            if(hRes != 0){
                int height = appContext.getResources().getInteger (hRes);
                if(height > 0){
                    dpHeight = height;
                }
            }
            int dpWidth = 30;
            int wRes = appContext.getResources().getIdentifier("nv_center_removeIcon_width", "integer", appContext.getPackageName());
            if(wRes != 0){
                int width = appContext.getResources().getInteger(wRes);
                if(width > 0){
                    dpWidth = width;
                }
            }
            AppIconLoader imageLoader = new AppIconLoader(appContext);
            Bitmap scaled = Bitmap.createScaledBitmap(bmp,imageLoader.dpToPx(dpWidth), imageLoader.dpToPx(dpHeight), true);
            Rect r = new Rect();
            float cHeight = rect.height();
            float cWidth = rect.width();
            // r is an empty Rect, so x and y reduce to half the slot's width and height, which
            // centres the icon in the slot.
            float x = cWidth / 2f - r.width() / 2f - r.left;
            float y = cHeight / 2f + r.height() / 2f - r.bottom;
            canvas.drawBitmap(scaled,rect.left +  x - scaled.getWidth() /2, rect.top + y - scaled.getHeight() /2 , paint);

            // Stored after drawing so handleTap hit-tests against where the button last appeared.
            this.bounds = rect;
            this.position = pos;
        }
    }

    /**
     * Receives the adapter position of the row whose button was tapped.
     */
    public interface ButtonClickListener{
        public void onButtonClicked(int position);
    }
    /**
     * Get app context
     */
    public static Context getAppContext(){
        return appContext;
    }
}
