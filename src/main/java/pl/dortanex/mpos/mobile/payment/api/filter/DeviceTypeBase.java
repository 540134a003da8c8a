package pl.dortanex.mpos.mobile.payment.api.filter;

import pl.dortanex.mpos.mobile.payment.api.DeviceType;

/**
 * Contains common part for device types, e.g. {@code equals} uses the code for comparison.
 */
public abstract class DeviceTypeBase implements DeviceType {

    /**
     * Equal to any DeviceType with the same code, not only subclasses of this class; getCode()
     * must not return null here.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DeviceType)) {
            return false;
        }
        return getCode().equals(((DeviceType) obj).getCode());
    }
    
    /**
     * Uses the code alone, matching equals, so equal types hash alike.
     */
    @Override
    public int hashCode() {
        return getCode().hashCode();
    }
    
}
