/*
 * Binds the barcode_capture layout to typed fields: a LinearLayout root holding a GraphicOverlay
 * and a CameraSourcePreview, each looked up once in bind and kept in final fields. Both inflate
 * overloads end in bind, which throws a NullPointerException naming the first view it cannot find.
 */
package com.obletor.app.courier.kuriersystem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obletor.app.courier.kuriersystem.R;
import com.obletor.app.courier.kuriersystem.barcode.ui.camera.CameraSourcePreview;
import com.obletor.app.courier.kuriersystem.barcode.ui.camera.GraphicOverlay;

public final class BarcodeCaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GraphicOverlay graphicOverlay;

  @NonNull
  public final CameraSourcePreview preview;

  @NonNull
  public final LinearLayout topLayout;

  private BarcodeCaptureBinding(@NonNull LinearLayout rootView,
      @NonNull GraphicOverlay graphicOverlay, @NonNull CameraSourcePreview preview,
      @NonNull LinearLayout topLayout) {
    this.rootView = rootView;
    this.graphicOverlay = graphicOverlay;
    this.preview = preview;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BarcodeCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BarcodeCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.barcode_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BarcodeCaptureBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the view being looked up, so breaking out of the block leaves the missing
    // view's id for the error message below; graphicOverlay is checked before preview, so if both
    // are absent only graphicOverlay is reported.
    missingId: {
      id = R.id.graphicOverlay;
      GraphicOverlay graphicOverlay = ViewBindings.findChildViewById(rootView, id);
      if (graphicOverlay == null) {
        break missingId;
      }

      id = R.id.preview;
      CameraSourcePreview preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // topLayout is the root itself cast to LinearLayout, so topLayout and getRoot return the
      // same object.
      LinearLayout topLayout = (LinearLayout) rootView;

      return new BarcodeCaptureBinding((LinearLayout) rootView, graphicOverlay, preview,
          topLayout);
    }
    // Reached only after a break; getResourceName turns id into its full name, in package:id/entry
    // form, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
