/*
 * Answer of the parametrization call, returned by both its blocking and Rx variants; it pairs the
 * terminal and user parameter answers with the inherited response code and message.
 */
package pl.dortanex.mpos.tms.api;

/**
 * terminalParams is null when the request named no terminal.
 */
public class POSParametrizationResponse extends POSResponse {

	private static final long serialVersionUID = 8936032205939354309L;

	private POSTerminalParametrizationResponse terminalParams;

	private POSUserParametrizationResponse userParams;

	public void setTerminalParams(POSTerminalParametrizationResponse terminalParams) {
		this.terminalParams = terminalParams;
	}

	public void setUserParams(POSUserParametrizationResponse userParams) {
		this.userParams = userParams;
	}

	public POSTerminalParametrizationResponse getTerminalParams() {
		return terminalParams;
	}

	public POSUserParametrizationResponse getUserParams() {
		return userParams;
	}
}
