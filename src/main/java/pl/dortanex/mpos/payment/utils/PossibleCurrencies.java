package pl.dortanex.mpos.payment.utils;

import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * Currencies known to the SDK itself (ISO 4217).
 */
public final class PossibleCurrencies
{
    public static final POSCurrency PLN = new POSCurrency("985", "PLN", 2);
    public static final POSCurrency USD = new POSCurrency("840", "USD", 2);

    private PossibleCurrencies()
    {
    }
}
