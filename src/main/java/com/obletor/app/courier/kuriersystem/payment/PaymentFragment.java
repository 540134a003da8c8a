/*
 * Shows a card payment screen whose state lives in an activity-scoped PaymentViewModel. The
 * fragment observes that model's LiveData for the amount, the message log, the start button's
 * enabled flag, console visibility and an icon state, and writes each into the view binding. The
 * start button hands control to the hosting PaymentActivity's prepareTransaction. Icon states
 * drive one animation view by switching frame ranges: a looping spinner for loading, and one-shot
 * ranges for error and success that wait for a running animation instead of cutting it off.
 */
package com.obletor.app.courier.kuriersystem.payment;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.obletor.app.courier.kuriersystem.R;
import com.obletor.app.courier.kuriersystem.databinding.FragmentPaymentBinding;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class PaymentFragment extends Fragment {


    /**
     * Valid only between onCreateView and onDestroyView; it is cleared there so the fragment does
     * not keep the destroyed view hierarchy alive.
     */
    private FragmentPaymentBinding binding;
    private Animation hideAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once per fragment instance, not per view, so the same Animation is reused across
        // view recreation whenever success hides the button.
        hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_hide_button);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        binding = FragmentPaymentBinding.inflate(inflater, container, false);
        return binding.getRoot();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //logic from activity
        binding.buttonStartTransaction.setOnClickListener(v -> providePayWithCreditCardActivity().prepareTransaction());

        //data from view model
        final PaymentViewModel paymentViewModel = new ViewModelProvider(requireActivity()).get(PaymentViewModel.class);
        // The ViewModel is scoped to the activity, so the fragment sees the same instance the
        // activity updates. Using the view lifecycle owner stops these observers at onDestroyView,
        // before binding is nulled.
        paymentViewModel.kwota.observe(getViewLifecycleOwner(), kwota -> binding.textviewPaymentAmount.setText(kwota));
        paymentViewModel.messages.observe(getViewLifecycleOwner(), messages -> {

            // The whole log is re-rendered on every change, with one message per line.
            binding.paymentMonitorText.setText(StringUtils.join(messages, "\n"));
            // Posted so the scroll runs after the new text has been laid out; scrolling at once
            // could stop short of the last line.
            binding.textScroll.post(() -> binding.textScroll.fullScroll(View.FOCUS_DOWN));
            // The log starts as an empty list, so this check guards get(size - 1). The newest
            // entry is also copied into the headline message view.
            if (!messages.isEmpty()) {
                binding.textviewPaymentMessage.setText(messages.get(messages.size() - 1));
            }
        });

        paymentViewModel.isStartTransactionButtonEnabled.observe(getViewLifecycleOwner(), isEnabled -> binding.buttonStartTransaction.setEnabled(isEnabled));
        // Applied directly so the current state, NONE at first, is shown right away; the observer
        // below delivers the same value again once it is started.
        handlePaymentIconState(paymentViewModel.iconState.getValue());
        paymentViewModel.iconState.observe(getViewLifecycleOwner(), this::handlePaymentIconState);
        paymentViewModel.showConsole.observe(getViewLifecycleOwner(), (showConsole) -> {
            if (showConsole) {
                // GONE rather than INVISIBLE, so the hidden console gives up its layout space.
                binding.console.setVisibility(View.VISIBLE);
            } else {
                binding.console.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * Maps each state to the animation view. NONE hides the view; the other three make it visible
     * first and then choose a frame range.
     */
    private void handlePaymentIconState(PaymentViewModel.PaymentIconState paymentIconState) {
        if (paymentIconState.equals(PaymentViewModel.PaymentIconState.NONE)) {
            binding.animationView.setVisibility(View.GONE);
        } else {
            binding.animationView.setVisibility(View.VISIBLE);

            if (paymentIconState.equals(PaymentViewModel.PaymentIconState.LOADING)) {
                showSpinningWheel();

            } else if (paymentIconState.equals(PaymentViewModel.PaymentIconState.ERROR)) {
                showErrorImage();

            } else if (paymentIconState.equals(PaymentViewModel.PaymentIconState.SUCCESS)) {
                showSuccessImage();
                // On success the start button plays the hide animation and then stays INVISIBLE,
                // which keeps its layout space so nothing shifts. Nothing in this class makes it
                // visible again.
                binding.buttonStartTransaction.startAnimation(hideAnimation);
                binding.buttonStartTransaction.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Plays frames 657-820 once if idle. If something is already playing, such as the looping
     * spinner, it is not cut off. The next repeat switches to this range with looping off; an end
     * switches to it and plays it.
     */
    private void showErrorImage() {
        if (!binding.animationView.isAnimating()) {
            binding.animationView.loop(false);
            binding.animationView.setMinAndMaxFrame(657, 820);
            binding.animationView.playAnimation();
        } else {
            binding.animationView.removeAllAnimatorListeners();
            binding.animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    binding.animationView.removeAnimatorListener(this);
                    binding.animationView.loop(false);
                    binding.animationView.setMinAndMaxFrame(657, 820);
                    binding.animationView.playAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                    binding.animationView.removeAnimatorListener(this);
                    binding.animationView.loop(false);
                    binding.animationView.setMinAndMaxFrame(657, 820);

                }
            });

        }
    }

    /**
     * Uses the same scheme as showErrorImage, with frames 238-387. When idle it plays them once
     * straight away. Otherwise a listener waits for the running animation to repeat, which
     * switches the range with looping off, or to end, which switches the range and replays; the
     * listener then removes itself.
     */
    private void showSuccessImage() {
        if (!binding.animationView.isAnimating()) {
            binding.animationView.loop(false);
            binding.animationView.setMinAndMaxFrame(238, 387);
            binding.animationView.playAnimation();
        } else {
            // Earlier listeners are cleared first, so only the latest pending request applies. For
            // example, success replaces an error that is still waiting.
            binding.animationView.removeAllAnimatorListeners();
            binding.animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    binding.animationView.removeAnimatorListener(this);
                    binding.animationView.loop(false);
                    binding.animationView.setMinAndMaxFrame(238, 387);
                    binding.animationView.playAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                    binding.animationView.removeAnimatorListener(this);
                    binding.animationView.loop(false);
                    binding.animationView.setMinAndMaxFrame(238, 387);

                }
            });

        }
    }

    /**
     * Drops any pending error or success listener so it cannot replace the spinner, then loops
     * frames 0-119 until another state changes the range.
     */
    private void showSpinningWheel() {
        binding.animationView.removeAllAnimatorListeners();
        binding.animationView.setMinAndMaxFrame(0, 119);
        binding.animationView.loop(true);
        binding.animationView.playAnimation();
    }

    private PaymentActivity providePayWithCreditCardActivity() {
        // A host of any other type makes this cast throw ClassCastException when the button is
        // clicked.
        return (PaymentActivity) getActivity();
    }

    /**
     * Static, nested and public so ViewModelProvider's default factory can create it without an
     * outer instance. The enclosing fragment still reads its private fields directly.
     */
    public static class PaymentViewModel extends ViewModel {

        private final MutableLiveData<Boolean> isStartTransactionButtonEnabled = new MutableLiveData<>(true);
        private final MutableLiveData<String> kwota = new MutableLiveData<>();
        /**
         * Starts as an empty list, not null, which addMessage relies on when it copies the current
         * value.
         */
        private final MutableLiveData<List<String>> messages = new MutableLiveData<>(new ArrayList<>());
        private final MutableLiveData<PaymentIconState> iconState = new MutableLiveData<>(PaymentIconState.NONE);
        private final MutableLiveData<Boolean> showConsole = new MutableLiveData<>(false);

        void updateIsStartTransactionButtonEnabled(boolean value) {
            // LiveData.setValue must be called on the main thread, and the same rule holds for
            // every updater in this class.
            this.isStartTransactionButtonEnabled.setValue(value);
        }

        void updateKwota(String updatedKwota) {

            this.kwota.setValue(updatedKwota);
        }

        /**
         * Formats with MessageFormat: addMessage("Amount {0}", "12.50") appends "Amount 12.50". It
         * then publishes a fresh copy of the list, so the previous value is never changed in
         * place.
         */
        void addMessage(String message, Object... args) {
            final List<String> mes = new ArrayList<>(messages.getValue());
            mes.add(MessageFormat.format(message, args));
            this.messages.setValue(mes);
        }

        /**
         * Only consecutive repeats are dropped: the inputs A, A, B, A add A, B, A. The text is
         * passed as the argument to "{0}", so any braces or quotes in it are not read as pattern
         * syntax.
         */
        void addMessageIfNotSameAsLast(String message) {
            final Optional<String> lastMessage = getLastMessage();
            if (lastMessage.isPresent()) {
                if (!lastMessage.get().equals(message)) {
                    addMessage("{0}", message);
                }
            } else {
                addMessage("{0}", message);
            }
        }

        void updatePaymentIconState(PaymentIconState paymentIconState) {
            this.iconState.setValue(paymentIconState);
        }


        void console(boolean showConsole) {
            this.showConsole.setValue(showConsole);
        }

        /**
         * Returns empty when the list is null or empty. ofNullable also turns a null last entry
         * into empty.
         */
        private Optional<String> getLastMessage() {
            final List<String> messages = this.messages.getValue();
            final Optional<String> result;
            if (messages == null || messages.isEmpty()) {
                result = Optional.empty();
            } else {
                result = Optional.ofNullable(messages.get(messages.size() - 1));
            }
            return result;
        }

        enum PaymentIconState {
            /**
             * NONE hides the animation, LOADING loops the spinner, and ERROR and SUCCESS each play
             * their range once.
             */
            NONE, LOADING, ERROR, SUCCESS
        }

    }

}
