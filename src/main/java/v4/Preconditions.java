package v4;

import android.text.TextUtils;

public final class Preconditions {
  private Preconditions() {
  }

  /**
   * Returns the text when it holds at least one character, else throws IllegalArgumentException
   * with the given message.
   */
  public static String checkNotEmpty(String text, Object errorMessage) {
    if (TextUtils.isEmpty(text)) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
    return text;
  }
}
