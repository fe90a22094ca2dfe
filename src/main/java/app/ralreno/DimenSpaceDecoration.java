/*
 * Gives every RecyclerView item a bottom offset equal to the R.dimen.dip_1 dimension, converted to
 * pixels once in the constructor.
 */
package app.ralreno;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;

public class DimenSpaceDecoration extends RecyclerView.ItemDecoration {
	private int spacing;
	
	public DimenSpaceDecoration(Context context) {
		spacing = context.getResources().getDimensionPixelSize(R.dimen.dip_1);
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, spacing);
	}
}
