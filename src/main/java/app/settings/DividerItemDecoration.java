/*
 * Draws a horizontal divider under each visible RecyclerView row except the last attached one,
 * from a fixed left inset to the parent width minus a right inset.
 */
package app.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.net.monitor.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int leftMargin = 0;
    private int rightMargin = 0;

    /**
     * Draws the divider_recycler_view drawable below every item except the last one,
     * inset by the given left and right margins.
     */
    public DividerItemDecoration(Context context, int leftMargin, int rightMargin) {
        divider = ContextCompat.getDrawable(context, R.drawable.divider_recycler_view);
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = leftMargin;
        // Worked out on every draw, so it follows width changes; e.g. width 1080 and rightMargin
        // 16 give a right edge of 1064.
        final int right = parent.getWidth() - rightMargin;

        final int childCount = parent.getChildCount();
        boolean lastChild = false;
        for (int i = 0; i < childCount; i++) {
            // lastChild becomes true only on the final iteration, so the divider is skipped just
            // for the last attached child, which need not be the adapter's last item.
            if (i == (childCount - 1))
                lastChild = true;
            final View child = parent.getChildAt(i);
            if (!lastChild) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts below the child's bottom margin and is as tall as the
                // drawable; e.g. child bottom 200, margin 4 and intrinsic height 2 give the bounds
                // 204 to 206.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
