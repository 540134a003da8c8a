package pl.dortanex.mpos.payment.utils;

import java.util.Date;

/**
 * Keeps the host-reported time and the local start time. A set host time always takes precedence.
 */
public class TransactionDateDelegate
{
    private Date hostTransactionTime;
    private Date startedAt;

    public void setHostTransactionTime(Date hostTransactionTime)
    {
        this.hostTransactionTime = hostTransactionTime;
    }

    public void setStartedAt(Date startedAt)
    {
        this.startedAt = startedAt;
    }

    public Date getHostTransactionTime()
    {
        return hostTransactionTime;
    }

    public Date getStartedAt()
    {
        return startedAt;
    }

    // host transaction date is the most accurate transaction date we have, if not found we use the date when transaction was started
    public Date getTransactionDate()
    {
        Date transactionDate = getHostTransactionTime();
        if (transactionDate == null)
        {
            transactionDate = getStartedAt();
        }
        // This is null when neither time has been set.
        return transactionDate;
    }
}
