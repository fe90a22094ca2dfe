/*
 * Draws a fixed grid of seven day rows, each with a label, a rounded 24-hour bar across the
 * content width and six hour labels, and reports the schedule group under a tapped bar. Measuring
 * sets the height from text metrics and attribute sizes, and derives pixels per hour and per
 * minute from the width. Drawing walks the rows with canvas translations that advance one day
 * height plus line space per row, and hit testing repeats that same arithmetic. Time that runs
 * past midnight is carried from one row into the next, and the last row's latest end feeds the
 * first row. Schedule data is kept by reference and only triggers a redraw when set.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galrilor.airindex.R;

import io.bravotia.philips.model.ScheduleGroup;
import io.bravotia.philips.model.ScheduleItem;

import app.philips.devicedisplay.DeviceDisplayHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A view that shows a weekly schedule. Each day has 24 hours displayed horizontally,
 * schedule items crossing midnight continue at the start of the next day's row.
 * If there are overlapped schedules in one day, the view shows a warning icon
 * followed by the overlap text.
 */
public class ScheduleTableView extends View {
    /**
     * Day labels from a string array resource; onDraw reads indices 0 to 6, so the array needs at
     * least seven entries.
     */
    private String[] weekDays;

    /**
     * These initial values are the fallbacks passed to the TypedArray getters, because field
     * initializers run before the constructor calls readAttributes.
     */
    private int weekFontColor = Color.BLACK;
    private float weekFontTextSize = 0;
    private int hourFontColor = Color.GRAY;
    private float hourFontTextSize = 0;

    private int itemEnableBgColor = Color.GRAY;

    private float blankCornerRadius = 0;

    private float itemStrokeWidth = 0;

    private int itemStrokeColor = Color.WHITE;

    private int itemDisableBgColor = Color.GRAY;

    private float itemHeight = 0;
    // The default line space/gap in pixels between rows.
    private float lineSpace = 0;

    /**
     * Reused by every bar and background draw so onDraw allocates nothing; its top is never
     * assigned and stays 0, so each rectangle starts at the origin set by the row translation.
     */
    private RectF scratchRect;
    /**
     * Shared output of getTextBounds, valid only right after the call that filled it.
     */
    private Rect textBounds;
    private Paint fillPaint, strokePaint;
    private TextPaint textPaint;
    /**
     * Full font-metric line heights for the week and hour text sizes, computed once in initPaints.
     */
    private float weekTextHeight;

    private float hourTextHeight;

    /**
     * Measured width including padding; used for the background bar end, right-aligned overlap
     * text and hour label spacing.
     */
    private int viewWidth;

    private int viewHeight;

    /**
     * Inset for icons inside bars, and the gap between the caution icon and the overlap text.
     */
    private float blankSpaceBetweenIconInfo = 0;
    private Drawable cautionIcon;
    private String overlapText;

    // Width of one hour in pixels.
    private float hourWidth;

    // Width of one minute in pixels.
    private float minuteWidth;

    private GestureDetectorCompat gestureDetector;
    /**
     * May stay null, in which case taps are not consumed.
     */
    private OnItemClickListener itemClickListener;

    /**
     * Cached in onMeasure, so drawing and hit testing use the padding from the last measure pass.
     */
    private int startPadding, endPadding, topPadding, bottomPadding;

    // Space between a day label and the bar of that day.
    private float blankHeight = 0;

    /**
     * One list per day row, indexed 0 to 6; a null inner list draws only the empty background, and
     * a null outer reference draws no bars.
     */
    private ArrayList<ArrayList<ScheduleGroup>> schedules;

    /**
     * Both constructors go through readAttributes, which also creates all paints, so the view can
     * draw right after construction.
     */
    public ScheduleTableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs, 0);
    }

    public ScheduleTableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs, defStyleAttr);
    }

    /**
     * Total height for each day: week label height + itemHeight + hour label height + 2 * blankHeight.
     */
    private float dayHeight;

    /**
     * Read the XML attribute values.
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        // Attributes are read by their position in the styleable array, and each getter falls back
        // to the field's current value when the attribute is absent.
        TypedArray s = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.ScheduleTableView,
                defStyle,
                0
        );

        weekFontColor = s.getColor(
                10,
                weekFontColor
        );
        weekFontTextSize = s.getDimension(
                11,
                weekFontTextSize
        );
        hourFontColor = s.getColor(
                3,
                hourFontColor
        );
        hourFontTextSize = s.getDimension(
                4,
                hourFontTextSize
        );
        blankSpaceBetweenIconInfo = s.getDimension(
                0,
                blankSpaceBetweenIconInfo
        );
        blankCornerRadius = s.getDimension(
                7,
                blankCornerRadius
        );
        blankHeight = s.getDimension(
                12,
                blankHeight
        );
        itemEnableBgColor = s.getColor(
                1,
                itemEnableBgColor
        );
        itemHeight = s.getDimension(
                2,
                itemHeight
        );
        itemStrokeColor = s.getColor(
                5,
                itemStrokeColor
        );
        itemStrokeWidth = s.getDimension(
                6,
                itemStrokeWidth
        );
        itemDisableBgColor = s.getColor(
                9,
                itemDisableBgColor
        );
        lineSpace = s.getDimension(
                8,
                lineSpace
        );
        // initPaints must run after every read, since the text heights and dayHeight derive from
        // the sizes just loaded.
        s.recycle();
        initPaints();
    }

    /**
     * Init paints and the other drawing resources.
     */
    private void initPaints() {
        scratchRect = new RectF();
        textBounds = new Rect();
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(itemStrokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dimenPixelSize(R.dimen.dip_1));
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // The shared text paint is sized twice here only to measure; each draw method resets its
        // color and size before use.
        textPaint.setTextSize(weekFontTextSize);
        weekTextHeight = textHeight(textPaint);
        textPaint.setTextSize(hourFontTextSize);
        hourTextHeight = textHeight(textPaint);

        // For example week text 20, item 40, hour text 16 and blank 8 give 20 + 40 + 16 + 16 = 92
        // pixels per day, matching the per-row advance in onDraw.
        dayHeight = weekTextHeight + itemHeight + hourTextHeight + blankHeight * 2.0f;

        Resources res = getResources();
        weekDays = res.getStringArray(R.array.week);

        // gestureListener has a field initializer, which runs before the constructor body, so it
        // is already set here.
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);

        cautionIcon = getResources().getDrawable(R.drawable.device_dashboard_caution);
        // Bounds sit at the origin with intrinsic size; callers place the icon by translating the
        // canvas.
        cautionIcon.setBounds(0, 0, cautionIcon.getIntrinsicWidth(), cautionIcon.getIntrinsicHeight());
        overlapText = res.getString(R.string.Appliance_TaskOverlapped);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        startPadding = getPaddingStart();
        endPadding = getPaddingEnd();
        topPadding = getPaddingTop();
        bottomPadding = getPaddingBottom();

        int widthSize;
        // Without an exact width the width from the previous measure pass is kept; before any pass
        // that is 0.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            widthSize = getMeasuredWidth();
        }
        viewWidth = widthSize;

        int contentWidth = widthSize - startPadding - endPadding;

        // Example: a 720 pixel content width gives 30 pixels per hour and 0.5 per minute.
        hourWidth = contentWidth / 24.0f;
        minuteWidth = hourWidth / 60.0f;

        // The height spec is ignored: seven day heights plus six gaps between rows, e.g. 92 * 7 +
        // 12 * 6 = 716 plus padding.
        viewHeight = topPadding + Math.round(dayHeight * 7 + lineSpace * 6) + bottomPadding;

        setMeasuredDimension(widthSize, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Together with the blankHeight step before the bar, these two offsets advance each row by
        // dayHeight + lineSpace, the same step onMeasure and findEntryAt assume.
        float labelTopLineSpace = weekTextHeight + blankHeight + itemHeight;
        float itemBottomLineSpace = hourTextHeight + lineSpace;

        canvas.save();
        // Starting one week text height down lets the label, drawn above its origin line, sit
        // below the top padding.
        canvas.translate(0, topPadding + weekTextHeight);

        // Seeded with the last row's latest end, so a range on that row that runs past midnight
        // wraps into the first row.
        float saturdayOffTime = getSaturdayOffTime();
        for (int i = 0; i < 7; i++) {
            drawDayLabel(canvas, weekDays[i]);
            canvas.translate(0, blankHeight);
            drawOffBackground(canvas);
            if (schedules != null) {
                ArrayList<ScheduleGroup> dayEntries = schedules.get(i);
                if (dayEntries != null) {
                    // Each row's latest end, above 24 when it crosses midnight, is handed on to
                    // the next row.
                    saturdayOffTime = drawDayEntries(canvas, dayEntries, saturdayOffTime);
                }
            }
            canvas.translate(0, labelTopLineSpace);
            drawHourLabels(canvas);
            canvas.translate(0, itemBottomLineSpace);
        }

        canvas.restore();
    }

    private void drawDayLabel(Canvas canvas, String label) {
        textPaint.setColor(weekFontColor);
        textPaint.setTextSize(weekFontTextSize);
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        // The baseline at the bounds' exact center is a negative offset, so the glyphs sit above
        // the current origin line, at the left padding.
        canvas.drawText(label, startPadding, textBounds.exactCenterY(), textPaint);
    }

    /**
     * Draws the entries of one day, after the part of the previous day that runs past midnight.
     *
     * @return the latest end time of the day's entries in hours, above 24 when crossing midnight.
     */
    private float drawDayEntries(Canvas canvas, ArrayList<ScheduleGroup> dayEntries, float previousOffTime) {
        // Only an end past 24 leaves a remainder to draw at the start of this row; e.g. 26.0 draws
        // two hours.
        if (previousOffTime > 24.0f) {
            drawOverflowBar(canvas, previousOffTime);
        }
        ScheduleItem endItem;
        boolean overlapped = false;
        float maxTime = 0.0f;
        // Each entry is checked against every other entry of the day, skipping itself by identity.
        for (ScheduleGroup entry : dayEntries) {
            endItem = null;
            float overlappedTime = 0.0f;
            for (ScheduleGroup maybeOverlapped : dayEntries) {
                if (maybeOverlapped == entry) {
                    continue;
                }
                // Among the groups this entry overlaps, the one with the latest end from
                // durationHours wins, and the entry is drawn from its own start to that end with a
                // caution icon.
                if (entry.overlaps(maybeOverlapped)) {
                    ScheduleItem conflictOffItem = maybeOverlapped.getPowerOffItem();
                    float thisOver = durationHours(maybeOverlapped.getPowerOnItem(), conflictOffItem);
                    if (thisOver > overlappedTime) {
                        overlappedTime = thisOver;
                        endItem = conflictOffItem;
                    }
                }
            }
            // With no overlap the entry is drawn as is; the returned end only feeds maxTime.
            if (endItem == null) {
                overlappedTime = drawRange(canvas, entry);
            } else {
                overlapped = true;
                overlappedTime = drawRangeWithIcon(canvas, entry.getPowerOnItem(), endItem);
            }
            if (overlappedTime > maxTime) {
                maxTime = overlappedTime;
            }
        }
        // The warning is drawn once per row, in the blank band above the bar, after all bars so
        // none of them cover it.
        if (overlapped) {
            canvas.save();
            canvas.translate(0, -blankHeight);
            textPaint.setColor(hourFontColor);
            textPaint.setTextSize(hourFontTextSize);
            textPaint.getTextBounds(overlapText, 0, overlapText.length(), textBounds);
            // Right-aligned: the left edge is the view width minus end padding, the icon gap and
            // the text width.
            float overlappedTextLeft = viewWidth - endPadding - blankSpaceBetweenIconInfo - textBounds.width();
            canvas.drawText(overlapText, overlappedTextLeft, textBounds.exactCenterY(), textPaint);
            // Moves to the icon's left edge, one gap before the text, and up by the icon height so
            // the icon sits above the text line.
            canvas.translate(overlappedTextLeft - cautionIcon.getIntrinsicWidth() - blankSpaceBetweenIconInfo, -cautionIcon.getIntrinsicHeight());
            cautionIcon.draw(canvas);
            canvas.restore();
        }
        return maxTime;
    }

    /**
     * Returns the {@link ScheduleGroup} whose range contains the input specified by x,
     * return null if nothing is selected. Items are searched from the last item of the day.
     *
     * @param dayEntries the entries of one day.
     * @param x          the x of the input.
     * @return selected group or null.
     */
    private ScheduleGroup findEntryInDay(ArrayList<ScheduleGroup> dayEntries, float x) {
        if (dayEntries == null || dayEntries.isEmpty()) {
            return null;
        }
        // x is already relative to the left padding; searching from the end gives later entries
        // priority where bars overlap on screen.
        ScheduleItem startItem, endItem;
        for (int i = dayEntries.size() - 1; i > -1; i--) {
            ScheduleGroup entry = dayEntries.get(i);
            startItem = entry.getPowerOnItem();
            endItem = entry.getPowerOffItem();
            // The search stops with null as soon as an entry lacks either item.
            if (startItem == null || endItem == null) {
                return null;
            }
            float startTime = startItem.getTime();
            float endTime = endItem.getTime();
            boolean selected = false;

            // A start after the end wraps past midnight, so two spans hit; e.g. 22 to 2 at 30
            // pixels per hour matches x in 660 to 720 or 0 to 60.
            if (startTime > endTime) {
                selected = (startTime * hourWidth <= x && 24.0f * hourWidth >= x) ||
                        (0.0f <= x && endTime * hourWidth >= x);
            } else {
                selected = (startTime * hourWidth <= x && endTime * hourWidth >= x);
            }
            if (selected) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the largest end from durationHours among all entries of row 6, or 0 when there is no
     * data.
     */
    private float getSaturdayOffTime() {
        float saturdayOff = 0.0f;
        if (schedules == null) {
            return saturdayOff;
        }
        ArrayList<ScheduleGroup> dayEntries = schedules.get(6);
        ScheduleItem endItem;
        float overlappedTime;

        for (ScheduleGroup entry : dayEntries) {
            for (ScheduleGroup maybeOverlapped : dayEntries) {
                endItem = maybeOverlapped.getPowerOffItem();
                overlappedTime = durationHours(maybeOverlapped.getPowerOnItem(), endItem);
                if (overlappedTime > saturdayOff) {
                    saturdayOff = overlappedTime;
                }
            }
        }
        return saturdayOff;
    }

    /**
     * Full-width bar in the disabled color behind the day, drawn first so the entry bars paint
     * over it.
     */
    private void drawOffBackground(Canvas canvas) {
        fillPaint.setColor(itemDisableBgColor);
        scratchRect.left = startPadding;
        scratchRect.right = viewWidth - endPadding;
        scratchRect.bottom = itemHeight;
        canvas.drawRoundRect(scratchRect, blankCornerRadius, blankCornerRadius, fillPaint);
    }

    /**
     * Draws the part past midnight from the view's left edge; e.g. 26.5 at 30 pixels per hour ends
     * 75 pixels after the start padding. Returns its input unchanged.
     */
    private float drawOverflowBar(Canvas canvas, float duration) {
        fillPaint.setColor(itemEnableBgColor);
        scratchRect.left = 0;
        scratchRect.right = startPadding + (duration - 24.0f) * hourWidth;
        scratchRect.bottom = itemHeight;
        canvas.drawRoundRect(scratchRect, blankCornerRadius, blankCornerRadius, fillPaint);

        // Stroking the same rect after the fill keeps the outline on top.
        canvas.drawRoundRect(scratchRect, blankCornerRadius, blankCornerRadius, strokePaint);

        return duration;
    }

    /**
     * @return the end time of the entry in hours, or 0 if the entry is incomplete.
     */
    private float drawRange(Canvas canvas, ScheduleGroup entry) {
        ScheduleItem startItem = entry.getPowerOnItem();
        ScheduleItem endItem = entry.getPowerOffItem();
        if (startItem == null || endItem == null) {
            return 0;
        }

        // drawBar leaves the bar in scratchRect, so its width must be read before any other draw
        // reuses the rect.
        float duration = drawBar(canvas, startItem, endItem);
        float barWidth = scratchRect.width();
        // A resource id of 0 means this mode has no icon, and the icon is also skipped when the
        // bar is narrower than it.
        int startIconId = DeviceDisplayHelper.getModeIconRes(startItem.getMode());
        if (startIconId != 0) {
            Drawable modeIcon = VectorDrawableCompat.create(getResources(), startIconId, getContext().getTheme());
            int modeIconWidth = modeIcon.getIntrinsicWidth();
            int modeIconHeight = modeIcon.getIntrinsicHeight();
            modeIcon.setBounds(0, 0, modeIconWidth, modeIconHeight);
            if (barWidth >= modeIconWidth) {
                // Inset from the bar's left edge and clipped to the bar.
                drawIconInRect(canvas, modeIcon, scratchRect, scratchRect.left + blankSpaceBetweenIconInfo, modeIconHeight);
            }
        }
        return duration;
    }

    private float drawBar(Canvas canvas, ScheduleItem startItem, ScheduleItem endItem) {
        // Draw item background.
        float duration = durationHours(startItem, endItem);

        fillPaint.setColor(itemEnableBgColor);

        // Pixel position comes from the hour and minute fields, not from getTime; e.g. 9:30 at 30
        // pixels per hour is 270 + 15 = 285 past the padding.
        scratchRect.left = startPadding
                + startItem.hour * hourWidth
                + startItem.minute * minuteWidth;
        // An end past midnight is cut at the row's end, and drawOverflowBar draws the rest on the
        // next row.
        if (duration < 24.0f) {
            scratchRect.right = startPadding
                    + endItem.hour * hourWidth
                    + endItem.minute * minuteWidth;
        } else {
            scratchRect.right = startPadding + hourWidth * 24.0f;
        }
        scratchRect.bottom = itemHeight;
        canvas.drawRoundRect(scratchRect, blankCornerRadius, blankCornerRadius, fillPaint);

        // Draw item stroke
        canvas.drawRoundRect(scratchRect, blankCornerRadius, blankCornerRadius, strokePaint);

        return duration;
    }

    // End time in hours, plus 24 when the range crosses midnight.
    private float durationHours(ScheduleItem startItem, ScheduleItem endItem) {
        // Equal start and end count as crossing midnight: 8 to 8 gives 32, a full day, and 22 to 2
        // gives 26.
        float startTime = startItem.getTime();
        float endTime = endItem.getTime();
        if (startTime < endTime) {
            return endTime;
        } else {
            return 24.0f + endTime;
        }
    }

    /**
     * Returns the {@link ScheduleGroup} that contains the input specified by x and y,
     * return null if nothing is selected.
     */
    private ScheduleGroup findEntryAt(float x, float y) {
        if (schedules == null || schedules.isEmpty()) {
            return null;
        }
        // Bar tops are dayHeight + lineSpace apart, as in onDraw: after a bar come the hour text,
        // two blanks, the line space and the next week label.
        float bottomLine = hourTextHeight + blankHeight * 2.0f + lineSpace;
        final float segment = bottomLine + weekTextHeight;
        float top = topPadding
                + weekTextHeight
                + blankHeight;
        for (int i = 0; i < 7; i++) {
            float bottom = top + itemHeight;
            // Only taps inside a bar's vertical span hit; taps on labels or gaps return null.
            if (top <= y && bottom >= y) {
                return findEntryInDay(schedules.get(i), x - startPadding);
            }
            top = bottom + segment;
        }
        return null;
    }

    private void drawHourLabels(Canvas canvas) {
        textPaint.setColor(hourFontColor);
        textPaint.setTextSize(hourFontTextSize);
        // %2s pads to width two, so the labels read " 0:00", " 4:00" up to "20:00".
        String hourLabelPattern = "%2s:00";

        String exampleHour = String.format(Locale.ENGLISH, hourLabelPattern, "00");
        // Bounds of a two-digit sample set one baseline shared by all six labels.
        textPaint.getTextBounds(exampleHour, 0, exampleHour.length(), textBounds);

        float bottom = textBounds.exactCenterY();

        float left = startPadding;
        // Integer division of the full view width, padding included; e.g. 720 gives 120 pixels
        // between labels, starting at the left padding.
        int hourSpacer = viewWidth / 6;
        for (int i = 0; i < 6; i++) {
            // One label every four hours: 0, 4, 8, 12, 16 and 20.
            int hour = i * 4;
            String hourLabel = String.format(Locale.ENGLISH, hourLabelPattern, hour);
            canvas.drawText(hourLabel, left, bottom, textPaint);
            left += hourSpacer;
        }
    }

    private void drawIconInRect(Canvas canvas, Drawable icon, RectF rect, float left, float iconHeight) {
        canvas.save();
        // Clipping keeps an icon inside a short bar; the icon is centered vertically within
        // itemHeight.
        canvas.clipRect(rect);
        canvas.translate(left, (itemHeight - iconHeight) / 2.0f);
        icon.draw(canvas);
        canvas.restore();
    }

    /**
     * @return the end time of the entry in hours, or 0 if there is no start item.
     */
    private float drawRangeWithIcon(Canvas canvas, ScheduleItem startItem, ScheduleItem endItem) {
        if (startItem == null) {
            return 0;
        }
        float duration = drawBar(canvas, startItem, endItem);
        float barWidth = scratchRect.width();
        int cautionWidth = cautionIcon.getIntrinsicWidth();

        int startIconId = DeviceDisplayHelper.getModeIconRes(startItem.getMode());
        if (startIconId != 0) {
            Drawable startModeIcon = VectorDrawableCompat.create(getResources(), startIconId, getContext().getTheme());
            int startModeIconWidth = startModeIcon.getIntrinsicWidth();
            int startModeIconHeight = startModeIcon.getIntrinsicHeight();
            startModeIcon.setBounds(0, 0, startModeIconWidth, startModeIconHeight);
            // With room for both icons, the mode icon goes at the left inset and the caution icon
            // at the right inset; e.g. a 60 pixel bar holds two 24 pixel icons. Otherwise only the
            // caution icon is drawn, flush with the right edge.
            if (barWidth >= startModeIconWidth + cautionWidth) {
                drawIconInRect(canvas, startModeIcon, scratchRect, scratchRect.left + blankSpaceBetweenIconInfo, startModeIconHeight);
                drawIconInRect(canvas, cautionIcon, scratchRect, scratchRect.right - cautionWidth - blankSpaceBetweenIconInfo, cautionIcon.getIntrinsicHeight());
            } else if (barWidth >= cautionWidth) {
                drawIconInRect(canvas, cautionIcon, scratchRect, scratchRect.right - cautionWidth, cautionIcon.getIntrinsicHeight());
            }
        } else {
            // With no mode icon, the caution icon alone is drawn flush right if the bar is wide
            // enough.
            if (barWidth >= cautionWidth) {
                drawIconInRect(canvas, cautionIcon, scratchRect, scratchRect.right - cautionWidth, cautionIcon.getIntrinsicHeight());
            }
        }

        return duration;
    }

    /**
     * Full line height from the top to the bottom font metric, taller than the ink bounds of any
     * one string.
     */
    private float textHeight(Paint p) {
        Paint.FontMetrics f = p.getFontMetrics();
        return f.bottom - f.top;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector consumes every down event and any tap that reaches a listener; otherwise
        // the default View handling decides.
        boolean retValue = gestureDetector.onTouchEvent(event);
        return retValue || super.onTouchEvent(event);
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Hit testing uses view coordinates with the padding and row geometry from the last
            // measure.
            ScheduleGroup selectedEntry = findEntryAt(e.getX(), e.getY());
            if (itemClickListener != null && selectedEntry != null) {
                itemClickListener.onItemClick(selectedEntry);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down claims the gesture, so the later up event arrives and a
            // single tap can be detected.
            return true;
        }
    };

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Expects seven inner lists in row order. Only a redraw is requested, since the measured
     * height does not depend on the data; postInvalidate also works off the UI thread.
     */
    public void setSchedulesList(ArrayList<ArrayList<ScheduleGroup>> dataList) {
        this.schedules = dataList;
        postInvalidate();
    }

    private int dimenPixelSize(int resId) {
        Resources resources = getResources();
        return resources.getDimensionPixelSize(resId);
    }

    /**
     * Called only for a tap on a bar, and the group passed is never null.
     */
    public interface OnItemClickListener {
        void onItemClick(@NonNull ScheduleGroup schedule);
    }
}
