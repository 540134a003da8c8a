/*
 * Binds the fragment_receipt layout, a RelativeLayout root holding one EditText for the receipt
 * recipient, through an inflate step that always ends in bind.
 */
package com.obletor.app.courier.kuriersystem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obletor.app.courier.kuriersystem.R;

public final class FragmentReceiptBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText receiptRecipient;

  private FragmentReceiptBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText receiptRecipient) {
    this.rootView = rootView;
    this.receiptRecipient = receiptRecipient;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends layout params here; the view is attached separately so that bind receives
    // the inflated root rather than parent.
    View root = inflater.inflate(R.layout.fragment_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReceiptBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single required view, the break path is taken only when receipt_recipient is absent,
    // so the error always names that id.
    missingId: {
      id = R.id.receipt_recipient;
      // Returns null rather than throwing when the id is not found under rootView.
      EditText receiptRecipient = ViewBindings.findChildViewById(rootView, id);
      if (receiptRecipient == null) {
        break missingId;
      }

      // The layout root must be a RelativeLayout; otherwise the cast throws ClassCastException.
      return new FragmentReceiptBinding((RelativeLayout) rootView, receiptRecipient);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
