package com.obterel.Proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Accepts connections on proxyport and pairs each one with an upstream connection through
 * ProxyUser.
 */
public class ProxyServer implements Runnable {
	HashMap<Socket, ProxyUser> usermap=new HashMap<Socket, ProxyUser>();
	int iVCT;
	String szDIP="";
	int iDPT;
	String szSubDIP="";
	int iSubDPT;
	String szFSIP="";
	int iFSPT;
	String szSSIP="";
	int iSSPT;
	String szMSIP="";
	int iMSPT;
	String szSubURL="";
	String szProHeadText="";
	int proxyport=-1;
	int iAddPT0=-1;
	int iAddPT1=-1;
	int iAddPT2=-1;
	boolean specialCase=false;  // Set when init is called with flag -1
	boolean secondlaunch=false;
	ServerSocket ssocket;
	CCProxyClass ccproxyhandle=null;
	
	ProxyServer(CCProxyClass ccproxy) {
		ccproxyhandle=ccproxy;
	}
	
	// Init parameter from parent, return -1, error
	public int init(int iVCT, String szDIP, int iDPT, String szFSIP, int iFSPT, String szSSIP, int iSSPT, String szMSIP, int iMSPT, int iPort, int flag, String szSubDIP, int iSubDPT) {
		try {
			this.szDIP=szDIP;
			this.iDPT=iDPT;
			// The first-hop target is always szDIP/iDPT; the szFSIP and iFSPT arguments are not
			// stored.
			this.szFSIP=szDIP;
			this.iFSPT=iDPT;
			this.szSSIP=szSSIP;
			this.iSSPT=iSSPT;
			this.iVCT=iVCT;
			this.szMSIP=szMSIP;
			this.iMSPT=iMSPT;
			this.szSubDIP=szSubDIP;
			this.iSubDPT=iSubDPT;
			proxyport=iPort;
			if(flag==-1) {
				specialCase=true;
			}
			// Any other iVCT value leaves the header text empty.
			if(iVCT==1) {
				szProHeadText="VCT="+iVCT+";DIP="+szDIP+";DPT="+iDPT+";";
			} else if(iVCT==2) {
				szProHeadText="VCT="+iVCT+";DIP="+szDIP+";DPT="+iDPT+";SSIP="+szSSIP+";SSPT="+iSSPT+";";
			} else if (iVCT==3) {
				szProHeadText="VCT="+iVCT+";DIP="+szDIP+";DPT="+iDPT+";SSIP="+szSSIP+";SSPT="+iSSPT+";MSIP="+szMSIP+";MSPT="+iMSPT+";";
			}
		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
		// Makes up to 21 bind attempts with 100 ms pauses, about 2 seconds in all, before
		// returning -1.
		for(int i=0; ; i++) {   // The port closed just before is let go a moment later: try again
			try {
				ssocket=new ServerSocket(proxyport);
				return 1;
			} catch(IOException e) {
				ssocket=null;
				if(i>=20)
					return -1;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
	
	// Process command socket in server-socket, return -1, close server socket
	int doAccept(Socket sock) throws IOException {
		// The server may have been closed while accept was blocked; returning -1 stops the accept
		// loop.
		if(ssocket==null || ssocket.isClosed()) {
			sock.close();
			return -1;
		}
		ProxyUser user = new ProxyUser(this);
		int i=user.init(sock, szFSIP, iFSPT, szProHeadText, proxyport, specialCase);
		// The upstream connect failed, so this client is dropped but listening goes on.
		if(i<0) {
			sock.close();
			return 0;
		}
		// Closed sockets are purged before each add, so entries of finished connections do not
		// pile up.
		checkSockets();
		usermap.put(sock, user);
		new Thread(user).start();
		return 0;
	}
	
	public void run() {
		int i;
		// close() sets ssocket to null, so accept throws and the loop ends. Any other accept
		// IOException is ignored and listening continues.
		while(ssocket!=null) {
			try {
				Socket asocket=ssocket.accept();
				i=doAccept(asocket);
				if(i<0) {
					this.close();
					break;
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Closing each user socket makes its read fail, which ends that user's thread. Map entries are
	 * not removed here.
	 */
	public void close() {
		Set<Map.Entry<Socket, ProxyUser>> ds=usermap.entrySet();
		try {
			if(ssocket!=null) {
				ssocket.close();
			}
			ssocket=null;
			Iterator<Map.Entry<Socket, ProxyUser>> itr=ds.iterator();
			Socket usersocket;
			Map.Entry<Socket, ProxyUser> entry;
			while(itr.hasNext()) {
				entry=itr.next();
				usersocket=entry.getKey();
				usersocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void checkSockets() {
		Set<Map.Entry<Socket, ProxyUser>> ds=usermap.entrySet();
		Iterator<Map.Entry<Socket, ProxyUser>> itr=ds.iterator();
		Socket usersocket;
		Map.Entry<Socket, ProxyUser> entry;		
		while(itr.hasNext()) {
			entry=itr.next();
			usersocket=entry.getKey();
			if(usersocket.isClosed()) {
				itr.remove();
			}
		}
	}

	/**
	 * Hands off to the owning CCProxyClass, which rebuilds the listener for iPort.
	 */
	public void resetProxyServer(int iPort) {
		ccproxyhandle.resetProxyClass(iPort);
	}
}
