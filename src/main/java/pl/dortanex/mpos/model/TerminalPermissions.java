/*
 * Holds which entry modes and transaction types a terminal allows, plus a DCC flag and refresh
 * time, built through the Lombok builder or from a parametrization response; transaction modes are
 * derived on demand from the entry modes.
 */
package pl.dortanex.mpos.model;

import static lombok.AccessLevel.NONE;
import static lombok.AccessLevel.PACKAGE;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;
import lombok.With;
import pl.dortanex.mpos.payment.model.TransactionMode;
import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.POSTerminalParametrizationResponse;
import pl.dortanex.mpos.tms.api.TransactionType;

/**
 * <h2>TerminalPermissions</h2>
 *
 * <p>preserve available terminal entry modes, transaction types and DCC information
 */

@Data
@Builder
@AllArgsConstructor(access = PACKAGE)
public class TerminalPermissions {

    @Getter(NONE)
    @NonNull
    @With
    @Singular
    private final Set<EntryMode>         availableEntryModes;

    @Getter(NONE)
    @NonNull
    @With
    @Singular
    private final Set<TransactionType>   availableTransactionTypes;

    private final boolean                dccEligible;

    @NonNull
    private final Date                   lastRefreshTime;


    public Set<EntryMode> getAvailableEntryModes() {
        return availableEntryModes;
    }

    public Set<TransactionType> getAvailableTransactionTypes() {
        return availableTransactionTypes;
    }

    /**
     * Returns a fresh set on each call: CARD_PRESENT always, plus MANUAL_ENTRY only when
     * KEY_ENTERED is present, so an empty entry set gives just {CARD_PRESENT}.
     */
    public Set<TransactionMode> getAvailableTransactionModes() {
        Set<TransactionMode> transactionModes = new HashSet<TransactionMode>();
        transactionModes.add(TransactionMode.CARD_PRESENT);
        if (availableEntryModes.contains(EntryMode.KEY_ENTERED)) {
            transactionModes.add(TransactionMode.MANUAL_ENTRY);
        }
        return transactionModes;
    }

    /**
     * The timestamp records when this conversion ran, not when the response was produced.
     */
    public static TerminalPermissions fromTerminalParametrizationResponse(POSTerminalParametrizationResponse rawResponse) {
        return TerminalPermissions.builder()
                .availableEntryModes(rawResponse.getAvailableEntryModes())
                .availableTransactionTypes(rawResponse.getAvailableTransactionTypes())
                .dccEligible(rawResponse.isDccEligible())
                .lastRefreshTime(new Date()).build();
    }
}
