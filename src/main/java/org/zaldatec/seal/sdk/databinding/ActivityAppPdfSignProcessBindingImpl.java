/*
 * Binds the signing layout to an AppPDFSignProcessActivity. Three of the activity's observable
 * Boolean fields (load, loadDownload, signMode) become view visibility and the PDF view's enabled
 * state, and eleven click targets are routed to activity methods. setActivity, invalidateAll and
 * the change handlers record work as bits in mDirtyFlags under the object's lock, then request a
 * rebind. executeBindings takes and clears those bits and updates only the views whose bits are
 * set. Clicks pass through ViewActionWrapper instances that carry a numeric source id back to
 * onAction, which reads the current activity at click time.
 */
package org.zaldatec.seal.sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.ui.click.ViewActionWrapper;

import org.zaldatec.seal.sdk.BR;
import org.zaldatec.seal.sdk.R;
import org.zaldatec.seal.sdk.pdfviewer.bean.Binding;
import org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity;

/**
 * Implements ViewActionWrapper.ViewAction so that each wrapper built in the constructor can call
 * back into onAction with its own source id.
 */
public class ActivityAppPdfSignProcessBindingImpl extends ActivityAppPdfSignProcessBinding implements ViewActionWrapper.ViewAction {

    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps views that have ids but no bound expression to their slots in the bindings array. Slots
     * 16 to 22 hold the switcher, the top bar, the two text views, the sign-site button and both
     * progress bars, and are passed to the superclass constructor.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.switcher, 16);
        sViewsWithIds.put(R.id.topBar, 17);
        sViewsWithIds.put(R.id.screenshot_ib_tv_sign, 18);
        sViewsWithIds.put(R.id.confirm_tv_sign, 19);
        sViewsWithIds.put(R.id.sign_site, 20);
        sViewsWithIds.put(R.id.progressBar, 21);
        sViewsWithIds.put(R.id.progressBarDownload, 22);
    }
    // views
    public final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    public final android.widget.Button mboundView10;
    public final android.widget.Button mboundView11;
    public final android.widget.Button mboundView12;
    public final androidx.appcompat.widget.AppCompatImageView mboundView13;
    public final android.widget.RelativeLayout mboundView14;
    public final android.widget.RelativeLayout mboundView15;
    public final android.widget.Button mboundView6;
    public final android.widget.Button mboundView7;
    public final android.widget.Button mboundView8;
    public final android.widget.Button mboundView9;
    /**
     * One click listener per clickable view. The number in each field name differs from the source
     * id the listener passes to onAction, so follow the ids given in the constructor rather than
     * the names.
     */
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback6;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback22;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback4;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback18;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback3;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback15;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback13;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback20;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback2;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback11;
    public final app.sdk.core.base.widget.listener.OnViewClickListener mCallback9;

    public ActivityAppPdfSignProcessBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree and fills a 23-slot array with one slot per bound or
        // id-bearing view, indices 0 to 22.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    public ActivityAppPdfSignProcessBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 is the number of observed local fields: slot 0 is activity.load, 1 is
        // activity.loadDownload and 2 is activity.signMode, matching the cases in onFieldChange.
        super(bindingComponent, root, 3
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.TextView) bindings[19]
            , (org.zaldatec.seal.sdk.pdfviewer.PDFView) bindings[1]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[21]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[22]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[18]
            , (androidx.appcompat.widget.AppCompatButton) bindings[20]
            , (com.belvito.sign.SignView) bindings[2]
            , (android.widget.ViewSwitcher) bindings[16]
            , (android.widget.LinearLayout) bindings[17]
            );
        // Resets the tag of each bound view once mapBindings has located it.
        this.backLayout.setTag(null);
        this.submitLayout.setTag(null);
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (android.widget.Button) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (android.widget.Button) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.Button) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView13 = (androidx.appcompat.widget.AppCompatImageView) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = (android.widget.RelativeLayout) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView15 = (android.widget.RelativeLayout) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView6 = (android.widget.Button) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.Button) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (android.widget.Button) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.Button) bindings[9];
        this.mboundView9.setTag(null);
        this.pdfView.setTag(null);
        this.handsSignLayout.setTag(null);
        this.signView.setTag(null);
        // Links the root view back to this binding.
        setRootTag(root);
        // listeners
        mCallback6 = new ViewActionWrapper(this, 11);
        mCallback22 = new ViewActionWrapper(this, 8);
        mCallback4 = new ViewActionWrapper(this, 6);
        mCallback18 = new ViewActionWrapper(this, 4);
        mCallback3 = new ViewActionWrapper(this, 2);
        mCallback15 = new ViewActionWrapper(this, 10);
        mCallback13 = new ViewActionWrapper(this, 9);
        mCallback20 = new ViewActionWrapper(this, 7);
        mCallback2 = new ViewActionWrapper(this, 5);
        mCallback11 = new ViewActionWrapper(this, 3);
        mCallback9 = new ViewActionWrapper(this, 1);
        // Schedules the first full bind. The listeners above must already exist at this point,
        // because that bind is what attaches them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so any earlier bits are replaced by 0x10.
                // executeBindings treats 0x10 as "everything" because each of its masks (0x1f,
                // 0x19, 0x1a, 0x1c) includes that bit.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true while any bit is set, including pending load, loadDownload or signMode
            // changes that executeBindings has not yet consumed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only BR.activity selects the activity. Any other id leaves state unchanged and returns
        // false.
        if (BR.activity == variableId) {
            // A value of another type throws ClassCastException here; null is accepted and clears
            // the activity.
            setActivity((AppPDFSignProcessActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setActivity(AppPDFSignProcessActivity Activity) {
        this.activity = Activity;
        synchronized(this) {
            // Bit 0x8 is part of the 0x19, 0x1a and 0x1c masks, so a new activity re-reads all
            // three observables and re-registers their listeners.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.activity);
        // notifyPropertyChanged first tells observers of this binding that activity changed;
        // requestRebind then schedules executeBindings.
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Called when a registered observable fires. localFieldId selects which of the three
        // fields changed, and the return value says whether a rebind is needed; unknown ids return
        // false.
        switch (localFieldId) {
            case 0 :
                return onChangeLoad((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeLoadDownload((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeSignMode((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    /**
     * Sets bit 0x1, which falls only in the 0x19 mask, so the next executeBindings re-reads load
     * and updates only view 14's visibility.
     */
    public final boolean onChangeLoad(androidx.databinding.ObservableField<java.lang.Boolean> field2, int fieldId) {
        // Only change notifications whose field id equals BR._all mark load dirty. Others
        // return false.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x2 falls only in the 0x1a mask, so a loadDownload change touches just view 15's
     * visibility.
     */
    public final boolean onChangeLoadDownload(androidx.databinding.ObservableField<java.lang.Boolean> field2, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x4 falls in the 0x1c mask, which drives the sign-mode visibility swap and the PDF
     * view's enabled state.
     */
    public final boolean onChangeSignMode(androidx.databinding.ObservableField<java.lang.Boolean> field2, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots and clears the bits under the lock, so a change that arrives during this pass
        // sets fresh bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int loadVISIBLEViewGONE = 0;
        int signModeVisibilityConvertVISIBLEViewGONE = 0;
        androidx.databinding.ObservableField<java.lang.Boolean> load = null;
        boolean signModeGetValue = false;
        int signModeVisibilityConvertVISIBLEViewGONE1 = 0;
        int loadDownloadVISIBLEViewGONE = 0;
        boolean loadGetValue = false;
        boolean loadDownloadGetValue = false;
        androidx.databinding.ObservableField<java.lang.Boolean> loadDownload = null;
        androidx.databinding.ObservableField<java.lang.Boolean> signMode = null;
        boolean signModeValue = false;
        // Read once into a local so that a setActivity call partway through cannot mix two
        // activities within one pass.
        org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity activity = this.activity;

        // 0x1f covers bits 0 to 4 (load, loadDownload, signMode, activity and all); the derived
        // bits above 4 are set only inside this block.
        if ((dirtyFlags & 0x1fL) != 0) {


            // 0x19 = 0x10 | 0x8 | 0x1, so this runs when everything, the activity or load changed.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (activity != null) {
                        // read activity.load
                        load = activity.load;
                    }
                    // Listens for changes on load under local id 0. When the activity or load is
                    // null, the null argument drops any earlier registration, so a replaced field
                    // stops calling in.
                    updateRegistration(0, load);


                    if (load != null) {
                        // read activity.load.get()
                        loadGetValue = ViewDataBinding.safeUnbox(load.get());
                    }
                if((dirtyFlags & 0x19L) != 0) {
                    if(loadGetValue) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
                    // read activity.load.get() ? View.VISIBLE : View.GONE
                    loadVISIBLEViewGONE = ((loadGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x1a = 0x10 | 0x8 | 0x2: everything, the activity or loadDownload.
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (activity != null) {
                        // read activity.loadDownload
                        loadDownload = activity.loadDownload;
                    }
                    updateRegistration(1, loadDownload);


                    if (loadDownload != null) {
                        // read activity.loadDownload.get()
                        loadDownloadGetValue = ViewDataBinding.safeUnbox(loadDownload.get());
                    }
                if((dirtyFlags & 0x1aL) != 0) {
                    if(loadDownloadGetValue) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                    // read activity.loadDownload.get() ? View.VISIBLE : View.GONE
                    loadDownloadVISIBLEViewGONE = ((loadDownloadGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // 0x1c = 0x10 | 0x8 | 0x4: everything, the activity or signMode.
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (activity != null) {
                        // read activity.signMode
                        signMode = activity.signMode;
                    }
                    updateRegistration(2, signMode);


                    if (signMode != null) {
                        // read activity.signMode.get()
                        signModeGetValue = ViewDataBinding.safeUnbox(signMode.get());
                    }
                if((dirtyFlags & 0x1cL) != 0) {
                    if(signModeGetValue) {
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x80L;
                    }
                }
                    // read !activity.signMode.get()
                    signModeValue = !signModeGetValue;
                    // read activity.signMode.get() ? View.VISIBLE : View.GONE
                    signModeVisibilityConvertVISIBLEViewGONE = ((signModeGetValue) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read activity.signMode.get() ? View.GONE : View.VISIBLE
                    signModeVisibilityConvertVISIBLEViewGONE1 = ((signModeGetValue) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            }
        }

        // Listeners are attached only on a full invalidate (bit 0x10) because the callbacks are
        // final. A new activity needs no rewiring, since onAction reads the field at click time.
        if ((dirtyFlags & 0x10L) != 0) {

            Binding.setOnClickListener(this.backLayout, mCallback9);
            Binding.setOnClickListener(this.submitLayout, mCallback11);
            Binding.setOnClickListener(this.mboundView10, mCallback22);
            Binding.setOnClickListener(this.mboundView11, mCallback13);
            Binding.setOnClickListener(this.mboundView12, mCallback15);
            Binding.setOnClickListener(this.mboundView13, mCallback6);
            Binding.setOnClickListener(this.mboundView6, mCallback18);
            Binding.setOnClickListener(this.mboundView7, mCallback2);
            Binding.setOnClickListener(this.mboundView8, mCallback4);
            Binding.setOnClickListener(this.mboundView9, mCallback20);
            Binding.setOnClickListener(this.handsSignLayout, mCallback3);
        }
        // In sign mode the back layout, submit layout, view 13 and hands-sign layout go GONE,
        // views 7, 8 and 10 and the sign view go VISIBLE, and the PDF view is disabled; outside
        // sign mode each of these flips.
        if ((dirtyFlags & 0x1cL) != 0) {

            this.backLayout.setVisibility(signModeVisibilityConvertVISIBLEViewGONE1);
            this.submitLayout.setVisibility(signModeVisibilityConvertVISIBLEViewGONE1);
            this.mboundView10.setVisibility(signModeVisibilityConvertVISIBLEViewGONE);
            this.mboundView13.setVisibility(signModeVisibilityConvertVISIBLEViewGONE1);
            this.mboundView7.setVisibility(signModeVisibilityConvertVISIBLEViewGONE);
            this.mboundView8.setVisibility(signModeVisibilityConvertVISIBLEViewGONE);
            Binding.setEnabled(this.pdfView, signModeValue);
            this.handsSignLayout.setVisibility(signModeVisibilityConvertVISIBLEViewGONE1);
            this.signView.setVisibility(signModeVisibilityConvertVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // View 14 is visible exactly when load holds true.
            this.mboundView14.setVisibility(loadVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            // View 15 is visible exactly when loadDownload holds true.
            this.mboundView15.setVisibility(loadDownloadVISIBLEViewGONE);
        }
    }
    // Listener Stub Implementations
    @Override
    public final void onAction(int sourceId , android.view.View callbackArg_0, java.lang.Object callbackArg_1) {
        // Source ids: 1 is the back layout, 2 the hands-sign layout, 3 the submit layout, and 4 to
        // 11 are views 6, 7, 8, 9, 10, 11, 12 and 13 in that order. Ids 1 and 4 both call goBack,
        // 2 and 7 both call clickHandsSign, and 3 and 10 both call submitData.
        switch(sourceId) {
            case 1: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                // Uses the activity field as it stands at click time; while that field is null the
                // click does nothing.
                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    activity.goBack();
                }
                break;
            }
            case 2: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    activity.clickHandsSign();
                }
                break;
            }
            case 3: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    activity.submitData();
                }
                break;
            }
            case 4: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    activity.goBack();
                }
                break;
            }
            case 5: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    // Source 5 comes from view 7, which is visible only in sign mode.
                    activity.stepOutOfSignatureMode();
                }
                break;
            }
            case 6: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    activity.clearHandwriting();
                }
                break;
            }
            case 7: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    activity.clickHandsSign();
                }
                break;
            }
            case 8: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    // Source 8 comes from view 10, which is visible only in sign mode.
                    activity.confirmAndSign();
                }
                break;
            }
            case 9: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    activity.verifySign();
                }
                break;
            }
            case 10: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    activity.submitData();
                }
                break;
            }
            case 11: {
                // activity != null
                boolean activityJavaLangObjectNull = false;



                activityJavaLangObjectNull = (activity) != (null);
                if (activityJavaLangObjectNull) {


                    // Source 11 comes from view 13, which is hidden in sign mode.
                    activity.onBackPressed();
                }
                break;
            }
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): activity.load
        flag 1 (0x2L): activity.loadDownload
        flag 2 (0x4L): activity.signMode
        flag 3 (0x8L): activity
        flag 4 (0x10L): all bindings, set by invalidateAll
        flag 5 (0x20L), flag 7 (0x80L): !activity.signMode.get()
        flag 6 (0x40L), flag 8 (0x100L): activity.signMode.get()
        flag 9 (0x200L): !activity.loadDownload.get()
        flag 10 (0x400L): activity.loadDownload.get()
        flag 11 (0x800L): !activity.load.get()
        flag 12 (0x1000L): activity.load.get()
    flag mapping end*/
}
