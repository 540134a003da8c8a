/*
 * Binds the fragment_payment layout: a RelativeLayout root with a Lottie animation view, a
 * start-transaction button, a console container, a scrollable monitor text and three text views
 * for amount, label and message. bind looks up all nine views by id and both inflate overloads
 * delegate to it, so every public field is non-null once a binding exists.
 */
package com.obletor.app.courier.kuriersystem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.obletor.app.courier.kuriersystem.R;

public final class FragmentPaymentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LottieAnimationView animationView;

  @NonNull
  public final Button buttonStartTransaction;

  @NonNull
  public final LinearLayout console;

  @NonNull
  public final LinearLayout paymentMainView;

  @NonNull
  public final TextView paymentMonitorText;

  @NonNull
  public final ScrollView textScroll;

  @NonNull
  public final TextView textviewPaymentAmount;

  @NonNull
  public final TextView textviewPaymentLabel;

  @NonNull
  public final TextView textviewPaymentMessage;

  /**
   * Only this private constructor stores the views, so instances come only from bind, which has
   * already null-checked each one.
   */
  private FragmentPaymentBinding(@NonNull RelativeLayout rootView,
      @NonNull LottieAnimationView animationView, @NonNull Button buttonStartTransaction,
      @NonNull LinearLayout console, @NonNull LinearLayout paymentMainView,
      @NonNull TextView paymentMonitorText, @NonNull ScrollView textScroll,
      @NonNull TextView textviewPaymentAmount, @NonNull TextView textviewPaymentLabel,
      @NonNull TextView textviewPaymentMessage) {
    this.rootView = rootView;
    this.animationView = animationView;
    this.buttonStartTransaction = buttonStartTransaction;
    this.console = console;
    this.paymentMainView = paymentMainView;
    this.paymentMonitorText = paymentMonitorText;
    this.textScroll = textScroll;
    this.textviewPaymentAmount = textviewPaymentAmount;
    this.textviewPaymentLabel = textviewPaymentLabel;
    this.textviewPaymentMessage = textviewPaymentMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is left unattached and gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the fragment's own root; when attachToParent is
    // true it is added to parent afterwards, which must then not be null.
    View root = inflater.inflate(R.layout.fragment_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaymentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and stop at the first missing view: if console and text_scroll
    // were both absent, id would be left at console after two successful lookups, and only console
    // would be named.
    missingId: {
      id = R.id.animationView;
      // findChildViewById searches beneath rootView and returns null instead of throwing when no
      // view has the id.
      LottieAnimationView animationView = ViewBindings.findChildViewById(rootView, id);
      if (animationView == null) {
        break missingId;
      }

      id = R.id.button_start_transaction;
      Button buttonStartTransaction = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartTransaction == null) {
        break missingId;
      }

      id = R.id.console;
      LinearLayout console = ViewBindings.findChildViewById(rootView, id);
      if (console == null) {
        break missingId;
      }

      id = R.id.payment_main_view;
      LinearLayout paymentMainView = ViewBindings.findChildViewById(rootView, id);
      if (paymentMainView == null) {
        break missingId;
      }

      id = R.id.payment_monitor_text;
      TextView paymentMonitorText = ViewBindings.findChildViewById(rootView, id);
      if (paymentMonitorText == null) {
        break missingId;
      }

      id = R.id.text_scroll;
      ScrollView textScroll = ViewBindings.findChildViewById(rootView, id);
      if (textScroll == null) {
        break missingId;
      }

      id = R.id.textview_payment_amount;
      TextView textviewPaymentAmount = ViewBindings.findChildViewById(rootView, id);
      if (textviewPaymentAmount == null) {
        break missingId;
      }

      id = R.id.textview_payment_label;
      TextView textviewPaymentLabel = ViewBindings.findChildViewById(rootView, id);
      if (textviewPaymentLabel == null) {
        break missingId;
      }

      id = R.id.textview_payment_message;
      TextView textviewPaymentMessage = ViewBindings.findChildViewById(rootView, id);
      if (textviewPaymentMessage == null) {
        break missingId;
      }

      // rootView is cast to RelativeLayout; a root of any other type throws ClassCastException
      // here even when all nine views were found.
      return new FragmentPaymentBinding((RelativeLayout) rootView, animationView,
          buttonStartTransaction, console, paymentMainView, paymentMonitorText, textScroll,
          textviewPaymentAmount, textviewPaymentLabel, textviewPaymentMessage);
    }
    // id still holds the failed lookup, so the message carries that view's full resource name,
    // ending in id/button_start_transaction when the button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
