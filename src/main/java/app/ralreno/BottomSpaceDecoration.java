/*
 * Adds a bottom offset of spacing pixels under each RecyclerView item, except items whose view
 * type is 1 or 14, which get no offset.
 */
package app.ralreno;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
	private int spacing;
	
	public BottomSpaceDecoration(int spacing) {
		this.spacing = spacing;
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int type = parent.getLayoutManager().getItemViewType(view);
		// view types 1 and 14 get no bottom spacing
		if (type != 1 && type != 14) {
			outRect.set(0, 0, 0, spacing);
		}
	}
}
