/*
 * Turns the button's pressed state into a text glow: each drawable-state change resets a yellow,
 * unoffset shadow layer around the text.
 */
package pl.weldevo.newsoundmeter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose text glows while it is pressed.
 */
public class GlowButton extends Button {

    private static final float GLOW_RADIUS = 12;

    public GlowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A radius of 0 removes the shadow layer.
        setShadowLayer(isPressed() ? GLOW_RADIUS : 0, 0, 0, Color.YELLOW);
    }
}
