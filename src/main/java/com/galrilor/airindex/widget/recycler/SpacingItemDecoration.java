package com.galrilor.airindex.widget.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the same gap (in pixels) around every item, so items of a grid stand apart evenly.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	private final int spacing;

	public SpacingItemDecoration(int spacing) {
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int half = spacing / 2;
		outRect.set(half, half, half, half);
	}
}
