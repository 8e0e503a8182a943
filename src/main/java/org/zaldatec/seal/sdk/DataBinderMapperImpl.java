/*
 * Resolves view bindings for this module's one layout. A platform layout id is first mapped to a
 * local index through INTERNAL_LAYOUT_ID_LOOKUP, then the view's tag is checked before
 * ActivityAppPdfSignProcessBindingImpl is built. getLayoutId works the other way, from a tag
 * string to the layout id, and convertBrIdToString turns binding variable ids into names. Ids this
 * mapper does not know yield null or 0, which leaves them to the mappers returned by
 * collectDependencies.
 */
package org.zaldatec.seal.sdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.zaldatec.seal.sdk.databinding.ActivityAppPdfSignProcessBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local index for the layout. It must stay above 0, because a key missing from the lookup reads
   * as 0.
   */
  private static final int LAYOUT_ACTIVITYAPPPDFSIGNPROCESS = 1;

  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(org.zaldatec.seal.sdk.R.layout.activity_app_pdf_sign_process, LAYOUT_ACTIVITYAPPPDFSIGNPROCESS);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Lets layouts and variable ids of the base adapters module resolve through that module's own
    // mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int id) {
    // Only ids 0 and 1 are registered; SparseArray.get gives null for any other id.
    String tmpVar = BrIdNames.idToName.get(id);
    return tmpVar;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // SparseIntArray.get returns 0 for an unknown layout id, so layouts outside this module skip
    // straight to the null return.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYAPPPDFSIGNPROCESS: {
          // The tag must equal this string exactly; any other non-null tag throws instead of
          // returning null.
          if ("layout/activity_app_pdf_sign_process_0".equals(tag)) {
            return new ActivityAppPdfSignProcessBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_app_pdf_sign_process is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No layout is listed under this switch, so after the tag check every call ends in null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same result as a tag that is not in sKeys.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  public static class InnerLayoutIdLookup {
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/activity_app_pdf_sign_process_0", org.zaldatec.seal.sdk.R.layout.activity_app_pdf_sign_process);
    }
  }

  public static class BrIdNames {
    public static final SparseArray<String> idToName = new SparseArray<String>(2);

    static {
      idToName.put(0, "_all");
      idToName.put(1, "context");
    }
  }
}
