/*
 * The trigger list's ListView. A touch that starts on a row's handle (R.id.handle) drags that
 * trigger: each time the finger moves onto a neighbouring row, the two triggers swap their sort
 * order in TriggerDatabase and the adapter re-queries, so the dragged trigger moves one row at a
 * time. Lifting the finger ends the drag; any other touch scrolls and clicks as usual.
 */
package hu.zenveza.notifications.pro.triggers;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import hu.zenveza.notifications.free.R;

public class DynamicListView extends ListView {
    private TriggerDatabase database;
    private long draggedId;
    private int draggedPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDB(TriggerDatabase database) {
        this.database = database;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                View handle = getChildAt(position - getFirstVisiblePosition()).findViewById(R.id.handle);
                Rect rect = new Rect();
                handle.getDrawingRect(rect);
                offsetDescendantRectToMyCoords(handle, rect);
                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    draggedPosition = position;
                    draggedId = getItemIdAtPosition(position);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedPosition == INVALID_POSITION)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                // step one neighbour at a time, so a fast move cannot skip a row
                while (position != INVALID_POSITION && position != draggedPosition) {
                    int neighbour = draggedPosition + (position > draggedPosition ? 1 : -1);
                    database.swapSort(draggedId, getItemIdAtPosition(neighbour));
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                    draggedPosition = neighbour;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPosition = INVALID_POSITION;
                break;
        }
        return true;
    }
}
