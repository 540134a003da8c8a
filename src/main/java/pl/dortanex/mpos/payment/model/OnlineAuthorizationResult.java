/*
 * Plain holder for a host's answer to an online authorization: response code, EMV tags, a MAC with
 * its random value and timestamp, message text and authorization code. Numeric fields stay 0 until
 * set.
 */
package pl.dortanex.mpos.payment.model;

import pl.dortanex.mpos.tms.api.EMVTags;

public class OnlineAuthorizationResult
{
	private String responseCode;
	private EMVTags emvTags;
	private byte[] MAC;
	private long macRandom;
	private int macTimestamp;
	private String messageText;
	private String authorizationCode;
	
	public String getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(String responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public EMVTags getEMVTags()
	{
		return emvTags;
	}
	
	public void setEMVTags(EMVTags emvTags)
	{
		this.emvTags = emvTags;
	}
	
	public byte[] getMAC()
	{
		return MAC;
	}
	
	/**
	 * The array is stored and later returned as the same reference, without copying.
	 */
	public void setMAC(byte[] MAC)
	{
		this.MAC = MAC;
	}
	
	public long getMacRandom()
	{
		return macRandom;
	}
	
	public void setMacRandom(long macRandom)
	{
		this.macRandom = macRandom;
	}
	
	public int getMacTimestamp()
	{
		return macTimestamp;
	}
	
	public void setMacTimestamp(int macTimestamp)
	{
		this.macTimestamp = macTimestamp;
	}
	
	public String getMessageText()
	{
		return messageText;
	}
	
	public void setMessageText(String messageText)
	{
		this.messageText = messageText;
	}
	
	public String getAuthorizationCode()
	{
		return authorizationCode;
	}
	
	public void setAuthorizationCode(String authorizationCode)
	{
		this.authorizationCode = authorizationCode;
	}

}
