/*
 * A ClickableSpan that draws its text in a color chosen from pressed and visited state and can
 * turn its underline on or off. setTextColors reads the pressed, visited and default colors once
 * from a ColorStateList, and updateDrawState applies them each time the span is drawn. A click
 * marks the span visited and then runs the optional action.
 */
package gc;

import android.content.res.ColorStateList;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.philips.platform.uid.R;

public class TouchableSpan extends ClickableSpan {

    /**
     * State set used to look up the pressed color in the ColorStateList.
     */
    private static final int[] PRESSED_STATE = new int[]{
            android.R.attr.state_pressed
    };
    /**
     * State set used to look up the visited color in the ColorStateList.
     */
    private static final int[] VISITED_STATE = new int[] {
            R.attr.uid_state_visited
    };

    private Runnable action;
    /**
     * Underlined by default; updateDrawState applies this flag on every draw.
     */
    private boolean underlined = true;
    /**
     * Read in pickColor when the span is drawn. Setting it only stores the flag and does not
     * itself cause a redraw.
     */
    private boolean pressed;
    private boolean visited;
    private CharSequence text;
    private ColorStateList colorStateList;
    private int visitedColor;
    private int pressedColor;
    private int defaultColor;

    public TouchableSpan(Runnable action) {
        this.action = action;
    }

    /**
     * With a color list, pressed wins over visited, and visited wins over the default. Example:
     * pressed and visited both true gives pressedColor. Without a color list, the passed link
     * color is used unchanged.
     */
    private int pickColor(int hcolor) {
        int color;
        if (colorStateList != null) {
            if (pressed) {
                color = pressedColor;
            } else if (isVisited()) {
                color = visitedColor;
            } else {
                color = defaultColor;
            }
        } else {
            color = hcolor;
        }
        return color;
    }

    public ColorStateList getTextColors() {
        return colorStateList;
    }

    public CharSequence getText() {
        return text;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setTextColors(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
        // Colors are cached when the list is set, and a state missing from the list falls back to
        // the default color. Passing null keeps the old cached ints, but pickColor then ignores
        // them and uses the link color.
        if(colorStateList != null) {
            defaultColor = colorStateList.getDefaultColor();
            pressedColor = colorStateList.getColorForState(PRESSED_STATE, defaultColor);
            visitedColor = colorStateList.getColorForState(VISITED_STATE, defaultColor);
        }
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    @Override
    public void onClick(View view) {
        // Visited is set before the action runs, so the action already sees isVisited as true.
        setVisited(true);
        if(action != null) {
            action.run();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The paint's own link color is the fallback when no color list has been set.
        ds.setColor(pickColor(ds.linkColor));
        ds.setUnderlineText(underlined);
    }
}
