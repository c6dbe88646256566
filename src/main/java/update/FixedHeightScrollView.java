/*
 * A ScrollView whose measured height is capped at the maxHeight given at construction.
 */
package update;

import android.view.View;
import android.widget.ScrollView;

public final class FixedHeightScrollView extends ScrollView {
   public final int maxHeight;

   public FixedHeightScrollView(ThemedActivity activity, int maxHeight) {
      super(activity);
      this.maxHeight = maxHeight;
   }

   @Override
   public void onMeasure(int widthSpec, int heightSpec) {
      int size = View.MeasureSpec.getSize(heightSpec);
      int mode = View.MeasureSpec.getMode(heightSpec);
      int height = this.maxHeight;
      // Mode 0 is UNSPECIFIED, where the offered size is ignored and maxHeight is used. Otherwise
      // the smaller value wins, so 800 offered with a max of 600 gives 600.
      if (mode != 0) {
         height = Math.min(size, height);
      }

      // Integer.MIN_VALUE is the AT_MOST mode, so content may still measure shorter than the cap.
      super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(height, Integer.MIN_VALUE));
   }
}
