/*
 * Shows stored notifications as RecyclerView rows that are built in code, and turns taps on a row,
 * its two call-to-action buttons or its rich images into intents for NVClickHandler.
 * onCreateViewHolder builds each row's view tree and gives its pieces the ids that
 * NotificationViewHolder looks up. bindItem then fills those views from the
 * NotificationsListDetails at that position and picks single image, animation, slider or carousel
 * handling by type. Downloaded icons and images are cached on the item, so binding the row again
 * reuses them. Slider and carousel positions live in adapter-wide fields shared by all rows. A
 * static RemoveListener, replaced on every bind, stores each removed notification id with a
 * timestamp in shared preferences before dropping it from the list.
 */
package app.notifications;

import app.device.AppIconLoader;
import app.device.NvUtils;
import app.callbacks.BitmapCallback;
import app.callbacks.RemoveListener;
import app.cleanup.ListCleaner;
import app.cleanup.RemoteCleaner;
import app.cleanup.StoreCleaner;
import app.log.VisitorLogger;
import app.network.CircularBitmapHelper;
import app.network.HttpFetcher;
import app.notify.images.AnimationLoadTask;
import app.notify.images.CarouselImageTask;
import app.notify.images.SliderImageTask;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.NVClickHandler;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the adapter and as the click listener for whole-row taps: bindItem registers this
 * adapter on each row's main layout, with the holder as its tag. Because the raw
 * RecyclerView.Adapter type is used, onBindViewHolder receives a plain ViewHolder and casts it.
 */
public class NotificationListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

	/**
	 * Tag passed to every VisitorLogger call here; the ErrorN text in each message tells which
	 * catch block logged it.
	 */
	public final String logTag = "NV-NRCA";
	/**
	 * This same list object is handed to the slider and carousel tasks. onRemoved removes from it
	 * in place, so the count and positions shift for every holder of the reference.
	 */
	public ArrayList<NotificationsListDetails> notifications;

	/**
	 * Last app icon loaded as a fallback. Each fallback path loads the icon again rather than
	 * reading this field, and the item's iconBitmap keeps its own reference.
	 */
	public Bitmap appIconBitmap;

	/**
	 * Must be a NotificationsListActivity, because the constructor casts it. It is used for
	 * resources, preferences and starting intents.
	 */
	public Context context;
	public NvUtils nvUtils;

	public RecyclerView recyclerView;

	/**
	 * Its dismissFlag decides whether a tap on an item whose target is "0" finishes the list
	 * screen.
	 */
	public NotificationsListActivity activity;

	/**
	 * Static, so a single listener serves every adapter instance. bindItem replaces it on each
	 * bind, and notifyRemoveListener calls whichever listener was set last.
	 */
	public static RemoveListener removeListener;

	/**
	 * Source of the dpToPx, dpFloat, loadAppIcon, iconResourceId, getTextStyle and getColor calls
	 * used while building and binding rows.
	 */
	public AppIconLoader n_imageUtils;
	/**
	 * Row icon size in pixels, from dpToPx(46) in the constructor. Width and height are equal, and
	 * both the icon view and every rounded icon bitmap use them.
	 */
	public int iconWidth;

	public int iconHeight;

	/**
	 * Set in onCreateViewHolder from the nv_fontAsset string resource, falling back to
	 * Typeface.DEFAULT. Each newly created row loads it again and applies it to its text views.
	 */
	public Typeface typeface;



	/**
	 * The cast to NotificationsListActivity throws ClassCastException for any other context, so
	 * only that activity can build this adapter. The icon size is computed once here and reused by
	 * every row.
	 */
	public NotificationListAdapter(Context context,
			ArrayList<NotificationsListDetails> notifications,
			RecyclerView recyclerView) {

		this.notifications = notifications;
		this.context = context;
		this.nvUtils = new NvUtils(context);
		this.recyclerView = recyclerView;
		this.activity = (NotificationsListActivity) context;
		this.n_imageUtils = new AppIconLoader(context);

		this.iconWidth = this.n_imageUtils.dpToPx(46);
		this.iconHeight = this.n_imageUtils.dpToPx(46);

	}

	/**
	 * Holds the views of one row, found by the ids that onCreateViewHolder assigns while building
	 * it. n_details is set in bindItem, so click handlers and onClick can reach this row's item
	 * through the holder.
	 */
	public class NotificationViewHolder extends RecyclerView.ViewHolder {

		public ProgressBar iconProgressBar;

		public LinearLayout mainLayout;
		public LinearLayout subMainLayout;
		public LinearLayout descriptionLayout;
		public LinearLayout cardViewLayout;
		public LinearLayout actionButtonsLayout;
		public LinearLayout firstButtonLayout;
		public LinearLayout secondButtonLayout;

		public RelativeLayout richLayout;
		public RelativeLayout timeLayout;

		public ImageView iconView;
		public ImageView richImageView;
		public ImageView firstButtonIcon;
		public ImageView secondButtonIcon;

		public TextView titleText;
		public TextView messageText;
		public TextView summaryText;
		public TextView couponText;
		public TextView firstButtonText;
		public TextView secondButtonText;
		public TextView timeText;

		public View buttonDivider;
		public View lineView;

		public NotificationsListDetails n_details;

		public ProgressBar n_richProgressBar;
		public ImageView n_gifView;
		public ImageView n_thumbnail;
		public FrameLayout n_gifLayout;
		public Button n_nextButton;
		public Button n_prevButton;

		public NotificationViewHolder(View view) {
			super(view);
			mainLayout = (LinearLayout) view
					.findViewById(R.id.row_mainLayout);

			subMainLayout = (LinearLayout) view
					.findViewById(R.id.nv_row_subMainLL);
			descriptionLayout = (LinearLayout) view
					.findViewById(R.id.nv_row_descriptionLL);
			cardViewLayout = (LinearLayout) view
					.findViewById(R.id.nv_row_cardViewLL);
			actionButtonsLayout = (LinearLayout) view
					.findViewById(R.id.nv_row_actionBtnMainLL);
			firstButtonLayout = (LinearLayout) view
					.findViewById(R.id.nv_row_btnLL1);
			secondButtonLayout = (LinearLayout) view
					.findViewById(R.id.nv_row_btnLL2);
			timeLayout = (RelativeLayout) view
					.findViewById(R.id.nv_row_timeRL);
			richLayout = (RelativeLayout) view
					.findViewById(R.id.nv_row_richRL);

			iconView = (ImageView) view
					.findViewById(R.id.nv_row_iconIV);
			richImageView = (ImageView) view
					.findViewById(R.id.nv_row_richIV);
			firstButtonIcon = (ImageView) view
					.findViewById(R.id.nv_row_btnIV1);
			secondButtonIcon = (ImageView) view
					.findViewById(R.id.nv_row_btnIV2);
			buttonDivider = view
					.findViewById(R.id.nv_row_actionBtnDivider);
			lineView = view
					.findViewById(R.id.nv_row_line);
			timeText = (TextView) view
					.findViewById(R.id.nv_row_timeTV);
			titleText = (TextView) view
					.findViewById(R.id.nv_row_titleTV);
			messageText = (TextView) view
					.findViewById(R.id.nv_row_msgTV);
			summaryText = (TextView) view
					.findViewById(R.id.nv_row_summaryTV);
			couponText = (TextView) view
					.findViewById(R.id.nv_row_couponTV);
			firstButtonText = (TextView) view
					.findViewById(R.id.nv_row_abTV1);
			secondButtonText = (TextView) view
					.findViewById(R.id.nv_row_abTV2);
			iconProgressBar = (ProgressBar) view
					.findViewById(R.id.nv_progressBar);
			// These six hold the rich area: its progress bar, the animation view, the play-icon
			// overlay, the frame around them, and the two arrow buttons.
			n_richProgressBar = (ProgressBar) view.findViewById(R.id.nv_richImagePB);
			n_gifView = (ImageView) view.findViewById(R.id.nv_gifIv);
			n_thumbnail = (ImageView) view.findViewById(R.id.nv_thumbnail);
			n_gifLayout = (FrameLayout) view.findViewById(R.id.nv_gifLL);
			n_nextButton = (Button) view.findViewById(R.id.nv_nextBtn);
			n_prevButton = (Button) view.findViewById(R.id.nv_prevBtn);

		}
	}

	@Override
	public int getItemCount() {
		// A null list reports zero rows instead of throwing.
		if (notifications == null) {
			return 0;
		} else {
			return notifications.size();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so RecyclerView only reuses a holder for the
		// position it was created at. After a removal shifts the items, the holder at a position
		// is bound to whatever item now sits there.
		return position;
	}

	/**
	 * Draws bitmap, scaled to fill width by height, into a new ARGB_8888 bitmap clipped to a
	 * circle, so pixels outside the circle stay transparent. For a 92 by 92 target the circle is
	 * centered at 45.5, 45.5 with radius 46. A null bitmap skips the draw and returns a blank
	 * transparent bitmap of that size.
	 */
	public final Bitmap n_getRoundedBitmap(Bitmap bitmap, int width, int height) {

		Bitmap roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundedBitmap);

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Path circlePath = new Path();

		circlePath.addCircle(((float) width - 1) / 2,
				((float) height - 1) / 2,
				(Math.min((float) width, (float) height) / 2),
				Path.Direction.CCW);

		// The clip must be in place before drawBitmap; drawing first would paint the full square.
		canvas.clipPath(circlePath);

		paint.setAntiAlias(true);
		if(null!=bitmap)
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), paint);

		return roundedBitmap;
	}

	/**
	 * Every removal record goes to the private preferences file named WelmeTix. prefsFor reaches
	 * this method from the static helper used inside the remove listener.
	 */
	public final SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
	}

	/**
	 * This starts the click handler for one slider or carousel image. target and url come from
	 * that image's lists, and actionType is the image index as a string, "0" to "2", sent as both
	 * actionType and callToAction. An out-of-range position or a null actionParams is caught, logged
	 * as Error23, and nothing starts.
	 */
	public final void n_launch(ArrayList<NotificationsListDetails> list, int position, String target, String url, String actionType) {

		try {
			Intent n_payloadIntent = new Intent(context, NVClickHandler.class);
			n_payloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);

			n_payloadIntent.putExtra("activityToLaunch", url);
			// Each extra reads list.get(position) again. An out-of-range position throws at this
			// first access, before any intent is started.
			n_payloadIntent.putExtra("actionParamsArray", list.get(position).actionParams.toString());
			n_payloadIntent.putExtra("type", list.get(position).type);
			n_payloadIntent.putExtra("actionExtra", list.get(position).actionExtra);
			n_payloadIntent.putExtra("nid", list.get(position).notificationId);
			// nid and sid both carry the notification id, here and in the row and button intents.
			n_payloadIntent.putExtra("sid", list.get(position).notificationId);
			n_payloadIntent.putExtra("isFromNC", true);
			n_payloadIntent.putExtra("sourceOfClick", "source-center");
			n_payloadIntent.putExtra("actionType", actionType);
			n_payloadIntent.putExtra("callToAction", actionType);
			// The tag extra is the fixed text "tag" here, while the row and button taps send the
			// item's own tag.
			n_payloadIntent.putExtra("tag", "tag");
			n_payloadIntent.putExtra("target", target);
			n_payloadIntent.putExtra("url", url);
			n_payloadIntent.putExtra("statsType", "inbox_click");
			// A failed startActivity is logged as Error22 and swallowed, so the outer catch only
			// sees errors from building the intent.
			try {
				context.startActivity(n_payloadIntent);
			}catch (Exception e){
				VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error22 = "+e, 0);
			}
		} catch (Exception e) {
			VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error23 = "+e, 0);
		}
	}

	/**
	 * Runs for every bind through onBindViewHolder. It stores the item on the holder, replaces the
	 * static remove listener, fills text, coupon and CTA buttons, loads or reuses the icon, and
	 * then sets up the rich area by type. Several steps write back into the item (button
	 * visibilities, iconBitmap, playIconView, gifView), so a later bind of the same item sees the
	 * earlier results.
	 */
	public void bindItem(
			final NotificationViewHolder n_cvh, final int n_position) {

		n_cvh.n_details = notifications.get(n_position);

		// This links the item to this row's play-icon overlay and animation view, so code holding
		// only the item can reach them. The animation toggle below uses playIconView to show the play
		// icon while the animation is stopped.
		n_cvh.n_details.playIconView = n_cvh.n_thumbnail;
		n_cvh.n_details.gifView = n_cvh.n_gifView;
		// The new listener replaces the static one on every bind. Its body depends only on the
		// position passed to onRemoved and on this adapter's list and preferences, not on the row
		// being bound.
		setRemoveListener(new RemoveListener() {
			@Override
			public void onRemoved(int n_position) {

                // Remembers the removed notification together with the time of removal
                JSONArray n_jsonArray_removeNotification = new JSONArray();
                JSONObject n_jsonObject_removeNotification = new JSONObject();
                Calendar n_presentTime = Calendar.getInstance();
                SimpleDateFormat n_sdfStore = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.ENGLISH);
                String n_stringTimeStamp = n_sdfStore
                    .format(n_presentTime.getTime());

                // n_position must be a current index into notifications; an out-of-range value
                // throws here, before anything is stored or removed.
                String n_notificationId = notifications.get(n_position).notificationId;
                try {
                    n_jsonObject_removeNotification.put("nv_stored_nid", n_notificationId);
                    n_jsonObject_removeNotification.put("nv_stored_time", n_stringTimeStamp);
                    n_jsonArray_removeNotification.put(n_jsonObject_removeNotification);

                } catch (JSONException e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = "+e, 0);
                }
                // The new record is already in the array, so stored records are appended after it
                // and the saved array runs newest first. With stored [B] and a new record A, the
                // value saved is [A, B].
                String n_nid = prefsFor(NotificationListAdapter.this, context).getString(
                    "nv_removed_notifications", null);
                if (n_nid != null && !n_nid.isEmpty()) {
                    try {
                        JSONArray n_rJsonArray = new JSONArray(n_nid);
                        for (int k = 0; k < n_rJsonArray.length(); k++) {
                            n_jsonArray_removeNotification.put(n_rJsonArray
                                                               .getJSONObject(k));
                        }
                    } catch (JSONException e) {
                        // If parsing fails, records already appended are kept with the new one and
                        // the rest are dropped when the array is saved back. A value that is not a
                        // JSON array at all keeps only the new record.
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = "+e, 0);
                    }
                }
                // apply writes to disk in the background; the list removal below does not wait for
                // it.
                SharedPreferences.Editor editor = prefsFor(NotificationListAdapter.this, context).edit();
                editor.putString("nv_removed_notifications",
                    n_jsonArray_removeNotification.toString());
                editor.apply();

                // The item is removed from the list before the notifications, so the adapter
                // already reports the new count when RecyclerView asks.
                notifications.remove(n_position);
				recyclerView.getAdapter().notifyItemRemoved(n_position);

				// notifyDataSetChanged makes every visible row bind again, so listeners that
				// captured a position are replaced with ones holding the shifted positions.
				recyclerView.getAdapter().notifyItemChanged(n_position);
				recyclerView.getAdapter().notifyDataSetChanged();

				VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "NC-Adapter List Size = "
						+ notifications.size(), 2);

				// When the last item goes, the activity is told through its static notifyRefresh.
				if (notifications.size() == 0) {
					NotificationsListActivity.notifyRefresh();
				}

				// The same empty check runs again, after notifyRefresh, before the three cleaners
				// are cleared.
				if (notifications.size() == 0) {
					ListCleaner.clear();
					RemoteCleaner
							.clear();
                    StoreCleaner.clear();
				}

			}
		});

		// The holder is stored as the tag because one onClick serves every row and needs it to
		// find the tapped item.
		n_cvh.mainLayout.setTag(n_cvh);
		n_cvh.mainLayout.setOnClickListener(this);



		// CTA Coupon Code

		int n_couponTextId = context.getResources().getIdentifier("coupon_code",
                                                               "string",
                                                               context.getPackageName());
        String n_couponCode;
        // getIdentifier returns 0 when the app defines no coupon_code string. That case and an
        // empty string both use the built-in label.
        if (n_couponTextId!=0) {
            n_couponCode = context.getResources().getString(n_couponTextId);
            if (n_couponCode.isEmpty() || n_couponCode.equals(null)) {
                n_couponCode = "Coupon Code :     ";
            }
        } else {
            n_couponCode = "Coupon Code :     ";
        } // end of coupon code

		// The coupon line is HTML: the label, then actionExtra inside an orange font tag, rendered
		// through Html.fromHtml. With actionExtra SAVE10 the row shows the label followed by
		// SAVE10 in orange.
		String n_message = "<font color='#FFA500'>  "
				+ n_cvh.n_details.actionExtra + "</font>";

		n_cvh.couponText.setText(Html.fromHtml(n_couponCode + n_message));
		// couponVisibility decides whether the code is shown, and the click below copies only
		// while it is visible.
		n_cvh.couponText.setVisibility(n_cvh.n_details.couponVisibility);
        n_cvh.couponText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (n_cvh.couponText.getVisibility() == View.VISIBLE) {
                    ClipboardManager i_clipboard = (ClipboardManager) context.getSystemService(
                        Context.CLIPBOARD_SERVICE);
                    ClipData
                        clip =
                        ClipData.newPlainText("label", n_cvh.n_details.actionExtra);
                    // The clipboard receives actionExtra alone, without the label, and a long
                    // toast confirms the copy.
                    i_clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, R.string.coupon_code_copied, Toast.LENGTH_LONG)
                        .show();
                }
            }
        });

		n_cvh.messageText.setText(n_cvh.n_details.message);
		n_cvh.titleText.setText(n_cvh.n_details.title);
		n_cvh.timeText
				.setText(n_cvh.n_details.time);
		n_cvh.summaryText
				.setText(n_cvh.n_details.summary);

		n_cvh.summaryText
				.setVisibility(n_cvh.n_details.summaryVisibility);

		n_cvh.richImageView
				.setVisibility(n_cvh.n_details.richImageVisibility);

		n_cvh.richLayout
				.setVisibility(n_cvh.n_details.richImageVisibility);

		// A message that is empty or the literal text "null" hides the message view and gives it
		// zero size, so it takes no space in the card.
		if (n_cvh.n_details.message.equals(null)
				|| n_cvh.n_details.message.equals("null")
				|| n_cvh.n_details.message.isEmpty()) {
			n_cvh.messageText.setVisibility(View.GONE);
			n_cvh.messageText.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}

        try
        {
            // When iconResourceId returns 0, the button icon stays at the GONE it was given when
            // the row was built. Any exception is logged and binding continues; the second button
            // below follows the same rule.
            int iconResourceId = n_imageUtils.iconResourceId(notifications.get(n_position).firstButtonResource);
            if (iconResourceId != 0) {
                n_cvh.firstButtonIcon.setImageResource(iconResourceId);
                n_cvh.firstButtonIcon
                        .setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = "+e, 0);
        }

        try{
            int iconResourceId = n_imageUtils.iconResourceId(notifications.get(n_position).secondButtonResource);
            if (iconResourceId != 0) {
                n_cvh.secondButtonIcon.setImageResource(iconResourceId);
                n_cvh.secondButtonIcon
                        .setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = "+e, 0);
        }

		// A firstButtonTarget of "5" hides the first button and a secondButtonTarget of "5" hides
		// the second. These visibilities are written back to the item, so they persist on later
		// binds of it.
		if (n_cvh.n_details.firstButtonTarget.equals("5")) {
			n_cvh.n_details.firstButtonVisibility = View.GONE;
		}

		if (n_cvh.n_details.secondButtonTarget.equals("5")) {
			n_cvh.n_details.secondButtonVisibility = View.GONE;
		}

		// The CTA bar and its line take their visibility from actionButtonsVisibility. The two checks
		// below can still force them to GONE.
		n_cvh.actionButtonsLayout.setVisibility(n_cvh.n_details.actionButtonsVisibility);
		n_cvh.lineView.setVisibility(n_cvh.n_details.actionButtonsVisibility);

		// The bar collapses only when one target is "5" and the other button is already GONE. Both
		// targets "5" collapse it, as does a first target of "5" when the item already has the
		// second button GONE.
		if (n_cvh.n_details.secondButtonTarget.equals("5")
				&& (n_cvh.n_details.firstButtonVisibility == View.GONE)) {
			n_cvh.n_details.secondButtonVisibility = View.GONE;
			n_cvh.lineView.setVisibility(View.GONE);
			n_cvh.actionButtonsLayout.setVisibility(View.GONE);
			n_cvh.actionButtonsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}

		if (n_cvh.n_details.firstButtonTarget.equals("5")
				&& (n_cvh.n_details.secondButtonVisibility == View.GONE)) {
			n_cvh.n_details.firstButtonVisibility = View.GONE;
			n_cvh.lineView.setVisibility(View.GONE);
			n_cvh.actionButtonsLayout.setVisibility(View.GONE);
			n_cvh.actionButtonsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}

		// Weight 2 equals the bar's weightSum, so a lone visible button given these params spans
		// the whole bar.
		LinearLayout.LayoutParams n_params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 2);
		// Button corner radius in dp from the nv_center_cardview_radius integer resource, default
		// 9; a negative value falls back to 9. The value is passed to dpFloat below.
		int n_centerCardViewRadius = context.getResources().getIdentifier(
				"nv_center_cardview_radius", "integer", context.getPackageName());
		int n_radius = 9;
		if (n_centerCardViewRadius != 0) {
			n_radius = context.getResources().getInteger(
                n_centerCardViewRadius);
			if (n_radius < 0) {
				n_radius = 9;
			}
		}

		// Only the first button is visible. It takes the full width, the second collapses to zero
		// size, and the first gets square top corners and bottom corners rounded by n_radius.
		if ((n_cvh.n_details.firstButtonVisibility == View.VISIBLE)
				&& (n_cvh.n_details.secondButtonVisibility == View.GONE)) {

			n_cvh.firstButtonLayout
					.setLayoutParams(n_params);
			n_cvh.firstButtonLayout
					.setVisibility(View.VISIBLE);
			n_cvh.secondButtonLayout
					.setVisibility(View.GONE);
			n_cvh.secondButtonLayout
					.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

			final GradientDrawable n_drawable1 = new GradientDrawable();
			// GradientDrawable radii come in x,y pairs for top-left, top-right, bottom-right and
			// bottom-left, so the four leading zeros square the top corners.
			float[] n_farray1 = new float[] {
					0,
					0,
					0,
					0,
					n_imageUtils.dpFloat(n_radius),
					n_imageUtils.dpFloat(n_radius),
					n_imageUtils.dpFloat(n_radius),
					n_imageUtils.dpFloat(n_radius) };
			n_drawable1.setCornerRadii(n_farray1);
			int n_firstButtonColorId = context.getResources().getIdentifier(
					"nv_center_cta_firstBgColor",
					"color", context.getPackageName());

			// Without a nv_center_cta_firstBgColor resource the background is white.
			if (n_firstButtonColorId != 0) {
				n_drawable1.setColor(context.getResources().getColor(
						n_firstButtonColorId));
			} else {
				n_drawable1.setColor(Color.parseColor("#ffffff"));
			}

			n_cvh.firstButtonLayout
					.setBackground(n_drawable1);

		}

		// The mirror case: only the second button shows, the divider hides, and the second button
		// takes the full width with the same corner shape and its own color resource.
		if ((n_cvh.n_details.secondButtonVisibility == View.VISIBLE)
				&& (n_cvh.n_details.firstButtonVisibility == View.GONE)) {

			n_cvh.buttonDivider.setVisibility(View.GONE);
			n_cvh.secondButtonLayout
					.setLayoutParams(n_params);
			n_cvh.secondButtonLayout
					.setVisibility(View.VISIBLE);
			n_cvh.firstButtonLayout
					.setVisibility(View.GONE);
			n_cvh.firstButtonLayout
					.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

			final GradientDrawable n_drawable1 = new GradientDrawable();
			float[] n_farray1 = new float[] {
					0,
					0,
					0,
					0,
					n_imageUtils.dpFloat(n_radius),
					n_imageUtils.dpFloat(n_radius),
					n_imageUtils.dpFloat(n_radius),
					n_imageUtils.dpFloat(n_radius) };
			n_drawable1.setCornerRadii(n_farray1);
			int n_secondButtonColorId = context.getResources().getIdentifier(
					"nv_center_cta_secondBgColor",
					"color", context.getPackageName());

			if (n_secondButtonColorId != 0) {
				n_drawable1.setColor(context.getResources().getColor(
						n_secondButtonColorId));
			} else {
				n_drawable1.setColor(Color.parseColor("#ffffff"));
			}

			n_cvh.secondButtonLayout
					.setBackground(n_drawable1);
		}

		// Both buttons visible shows the divider. No layout params are set here, so each button
		// keeps the params it already has.
		if ((n_cvh.n_details.secondButtonVisibility == View.VISIBLE)
				&& (n_cvh.n_details.firstButtonVisibility == View.VISIBLE)) {

			n_cvh.buttonDivider.setVisibility(View.VISIBLE);
			n_cvh.secondButtonLayout
					.setVisibility(View.VISIBLE);
			n_cvh.firstButtonLayout
					.setVisibility(View.VISIBLE);

		}

		// Type "3" falls back to "Previous" for an empty or null title, as those buttons page the
		// slider once it is loaded. Other types leave the text unchanged, and it starts empty when
		// the row is built.
		if (n_cvh.n_details.type.equals("3")) {

			if (n_cvh.n_details.firstButtonTitle != null
					&& !n_cvh.n_details.firstButtonTitle.isEmpty()) {
				n_cvh.firstButtonText.setText(n_cvh.n_details.firstButtonTitle);
			} else {
				n_cvh.firstButtonText.setText("Previous");
			}

		} else {
			if (n_cvh.n_details.firstButtonTitle != null
					&& !n_cvh.n_details.firstButtonTitle.isEmpty()) {
				n_cvh.firstButtonText.setText(n_cvh.n_details.firstButtonTitle);
			}
		}

		// This listener is set on every bind. For a loaded slider, the type "3" branch below
		// replaces it with paging.
		n_cvh.firstButtonLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent n_payloadIntent = new Intent(context,
									NVClickHandler.class);
							n_payloadIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
							n_payloadIntent.putExtra("activityToLaunch",
									n_cvh.n_details.firstButtonUrl);
							n_payloadIntent.putExtra("actionParamsArray",
									n_cvh.n_details.actionParams.toString());
							n_payloadIntent.putExtra("type",
									n_cvh.n_details.type);
							n_payloadIntent.putExtra("actionExtra",
									n_cvh.n_details.actionExtra);
							n_payloadIntent.putExtra("nid",
									n_cvh.n_details.notificationId);
							n_payloadIntent.putExtra("sid",
									n_cvh.n_details.notificationId);
							n_payloadIntent.putExtra("isFromNC", true);
							n_payloadIntent.putExtra("sourceOfClick",
									"source-center");
							// clickType and callToAction "1" mark the first button; the row tap
							// sends "0" and the second button "2".
							n_payloadIntent.putExtra("clickType", "1");
							n_payloadIntent.putExtra("callToAction", "1");
							n_payloadIntent.putExtra("tag",
									n_cvh.n_details.tag);
							n_payloadIntent.putExtra("target",
									n_cvh.n_details.firstButtonTarget);
							n_payloadIntent.putExtra("url",
									n_cvh.n_details.firstButtonUrl);
							n_payloadIntent.putExtra("statsType",
									"inbox_click");
							try {
								context.startActivity(n_payloadIntent);
							}catch (Exception e){
								VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error01 = "+e, 1);
							}
							// The list closes after a click only when target is "0"
							// and the activity's dismissFlag is 1. A failed startActivity is
							// logged and still reaches this check.
							if (n_cvh.n_details.target.equals("0")) {
								if (activity.dismissFlag == 1) {
									activity.finish();
								}
							}
						} catch (Exception e) {
							VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = "+e, 1);
						}
					}
				});

		// The same rule as the first title, with "Next" as the type "3" default.
		if (n_cvh.n_details.type.equals("3")) {

			if (n_cvh.n_details.secondButtonTitle != null
					&& !n_cvh.n_details.secondButtonTitle.isEmpty()) {
				n_cvh.secondButtonText.setText(n_cvh.n_details.secondButtonTitle);
			} else {
				n_cvh.secondButtonText.setText("Next");
			}
		} else {
			if (n_cvh.n_details.secondButtonTitle != null
					&& !n_cvh.n_details.secondButtonTitle.isEmpty()) {
				n_cvh.secondButtonText.setText(n_cvh.n_details.secondButtonTitle);
			}
		}

		// The second button sends the same intent as the first, but with secondButtonUrl,
		// secondButtonTarget and clickType "2".
		n_cvh.secondButtonLayout
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent n_payloadIntent = new Intent(context,
									NVClickHandler.class);
							n_payloadIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP
											| Intent.FLAG_ACTIVITY_NEW_TASK);
							n_payloadIntent.putExtra("activityToLaunch",
									n_cvh.n_details.secondButtonUrl);
							n_payloadIntent.putExtra("actionParamsArray",
									n_cvh.n_details.actionParams.toString());
							n_payloadIntent.putExtra("type",
									n_cvh.n_details.type);
							n_payloadIntent.putExtra("actionExtra",
									n_cvh.n_details.actionExtra);
							n_payloadIntent.putExtra("nid",
									n_cvh.n_details.notificationId);
							n_payloadIntent.putExtra("sid",
									n_cvh.n_details.notificationId);
							n_payloadIntent.putExtra("isFromNC", true);
							n_payloadIntent.putExtra("sourceOfClick",
									"source-center");
							n_payloadIntent.putExtra("clickType", "2");
							n_payloadIntent.putExtra("callToAction", "2");
							n_payloadIntent.putExtra("tag",
									n_cvh.n_details.tag);
							n_payloadIntent.putExtra("target",
									n_cvh.n_details.secondButtonTarget);
							n_payloadIntent.putExtra("url",
									n_cvh.n_details.secondButtonUrl);
							n_payloadIntent.putExtra("statsType", "inbox_click");
							try {
								context.startActivity(n_payloadIntent);
							}catch (Exception e){
								VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error01 = "+e, 1);
							}
							if (n_cvh.n_details.target.equals("0")) {
								if (activity.dismissFlag == 1) {
									activity.finish();
								}
							}
						} catch (Exception e) {
							VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = "+e, 1);
						}

					}
				});

		// iconBitmap caches the row icon, so once it is set a later bind only rounds it again
		// without loading. Only links ending in .jpg, .jpeg or .png are downloaded. Anything else,
		// and an empty, null or "null" value, uses the app icon.
		if (n_cvh.n_details.iconBitmap == null) {

			// Only the ending of the URL is checked, so a link with a query string after .png gets
			// the app icon instead of a download.
			if (n_cvh.n_details.iconUrl != null
					&& !n_cvh.n_details.iconUrl.equals("null")
					&& !n_cvh.n_details.iconUrl.isEmpty()) {

				if (n_cvh.n_details.iconUrl.endsWith(".jpg")
						|| n_cvh.n_details.iconUrl.endsWith(".jpeg")
						|| n_cvh.n_details.iconUrl.endsWith(".png")) {

					// The task receives this row's icon view, progress bar and item. iconBitmap
					// stays null until the task finishes, so a bind before then starts another
					// download.
					new BitmapLoadTask(n_cvh.iconView,
								n_position, n_cvh.n_details.iconUrl, n_cvh.n_details,
								n_cvh.iconProgressBar)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                               n_cvh.n_details.iconUrl);

				} else {
					appIconBitmap = n_imageUtils.loadAppIcon(context.getPackageManager(), context.getPackageName());
                    n_cvh.iconView.setImageBitmap(n_getRoundedBitmap(appIconBitmap, iconWidth, iconHeight));

					n_cvh.n_details.iconBitmap = appIconBitmap;
				}
			} else {

				// With no URL nothing will load, so the progress bar is hidden and shrunk to zero
				// size.
				n_cvh.iconProgressBar.setVisibility(View.INVISIBLE);
				n_cvh.iconProgressBar
						.setLayoutParams(new RelativeLayout.LayoutParams(0,
								0));

				appIconBitmap = n_imageUtils.loadAppIcon(context.getPackageManager(), context.getPackageName());
				n_cvh.iconView.setImageBitmap(n_getRoundedBitmap(appIconBitmap, iconWidth, iconHeight));

				n_cvh.n_details.iconBitmap = appIconBitmap;
			}
		} else {
			// A cached bitmap is rounded again on every bind; the item keeps the unrounded source.
			n_cvh.iconView.setImageBitmap(n_getRoundedBitmap(
					n_cvh.n_details.iconBitmap, iconWidth, iconHeight));
		}

		// type selects the rich content: "2" is a single image, "5" an animation, "3" a slider
		// and "6" a carousel. Any other value hides the whole rich area.
		if(n_cvh.n_details!=null && !n_cvh.n_details.type.isEmpty() && n_cvh.n_details.type.equals("2")){

			// Hiding the arrows, the animation and the play icon first clears whatever an earlier
			// bind of this holder showed.
			n_cvh.n_nextButton.setVisibility(View.GONE);
			n_cvh.n_prevButton.setVisibility(View.GONE);
			n_cvh.n_gifView.setVisibility(View.GONE);
			n_cvh.n_gifLayout.setVisibility(View.GONE);
			n_cvh.n_thumbnail.setVisibility(View.GONE);

			// richImageBitmap keeps the downloaded bitmap uncropped, and the circle is made again on
			// every bind. A failed download hides the image area and leaves richImageBitmap null, so
			// the next bind tries again.
			if (n_cvh.n_details.richImageBitmap == null) {
				new ImageLoadTask(new BitmapCallback() {
					@Override
					public void onBitmapLoaded(Bitmap n_bitmap) {

						if (n_bitmap != null) {
							// The rich image is cropped with CircularBitmapHelper, not with
							// n_getRoundedBitmap as the row icon is.
							CircularBitmapHelper n_bitmapHelper = new CircularBitmapHelper(context);
							Bitmap n_toCircle = n_bitmapHelper.makeCircular(n_bitmap);
							n_cvh.richImageView
									.setImageBitmap(n_toCircle);
							n_cvh.n_details.richImageBitmap = n_bitmap;
						} else {
							n_cvh.richImageView
									.setVisibility(View.GONE);
							n_cvh.richLayout
									.setVisibility(View.GONE);
						}
					}
				}, n_cvh.n_richProgressBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
															   n_cvh.n_details.richImageUrl);
			} else {
				CircularBitmapHelper n_bitmapHelper = new CircularBitmapHelper(context);
				Bitmap n_toCircle = n_bitmapHelper.makeCircular(n_cvh.n_details.richImageBitmap);
				n_cvh.richImageView
						.setImageBitmap(n_toCircle);
			}
		}
		else if(n_cvh.n_details!=null && !n_cvh.n_details.type.isEmpty() && n_cvh.n_details.type.equals("5")) {
			// Type "5" shows the animation frame and hides the still image and the arrows.
			// richLayout is forced visible whatever richImageVisibility says.
			n_cvh.richImageView.setVisibility(View.GONE);
			n_cvh.n_nextButton.setVisibility(View.GONE);
			n_cvh.n_prevButton.setVisibility(View.GONE);
			n_cvh.richLayout.setVisibility(View.VISIBLE);
			n_cvh.n_gifLayout.setVisibility(View.VISIBLE);
			n_cvh.n_gifView.setVisibility(View.VISIBLE);

			if (n_cvh.n_details.loadingAnimation == null) {
				// Until loadingAnimation is set on the item, each bind of this row starts the task
				// again.
				new AnimationLoadTask(n_cvh.n_gifView, n_position, n_cvh.n_richProgressBar, n_cvh.n_details)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {

				// A loaded animation becomes the view's background and starts at once, so the play
				// icon is hidden.
				n_cvh.n_gifView.setBackgroundDrawable(notifications.get(n_position).loadingAnimation);
				notifications.get(n_position).loadingAnimation.start();
				notifications.get(n_position).playIconView.setVisibility(View.INVISIBLE);
				n_cvh.n_gifView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The item is looked up again by the captured position on every tap. Each
						// tap flips the animation between running and stopped.
						if (notifications.get(n_position).loadingAnimation.isRunning()) {
							notifications.get(n_position).loadingAnimation.stop();
							notifications.get(n_position).playIconView.setVisibility(View.VISIBLE);
						} else {
							notifications.get(n_position).loadingAnimation.start();
							notifications.get(n_position).playIconView.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}
		else if (n_cvh.n_details!=null && !n_cvh.n_details.type.isEmpty() && n_cvh.n_details.type.equals("3")) {

			// Type "3" forces both CTA buttons visible, overriding the button visibility rules
			// above, since they page the slider once it is loaded.
			n_cvh.n_nextButton.setVisibility(View.GONE);
			n_cvh.n_prevButton.setVisibility(View.GONE);
			n_cvh.n_gifLayout.setVisibility(View.GONE);
			n_cvh.n_gifView.setVisibility(View.GONE);
			n_cvh.n_thumbnail.setVisibility(View.GONE);
			n_cvh.firstButtonLayout.setVisibility(View.VISIBLE);
			n_cvh.secondButtonLayout.setVisibility(View.VISIBLE);
			n_cvh.richImageView.setVisibility(View.VISIBLE);
			n_cvh.richLayout.setVisibility(View.VISIBLE);

			// A null sliderBitmaps means the slider images are not loaded yet. Once they are loaded,
			// the bind shows the image at the shared index and turns the two CTA buttons into
			// previous and next.
			if (n_cvh.n_details.sliderBitmaps == null) {
				// SliderImageTask receives the two CTA layouts and the whole list, not just this
				// item.
				new SliderImageTask(n_cvh.richImageView,
									n_position, n_cvh.firstButtonLayout,
									n_cvh.secondButtonLayout,
									n_cvh.n_richProgressBar,
									n_cvh.richLayout,
									notifications)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				try {
					// n_r_i_count is shared by all rows, so it is refreshed from this row's list
					// before the index is checked.
					n_r_i_count = notifications.get(n_position).sliderBitmaps
							.size();
					// An index equal to or past the count, for example 3 with three images, is moved
					// back to 2, the last valid image.
					if (n_r_i_index >= n_r_i_count) {
						// With an empty list this sets the index to -1. The get below then throws,
						// Error13 is logged, and the row keeps its earlier CTA listeners.
						n_r_i_index = n_r_i_count - 1;
					}

					Bitmap n_bitmap = (Bitmap) notifications.get(n_position).sliderBitmaps
							.get(n_r_i_index);
					n_cvh.richImageView
							.setImageBitmap(n_bitmap);

					n_cvh.secondButtonLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Next stops at the last image: with 3 images the index goes
									// 0, 1, 2 and then stays at 2. The count is this row's, as
									// another slider row bound since may have set its own.
									n_r_i_count = notifications.get(n_position).sliderBitmaps.size();
									if (n_r_i_index < n_r_i_count) {
										n_r_i_index++;
										if (n_r_i_index >= n_r_i_count - 1) {
											n_r_i_index = n_r_i_count - 1;
										}
										Bitmap n_bitmap = (Bitmap) notifications.get(n_position).sliderBitmaps
												.get(n_r_i_index);
										n_cvh.richImageView
												.setImageBitmap(n_bitmap);
									}
								}
							});
					n_cvh.firstButtonLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Previous steps back one and stops at 0: from 2 it goes to 1,
									// then 0. A tap at 0 sets -1, which is reset to 0. The guard
									// skips any index outside 0 to count - 1.
									n_r_i_count = notifications.get(n_position).sliderBitmaps.size();
									if ((n_r_i_index >= 0)
											&& (n_r_i_index < n_r_i_count)) {

										n_r_i_index--;
										if (n_r_i_index == -1) {
											n_r_i_index = 0;
										}
										Bitmap n_bitmap = (Bitmap) notifications.get(n_position).sliderBitmaps
												.get(n_r_i_index);
										n_cvh.richImageView
												.setImageBitmap(n_bitmap);
									}
								}
							});

					try {
						// nv_NC_stopSliderImagesClick must exist as an integer resource. If it is
						// missing, getInteger throws, Error12 is logged, and the image gets no
						// click listener. Only the value 0 enables image taps.
						int stopSliderImageClick = context
								.getResources().getInteger(
                                    R.integer.nv_NC_stopSliderImagesClick);
						if (stopSliderImageClick == 0) {
							n_cvh.richImageView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Only the first three images have click targets, with
											// sliderTargets and sliderTargetValues giving the target and url for
											// each. An index of 3 or more is only logged.
											if (n_r_i_index == 0) {
												// The sliderTargets entry becomes n_launch's target
												// parameter and the sliderTargetValues entry its url
												// parameter, so the value entry is what is sent as
												// activityToLaunch and url.
												String ctaUrl = (String) notifications
														.get(n_position).sliderTargets
														.get(0);
												String isFromSlider = (String) notifications
														.get(n_position).sliderTargetValues
														.get(0);
												try {
													n_launch(notifications, n_position, ctaUrl, isFromSlider, "0");
												}catch (Exception e){
													VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = "+e, 0);
												}

											} else if (n_r_i_index == 1) {
												String ctaUrl = (String) notifications
														.get(n_position).sliderTargets
														.get(1);
												String isFromSlider = (String) notifications
														.get(n_position).sliderTargetValues
														.get(1);
												try {
													n_launch(notifications, n_position, ctaUrl, isFromSlider, "1");
												}catch (Exception e){
													VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = "+e, 0);
												}

											} else if (n_r_i_index == 2) {
												String ctaUrl = (String) notifications
														.get(n_position).sliderTargets
														.get(2);
												String isFromSlider = (String) notifications
														.get(n_position).sliderTargetValues
														.get(2);
												try {
													n_launch(notifications, n_position, ctaUrl, isFromSlider, "2");
												}catch (Exception e){
													VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = "+e, 0);
												}

											}

											else {
												VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Found Wrong Index", 2);
											}
										}
									});
						}
					} catch (Exception e) {
						VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error12 = "+e, 0);
					}
				} catch (Exception e) {
					VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error13 = "+e, 0);
				}
			}

		}else if(n_cvh.n_details!=null && !n_cvh.n_details.type.isEmpty() && n_cvh.n_details.type.equals("6")){

			// Type "6" shows the carousel image with both arrows and hides the animation parts.
			n_cvh.richImageView.setVisibility(View.VISIBLE);
			n_cvh.richLayout.setVisibility(View.VISIBLE);
			n_cvh.n_prevButton.setVisibility(View.VISIBLE);
			n_cvh.n_nextButton.setVisibility(View.VISIBLE);
			n_cvh.n_gifView.setVisibility(View.GONE);
			n_cvh.n_gifLayout.setVisibility(View.GONE);
			n_cvh.n_thumbnail.setVisibility(View.GONE);

			// A null carouselBitmaps means the carousel is not loaded yet. CarouselImageTask receives
			// the arrow buttons along with the list.
			if(n_cvh.n_details.carouselBitmaps == null) {
				new CarouselImageTask(n_cvh.richImageView,
										 n_position,n_cvh.n_nextButton,
										 n_cvh.n_prevButton,n_cvh.n_richProgressBar,
										 n_cvh.richLayout,notifications)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				try {
					// Previous starts hidden. It is shown below only when the clamped index is
					// past the first page.
					n_cvh.n_prevButton.setVisibility(View.INVISIBLE);
					n_page_count = notifications.get(n_position).carouselBitmaps.size();
					if (n_page_index >= n_page_count) {
						n_page_index = n_page_count - 1;
					}
					// With two pages, page 1 shows only previous and page 0 only next. With three,
					// page 1 shows both and page 2 only previous, while page 0 keeps next visible
					// from above. Other counts leave previous hidden and next visible.
					if(n_page_count == 2){
						if(n_page_index == 1){
							n_cvh.n_prevButton.setVisibility(View.VISIBLE);
							n_cvh.n_nextButton.setVisibility(View.INVISIBLE);
						} else {
							n_cvh.n_prevButton.setVisibility(View.INVISIBLE);
							n_cvh.n_nextButton.setVisibility(View.VISIBLE);
						}
					}

					if(n_page_count == 3){
						if(n_page_index == 1){
							n_cvh.n_prevButton.setVisibility(View.VISIBLE);
						}
						if(n_page_index == 2){
							n_cvh.n_prevButton.setVisibility(View.VISIBLE);
							n_cvh.n_nextButton.setVisibility(View.INVISIBLE);
						}
					}

					Bitmap n_bitmap = (Bitmap) notifications.get(n_position).carouselBitmaps
							.get(n_page_index);
					n_cvh.richImageView
							.setImageBitmap(n_bitmap);

					n_cvh.n_nextButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// This uses the same clamping as the slider, on this row's
									// count. Reaching count - 1 hides next, and any step forward
									// shows previous.
									n_page_count = notifications.get(n_position).carouselBitmaps.size();
									if (n_page_index < n_page_count) {
										n_page_index++;
										if (n_page_index >= n_page_count - 1) {
											n_page_index = n_page_count - 1;
										}
										if (n_page_index == n_page_count - 1) {
											n_cvh.n_nextButton.setVisibility(View.INVISIBLE);
										}

										n_cvh.n_prevButton.setVisibility(View.VISIBLE);
										Bitmap n_bitmap = (Bitmap) notifications.get(n_position).carouselBitmaps
												.get(n_page_index);
										n_cvh.richImageView
												.setImageBitmap(n_bitmap);
									}
								}
							});

					n_cvh.n_prevButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Any step back shows next again, and reaching page 0 hides
									// previous. With three pages, a tap on page 2 goes to page 1
									// with both arrows, and a second tap goes to page 0 with only
									// next.
									n_page_count = notifications.get(n_position).carouselBitmaps.size();
									if ((n_page_index >= 0)
											&& (n_page_index < n_page_count)) {
										n_cvh.n_nextButton.setVisibility(View.VISIBLE);
										n_page_index--;
										if (n_page_index == -1) {
											n_page_index = 0;
										}

										if (n_page_index == 0) {
											n_cvh.n_prevButton.setVisibility(View.INVISIBLE);
										}

										Bitmap n_bitmap = (Bitmap) notifications.get(n_position).carouselBitmaps
												.get(n_page_index);
										n_cvh.richImageView
												.setImageBitmap(n_bitmap);
									}
								}
							});

					try {
						int stopSliderImageClick = context
								.getResources().getInteger(
										R.integer.nv_NC_stopSliderImagesClick);
						// The same switch as the slider: only 0 enables image taps, and a missing
						// resource is logged as Error17.
						if (stopSliderImageClick == 0) {
							n_cvh.richImageView
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Carousel images take their target and url from carouselTargets
											// and carouselTargetValues. Indices above 2 do nothing.
											if (n_page_index == 0) {
												// Each carousel tap sends the page number "0", "1"
												// or "2" as actionType through n_launch, as the
												// slider does with its index.
												String ctaUrl = (String) notifications
														.get(n_position).carouselTargets
														.get(0);
												String isFromSlider = (String) notifications
														.get(n_position).carouselTargetValues
														.get(0);
												try {
													n_launch(notifications, n_position, ctaUrl, isFromSlider, "0");
												}catch (Exception e){
													VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error14 = "+e, 0);
												}

											} else if (n_page_index == 1) {
												String ctaUrl = (String) notifications
														.get(n_position).carouselTargets
														.get(1);
												String isFromSlider = (String) notifications
														.get(n_position).carouselTargetValues
														.get(1);
												try {
													n_launch(notifications, n_position, ctaUrl, isFromSlider, "1");
												}catch (Exception e){
													VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error15 = "+e, 0);
												}

											} else if (n_page_index == 2) {
												String ctaUrl = (String) notifications
														.get(n_position).carouselTargets
														.get(2);
												String isFromSlider = (String) notifications
														.get(n_position).carouselTargetValues
														.get(2);
												try {
													n_launch(notifications, n_position, ctaUrl, isFromSlider, "2");
												}catch (Exception e){
													VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error16 = "+e, 0);
												}

											}
										}
									});
						}
					} catch (Exception e) {
						VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error17 = "+e, 0);
					}
				} catch (Exception e) {
					VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error18 = "+e, 0);
				}
			}


		}
		else {
			// Any other type, including an empty one, hides every rich view and the rich frame.
			n_cvh.n_nextButton.setVisibility(View.GONE);
			n_cvh.n_prevButton.setVisibility(View.GONE);
			n_cvh.richImageView.setVisibility(View.GONE);
			n_cvh.n_gifView.setVisibility(View.GONE);
			n_cvh.n_gifLayout.setVisibility(View.GONE);
			n_cvh.n_thumbnail.setVisibility(View.GONE);
			n_cvh.richLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the row layout only for its row_mainLayout, then builds the rest in code and gives
	 * each piece the id that NotificationViewHolder looks up. viewType is the position and is not
	 * used here. Each color, size and font is looked up by resource name, with a built-in fallback
	 * when the name is not defined.
	 */
	@Override
	public NotificationViewHolder onCreateViewHolder(
			ViewGroup parent, int viewType) {
		View v = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.notification_row_layout,
						parent,
						false);

        // Display density, used only for the size of the arrow buttons below.
        float scale = context.getResources().getDisplayMetrics().density;

		// A missing resource, an empty or "null" path, or an asset that cannot be loaded all fall
		// back to Typeface.DEFAULT. A load failure is also logged as Error2.
		int fontAssetId = context.getResources().getIdentifier("nv_fontAsset",
				"string",
                context.getPackageName());

		if (fontAssetId != 0) {

			String assetPath = context.getString(fontAssetId);
			if (null != assetPath && !assetPath.equals("null")
					&& !assetPath.isEmpty()) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(),
							assetPath);
				} catch (Exception e) {
					typeface = Typeface.DEFAULT;
					VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = "+e, 0);
				}
			} else {
				typeface = Typeface.DEFAULT;
			}
		} else {
			typeface = Typeface.DEFAULT;
		}

		LinearLayout n_mainLayout = (LinearLayout) v
				.findViewById(R.id.row_mainLayout);
		// The row is horizontal: the icon block on the left and the content column to its right,
		// with 10dp side padding.
		n_mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		n_mainLayout.setBackgroundColor(Color.TRANSPARENT);
        int n_padding = n_imageUtils.dpToPx(10);
        n_mainLayout.setPadding(n_padding, n_imageUtils.dpToPx(1), n_padding, 0);

		// Icon block: the icon view with a small indeterminate progress bar centered over it,
		// hidden until a download starts.
		RelativeLayout n_reOne = new RelativeLayout(context);
		n_reOne.setLayoutParams(new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		n_reOne.setId(R.id.nv_row_iconRL);
		n_mainLayout.addView(n_reOne);

		ProgressBar n_progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		RelativeLayout.LayoutParams n_progressBarRelativeParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		n_progressBarRelativeParams
				.addRule(RelativeLayout.CENTER_IN_PARENT);

		n_progressBar.setIndeterminate(true);
		n_progressBar
				.setLayoutParams(n_progressBarRelativeParams);
		n_progressBar.setId(R.id.nv_progressBar);
		n_progressBar.setVisibility(View.INVISIBLE);
		n_progressBar.setMax(100);

		ImageView n_imageView = new ImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				iconWidth, iconHeight);
		n_imageView.setLayoutParams(params);
			n_imageView
					.setScaleType(ImageView.ScaleType.FIT_XY);

			n_imageView.setId(R.id.nv_row_iconIV);

		// Circular background behind the icon. A 25dp corner radius is more than half the 46dp
		// icon, so the shape is a full circle, and the 1dp stroke has color 0, which is fully
		// transparent.
		final GradientDrawable n_circleDrawable = new GradientDrawable();
		n_circleDrawable.setCornerRadius(n_imageUtils.dpToPx(25));
		n_circleDrawable.setStroke(n_imageUtils.dpToPx(1), 0);

		int backgroundBitmapColorId = context.getResources()
				.getIdentifier("nv_center_iconBgColor",
                               "color", context.getPackageName());
		if (backgroundBitmapColorId != 0) {
			int color = context.getResources().getColor(
					backgroundBitmapColorId);
			// A color resource that resolves to 0, fully transparent, counts as unset and gets the
			// light gray default.
			if (color != 0) {
				n_circleDrawable.setColor(color);
			} else {
				n_circleDrawable.setColor(Color.parseColor("#EBEBEB"));
			}
		} else {
			n_circleDrawable.setColor(Color.parseColor("#EBEBEB"));
		}

		n_imageView.setBackground(n_circleDrawable);

		n_reOne.addView(n_imageView);
		n_reOne.addView(n_progressBar);

		// Content column, 10dp right of the icon, holding the bordered card with the time line
		// below it.
		LinearLayout n_reTwo = new LinearLayout(context);
		LinearLayout.LayoutParams n_reTwoParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		n_reTwoParams.leftMargin = n_imageUtils.dpToPx(10);
		n_reTwo.setLayoutParams(n_reTwoParams);
		n_reTwo.setOrientation(LinearLayout.VERTICAL);
		n_reTwo.setId(R.id.nv_row_subMainLL);
		n_mainLayout.addView(n_reTwo);

		LinearLayout n_linearLayout = (LinearLayout) new LinearLayout(
				context);
		n_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		n_linearLayout.setId(R.id.nv_row_descriptionLL);

		// Border width in dp from nv_center_cardview_borderWidth, default 3, with negative values
		// reset to 3. The same width pads the frame and draws its stroke, so the card sits just
		// inside the border; at width 3 and density 2 both come to 6 pixels.
		int centerCardViewBordrWidth = context.getResources().getIdentifier(
				"nv_center_cardview_borderWidth",
				"integer", context.getPackageName());
		int n_borderWidth = 3;
		if (centerCardViewBordrWidth != 0) {
			n_borderWidth = context.getResources().getInteger(
                centerCardViewBordrWidth);
			if (n_borderWidth < 0) {
				n_borderWidth = 3;
			}
		}

		int n_padding_i = n_imageUtils.dpToPx(n_borderWidth);

		n_linearLayout.setPadding(n_padding_i, n_padding_i, n_padding_i,
				n_padding_i);
		n_linearLayout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable n_shape = new GradientDrawable();
		n_shape.setColor(Color.TRANSPARENT);

		int centerCardViewBordrColor = context.getResources()
				.getIdentifier("nv_center_cardview_borderColor",
						"color",
                               context.getPackageName());
		int n_stroke;
		if (centerCardViewBordrColor != 0) {
			int color = context.getResources().getColor(
					centerCardViewBordrColor);
			n_stroke = color;
		}else {
			n_stroke = Color.parseColor("#94989F");
		}

		n_shape.setStroke(n_imageUtils.dpToPx(n_borderWidth), n_stroke);

		// Corner radius for the border and the card content, default 10dp, also used for a
		// negative value. Both backgrounds share n_float2, so their corners match.
		int n_centerCardViewRadius = context.getResources().getIdentifier(
				"nv_center_cardview_borderRadius", "integer", context.getPackageName());
		int n_padding_i2;
		if (n_centerCardViewRadius != 0) {
			int n_borderRadius = context.getResources().getInteger(
                n_centerCardViewRadius);
			if (n_borderRadius < 0) {
				n_padding_i2 = n_imageUtils.dpToPx(10);
			} else {
				n_padding_i2 = n_imageUtils.dpToPx(n_borderRadius);
			}
		} else {
			n_padding_i2 = n_imageUtils.dpToPx(10);
		}

		float n_float2 = n_padding_i2;
		n_shape.setCornerRadii(new float[] { n_float2, n_float2, n_float2,
				n_float2, n_float2, n_float2, n_float2, n_float2 });

		n_linearLayout.setBackgroundDrawable(n_shape);

		n_reTwo.addView(n_linearLayout);

		// The CardView radius reads nv_center_cardview_radius, the same resource bindItem uses for
		// the button corners, with the same default of 9 and the same negative fallback.
		CardView cardView = new CardView(context);

		LinearLayout.LayoutParams n_cardViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		cardView.setLayoutParams(n_cardViewParams);
		int cardPadding = n_imageUtils.dpToPx(25);

		cardView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
		cardView.setId(R.id.nv_row_cardView);
		cardView.setBackgroundColor(Color.TRANSPARENT);
		int n_centerCardViewWidth = context.getResources()
				.getIdentifier("nv_center_cardview_radius",
						"integer",
                               context.getPackageName());
		int n_radius = 9;
		if (n_centerCardViewWidth != 0) {
			n_radius = context.getResources()
					.getInteger(n_centerCardViewWidth);
			if (n_radius < 0) {
				n_radius = 9;
			}
		}
        cardView.setRadius(n_imageUtils.dpToPx(n_radius));
		n_linearLayout.addView(cardView);

		LinearLayout n_ll = new LinearLayout(context);
		LinearLayout.LayoutParams n_llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		n_ll.setOrientation(LinearLayout.VERTICAL);
		n_ll.setId(R.id.nv_row_cardViewLL);
		n_ll.setLayoutParams(n_llParams);

		cardView.addView(n_ll);

		// Background of the card content: rounded like the border, filled with
		// nv_center_contentBgColor or white.
		GradientDrawable n_cardViewBackground = new GradientDrawable();

		float[] n_farray1 = new float[] { n_float2, n_float2, n_float2,
				n_float2, n_float2, n_float2, n_float2, n_float2 };
		n_cardViewBackground.setCornerRadii(n_farray1);

		int n_mainLayoutColorId = context.getResources().getIdentifier(
				"nv_center_contentBgColor",
				"color", context.getPackageName());

		if (n_mainLayoutColorId != 0) {
			n_cardViewBackground.setColor(context.getResources()
					.getColor(n_mainLayoutColorId));
		} else {
			n_cardViewBackground.setColor(Color.WHITE);
		}

		n_ll.setBackgroundDrawable(n_cardViewBackground);

		// Rich media height is half the screen width in pixels, 540 on a screen 1080 pixels wide.
		// The image, the animation view and its frame all use it.
		int n_bannerHeight = context.getResources().getDisplayMetrics().widthPixels / 2;

			LinearLayout n_rootLL = new LinearLayout(context);
			n_rootLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			n_rootLL.setBackgroundColor(Color.WHITE);

			// Rich area: the image, its progress bar, the two arrows and the animation frame are
			// stacked in one RelativeLayout, where later children draw above earlier ones.
			RelativeLayout n_richRL = new RelativeLayout(context);
			n_richRL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			n_richRL.setId(R.id.nv_row_richRL);
			n_ll.addView(n_richRL);

			ProgressBar n_progressBar_i = new ProgressBar(context, null,
					android.R.attr.progressBarStyleSmall);
			RelativeLayout.LayoutParams n_progressBarRelativeParams_i = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			n_progressBarRelativeParams_i
					.addRule(RelativeLayout.CENTER_IN_PARENT);

			n_progressBar_i.setLayoutParams(n_progressBarRelativeParams_i);
			n_progressBar_i.setId(R.id.nv_richImagePB);
			n_progressBar_i.setVisibility(View.INVISIBLE);
			n_progressBar_i.setMax(100);

			ImageView n_imageView_i = new ImageView(context);
			LinearLayout.LayoutParams n_layoutParams_i = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					n_bannerHeight);
			n_imageView_i.setLayoutParams(n_layoutParams_i);
			n_imageView_i
					.setScaleType(ImageView.ScaleType.FIT_XY);
			n_imageView_i.setId(R.id.nv_row_richIV);
			n_richRL.addView(n_imageView_i);
			n_richRL.addView(n_progressBar_i);

			// Arrow buttons are 40dp square. The added 0.5f rounds to the nearest pixel: at
			// density 2.75, 110.5 is truncated to 110.
			int pixels = (int) (40 * scale + 0.5f);
            Button n_prevButton = new Button(context);
            n_prevButton.setId(R.id.nv_prevBtn);
            RelativeLayout.LayoutParams n_prevParams = new RelativeLayout.LayoutParams(
                pixels,
                pixels);
            n_prevParams.addRule(RelativeLayout.CENTER_VERTICAL);
            n_prevParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            n_prevButton.setLayoutParams(n_prevParams);
            n_prevButton.setBackgroundResource(R.drawable.nv_previous_btn);
            // Both arrows start GONE; only type "6" binding shows them.
            n_prevButton.setVisibility(View.GONE);
            Button n_nextButton = new Button(context);
            n_nextButton.setId(R.id.nv_nextBtn);
            RelativeLayout.LayoutParams n_nextParams = new RelativeLayout.LayoutParams(
                pixels,
                pixels);
            n_nextParams.addRule(RelativeLayout.CENTER_VERTICAL);
            n_nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            n_nextButton.setLayoutParams(n_nextParams);
            n_nextButton.setBackgroundResource(R.drawable.nv_next_btn);
            n_nextButton.setVisibility(View.GONE);
            n_richRL.addView(n_prevButton);
            n_richRL.addView(n_nextButton);

			ImageView n_gifView = new ImageView(context);
			n_gifView.setId(R.id.nv_gifIv);
			n_gifView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, n_bannerHeight));
			n_gifView.setVisibility(View.GONE);

			FrameLayout gifLayout = new FrameLayout(context);
			gifLayout.setId(R.id.nv_gifLL);
			FrameLayout.LayoutParams gifLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, n_bannerHeight);
			gifLayoutParams.gravity = Gravity.CENTER;
			gifLayout.setLayoutParams(gifLayoutParams);
			gifLayout.setVisibility(View.GONE);

			ImageView n_thumbnail = new ImageView(context);
			n_thumbnail.setId(R.id.nv_thumbnail);
			// The play icon is a fixed 150 by 150 pixels, not scaled by density, centered over the
			// animation.
			FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(150, 150);
			frameLayoutParams.gravity = Gravity.CENTER;
			n_thumbnail.setLayoutParams(frameLayoutParams);
			n_thumbnail.setBackgroundResource(R.drawable.playgificon);
			n_thumbnail.setVisibility(View.INVISIBLE);

			gifLayout.addView(n_gifView);
			gifLayout.addView(n_thumbnail);
			n_richRL.addView(gifLayout);


			// Title text. setTextSize with a plain number uses sp units, so the default size is
			// 18sp.
			TextView n_titleText = new TextView(context);
			LinearLayout.LayoutParams n_titleParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			n_titleParams.setMargins(0, n_imageUtils.dpToPx(5), 0, 0);
			n_titleText.setLayoutParams(n_titleParams);
			n_titleText.setId(R.id.nv_row_titleTV);
			n_titleText.setPadding(n_imageUtils.dpToPx(15), 0, n_imageUtils.dpToPx(15),
                              n_imageUtils.dpToPx(5));

			int n_titleColor = context
					.getResources()
					.getIdentifier(
							"nv_center_push_titleColor",
							"color",
                                   context.getPackageName());
			if (n_titleColor != 0) {
				n_titleText.setTextColor(context.getResources().getColor(
						n_titleColor));
			} else {
				n_titleText.setTextColor(Color.parseColor("#696E79"));
			}

			String n_centerStyle = "nv_center_TitleTextStyle";
			int n_textStyle = n_imageUtils.getTextStyle(n_centerStyle,
                                                       1);

			n_titleText.setTypeface(typeface, n_textStyle);

			int n_title = context.getResources().getIdentifier(
                "nvCenterTitleFontSize",
                "integer", context.getPackageName());
			if (n_title != 0) {
				n_titleText.setTextSize(context.getResources()
						.getInteger(n_title));
			} else {
				n_titleText.setTextSize(18);
			}

			n_ll.addView(n_titleText);

			// Message text starts empty; bindItem fills it, or collapses it when there is no
			// message.
			TextView n_msg = new TextView(context);
			n_msg.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			n_msg.setId(R.id.nv_row_msgTV);
			n_msg.setText("");
			n_msg.setPadding(n_imageUtils.dpToPx(15), 0, n_imageUtils.dpToPx(15),
                             n_imageUtils.dpToPx(5));

			int n_messageColor = context
					.getResources()
					.getIdentifier(
							"nv_center_push_messageColor",
							"color",
                                   context.getPackageName());
			if (n_messageColor != 0) {
				n_msg.setTextColor(context.getResources().getColor(
						n_messageColor));
			} else {
				n_msg.setTextColor(Color.parseColor("#B4B4B4"));
			}

			int n_messageSizeId = context
					.getResources()
					.getIdentifier(
							"nvCenter_push_Message_fontSize",
							"integer",
                                   context.getPackageName());
			if (n_messageSizeId != 0) {
				n_msg.setTextSize(context.getResources().getInteger(
						n_messageSizeId));
			} else {
				n_msg.setTextSize(18);
			}

			String n_centerPushStyle = "nv_center_push_MsgStyle";
			int n_msgTextStyle = n_imageUtils.getTextStyle(n_centerPushStyle,
                                                          0);

			n_msg.setTypeface(typeface, n_msgTextStyle);
			n_ll.addView(n_msg);

			// Summary text, with 14sp as its default size. bindItem sets its visibility from
			// summaryVisibility.
			TextView n_summaryTextView = new TextView(context);
			n_summaryTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			n_summaryTextView.setId(R.id.nv_row_summaryTV);
			n_summaryTextView.setText("");
			n_summaryTextView.setPadding(n_imageUtils.dpToPx(15), 0,
					n_imageUtils.dpToPx(15),
                                         n_imageUtils.dpToPx(5));
			String n_centerPushSummaryStyle = "nv_center_push_SummaryStyle";
			int n_summaryTextStyle = n_imageUtils.getTextStyle(
					n_centerPushSummaryStyle, 0);

			n_summaryTextView.setTypeface(typeface,
					n_summaryTextStyle);

			int n_summaryColor = context
					.getResources()
					.getIdentifier(
							"nv_center_pushSummaryColor",
							"color",
                                   context.getPackageName());
			if (n_summaryColor != 0) {
				n_summaryTextView.setTextColor(context
						.getResources().getColor(n_summaryColor));
			} else {
				n_summaryTextView
						.setTextColor(Color.parseColor("#B4B4B4"));
			}

			int n_summary = context
					.getResources()
					.getIdentifier(
							"nvCenterSummaryFontSize",
							"integer",
                                   context.getPackageName());
			if (n_summary != 0) {
				n_summaryTextView.setTextSize(context
						.getResources().getInteger(n_summary));
			} else {
				n_summaryTextView.setTextSize(14);
			}
			n_ll.addView(n_summaryTextView);

			// Coupon line. Its text is filled in bindItem as HTML, so only the label part takes
			// this color.
			TextView n_couponCodeTextView = new TextView(context);
			n_couponCodeTextView
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

			n_couponCodeTextView.setId(R.id.nv_row_couponTV);
			n_couponCodeTextView.setText("");
			n_couponCodeTextView.setPadding(n_imageUtils.dpToPx(15), 0,
                                            n_imageUtils.dpToPx(15),
                                            n_imageUtils.dpToPx(5));

			int n_couponCodeColor = context
					.getResources()
					.getIdentifier(
							"nv_center_coupon_codeColor",
							"color",
                                   context.getPackageName());
			if (n_couponCodeColor != 0) {
				n_couponCodeTextView.setTextColor(context
						.getResources().getColor(n_couponCodeColor));
			} else {
				n_couponCodeTextView.setTextColor(Color.BLACK);
			}
			// A null typeface with BOLD picks the default bold font, so the coupon does not use
			// the custom font.
			n_couponCodeTextView.setTypeface(null, Typeface.BOLD);
			n_ll.addView(n_couponCodeTextView);

			// One-dp line above the CTA bar; bindItem gives it the same visibility as the bar.
			View n_line = new View(context);
			n_line.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
                          n_imageUtils.dpToPx(1)));
			n_line.setId(R.id.nv_row_line);

			int centerLineColor = context
					.getResources()
					.getIdentifier(
							"nv_center_lineAboveCTAColor",
							"color",
                                   context.getPackageName());
			if (centerLineColor != 0) {
				n_line.setBackgroundColor(context.getResources().getColor(
						centerLineColor));
			} else {
				n_line.setBackgroundColor(Color.GRAY);
			}

			n_ll.addView(n_line);

			LinearLayout n_actionBtnMainLL = new LinearLayout(context);
			LinearLayout.LayoutParams n_llActionBtnMainParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			n_actionBtnMainLL.setLayoutParams(n_llActionBtnMainParams);
			n_actionBtnMainLL.setId(R.id.nv_row_actionBtnMainLL);
			n_actionBtnMainLL.setGravity(Gravity.CENTER);
			// Weight sum 2 splits as 0.9975, 0.005 and 0.9975 between the first button, the
			// divider and the second button, giving the divider a thin slice.
			n_actionBtnMainLL.setWeightSum(2);
			n_ll.addView(n_actionBtnMainLL);

			LinearLayout n_ll_1 = new LinearLayout(context);
			LinearLayout.LayoutParams n_llParams_1 = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9975f);

			n_ll_1.setLayoutParams(n_llParams_1);
			n_ll_1.setId(R.id.nv_row_btnLL1);
			n_ll_1.setOrientation(LinearLayout.HORIZONTAL);
	n_ll_1.setGravity(Gravity.CENTER);

			int n_padding_i3 = n_imageUtils.dpToPx(8);
			n_ll_1.setPadding(n_padding_i3, n_padding_i3, n_padding_i3,
					n_padding_i3);

			// The same square-top, rounded-bottom shape bindItem gives a lone button, here built
			// with dpToPx of the radius rather than dpFloat.
			GradientDrawable n_btn_semiCircular1 = new GradientDrawable();
			float[] n_float1 = new float[] {
					0,
					0,
					0,
					0,
					n_imageUtils.dpToPx(n_radius),
					n_imageUtils.dpToPx(n_radius),
					n_imageUtils.dpToPx(n_radius),
					n_imageUtils.dpToPx(n_radius) };

			n_btn_semiCircular1.setCornerRadii(n_float1);
			int n_firstButtonColor = context.getResources().getIdentifier(
					"nv_center_cta_firstBgColor",
					"color", context.getPackageName());
			if (n_firstButtonColor != 0) {
				n_btn_semiCircular1.setColor(context.getResources().getColor(
						n_firstButtonColor));
			} else {
				n_btn_semiCircular1.setColor(Color.parseColor("#ffffff"));
			}
			n_ll_1.setBackground(n_btn_semiCircular1);

			n_actionBtnMainLL.addView(n_ll_1);

			// Icon size in pixels, default 50. A configured value is used only when it is at least
			// 45, so a value of 30 still gives 50.
			int n_btnIconSize = 50;
			int imageButtonIconWidth = context
					.getResources()
					.getIdentifier(
							"nv_center_cta_BtnIconSize",
							"integer",
                                   context.getPackageName());
			if (imageButtonIconWidth != 0) {
				int n_iconSizeValue = context.getResources().getInteger(
						imageButtonIconWidth);
				if (n_iconSizeValue != 0 && n_iconSizeValue >= 45) {
					n_btnIconSize = n_iconSizeValue;
				}
			}

			ImageView n_n_icon1 = new ImageView(context);
			LinearLayout.LayoutParams n_params_n_icon1 = new LinearLayout.LayoutParams(
					n_btnIconSize, n_btnIconSize);

			n_n_icon1.setLayoutParams(n_params_n_icon1);
			n_n_icon1.setId(R.id.nv_row_btnIV1);
			n_n_icon1.setPadding(10, 2, 10, 5);
			// Hidden until bindItem finds an icon resource for this button.
			n_n_icon1.setVisibility(View.GONE);

			int n_cartIconColor1 = context.getResources().getIdentifier(
					"nv_center_cta_first_IconTintColor",
					"color", context.getPackageName());
			if (n_cartIconColor1 != 0) {
				n_n_icon1.setColorFilter(context.getResources().getColor(
						n_cartIconColor1));
			}
			n_ll_1.addView(n_n_icon1);

			TextView n_actionTextView1 = new TextView(context);
			LinearLayout.LayoutParams n_actionTextViewParams1 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			n_actionTextView1.setLayoutParams(n_actionTextViewParams1);
			n_actionTextView1.setText("");
			n_actionTextView1.setId(R.id.nv_row_abTV1);

			String b_centerStyle = "nv_center_push_ctaStyle";

			int n_ourBtnTextStyle = n_imageUtils.getTextStyle(b_centerStyle,
			                                                  0);

			n_actionTextView1.setTypeface(typeface, n_ourBtnTextStyle);

			int n_centerPushCTAFontSize = context
					.getResources()
					.getIdentifier(
							"nv_center_cta_TextFontSize",
							"integer", context.getPackageName());

			// A size of 0 from the resource is replaced by 12; the value is in sp. Only the first
			// label gets this size.
			Integer n_ourBtnTextSize = 12;
			if (n_centerPushCTAFontSize != 0) {
				n_ourBtnTextSize = context.getResources().getInteger(
						n_centerPushCTAFontSize);
				if (n_ourBtnTextSize == 0) {
					n_ourBtnTextSize = 12;
				}
			}

			n_actionTextView1.setTextSize(n_ourBtnTextSize);

			int n_centerPushCTA = context.getResources().getIdentifier(
					"nv_center_cta_first",
					"color", context.getPackageName());

			if (n_centerPushCTA != 0) {
				n_actionTextView1.setTextColor(context.getResources()
						.getColor(n_centerPushCTA));
			} else {
				n_actionTextView1
						.setTextColor(Color.parseColor("#696E79"));
			}

			n_actionTextView1.setPadding(0, 2, 10, 5);

			n_ll_1.addView(n_actionTextView1);

			// Divider between the buttons, stretched to the bar's height; bindItem hides it when
			// only one button shows.
			View actionBtnDivide = (View) new LinearLayout(context);
			LinearLayout.LayoutParams llParams_n_divide = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT, 0.005f);
			actionBtnDivide.setLayoutParams(llParams_n_divide);
			actionBtnDivide.setId(R.id.nv_row_actionBtnDivider);

			int n_centerDivideColor = context
					.getResources()
					.getIdentifier(
							"nv_center_cta_BtnDividerColor",
							"color",
                                   context.getPackageName());
			if (n_centerDivideColor != 0) {
				actionBtnDivide.setBackgroundColor(context.getResources()
						.getColor(n_centerDivideColor));
			} else {
				actionBtnDivide.setBackgroundColor(Color
						.parseColor("#696E79"));
			}

			n_actionBtnMainLL.addView(actionBtnDivide);

			LinearLayout n_ll_2 = new LinearLayout(context);
			LinearLayout.LayoutParams n_llParams_2 	= new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.9975f);
			n_ll_2.setLayoutParams(n_llParams_2);
			n_ll_2.setId(R.id.nv_row_btnLL2);
			n_ll_2.setOrientation(LinearLayout.HORIZONTAL);
			n_ll_2.setGravity(Gravity.CENTER);

			int n_padding_J = n_imageUtils.dpToPx(8);
			n_ll_2.setPadding(n_padding_J, n_padding_J, n_padding_J,
					n_padding_J);
			n_actionBtnMainLL.addView(n_ll_2);

			GradientDrawable n_btn_semiCircular2 = new GradientDrawable();
			float[] n_float = new float[] { 0, 0, 0, 0, n_imageUtils.dpToPx(n_radius),
					n_imageUtils.dpToPx(n_radius),
					n_imageUtils.dpToPx(n_radius),
					n_imageUtils.dpToPx(n_radius) };
			n_btn_semiCircular2.setCornerRadii(n_float);
			int n_secondBtnColor = context.getResources().getIdentifier(
					"nv_center_cta_secondBgColor",
					"color", context.getPackageName());
			if (n_secondBtnColor != 0) {
				n_btn_semiCircular2.setColor(context.getResources().getColor(
						n_secondBtnColor));
			} else {
				n_btn_semiCircular2.setColor(Color.parseColor("#ffffff"));
			}
			n_ll_2.setBackground(n_btn_semiCircular2);

			ImageView imageButtonIcon2 = new ImageView(context);
			LinearLayout.LayoutParams iconLlParams2 = new LinearLayout.LayoutParams(
					n_btnIconSize, n_btnIconSize);

			imageButtonIcon2.setLayoutParams(iconLlParams2);
			imageButtonIcon2.setId(R.id.nv_row_btnIV2);
			imageButtonIcon2.setPadding(10, 2, 10, 5);
			imageButtonIcon2.setVisibility(View.GONE);
			int n_cartIconColor2 = context.getResources().getIdentifier(
					"nv_center_cta_second_IconTintColor",
					"color", context.getPackageName());
			if (n_cartIconColor2 != 0) {
				imageButtonIcon2.setColorFilter(context.getResources()
						.getColor(n_cartIconColor2));
			}
			n_ll_2.addView(imageButtonIcon2);


			TextView actionTextView2 = new TextView(context);
			LinearLayout.LayoutParams actionTextViewParams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			actionTextView2.setLayoutParams(actionTextViewParams2);
			actionTextView2.setText("");

			String centerPushCtaStyle2 = "nv_center_push_ctaStyle";
			int n_ourBtnTextStyle2 = n_imageUtils.getTextStyle(centerPushCtaStyle2,
                                                           0);
			actionTextView2.setTypeface(typeface, n_ourBtnTextStyle2);
			int n_centerPushCTA2 = context.getResources().getIdentifier(
					"nv_center_cta_second",
					"color", context.getPackageName());
			if (n_centerPushCTA2 != 0) {
				actionTextView2.setTextColor(context.getResources().getColor(
						n_centerPushCTA2));
			} else {
				actionTextView2.setTextColor(Color.parseColor("#696E79"));
			}
			actionTextView2.setId(R.id.nv_row_abTV2);
			// Only the second label gets the multi-line input type flag.
			actionTextView2
					.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			actionTextView2.setPadding(0, 2, 10, 5);
			n_ll_2.addView(actionTextView2);


			// Time line, right-aligned under the card with a 5dp gap.
			RelativeLayout n_relativeLayout = new RelativeLayout(context);
			RelativeLayout.LayoutParams n_relativeLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
            int n_firstPadding = n_imageUtils.dpToPx(5);
			n_relativeLayoutParams.setMargins(0, n_firstPadding, 0, 0);
			n_relativeLayout.setLayoutParams(n_relativeLayoutParams);

			n_relativeLayout.setGravity(Gravity.RIGHT);
			n_relativeLayout.setId(R.id.nv_row_timeRL);
			n_reTwo.addView(n_relativeLayout);

			TextView n_timeText = new TextView(context);
			RelativeLayout.LayoutParams n_timeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			n_timeText.setLayoutParams(n_timeParams);
			n_timeText.setText("");
			// This color goes through n_imageUtils.getColor with a resource name and a hex
			// default, unlike the other colors, which are looked up by id here.
			n_timeText.setTextColor(n_imageUtils.getColor("nvCenterTimeColor", "#94989F"));

			int n_message2 = context.getResources().getIdentifier(
					"nvCenterTimeFontSize", "integer",
					context.getPackageName());
			if (n_message2 != 0) {
				n_timeText.setTextSize(context.getResources().getInteger(
						n_message2));
			} else {
				n_timeText.setTextSize(14);
			}

			String n_centerPushStyle2 = "nv_center_push_DateStyle";
			int n_dateTextStyle = n_imageUtils.getTextStyle(n_centerPushStyle2,
                                                           0);

			n_timeText.setTypeface(typeface, n_dateTextStyle);
			n_timeText.setId(R.id.nv_row_timeTV);
            int n_padding1 = n_imageUtils.dpToPx(15);
            int n_padding2 = n_imageUtils.dpToPx(9);
			n_timeText.setPadding(n_padding1, 0, n_padding1, n_padding2);
			n_relativeLayout.addView(n_timeText);

		// The holder is created only after every view carries its id, so its findViewById calls
		// find them.
		return new NotificationViewHolder(v);

	}

	/**
	 * The cast holds because onCreateViewHolder returns NotificationViewHolder for every view
	 * type.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder n_holder, int n_position) {
		bindItem((NotificationViewHolder) n_holder, n_position);
	}

	/**
	 * A row tap sends url as activityToLaunch and url, target as target, and
	 * clickType "0". The holder comes from the tag set in bindItem.
	 */
	@Override
	public void onClick(View v) {

		// If the tag were missing, the null holder fails inside the try below and is logged as
		// Error1.
		final NotificationViewHolder holder = (NotificationViewHolder) v
				.getTag();

		try {
			Intent n_payloadIntent = new Intent(context, NVClickHandler.class);
			n_payloadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);

			n_payloadIntent.putExtra("activityToLaunch",
					holder.n_details.url);
			n_payloadIntent.putExtra("actionParamsArray",
					holder.n_details.actionParams.toString());
			n_payloadIntent.putExtra("type", holder.n_details.type);
			n_payloadIntent.putExtra("actionExtra",
					holder.n_details.actionExtra);
			n_payloadIntent.putExtra("nid",
					holder.n_details.notificationId);
			n_payloadIntent.putExtra("sid",
					holder.n_details.notificationId);
			n_payloadIntent.putExtra("isFromNC", true);
			n_payloadIntent.putExtra("sourceOfClick", "source-center");
			n_payloadIntent.putExtra("clickType", "0");
			n_payloadIntent.putExtra("callToAction", "0");
			n_payloadIntent.putExtra("tag", holder.n_details.tag);
			n_payloadIntent.putExtra("target",
					holder.n_details.target);
			n_payloadIntent.putExtra("url", holder.n_details.url);
			n_payloadIntent.putExtra("statsType", "inbox_click");
			try {
				context.startActivity(n_payloadIntent);
			}catch (Exception e){
				VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error01 = "+e, 1);
			}
			// Like the two CTA listeners, this checks the item's target, not a button's target,
			// before finishing the activity.
			if (holder.n_details.target.equals("0")) {
				if (activity.dismissFlag == 1) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = "+e, 1);
		}
	}

	/**
	 * Static entry point that removes the item at n_position through the current listener. It does
	 * nothing until some row has been bound and set a listener.
	 */
	public static void notifyRemoveListener(int n_position) {
		RemoveListener listener = removeListener;
		if (listener != null) {
			listener.onRemoved(n_position);
		}

	}

	/**
	 * Writes the static field, so the listener applies across all adapter instances.
	 */
	public void setRemoveListener(RemoveListener listener) {
		NotificationListAdapter.removeListener = listener;
	}

	// background Image Task
	public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
		public ImageView imageView;
		public String url;
		public InputStream i_iStream = null;
		public Bitmap i_ic_bitmap = null;
		public int counter = 0;
		public int extraCounter = 0;
		public int position;
		public ProgressBar n_tempProg;
		public NotificationsListDetails n_details;

		/**
		 * Each task serves one row: it downloads that row's icon on the thread pool, shows it
		 * rounded, and stores it in the item's iconBitmap.
		 */
		public BitmapLoadTask(ImageView imageView, int position,
				String url, NotificationsListDetails details,
				ProgressBar n_progressBar) {

			this.imageView = imageView;
			this.position = position;
			this.url = url;
			this.n_details = details;
			this.n_tempProg = n_progressBar;
		}

		@Override
		public Bitmap doInBackground(String... params) {

			try {
				// Any failure, including a malformed URL, ends as a null result instead of an
				// exception.
				URL n_ulink = new URL(params[0]);
				HttpFetcher n_httpIcons = new HttpFetcher(context, n_ulink);
				i_ic_bitmap = n_httpIcons.downloadBitmap();
			} catch (Exception e) {
				i_ic_bitmap = null;
			}
			return i_ic_bitmap;
		}

		/**
		 * On failure the app icon is shown and cached in iconBitmap, so a failed icon is not
		 * retried on later binds.
		 */
		@Override
		public void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The progress bar is hidden before the check, so the branch runs on every completion.
			n_tempProg.setVisibility(View.INVISIBLE);

			if (n_tempProg.getVisibility() == View.INVISIBLE) {
				if (result != null) {
                    imageView.setImageBitmap(n_getRoundedBitmap(result, iconWidth, iconHeight));
					n_details.iconBitmap = result;
				}

				if (result == null) {
					Bitmap defaultBitmap = n_imageUtils.loadAppIcon(context.getPackageManager(), context.getPackageName());
                    imageView.setImageBitmap(n_getRoundedBitmap(defaultBitmap, iconWidth, iconHeight));
					n_details.iconBitmap = defaultBitmap;
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Shows the bar while the download runs.
			if (null != n_tempProg) {
				n_tempProg.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * These indices are adapter-wide fields, not per row. Every slider row shares n_r_i_index and
	 * every carousel row shares n_page_index, so paging one row moves the index used by the next
	 * row that is bound. Before use, the bind code moves an index at or past the count back to the
	 * last image, and the paging buttons take the count of their own row.
	 */
	public int n_r_i_index = 0;
	/**
	 * Both counts are refreshed from a row's own list before each use, so their values only
	 * reflect the last row that read them.
	 */
	public int n_r_i_count;
	public int n_page_index = 0;
	public int n_page_count;

	/**
	 * Static route to the same preferences file, called from inside the anonymous remove listener.
	 */
	public static SharedPreferences prefsFor(NotificationListAdapter adapter, Context context) {
		return adapter.getPreferences(context);
	}

	/**
	 * Static accessors let code that holds only the adapter read and write the shared slider
	 * index. The setter returns the value it stored.
	 */
	public static int n_getRichImageIndex(final NotificationListAdapter notificationListAdapter) {
		return notificationListAdapter.n_r_i_index;
	}

	public static int n_setRichImageIndex(final NotificationListAdapter notificationListAdapter, final int index) {
		notificationListAdapter.n_r_i_index = index;
		return index;
	}

	public static int n_getRichImageCount(final NotificationListAdapter notificationListAdapter) {
		return notificationListAdapter.n_r_i_count;
	}

	/**
	 * Static forward to the instance n_launch with the same arguments.
	 */
	public static void n_launch(final NotificationListAdapter notificationListAdapter, final ArrayList<NotificationsListDetails> list, final int position, final String target, final String url, final String actionType) {
		notificationListAdapter.n_launch(list, position, target, url, actionType);
	}

	/**
	 * Static forward to the instance rounding method.
	 */
	public static Bitmap n_getRoundedBitmap(final NotificationListAdapter notificationListAdapter, final Bitmap bitmap, final int width, final int height) {
		return notificationListAdapter.n_getRoundedBitmap(bitmap, width, height);
	}

	/**
	 * Downloads one image on the thread pool and hands the result to the callback. Failures are
	 * logged as Error19 and the callback receives null, which the type "2" callback in bindItem
	 * handles by hiding the image area.
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		public Bitmap bitmap;
		public ProgressBar imageLoadProgress;
		public BitmapCallback callback;
		public int counter = 0;

		public ImageLoadTask(BitmapCallback callback, ProgressBar imageLoadProgress) {
			this.callback = callback;
			this.imageLoadProgress = imageLoadProgress;
		}

		@Override
		public Bitmap doInBackground(String... params) {

			String url = params[0];

			try {
				URL n_ulink = new URL(url);
				HttpFetcher n_httpIcons = new HttpFetcher(context, n_ulink);
				bitmap = n_httpIcons.downloadBitmap();
			} catch (Exception e) {
				VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error19 = "+e, 1);
			}
			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap result) {
			// The progress bar is hidden before the callback runs, so an exception in the callback
			// still leaves it hidden.
			imageLoadProgress.setVisibility(View.INVISIBLE);
			callback.onBitmapLoaded(result);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (null != imageLoadProgress) {
				imageLoadProgress.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Static access to the shared carousel count and index, matching the slider accessors above.
	 * The setter returns the value it stored.
	 */
	public static int n_getPageCount(final NotificationListAdapter notificationListAdapter) {
		return notificationListAdapter.n_page_count;
	}

	public static int n_getPageIndex(final NotificationListAdapter notificationListAdapter) {
		return notificationListAdapter.n_page_index;
	}

	public static int n_setPageIndex(final NotificationListAdapter notificationListAdapter, final int index) {
		notificationListAdapter.n_page_index = index;
		return index;
	}


}
