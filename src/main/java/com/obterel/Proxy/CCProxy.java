package com.obterel.Proxy;

public interface CCProxy {
	
	/**
	 * Returns 0 when every requested listener bound its port, -1 if any bind failed.
	 */
	public int loadProxy(String szDIP, int iDPT, int iAgentPT, int iAddPT0, int iAddPT1, int iAddPT2, String szSubDIP, int iSubDPT);
	public void closeAgent();
}
