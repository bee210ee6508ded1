/*
 * Tints colors by distance when enabled, for colors whose RGB matches a configured target. The
 * strength grows with the logarithm of distance divided by display density, the original alpha is
 * kept, and an optional faint overlay is mixed in.
 */
package tint;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import colorutil.ColorMath;
import keys.PrefKeys;
import settings.Prefs;

public class AdaptiveTint {
    /**
     * 255 × 0.02 = 5.1, which rounds to 5; this is the alpha given to the overlay color.
     */
    private static final int ROUNDED_FIVE = (int) Math.round(255 * 0.02);

    private final boolean enabled;
    private final int tintColor;
    private final int overlayColor;
    private final int alphaTarget;
    private final float density;

    public AdaptiveTint(Context context) {
        // Defaults: disabled, with colors and target 0 when the settings are absent.
        this(Prefs.getBoolean(context, PrefKeys.TINT_ENABLED, false), ColorMath.readInt(context, PrefKeys.TINT_COLOR, 0), ColorMath.readInt(context, PrefKeys.OVERLAY_COLOR, 0), ColorMath.readInt(context, PrefKeys.ALPHA_TARGET, 0), context.getResources().getDisplayMetrics().density);
    }

    public AdaptiveTint(boolean enabled, int tintColor, int overlayColor, int alphaTarget, float density) {
        this.enabled = enabled;
        this.tintColor = tintColor;
        this.overlayColor = overlayColor;
        this.alphaTarget = alphaTarget;
        this.density = density;
    }

    private boolean matchesAlpha(int color) {
        // Only the color's alpha is forced to 255, so a target whose own alpha is not 255 never
        // matches.
        return ColorUtils.setAlphaComponent(color, 255) == alphaTarget;
    }

    public float scaleFor(float distance) {
        if (density <= 0f || distance <= 0f) {
            return 0f;
        }
        // For example, with density 2 and distance 2: 2 + 4.5 × ln 2 ≈ 5.12 %, which gives 0.0512.
        // The result is capped at 1, and zero or negative input gives 0.
        float percent = 2f + 4.5f * (float) Math.log1p(distance / density);
        return Math.min(percent / 100f, 1f);
    }

    public int tint(int color, float distance) {
        float scale = scaleFor(distance);
        int alpha = Color.alpha(color);
        // The blend works on an opaque copy, and the caller's alpha is put back at the end.
        int adjusted = ColorUtils.setAlphaComponent(color, 255);
        int out = ColorMath.blend(adjusted, tintColor, scale);
        // The overlay is skipped when the scale is 0 or no overlay color is set.
        if (scale > 0f && overlayColor != 0) {
            out = ColorMath.mix(out, ColorUtils.setAlphaComponent(overlayColor, ROUNDED_FIVE));
        }
        return ColorUtils.setAlphaComponent(out, alpha);
    }

    public int tintIfEnabled(int color, float distance) {
        if (!enabled) {
            return color;
        }
        if (!matchesAlpha(color)) {
            return color;
        }
        return tint(color, distance);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
