/*
 * Maps the names that screens and dialogs use onto string resource ids, grouped by the screen that
 * shows them. Some entries are aliases of the same string, so changing that string's text changes
 * it under every alias.
 */
package app.common;

import com.talverel.bluetooth.beltador.R;

public abstract class StringIds {
  // info (billing)
  public static int removeAdsConfirm = R.string.remove_ads_confirm;
  public static int cancel = R.string.cancel;
  public static int gdprResetTitle = R.string.gdpr_reset_title;
  public static int gdprResetMessage = R.string.gdpr_reset_message;
  public static int gdprResetConfirm = R.string.gdpr_reset_confirm;
  public static int searchingText = R.string.searching;
  public static int foundDevicesText = R.string.found_devices;
  public static int sirenPlaying = R.string.playing;
  public static int enableBluetoothHint = R.string.enable_bluetooth_hint;
  public static int infoTitle = R.string.title_info;
  public static int infoMessage = R.string.info_bt_loc_turn_off;
  /**
   * yesText and yes both give R.string.yes, and noText and no both give R.string.no, so either
   * name shows the same label.
   */
  public static int yesText = R.string.yes;
  public static int noText = R.string.no;
  public static int yes = R.string.yes;
  public static int no = R.string.no;
  public static int removeAdsTitle = R.string.remove_ads_title;
  public static int removeAdsMessage = R.string.remove_ads_message;
  public static int exitDialogTitle = R.string.exit_title;
  public static int exitDialogMessage = R.string.exit_message;
  public static int openUrl = R.string.open_url;
  public static int rateThisApp = R.string.rate_this_app;
  public static int rateAppUrlInfo = R.string.rate_app_url_info;
  public static int appName = R.string.app_name;
}
