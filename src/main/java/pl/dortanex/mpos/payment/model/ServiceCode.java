/*
 * Wraps the three-character service code read from card track data and interprets its first and
 * third characters. The constructor checks only for non-null and a length of exactly three.
 * getServiceCode cuts the code out of raw track text after the '=' separator. getType and getCVM
 * map single characters to a card entry mode and a cardholder verification method.
 */
package pl.dortanex.mpos.payment.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceCode
{
    /**
     * These are membership strings searched with indexOf: a first character of '2' or '6' means
     * ICC, and '1' or '5' means MAGSTRIPE.
     */
    private static final String ICC_CODES = "26";
    private static final String MAGSTRIPE_CODES = "15";

    private static final Logger LOG = LoggerFactory.getLogger(ServiceCode.class);

    private String serviceCode;

    public ServiceCode(String serviceCode) throws NullPointerException
    {
        if (serviceCode == null)
        {
            throw new IllegalArgumentException("ServiceCode can't have null data ");
        }
        // The characters are not checked to be digits, so any three characters pass here and
        // unknown ones later map to INVALID.
        if (serviceCode.length() != 3)
        {
            throw new IllegalArgumentException("ServiceCode must be 3 characters long");
        }


        this.serviceCode = serviceCode;
    }

    public CardEntryMode getType()
    {
        char firstDigit = getFirstDigit();

        if (ICC_CODES.indexOf(firstDigit) >= 0)
        {
            return CardEntryMode.ICC;
        } else if (MAGSTRIPE_CODES.indexOf(firstDigit) >= 0)
        {
            return CardEntryMode.MAGSTRIPE;
        } else
        {
            return CardEntryMode.INVALID;
        }
    }

    public String getValue()
    {
        return serviceCode;
    }

    public CardholderVerificationMethod getCVM()
    {
        char thirdDigit = getThirdDigit();

        // A third character of '1' or '2' needs no verification, and '0', '5', '6' or '7' needs a
        // PIN; anything else, including non-digits, is INVALID.
        switch (thirdDigit)
        {
            case '2':
            case '1':
                return CardholderVerificationMethod.NONE;

            case '5':
            case '6':
            case '7':
            case '0':
                return CardholderVerificationMethod.PIN;

            case '4':
            case '3':
            case '9':
            case '8':
            default:
                return CardholderVerificationMethod.INVALID;
        }
    }

    public char getFirstDigit()
    {
        return serviceCode.charAt(0);
    }

    public char getSecondDigit()
    {
        return serviceCode.charAt(1);
    }

    public char getThirdDigit()
    {
        return serviceCode.charAt(2);
    }

    public static ServiceCode getServiceCode(String trackData)
    {
        int index;
        index = trackData.indexOf('=');
        if (index == -1)
        {
            // We have no separator so invalid data
            return null;
        }

        // skip the separator and the 4-digit expiry date
        index += 5;

        // For example, in "123=4567890" the separator sits at 3, so index becomes 8 and the code
        // is "890". Fewer than eight characters after the separator make substring throw
        // StringIndexOutOfBoundsException.
        String serviceCodeString = trackData.substring(index, index + 3);
        LOG.debug("have serviceCodeString, {}", serviceCodeString);

        return new ServiceCode(serviceCodeString);
    }
}
