/*
 * Drawable IDs as mutable statics. The first group names R.drawable entries, and several fields
 * alias one resource. The later fields are integer literals, used as given rather than looked up
 * in R, so they keep their values whatever the generated R class holds.
 */
package app.common;

public abstract class DrawableIds {
  // device categories (favourites, paired devices; the root screens' own drawables), adapter info
  public static int computer = com.talverel.bluetooth.beltador.R.drawable.ic_computer;
  public static int phone = com.talverel.bluetooth.beltador.R.drawable.ic_phone;
  public static int networking = com.talverel.bluetooth.beltador.R.drawable.ic_networking_device;
  public static int audioVideo = com.talverel.bluetooth.beltador.R.drawable.ic_audio_device;
  /**
   * audioVideo and audio both point at ic_audio_device, so those two categories get the same icon.
   */
  public static int audio = com.talverel.bluetooth.beltador.R.drawable.ic_audio_device;
  /**
   * Uses the same ic_earphones drawable as deviceEarphones.
   */
  public static int portableAudio = com.talverel.bluetooth.beltador.R.drawable.ic_earphones;
  public static int peripheral = com.talverel.bluetooth.beltador.R.drawable.ic_peripheral_device;
  public static int imaging = com.talverel.bluetooth.beltador.R.drawable.ic_imaging_device;
  public static int wearable = com.talverel.bluetooth.beltador.R.drawable.ic_wearable_device;
  public static int toy = com.talverel.bluetooth.beltador.R.drawable.ic_toy_device;
  public static int health = com.talverel.bluetooth.beltador.R.drawable.ic_health_device;
  public static int otherDevice = com.talverel.bluetooth.beltador.R.drawable.ic_uncategorized_device;
  /**
   * The device-prefixed fields repeat the first group one for one, except that deviceAudio covers
   * both audioVideo and audio and deviceWatch matches wearable. Either name yields the same ID.
   */
  public static int deviceComputer = com.talverel.bluetooth.beltador.R.drawable.ic_computer;
  public static int devicePhone = com.talverel.bluetooth.beltador.R.drawable.ic_phone;
  public static int deviceNetworking = com.talverel.bluetooth.beltador.R.drawable.ic_networking_device;
  public static int deviceAudio = com.talverel.bluetooth.beltador.R.drawable.ic_audio_device;
  public static int deviceEarphones = com.talverel.bluetooth.beltador.R.drawable.ic_earphones;
  public static int devicePeripheral = com.talverel.bluetooth.beltador.R.drawable.ic_peripheral_device;
  public static int deviceImaging = com.talverel.bluetooth.beltador.R.drawable.ic_imaging_device;
  public static int deviceWatch = com.talverel.bluetooth.beltador.R.drawable.ic_wearable_device;
  public static int deviceToy = com.talverel.bluetooth.beltador.R.drawable.ic_toy_device;
  public static int deviceHealth = com.talverel.bluetooth.beltador.R.drawable.ic_health_device;
  public static int deviceUncategorized = com.talverel.bluetooth.beltador.R.drawable.ic_uncategorized_device;
  /**
   * The only R-based entry with no counterpart in the first group.
   */
  public static int deviceInfo = com.talverel.bluetooth.beltador.R.drawable.ic_device_info;
	/**
	 * Every value from here on is a literal int, and changing one means editing the number here,
	 * since nothing ties it to a resource name.
	 */
	public static int batteryMedium = 2131165610;
  public static int batteryLow = 2131165611;
  public static int iconAppLogo = 2131165321;
  public static int iconBack = 2131165322;
  public static int batteryHigh = 2131165384;
  public static int categoryAudio = 2131165435;
  public static int categoryComputer = 2131165448;
  public static int categoryEarbuds = 2131165451;
  public static int favourite = 2131165457;
  public static int categoryHeadset = 2131165458;
  public static int categoryHealth = 2131165459;
  public static int categoryImaging = 2131165462;
  public static int iconRemoveAds = 2131165465;
  /**
   * The signal set is signalOff, signalUnknown, signalNone, signalWeak, signalMedium and
   * signalStrong, and the caller decides which one to use.
   */
  public static int signalOff = 2131165468;
  public static int iconCheck = 2131165478;
  public static int categoryNetworking = 2131165484;
  public static int categoryPeripheral = 2131165487;
  public static int categoryPhone = 2131165488;
  public static int signalUnknown = 2131165495;
  public static int signalNone = 2131165496;
  public static int signalWeak = 2131165497;
  public static int signalMedium = 2131165498;
  public static int signalStrong = 2131165499;
  public static int categoryToy = 2131165503;
  public static int categoryUncategorized = 2131165504;
  public static int notFavourite = 2131165505;
  public static int categoryWearable = 2131165507;
  public static int batteryProgress = 2131165608;
}
