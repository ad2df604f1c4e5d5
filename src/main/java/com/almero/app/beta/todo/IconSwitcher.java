/*
 * A LinearLayout holding one ProgressBar that spins the sync_actionbar_progress indeterminate
 * drawable, sized 168 by 96 pixels because LayoutParams takes raw pixels.
 */
package com.almero.app.beta.todo;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class IconSwitcher extends LinearLayout{
    ProgressBar pb;
    
    public IconSwitcher(Context context) {
        super(context);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(168, 96);
        pb = new ProgressBar(context);
        pb.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.sync_actionbar_progress));
        addView(pb, param);
    }
    
}
