/*
 * Static helpers that render amounts, exchange rates and margins as text with an English locale,
 * so the decimal separator is a point. An exchange rate is shown scaled by a power of ten so the
 * number lands near 0.1 to 10. That power of ten is moved into the currency label.
 */
package pl.dortanex.mpos.payment.utils;

import java.util.Locale;

import pl.dortanex.mpos.tms.api.POSCurrency;

public class CurrencyFormatter
{
    public final static int EXCHANGE_RATE_NUMBER_OF_DECIMAL_PLACES = 4;
    public final static Locale CURRENCY_DEFAULT_LOCALE = Locale.ENGLISH;

    public static String getAmountFormattedForCurrency(final long amount, final POSCurrency currency)
    {
        final float amountFloat = (float) ((double) amount / Math.pow(10D, currency.getMinorUnit()));
        // A negative minor unit multiplies instead of dividing: amount 12 with minor unit -1 gives
        // "120.0". Otherwise, amount 12345 with minor unit 2 gives "123.45".
        if (currency.getMinorUnit() < 0)
        {
            return String.valueOf(amountFloat);
        } else
        {
            return String.format(CURRENCY_DEFAULT_LOCALE, "%." + currency.getMinorUnit() + "f", (double) amount / Math.pow(10D, currency.getMinorUnit()));
        }
    }

    public static String getAmountWithCurrencyAlphaCode(final long amount, final POSCurrency currency)
    {
        final String amountFormatted = getAmountFormattedForCurrency(amount, currency);
        return amountFormatted + " " + currency.getCodeAlpha();
    }

    public static String getFormattedExchangeRate(final float exchangeRate)
    {
        return String.format(CURRENCY_DEFAULT_LOCALE, "%." + EXCHANGE_RATE_NUMBER_OF_DECIMAL_PLACES + "f", exchangeRate);
    }

    /**
     * Returns the power of ten that brings the rate into 0.1 to 10. For example, 250 steps down to
     * -2 (giving 2.5), 0.004 steps up to 2 (giving 0.4), and rates strictly between 0.1 and 10
     * keep 0.
     */
    public static int calculateExchangeRateScale(final float exchangeRate)
    {
        int scale = 0;
        if (exchangeRate >= 10)
        {
            while (exchangeRate * Math.pow(10D, scale) > 10)
            {
                scale--;
            }
        } else if (exchangeRate <= 0.1)
        {
            while (exchangeRate * Math.pow(10D, scale) < 0.1)
            {
                scale++;
            }
        }
        return scale;
    }

    private static String getExchangeRateLabelWithAlphaCodes(final POSCurrency base, final POSCurrency ref, final int scale)
    {
        if (scale == 0)
        {
            return base.getCodeAlpha() + "/" + ref.getCodeAlpha();
        } else if (scale < 0)
        {
            return base.getCodeAlpha() + "/" + (int) Math.pow(10D, Math.abs(scale)) + ref.getCodeAlpha();
        } else
        {
            return (int) Math.pow(10D, scale) + base.getCodeAlpha() + "/" + ref.getCodeAlpha();
        }
    }

    public static String getExchangeRateWithCurrencyCodes(final float exchangeRate, final POSCurrency base, final POSCurrency ref)
    {
        final int scale = calculateExchangeRateScale(exchangeRate);
        // Example: rate 250 gives scale -2 and the text "BASE/100REF : 2.5000", where BASE and REF
        // stand for the two alpha codes.
        return getExchangeRateLabelWithAlphaCodes(base, ref, scale) + " : " + getFormattedExchangeRate((float) Math.pow(10D, scale) * exchangeRate);
    }

    public static String getMarginAsPercent(final float margin)
    {
        // The margin is a fraction: 0.025 prints as "2.50%".
        return String.format(CURRENCY_DEFAULT_LOCALE, "%.2f%%", margin * 100);
    }
}
