/*
 * Turns transaction data from the payment model into display text and colours for an Android UI,
 * reading every label, the date pattern and every colour from app resources through the held
 * Context. Each enum lookup maps null, and any value without a case, to a fallback resource
 * (unknown status, missing, or the error colour) instead of failing. getUserExtendedVisibleStatus
 * builds its text from two other lookups. Instances come either from getInstance, which caches one
 * shared object, or from the public constructor.
 */
package pl.dortanex.mpos.api.android.provider;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.dortanex.mpos.api.android.R;
import pl.dortanex.mpos.model.MPOSTransactionResourceProvider;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardholderVerification;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.TransactionType;

/**
 Android specific implementation of {@link MPOSTransactionResourceProvider}.
 */
public class MPOSTransactionResourceProviderAndroid implements MPOSTransactionResourceProvider {
    /**
     * Lazily creates one shared instance with the first caller's Context; later calls return that
     * instance and ignore their argument. The public constructor can still create separate
     * instances.
     */
    public static MPOSTransactionResourceProviderAndroid getInstance(Context context) {
        if(instance == null) {
            instance = new MPOSTransactionResourceProviderAndroid(context);
        }
        return instance;
    }

    private static MPOSTransactionResourceProviderAndroid instance = null;

    private Context context;

    public MPOSTransactionResourceProviderAndroid(Context context) {
        this.context = context;
    }

    @Override
    public String getTransactionTimeStr(Date date) {
        // The pattern comes from the date_format string resource; an empty resource falls back to
        // a fixed pattern of day.month.year hours:minutes in 24-hour time.
        String formatStr = context.getString(R.string.date_format);

        if(TextUtils.isEmpty(formatStr))
        {
            formatStr = "dd.MM.yyyy HH:mm";
        }

        SimpleDateFormat dateFormat;

        // A new SimpleDateFormat is built on each call using the default locale, so no formatter
        // is shared between calls.
        dateFormat = new SimpleDateFormat(formatStr);

        return dateFormat.format(date);
    }

    @Override
    public String getTransactionId(String transactionId) {
        // A null id becomes the same unknown_transaction label that getPANPretty uses for a null
        // PAN.
        if(transactionId == null) {
            return context.getString(R.string.unknown_transaction);
        }

        return transactionId;
    }

    @Override
    public String getUserTransactionStatus(PaymentUserStatus status) {
        // Null and any status without a case below both give the unknown-status label.
        if(status == null) return context.getString(R.string.payment_user_status_unknown);

        switch (status) {
            case ACCEPTED:
                return context.getString(R.string.accepted);
            case ABORTED:
                return context.getString(R.string.aborted);
            case DECLINED:
                return context.getString(R.string.declined);
            case IN_DOUBT:
                return context.getString(R.string.in_doubt);
            case CANCELLED:
                return context.getString(R.string.cancelled);
            case PREAUTHORIZED:
                return context.getString(R.string.preauthorized);
            case PREAUTHORIZATION_COMPLETED:
                return context.getString(R.string.preauthorized_completed);
            case VOIDED:
                return context.getString(R.string.voided);
        }

        return context.getString(R.string.payment_user_status_unknown);
    }

    @Override
    public String getPANPretty(String pan, int lastDigits) {
        String panDisplayed;

        if(pan == null) {
            panDisplayed = context.getString(R.string.unknown_transaction);
        } else {
            int len = pan.length();
            // Keeps the last four characters, left-pads them with spaces to a total width of
            // lastDigits, then turns every space into an asterisk. For example, pan
            // 1234567812345678 with lastDigits 16 gives twelve asterisks followed by 5678. With
            // lastDigits of 4 or less no padding is added and only 5678 is returned.
            panDisplayed = String.format("%1$" + lastDigits + "s", pan.substring(len - 4, len));
            panDisplayed = panDisplayed.replace(' ', '*');
        }

        return panDisplayed;
    }

    @Override
    public String getUserExtendedVisibleStatus(TransactionType type, PaymentUserStatus userStatus) {
        // Joins the transaction type label and the status label with one space. A null type
        // contributes the missing label and a null status the unknown-status label.
        String statusStr = getTransactionTypeName(type);
        statusStr += " " + getUserTransactionStatus(userStatus);

        return statusStr;
    }

    @Override
    public int getUserVisibleStatusColor(PaymentUserStatus status) {
        // Null and unlisted statuses get the error colour, which ABORTED, DECLINED and CANCELLED
        // also use. ACCEPTED and PREAUTHORIZED share the ok colour, and the remaining cases each
        // have their own colour.
        if(status == null) return ContextCompat.getColor(context, R.color.transaction_error);

        switch (status) {
            case ACCEPTED:
                return ContextCompat.getColor(context, R.color.transaction_ok);
            case ABORTED:
                return ContextCompat.getColor(context, R.color.transaction_error);
            case DECLINED:
                return ContextCompat.getColor(context, R.color.transaction_error);
            case IN_DOUBT:
                return ContextCompat.getColor(context, R.color.transaction_warning);
            case CANCELLED:
                return ContextCompat.getColor(context, R.color.transaction_error);
            case PREAUTHORIZED:
                return ContextCompat.getColor(context, R.color.transaction_ok);
            case PREAUTHORIZATION_COMPLETED:
                return ContextCompat.getColor(context, R.color.transaction_completed);
            case VOIDED:
                return ContextCompat.getColor(context, R.color.transaction_voided);
        }

        return ContextCompat.getColor(context, R.color.transaction_error);
    }

    @Override
    public String getCardholderMethodName(List<CardholderVerification> methods) {
        List<String> toJoin = Lists.newArrayList();

        // methods must not be null, because the loop dereferences it. Only PIN and SIGNATURE
        // entries contribute. A PIN with an UNKNOWN result is skipped, while a signature with an
        // UNKNOWN result is reported as signature needed; any other result or id method adds
        // nothing.
        for (CardholderVerification method: methods) {
            if(method.getCardholderIdMethod() == CardholderIdMethod.PIN)
            {
                if(method.getCardholderVerificationResult() == CardholderVerificationResult.CORRECT) {
                    toJoin.add(context.getString(R.string.pin_correct));
                } else if(method.getCardholderVerificationResult() == CardholderVerificationResult.INCORRECT) {
                    toJoin.add(context.getString(R.string.pin_incorrect));
                }
            }
            else if(method.getCardholderIdMethod() == CardholderIdMethod.SIGNATURE)
            {
                if(method.getCardholderVerificationResult() == CardholderVerificationResult.CORRECT) {
                    toJoin.add(context.getString(R.string.signature_correct));
                } else if(method.getCardholderVerificationResult() == CardholderVerificationResult.INCORRECT) {
                    toJoin.add(context.getString(R.string.signature_incorrect));
                } else if(method.getCardholderVerificationResult() == CardholderVerificationResult.UNKNOWN) {
                    toJoin.add(context.getString(R.string.signature_needed));
                }
            }
        }

        // An empty list, or one in which nothing matched, yields null rather than an empty string,
        // so callers must handle null.
        if(toJoin.isEmpty()) {
            return null;
        }

        // Entries keep list order and are separated by a comma and a newline. For example, a
        // correct PIN followed by an unknown signature gives the pin_correct text, then ",\n",
        // then the signature_needed text.
        return Joiner.on(",\n").join(toJoin);
    }

    @Override
    public String getManualModeName(ManualEntryMode manualEntryMode) {
        if(manualEntryMode == null) {
            return context.getString(R.string.missing);
        }
        // Null and any mode without a case return the missing label.
        switch (manualEntryMode) {
            case INTERNET_ORDER:
                return context.getString(R.string.manual_entry_mode_internet_order);
            case MAIL_ORDER:
                return context.getString(R.string.manual_entry_mode_mail_order);
            case TELEPHONE_ORDER:
                return context.getString(R.string.manual_entry_mode_telephone_order);
        }

        return context.getString(R.string.missing);
    }

    @Override
    public String getTransactionTypeName(TransactionType type) {
        if(type == null) {
            return context.getString(R.string.missing);
        }

        // Only SALE, PREAUTH and REFUND have their own labels. Any other type gives the missing
        // label, and that label then also appears in getUserExtendedVisibleStatus.
        switch (type) {
            case SALE:
                return context.getString(R.string.transaction_type_sale);
            case PREAUTH:
                return context.getString(R.string.transaction_type_preauth);
           case REFUND:
               return context.getString(R.string.transaction_type_refund);
        }

        return context.getString(R.string.missing);
    }

    @Override
    public String getCardEntryModeName(CardEntryMode type) {
        if(type == null) {
            return context.getString(R.string.missing);
        }

        // INVALID and FALLBACK have their own labels; only null or a value without a case returns
        // missing.
        switch (type) {
            case ICC:
                return context.getString(R.string.card_entry_mode_icc);
            case CONTACTLESS:
                return context.getString(R.string.card_entry_mode_contactless);
            case MAGSTRIPE:
                return context.getString(R.string.card_entry_mode_magstripe);
            case MANUAL:
                return context.getString(R.string.card_entry_mode_manual);
            case INVALID:
                return context.getString(R.string.card_entry_mode_invalid);
            case FALLBACK:
                return context.getString(R.string.card_entry_mode_fallback);
        }

        return context.getString(R.string.missing);
    }
}
