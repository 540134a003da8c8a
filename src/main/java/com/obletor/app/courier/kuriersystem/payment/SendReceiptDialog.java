/*
 * Builds an alert dialog with a recipient field. The send button passes the entered text, which
 * may be empty, to the hosting activity through SendReceipt; the cancel button only closes the
 * dialog.
 */
package com.obletor.app.courier.kuriersystem.payment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obletor.app.courier.kuriersystem.R;
import com.obletor.app.courier.kuriersystem.databinding.FragmentReceiptBinding;

/**
 * Asks for the receipt's recipient and hands it to the hosting activity's send.
 */
public class SendReceiptDialog extends DialogFragment {

    public interface SendReceipt {
        void send(String recipient);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentReceiptBinding binding = FragmentReceiptBinding.inflate(getLayoutInflater());
        // The hosting activity must implement SendReceipt; otherwise the cast throws
        // ClassCastException when send is pressed.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.payment_menu_receipt)
                .setView(binding.getRoot())
                .setPositiveButton(R.string.payment_receipt_send, (dialog, which) ->
                        ((SendReceipt) requireActivity()).send(binding.receiptRecipient.getText().toString()))
                .setNegativeButton(R.string.payment_receipt_cancel, null)
                .create();
    }
}
