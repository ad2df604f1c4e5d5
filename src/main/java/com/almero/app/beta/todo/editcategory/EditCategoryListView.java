package com.almero.app.beta.todo.editcategory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The list of task lists. It makes and holds its own EditCategoryAdapter; in delete mode a tap
 * ticks or unticks the row instead of being reported as a click.
 */
public class EditCategoryListView extends ListView {

    private final EditCategoryAdapter mAdapter;

    public EditCategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdapter = new EditCategoryAdapter(context);
        setAdapter(mAdapter);
    }

    @Override
    public EditCategoryAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mAdapter.getDeleteMode()) {
            mAdapter.setItemSelected(position, !mAdapter.isItemSelected(position));
            return true;
        }
        return super.performItemClick(view, position, id);
    }
}
