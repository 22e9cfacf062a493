package com.obterel.Proxy;

/**
 * Owns the agent listener and up to three extra listeners. A port of zero or less gets no extra
 * listener.
 */
public class CCProxyClass implements CCProxy {

	private ProxyServer proxysvr=null;
	private ProxyServer addproxy0=null;
	private ProxyServer addproxy1=null;
	private ProxyServer addproxy2=null;
	private int iAgentPT=0;  // Switch 2 local port
	private int iAddPT0=0;
	private int iAddPT1=0;
	private int iAddPT2=0;
	private int iDPT=0;       // ITSM IP/PORT
	private int iSubDPT=0;    // Switch 2 IP/PORT
	private String szDIP=""; 
	private String szSubDIP="";

	@Override
	public int loadProxy(String szDIP, int iDPT, int iAgentPT, int iAddPT0, int iAddPT1, int iAddPT2, String szSubDIP, int iSubDPT) {
		this.iAgentPT=iAgentPT;
		this.iAddPT0=iAddPT0;
		this.iAddPT1=iAddPT1;
		this.iAddPT2=iAddPT2;
		this.iDPT=iDPT;
		this.iSubDPT=iSubDPT;
		this.szDIP=szDIP;
		this.szSubDIP=szSubDIP;
		System.out.println("loadProxy, iAgentPT="+iAgentPT+", iAddPT0="+iAddPT0+", iAddPT1="+iAddPT1+", iAddPT2="+iAddPT2);
		int iRet=0;
		// An iVCT of 10 matches none of ProxyServer's header cases, so these listeners send no
		// header text upstream.
		proxysvr = new ProxyServer(this);
		// Flag -1 marks the agent listener, which first forwards to szDIP/iDPT. A failed bind
		// still starts the thread, but its loop ends at once because ssocket is null.
		if(proxysvr.init(10, szDIP, iDPT, "", 0, "", 0, "", 0, iAgentPT, -1, szSubDIP, iSubDPT)<0)   // -1 for special case
			iRet=-1;
		(new Thread(proxysvr)).start();
		
		//Start other listening socket
		if(iAddPT0>0) {
			// Extra listeners forward to szSubDIP on the same port number they listen on.
			addproxy0=new ProxyServer(this);
			if(addproxy0.init(10, szSubDIP, iAddPT0, "", 0, "", 0, "", 0, iAddPT0, 0, "", 0)<0)
				iRet=-1;
			(new Thread(addproxy0)).start();
		}
		if(iAddPT1>0) {
			addproxy1=new ProxyServer(this);
			if(addproxy1.init(10, szSubDIP, iAddPT1, "", 0, "", 0, "", 0, iAddPT1, 0, "", 0)<0)
				iRet=-1;
			(new Thread(addproxy1)).start();
		}
		if(iAddPT2>0) {
			addproxy2=new ProxyServer(this);
			if(addproxy2.init(10, szSubDIP, iAddPT2, "", 0, "", 0, "", 0, iAddPT2, 0, "", 0)<0)
				iRet=-1;
			(new Thread(addproxy2)).start();
		}
		return iRet;
	}

	@Override
	public void closeAgent() {
		if(proxysvr!=null) {
			proxysvr.close();
			proxysvr=null;
		}
		if(addproxy0!=null) {
			addproxy0.close();
			addproxy0=null;
		}
		if(addproxy1!=null) {
			addproxy1.close();
			addproxy1=null;
		}
		if(addproxy2!=null) {
			addproxy2.close();
			addproxy2=null;
		}
	}

	public void resetProxyClass(int iPort) {
		// This check runs first, so a port equal to both iAgentPT and an extra port always
		// rebuilds the agent listener.
		if(iPort==iAgentPT) {
			// The port that received reset
			if(proxysvr!=null)
				proxysvr.close();
			
			// Restart the agent port, now forwarding to the Switch 2 target
			proxysvr=new ProxyServer(this);
			// The old listener was closed just before this, so init's bind retry covers the port
			// not yet being released. This is called from a ProxyUser thread of that old listener.
			proxysvr.init(10, szSubDIP, iSubDPT, "", 0, "", 0, "", 0, iAgentPT, 0, "", 0);
			(new Thread(proxysvr)).start();
			System.out.println("----------------Switch 2 listen target(from CC)");
		} else if(iPort==iAddPT0) {
			if(addproxy0!=null)
				addproxy0.close();
			addproxy0=new ProxyServer(this);
			addproxy0.init(10, szSubDIP, iAddPT0, "", 0, "", 0, "", 0, iAddPT0, 0, "", 0);
			(new Thread(addproxy0)).start();	
			System.out.println("??????????????? It should not come here, iAddPT0: "+iPort);
		} else if(iPort==iAddPT1) {
			if(addproxy1!=null)
				addproxy1.close();
			addproxy1=new ProxyServer(this);
			addproxy1.init(10, szSubDIP, iAddPT1, "", 0, "", 0, "", 0, iAddPT1, 0, "", 0);
			(new Thread(addproxy1)).start();	
			System.out.println("??????????????? It should not come here, iAddPT1: "+iPort);
		} else if(iPort==iAddPT2) {
			if(addproxy2!=null)
				addproxy2.close();
			addproxy2=new ProxyServer(this);
			addproxy2.init(10, szSubDIP, iAddPT2, "", 0, "", 0, "", 0, iAddPT2, 0, "", 0);
			(new Thread(addproxy2)).start();
			System.out.println("??????????????? It should not come here, iAddPT2: "+iPort);
		}
	}
}
