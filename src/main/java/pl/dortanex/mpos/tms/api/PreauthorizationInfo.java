/*
 * Records the running state of a preauthorization: when it was completed, when it was last
 * incremented, its current amount, and an optional amount in card currency. Instances come from
 * builder() and may be updated through the setters afterwards.
 */
package pl.dortanex.mpos.tms.api;

import java.io.Serializable;
import java.util.Date;

public class PreauthorizationInfo implements Serializable {

    private static final long serialVersionUID = -8987336732287337069L;

    private Date completionTime;
    private Date lastIncrementalDate;
    /**
     * Primitive, so it is 0 when never set, both here and in the builder.
     */
    private long currentAmount;
    /**
     * Boxed, so null means no card-currency amount is known; only the builder can leave it null,
     * since the setter below takes a primitive long.
     */
    private Long currentAmountInCardCurrency;

    /**
     * Date objects are stored by reference in the setters and the builder alike, so mutating a
     * passed Date later changes this record too.
     */
    public void setCompletionTime(Date completionTime) {
        this.completionTime = completionTime;
    }

    public void setCurrentAmount(long currentAmount) {
        this.currentAmount = currentAmount;
    }

    public void setLastIncrementalDate(Date lastIncrementalDate) {
        this.lastIncrementalDate = lastIncrementalDate;
    }

    /**
     * Package-private, so outside this package builder() is the only way to create an instance.
     */
    PreauthorizationInfo(Date completionTime, Date lastIncrementalDate, long currentAmount, Long currentAmountInCardCurrency) {
        this.completionTime = completionTime;
        this.lastIncrementalDate = lastIncrementalDate;
        this.currentAmount = currentAmount;
        this.currentAmountInCardCurrency = currentAmountInCardCurrency;
    }

    public static PreauthorizationInfoBuilder builder() {
        return new PreauthorizationInfoBuilder();
    }

    public Date getCompletionTime() {
        return completionTime;
    }

    public Date getLastIncrementalDate() {
        return lastIncrementalDate;
    }

    public long getCurrentAmount() {
        return currentAmount;
    }

    public Long getCurrentAmountInCardCurrency() {
        return currentAmountInCardCurrency;
    }

    /**
     * The argument is autoboxed, so after this call the getter never returns null.
     */
    public void setCurrentAmountInCardCurrency(long amountInCardCurrency) {
        currentAmountInCardCurrency = amountInCardCurrency;
    }

    /**
     * Chained calls gather values and build() hands them to the constructor; one builder can be
     * reused, producing separate instances that share the same Date objects.
     */
    public static class PreauthorizationInfoBuilder {
        private Date completionTime;
        private Date lastIncrementalDate;
        private long currentAmount;
        private Long currentAmountInCardCurrency;

        PreauthorizationInfoBuilder() {
        }

        public PreauthorizationInfo build() {
            return new PreauthorizationInfo(completionTime, lastIncrementalDate, currentAmount, currentAmountInCardCurrency);
        }

        public PreauthorizationInfoBuilder completionTime(Date completionTime) {
            this.completionTime = completionTime;
            return this;
        }

        public PreauthorizationInfoBuilder currentAmount(long currentAmount) {
            this.currentAmount = currentAmount;
            return this;
        }

        public PreauthorizationInfoBuilder currentAmountInCardCurrency(Long currentAmountInCardCurrency) {
            this.currentAmountInCardCurrency = currentAmountInCardCurrency;
            return this;
        }

        public PreauthorizationInfoBuilder lastIncrementalDate(Date lastIncrementalDate) {
            this.lastIncrementalDate = lastIncrementalDate;
            return this;
        }

        @Override
        public String toString() {
            return "PreauthorizationInfo.PreauthorizationInfoBuilder(completionTime=" + this.completionTime + ", lastIncrementalDate=" + this.lastIncrementalDate + ", currentAmount=" + this.currentAmount + ", currentAmountInCardCurrency=" + this.currentAmountInCardCurrency + ")";
        }
    }
}
