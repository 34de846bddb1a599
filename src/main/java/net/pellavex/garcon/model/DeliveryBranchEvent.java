/*
 * Wraps one branch id, set once in the constructor.
 */
package net.pellavex.garcon.model;

public class DeliveryBranchEvent {

    public long branchID;

    public DeliveryBranchEvent(long branchID) {
        this.branchID = branchID;
    }

}
