package pl.dortanex.mpos.payment.model;

import java.io.Serializable;

import lombok.Value;

/**
 * One step of the payment state machine: the state left, the transition taken and the state
 * entered, by their short names.
 */
@Value
public class TransactionAdvanceState implements Serializable {
    private static final long serialVersionUID = 1036209823450507632L;

    private String previousState;
    private String stateTransition;
    private String newState;
}
