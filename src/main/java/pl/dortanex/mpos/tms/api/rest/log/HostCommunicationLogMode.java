package pl.dortanex.mpos.tms.api.rest.log;

/**
 * How much of the host communication is logged.
 */
public enum HostCommunicationLogMode {
    DEFAULT, DEBUG
}
