/*
 * Holds a key's checksum, exponent, module and ridi as strings with Lombok accessors, and converts
 * them through Util.decode or Ridi.of on every call.
 */
package pl.dortanex.mpos.payment.model;

import lombok.Getter;
import lombok.Setter;
import pl.dortanex.mpos.payment.utils.Util;

@Getter
@Setter
public class CAKey {

    private String checksum, exponent, module, ridi;

    public Ridi getRidiHelper() {
        return Ridi.of(ridi);
    }

    public byte[] getExponentAsByte() { return Util.decode(exponent); }

    public byte[] getModuleAsByte() { return Util.decode(module); }

    public byte[] getChecksumAsByte() { return Util.decode(checksum); }

}
