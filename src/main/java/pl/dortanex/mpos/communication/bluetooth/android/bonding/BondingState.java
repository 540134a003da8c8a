/*
 * The three bond states passed to BondingObserver.
 */
package pl.dortanex.mpos.communication.bluetooth.android.bonding;

public enum BondingState {
    STATE_BONDED,
    STATE_BONDING,
    STATE_NOT_BONDED
}
