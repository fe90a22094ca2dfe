/*
 * Text view that swaps in one of the typefaces held by the app instance, chosen once at
 * construction by the typefaceStyle attribute.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

public class FontTextView extends TextView {

    private int fontStyle = 0;

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFontFromAttributes(attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyFontFromAttributes(attrs, defStyle);
    }

    private void applyFontFromAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FontTextView, defStyle, 0);
        fontStyle = a.getInt(R.styleable.FontTextView_typefaceStyle, 0);
        a.recycle();

        App app = App.Companion.getInstance();
        // 1 selects thin, 2 light and 3 regular; 0, the default, or any other value keeps the
        // typeface the TextView set up from its own attributes.
        switch (fontStyle) {
            case 1:
                this.setTypeface(app.getThinTypeface());
                break;
            case 2:
                this.setTypeface(app.getLightTypeface());
                break;
            case 3:
                this.setTypeface(app.getRegularTypeface());
                break;
        }
    }

}
