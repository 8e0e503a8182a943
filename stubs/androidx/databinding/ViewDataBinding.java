// Stand-in for androidx.databinding:databinding-runtime's ViewDataBinding (the runtime is an AAR that no registry we
// reach serves): finds the tagged views of an inflated layout, observes the fields a binding registers, and runs the
// binding's executeBindings on the main thread after each change.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends BaseObservable {
    /** Layouts included in a binding's layout; the layouts bound here include none. */
    public static class IncludedLayouts {
    }

    private final View root;
    private final Observable[] observed;
    private final Observable.OnPropertyChangedCallback[] listeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean pendingRebind;
    private final Runnable rebind = () -> {
        synchronized (this) {
            pendingRebind = false;
        }
        if (hasPendingBindings()) {
            executeBindings();
        }
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
        this.observed = new Observable[localFieldCount];
        this.listeners = new Observable.OnPropertyChangedCallback[localFieldCount];
    }

    public View getRoot() {
        return root;
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    /** Schedules one executeBindings on the main thread, whichever thread asks. */
    protected void requestRebind() {
        synchronized (this) {
            if (pendingRebind) {
                return;
            }
            pendingRebind = true;
        }
        mainHandler.post(rebind);
    }

    /** Observes observable as local field localFieldId in place of what was observed there before. */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        Observable old = observed[localFieldId];
        if (old == observable) {
            return false;
        }
        if (old != null) {
            old.removeOnPropertyChangedCallback(listeners[localFieldId]);
        }
        observed[localFieldId] = observable;
        if (observable != null) {
            if (listeners[localFieldId] == null) {
                listeners[localFieldId] = new Observable.OnPropertyChangedCallback() {
                    @Override
                    public void onPropertyChanged(Observable sender, int fieldId) {
                        if (onFieldChange(localFieldId, sender, fieldId)) {
                            requestRebind();
                        }
                    }
                };
            }
            observable.addOnPropertyChangedCallback(listeners[localFieldId]);
        }
        return true;
    }

    /** Marks view as the root of this binding. */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    public static boolean safeUnbox(Boolean boxed) {
        return boxed != null && boxed;
    }

    /**
     * The views of a layout by slot: the root's "layout/NAME_N" tag and each "binding_N" tag give slot N, and the
     * views whose ids viewsWithIds lists take the slot it gives.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        String text = tag instanceof String ? (String) tag : "";
        if (isRoot && text.startsWith("layout")) {
            bindings[Integer.parseInt(text.substring(text.lastIndexOf('_') + 1))] = view;
        } else if (text.startsWith("binding_")) {
            bindings[Integer.parseInt(text.substring("binding_".length()))] = view;
        } else if (view.getId() != View.NO_ID && viewsWithIds != null && viewsWithIds.indexOfKey(view.getId()) >= 0) {
            bindings[viewsWithIds.get(view.getId())] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
