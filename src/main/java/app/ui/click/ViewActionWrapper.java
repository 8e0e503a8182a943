package app.ui.click;

import android.view.View;

import app.sdk.core.base.widget.listener.OnViewClickListener;

/** Hands a click to a ViewAction together with the id of the place it was bound at. */
public class ViewActionWrapper implements OnViewClickListener {
    private final ViewAction listener;
    private final int sourceId;

    public ViewActionWrapper(ViewAction listener, int sourceId) {
        this.listener = listener;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view, Object data) {
        listener.onAction(sourceId, view, data);
    }

    public interface ViewAction {
        void onAction(int sourceId, View view, Object data);
    }
}
