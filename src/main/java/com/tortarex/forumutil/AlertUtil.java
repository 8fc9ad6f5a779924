/*
 * Builds toasts from an inflated custom layout and shows them either centered or placed near a
 * point on the screen. createToast is the only place toasts are built: it sets the text, can
 * recolor the background and can force a text width. Each show method then only sets the duration
 * and gravity before calling show. myToast takes its position from a trigger view's on-screen
 * location, corrected by the status bar height, and stretches the text to the full screen width.
 */
package com.tortarex.forumutil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wz.wechatfilemanager.R;

public class AlertUtil {

	public static Toast createToast(Context context, String msg, int width, int bgColor) {
		// create layout
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.toast, null);
		LinearLayout layout_main = (LinearLayout) v.findViewById(R.id.layout_main);
		// -1 keeps the layout's own background; any other value is applied as the color.
		if (bgColor != -1) {
			layout_main.setBackgroundColor(bgColor);
		}
		TextView message = (TextView) v.findViewById(R.id.tv_text);
		message.setText(msg);
		// With -1 the text view keeps its layout width; otherwise it gets exactly width pixels and
		// wraps its height.
		if (width != -1) {
			android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(width,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			message.setLayoutParams(params);

		}

		// create toast
		Toast toast = new Toast(context);
		// Centered by default; the positioned variants replace this gravity after creation.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(v);
		return toast;
	}

	public static void autoDisappearMsgShort(Context context, String msg) {
		Toast toast = createToast(context, msg, -1, -1);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void autoDisappearMsgShortAtPosition(Context context, String msg, int x, int y, int width) {
		Toast toast = createToast(context, msg, width, -1);
		toast.setDuration(Toast.LENGTH_SHORT);
		// With TOP gravity, x and y act as offsets from the top edge of the screen.
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, x, y);
		toast.show();
	}
	
	private static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	private static int getStatusBarHeight(Activity activity) { 
		   Rect frame = new Rect(); 
		   activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
		   // The top of the visible display frame is taken as the status bar height when the
		   // window is laid out below the bar.
		   int statusBarHeight = frame.top; 
		   return statusBarHeight; 
		} 

	public static void myToast(Activity activity, String msg, View triggerView, int bgColor) {
		int[] location = new int[2];
		triggerView.getLocationOnScreen(location);
		int x_global = location[0];
		int y_global = location[1];
		// Subtracts the status bar so the offset lines up with the trigger view, e.g. a view at
		// screen y 300 under a 75-pixel bar gives offset 225.
		y_global = y_global - getStatusBarHeight(activity);
		Toast toast = createToast(activity, msg, getScreenWidth(activity), bgColor);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, x_global, y_global);
		toast.show();
	}
	
	public static void autoDisappearMsgLong(Context context, String msg) {
		Toast toast = createToast(context, msg, -1, -1);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
