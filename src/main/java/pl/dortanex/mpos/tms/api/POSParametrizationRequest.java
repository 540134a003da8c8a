package pl.dortanex.mpos.tms.api;

/**
 * Asks for the user parameters and, when a terminal serial number is given, the terminal
 * parameters.
 */
public class POSParametrizationRequest extends POSTerminalRequestBase {

	private static final long serialVersionUID = 8125630613049716400L;
}
