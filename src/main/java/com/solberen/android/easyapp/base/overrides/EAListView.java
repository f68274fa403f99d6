/*
 * Resizes the list to the total height of its laid-out rows whenever it draws with more items than
 * it last recorded, so the view wraps its content. old_count holds the item count at the last
 * resize, and setOldCount lets callers reset it so that a later draw measures again.
 */
package com.solberen.android.easyapp.base.overrides;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class EAListView extends ListView {
    
    /**
     * Item count at the last resize; a draw resizes only when getCount() is above it.
     */
    private int old_count = 0;
    
    public EAListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setOldCount(int count) {
        old_count = count;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.getCount() > old_count) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                old_count = getCount();
                int height = 0;
                // Children are indexed from the first visible position, so rows that are not laid
                // out return null and add nothing; each present row adds its height plus one
                // divider.
                for (int i = this.getFirstVisiblePosition(); i < this.getCount(); i++) {
                    if (getChildAt(i - this.getFirstVisiblePosition()) != null) {
                        height += getChildAt(i - this.getFirstVisiblePosition()).getHeight() + this.getDividerHeight();
                    }
                }
                
                // Caps the sum at the view's current height, e.g. rows totalling 900 in a
                // 600-pixel view set 600.
                if (height > getHeight()) height = getHeight();
                
                params.height = height;
                setLayoutParams(params);
            }
        }
        super.onDraw(canvas);
    }
    
    
}
