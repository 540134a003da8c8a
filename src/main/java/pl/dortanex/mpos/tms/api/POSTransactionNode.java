/*
 * Holds one node of a transaction tree: a host transaction id, the node's type and status, the
 * types that may still be derived from it, and the child nodes already derived. Children are nodes
 * of the same class, so the tree can nest to any depth, and Java serialization walks it
 * recursively. Nodes are created through builder() and stay mutable through the setters
 * afterwards.
 */
package pl.dortanex.mpos.tms.api;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class POSTransactionNode implements Serializable {

    private static final long serialVersionUID = 7316548739528786082L;

    private String hostTransactionId;
    private TransactionType type;
    private POSTransactionStatus status;
    /**
     * Both list initializers are overwritten by the only constructor, so a node from build() holds
     * null here unless the builder's list method was called.
     */
    private List<TransactionType> possibleDerivedTransactions = Lists.newLinkedList();
    private List<POSTransactionNode> derivedTransactions = Lists.newLinkedList();

    /**
     * Stores the caller's list itself, so later changes to that list show up in this node; the
     * same holds for the other list setter and both list getters.
     */
    public void setDerivedTransactions(List<POSTransactionNode> derivedTransactions) {
        this.derivedTransactions = derivedTransactions;
    }

    public void setHostTransactionId(String hostTransactionId) {
        this.hostTransactionId = hostTransactionId;
    }

    public void setPossibleDerivedTransactions(List<TransactionType> possibleDerivedTransactions) {
        this.possibleDerivedTransactions = possibleDerivedTransactions;
    }

    public void setStatus(POSTransactionStatus status) {
        this.status = status;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    /**
     * Package-private, so outside this package builder() is the only way to create a node; every
     * field, null included, is taken as given.
     */
    POSTransactionNode(String hostTransactionId, TransactionType type, POSTransactionStatus status,
            List<TransactionType> possibleDerivedTransactions,
            List<POSTransactionNode> derivedTransactions) {
        this.hostTransactionId = hostTransactionId;
        this.type = type;
        this.status = status;
        this.possibleDerivedTransactions = possibleDerivedTransactions;
        this.derivedTransactions = derivedTransactions;
    }

    public static POSTransactionNodeBuilder builder() {
        return new POSTransactionNodeBuilder();
    }

    public String getHostTransactionId() {
        return hostTransactionId;
    }

    public TransactionType getType() {
        return type;
    }

    public POSTransactionStatus getStatus() {
        return status;
    }

    public List<TransactionType> getPossibleDerivedTransactions() {
        return possibleDerivedTransactions;
    }

    public List<POSTransactionNode> getDerivedTransactions() {
        return derivedTransactions;
    }

    /**
     * Gathers values through chained calls that each return this builder, and build() passes them
     * to the constructor; any field never set reaches the node as null.
     */
    public static class POSTransactionNodeBuilder {
        private String hostTransactionId;
        private TransactionType type;
        private POSTransactionStatus status;
        private List<TransactionType> possibleDerivedTransactions;
        private List<POSTransactionNode> derivedTransactions;

        POSTransactionNodeBuilder() {
        }

        /**
         * Each call makes a new node from the current values, so one builder can produce several
         * nodes that share the same list instances.
         */
        public POSTransactionNode build() {
            return new POSTransactionNode(hostTransactionId, type, status, possibleDerivedTransactions, derivedTransactions);
        }

        public POSTransactionNodeBuilder derivedTransactions(List<POSTransactionNode> derivedTransactions) {
            this.derivedTransactions = derivedTransactions;
            return this;
        }

        public POSTransactionNodeBuilder hostTransactionId(String hostTransactionId) {
            this.hostTransactionId = hostTransactionId;
            return this;
        }

        public POSTransactionNodeBuilder possibleDerivedTransactions(List<TransactionType> possibleDerivedTransactions) {
            this.possibleDerivedTransactions = possibleDerivedTransactions;
            return this;
        }

        public POSTransactionNodeBuilder status(POSTransactionStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Lists every pending field in declaration order, null ones included.
         */
        @Override
        public String toString() {
            return "POSTransactionNode.POSTransactionNodeBuilder(hostTransactionId=" + this.hostTransactionId + ", type=" + this.type + ", status=" + this.status + ", possibleDerivedTransactions=" + this.possibleDerivedTransactions + ", derivedTransactions=" + this.derivedTransactions + ")";
        }

        public POSTransactionNodeBuilder type(TransactionType type) {
            this.type = type;
            return this;
        }
    }
}
