package app.ralreno;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draw a divider under each item of the recyclerView. <br/>
 * Support both {@link android.widget.LinearLayout#VERTICAL} or
 * {@link android.widget.LinearLayout#HORIZONTAL} orientation
 */

public class DividerDecoration extends RecyclerView.ItemDecoration {
	private Drawable divider;
	private int orientation = LinearLayout.VERTICAL;
	private boolean showLastDivider = false;
	
	private final int[] attrs = new int[]{android.R.attr.listDivider};
	
	public DividerDecoration(Context context) {
		this(context, LinearLayout.VERTICAL, false);
	}
	
	public DividerDecoration(Context context, int orientation, boolean showLastDivider) {
		this.orientation = orientation;
		this.showLastDivider = showLastDivider;
		// The divider drawable comes from the theme's listDivider attribute. The TypedArray is
		// recycled right after reading, so it cannot be used later.
		final TypedArray a = context.obtainStyledAttributes(attrs);
		divider = a.getDrawable(0);
		a.recycle();
	}
	
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Any orientation value other than VERTICAL is drawn as horizontal dividers.
		if (orientation == LinearLayout.VERTICAL) {
			drawVertical(c, parent);
		} else {
			drawHorizontal(c, parent);
		}
	}
	
	private void drawVertical(Canvas c, RecyclerView parent) {
		RecyclerView.Adapter adapter = parent.getAdapter();
		// With no adapter, count is 0, so the last-item check compares against -1.
		int count = adapter == null ? 0 : adapter.getItemCount();
		
		// Each divider spans the parent's width inside its padding, not the child's width.
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int position = params.getViewAdapterPosition();
			// When showLastDivider is false, the child whose params.getViewAdapterPosition() equals count - 1 gets no
			// divider.
			if (!showLastDivider && position == count - 1) {
				continue;
			}
			// The band starts below the child's bottom margin, plus the rounded
			// child.getTranslationY() value.
			final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
			// the divider is always drawn 2px thick
			final int bottom = top + 2;
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
	
	private void drawHorizontal(Canvas c, RecyclerView parent) {
		RecyclerView.Adapter adapter = parent.getAdapter();
		int count = adapter == null ? 0 : adapter.getItemCount();
		
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int position = params.getViewAdapterPosition();
			if (!showLastDivider && position == count - 1) {
				continue;
			}
			// The band starts right of the child's right margin, plus the rounded
			// child.getTranslationX() value.
			final int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
			// the divider is always drawn 2px thick
			final int right = left + 2;
			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayout.VERTICAL) {
			// Every item, including the last, reserves the drawable's intrinsic size. This does
			// not depend on the fixed 2px band painted in onDraw.
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		}
	}
}
