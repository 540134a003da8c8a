package pl.dortanex.mpos.tms.api;

/**
 * Asks the host for the remote key injection files.
 */
public class POSRemoteKeyInjectionRequest extends POSRequest {

	private static final long serialVersionUID = 8657865551333057070L;
}
