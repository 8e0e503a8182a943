/*
 * Declares the binding for a signing screen that pairs a PDFView with a SignView. It exposes
 * public handles to those two views, the hands-sign layout, the sign-site button and the back and
 * submit layouts, plus the bindable activity whose state drives them. The implementation supplies
 * setActivity, which stores the activity, marks it dirty and requests a rebind.
 */
package org.zaldatec.seal.sdk.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.belvito.sign.SignView;

import org.zaldatec.seal.sdk.pdfviewer.PDFView;
import org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity;

// 移动端签名
public abstract class ActivityAppPdfSignProcessBinding extends ViewDataBinding {

    public final LinearLayout backLayout;

    public final LinearLayout submitLayout;

    public final PDFView pdfView;

    public final LinearLayout handsSignLayout;

    public final AppCompatButton signSiteButton;

    public final SignView signView;

    @Bindable
    public AppPDFSignProcessActivity activity;

    /**
     * Also receives the confirm text view, both progress bars, the screenshot text view, the view
     * switcher and the top bar; the superclass gets the binding component, the root and the number
     * of observed local fields.
     */
    public ActivityAppPdfSignProcessBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout backLayout, LinearLayout submitLayout, TextView confirmTvSign, PDFView pdfView, ContentLoadingProgressBar progressBar, ContentLoadingProgressBar progressBarDownload, LinearLayout handsSignLayout, TextView screenshotIbTvSign, AppCompatButton signSiteButton, SignView signView, ViewSwitcher switcher, LinearLayout topBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backLayout = backLayout;
        this.submitLayout = submitLayout;
        this.pdfView = pdfView;
        this.handsSignLayout = handsSignLayout;
        this.signSiteButton = signSiteButton;
        this.signView = signView;
    }

    public abstract void setActivity(AppPDFSignProcessActivity activity);
}
