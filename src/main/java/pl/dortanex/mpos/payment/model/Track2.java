/*
 * Splits raw track 2 bytes, decoded with the platform default charset, at the first '=' into the
 * PAN and a ServiceCode taken from characters 4 to 6 after the separator, the same offset that
 * ServiceCode.getServiceCode uses. It throws IllegalArgumentException when the separator is
 * missing or fewer than seven characters follow it.
 */
package pl.dortanex.mpos.payment.model;

public class Track2
{
    private String PAN;
    private ServiceCode serviceCode;

    public String getPAN()
    {
        return PAN;
    }

    public ServiceCode getServiceCode()
    {
        return serviceCode;
    }

    public Track2(byte[] data)
    {
        parse(data);
    }

    private void parse(byte[] data)
    {
        String[] parts = new String(data).split("=", 2);

        if (parts.length != 2)
        {
            // we have no separator
            throw new IllegalArgumentException("Can't find separator");
        }

        PAN = parts[0];

        if (parts[1].length() < 7)
        {
            // we don't have all data we need
            throw new IllegalArgumentException("Data after separator too short");
        }

        serviceCode = new ServiceCode(parts[1].substring(4, 7));

    }
}
