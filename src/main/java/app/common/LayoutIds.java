/*
 * Maps the names that screens and dialogs use onto layout resource ids, grouped by feature.
 * Several names resolve to the same layout, so a change to one layout file reaches every screen
 * that uses any of its names.
 */
package app.common;

import com.talverel.bluetooth.beltador.R;

public abstract class LayoutIds {
  // info, privacy policy (billing)
  public static int infoLayout = R.layout.activity_info;
  /**
   * dialogLayout, dialogConfirm and linkDialog all resolve to dialog_rate, so editing that layout
   * changes all three dialogs.
   */
  public static int dialogLayout = R.layout.dialog_rate;
  public static int privacyPolicyLayout = R.layout.activity_privacy_policy;
  public static int loadingLayout = R.layout.dialog_loading;
  // favourites (one layout for both versions), paired devices, device details, adapter info
  public static int activityFavouriteDevice = R.layout.activity_favourite_device;
  public static int favouriteItemLayout = R.layout.item_favourite_device;
  public static int confirmDialogLayout = R.layout.dialog_unfavourite;
  public static int activityPairedDevice = R.layout.activity_paired_device;
  public static int layoutConnectedDevice = R.layout.layout_connected_device;
  public static int layoutDiscoveredDevice = R.layout.layout_discovered_device;
  public static int layoutUnpairDialog = R.layout.layout_unpair_dialog;
  public static int activityBluetoothInfo = R.layout.activity_bluetooth_info;
  public static int activityDeviceInfo = R.layout.activity_device_info;
  // the current screens' own layouts; the root screens call activity_search, _find, _found_done and _start
  public static int searchScreen = R.layout.screen_search;
  /**
   * scanItemLayout and deviceItemLayout both inflate scan_row; a row change shows in both lists.
   */
  public static int scanItemLayout = R.layout.scan_row;
  public static int deviceItemLayout = R.layout.scan_row;
  public static int activityFind = R.layout.screen_find;
  public static int activityFoundDone = R.layout.screen_found_done;
  public static int activityHelp = R.layout.activity_help;
  /**
   * AdsApplicationTest inflates this layout without a parent and casts its root to NativeAdView,
   * so the root view must stay that type.
   */
  public static int nativeAdLayout = R.layout.layout_native_ad;
  public static int activityStart = R.layout.screen_start;
  public static int dialogConfirm = R.layout.dialog_rate;
  public static int linkDialog = R.layout.dialog_rate;
  public static int exitDialog = R.layout.dialog_exit;
  public static int splashScreen = R.layout.activity_splash;
}
