/*
 * Holds a mobile user's login, merchant id, parameters with version, capability flags and
 * permitted transaction types; Lombok supplies accessors, equality, toString and a builder.
 */
package pl.dortanex.mpos.model;

import java.util.Collections;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;
import lombok.Singular;
import lombok.experimental.Wither;
import pl.dortanex.mpos.tms.api.TransactionType;

@Data
@Builder
public class MobileUser {

    private int id;
    @NonNull
    private String userLogin;
    @NonNull
    private String merchantId;
    private String params;
    private String paramsVersion;
    private boolean scannerAvailable;
    private boolean isBroker;
    private boolean canAcceptOwnPayments;
    /**
     * Final, so no setter exists; change it via withAvailableTransactionTypes, which returns a new
     * instance, or fill it per type through the builder.
     */
    @Wither
    @NonNull
    @Singular
    private final Set<TransactionType> availableTransactionTypes;

    public MobileUser(int id, @NonNull String userLogin, @NonNull String merchantId, String params, String paramsVersion, boolean scannerAvailable, boolean isBroker, boolean canAcceptOwnPayments, @NonNull Set<TransactionType> availableTransactionTypes) {
        this.id = id;
        this.userLogin = userLogin;
        this.merchantId = merchantId;
        this.params = params;
        this.paramsVersion = paramsVersion;
        this.scannerAvailable = scannerAvailable;
        this.isBroker = isBroker;
        this.canAcceptOwnPayments = canAcceptOwnPayments;
        this.availableTransactionTypes = availableTransactionTypes;
    }

    /**
     * Read-only view: callers cannot modify it, but changes to the set given to the constructor
     * still show through.
     */
    public Set<TransactionType> getAvailableTransactionTypes() {
        return Collections.unmodifiableSet(availableTransactionTypes);
    }
}
