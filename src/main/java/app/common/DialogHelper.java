/*
 * Builds the app's themed dialogs and starts the sharing, store-link and toast actions.
 * showLinkDialog and showExitDialog share one throttle timestamp in
 * DialogThrottle.lastShownMillis. A request for either dialog within a second of the last accepted
 * one is dropped. showRateDialog goes through showLinkDialog with a store URL built from
 * AppConfig.storeUrlPrefix and the package name, and shareApp sends that same link. isOnline
 * stands apart and checks only the active network's transports.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import toast.ToastMaker;

/**
 * Static helpers for dialogs, sharing, toasts and network checks.
 */
public abstract class DialogHelper {

	/**
	 * Shows a two-button dialog whose confirm button opens url with any app that handles
	 * ACTION_VIEW, and both buttons dismiss it. For example, a call at 5000 ms stores 5000, a call
	 * at 5600 gives 600 < 1000 and returns without showing anything, and a call at 6000 gives
	 * exactly 1000 and is shown.
	 */
	public static void showLinkDialog(final Context context, final String url, String title, String message) {
		long now = System.currentTimeMillis();

		// Ignore repeated requests within one second
		if (now - DialogThrottle.lastShownMillis < 1000) {
			return;
		}
		// The timestamp is stored before the dialog is built, so even a request that fails while
		// inflating blocks the next second.
		DialogThrottle.lastShownMillis = now;

		final Dialog dialog = new Dialog(context, StyleIds.dialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(LayoutIds.linkDialog);

		final TextView tv_title = dialog.findViewById(ViewIds.linkDialogTitle);
		final TextView tv_message = dialog.findViewById(ViewIds.linkDialogMessage);
		final Button btn_confirm = dialog.findViewById(ViewIds.linkDialogOkButton);
		final Button btn_cancel = dialog.findViewById(ViewIds.linkDialogCancelButton);

		tv_title.setText(title);
		tv_message.setText(message);
		// The confirm and cancel labels come from string resources and override whatever text the
		// layout holds.
		btn_confirm.setText(context.getResources().getString(StringIds.openUrl));
		btn_cancel.setText(context.getResources().getString(StringIds.no));

		btn_confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri;
				Intent intent;
				try {
					uri = Uri.parse(url);
					intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// If no app can handle the link, the error is only logged and the dialog is
					// still dismissed below.
					e.printStackTrace();
				}

				dialog.dismiss();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * The title, message and yes label come from the activity's resources and the no label from
	 * context. The buttons are RelativeLayouts, so their labels are set on separate TextViews.
	 */
	public static void showExitDialog(final Context context, final Activity activity) {
		final long now = System.currentTimeMillis();
		// Uses the same timestamp as showLinkDialog, so a link dialog shown just before blocks
		// this one too.
		if (now - DialogThrottle.lastShownMillis < 1000) return;
		DialogThrottle.lastShownMillis = now;
		final Dialog dialog = new Dialog(context, StyleIds.dialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(LayoutIds.exitDialog);
		final TextView tv_title = dialog.findViewById(ViewIds.exitDialogTitle);
		final TextView tv_message = dialog.findViewById(ViewIds.exitDialogMessage);
		final RelativeLayout btn_cancel = dialog.findViewById(ViewIds.exitDialogCancelButton);
		final RelativeLayout btn_confirm = dialog.findViewById(ViewIds.exitDialogOkButton);
		final TextView tv_ok = dialog.findViewById(ViewIds.exitDialogOkText);
		final TextView tv_cancel = dialog.findViewById(ViewIds.exitDialogCancelText);
		final String title = activity.getResources().getString(StringIds.exitDialogTitle);
		final String message = activity.getResources().getString(StringIds.exitDialogMessage);
		tv_title.setText(title);
		tv_message.setText(message);
		tv_ok.setText(activity.getResources().getString(StringIds.yes));
		tv_cancel.setText(context.getResources().getString(StringIds.no));
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is dismissed before the activities finish, so its window is closed
				// first.
				exitApp(activity);
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * finishAffinity finishes this activity and those below it in the current task with the same
	 * affinity.
	 */
	public static void exitApp(Activity activity) {
		activity.finishAffinity();
	}

	/**
	 * Any exception, such as a missing string resource, is logged and nothing is shown. The flag
	 * is cleared before showLinkDialog runs its throttle check, so it is cleared even when the
	 * dialog is then dropped.
	 */
	public static void showRateDialog(Context context) {
		try {
			final String url = AppConfig.storeUrlPrefix + context.getPackageName();
			final String title = context.getResources().getString(StringIds.rateThisApp);
			String message;
			message = context.getResources().getString(StringIds.rateAppUrlInfo);
			AppConfig.showingRateDialog = false;
			showLinkDialog(context, url, title, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void shareApp(Context context) {
		try {
			final String subject = context.getResources().getString(StringIds.appName) + " :";
			final String url = AppConfig.storeUrlPrefix + context.getPackageName();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// For an app name N, the subject is "N :" and the text is "N :", a newline, then the
			// store prefix followed by the package name.
			intent.putExtra(Intent.EXTRA_TEXT, subject + "\n" + url);
			context.startActivity(Intent.createChooser(intent, "Share via"));
			// This is reached only if startActivity did not throw, so a failed share leaves the
			// flag unchanged.
			AppConfig.showingRateDialog = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void showShortToast(Context context, String message) {
		ToastMaker.makeText(context, message, ToastMaker.STYLE_DEFAULT,
				Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String message) {
		ToastMaker.makeText(context, message, ToastMaker.STYLE_DEFAULT,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns false when there is no active network, when that network has no capabilities, or
	 * when it uses none of the WiFi, cellular, Ethernet or Bluetooth transports. A network with
	 * only other transports counts as offline. Only the transport is checked, not whether the
	 * internet is actually reachable.
	 */
	public static Boolean isOnline(Context ctx) {
		ConnectivityManager connMgr = (ConnectivityManager)
				ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = connMgr.getActiveNetwork();

		if (network == null) {
			return false;
		} else {
			NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(network);
			if (networkCapabilities != null &&
					(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
							|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
							|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
							|| networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
			) {
				return true;
			}
		}
		return false;
	}
}
