package com.obterel.Proxy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Client leg of one proxied connection: reads the accepted socket, checks the first read for the
 * end request, and forwards everything else upstream.
 */
public class ProxyUser implements Runnable {
	final static int SOCKETBUFFERSIZE=4096;
	final static int FLG_switch2Tar=1;
	Socket mysocket=null;
	DataInputStream mydin;
	OutputStream myos;
	OutputStream clntos;
	byte buffer[];
	/**
	 * Starts set, so only the first read is inspected for the end request.
	 */
	int firstpacketflag=FLG_switch2Tar;
	ProxyServer pserver=null;
	ProxyClient pclient=null;
	String szProHeadText="";
	String szFirstSIP;
	int iFirstSPort;
	int proxyport;
	String szRemoteIP;
	int remotePort;

	ProxyUser(ProxyServer proxyserver) {
		pserver=proxyserver;
	}

	/**
	 * Connects upstream at once, before any client bytes arrive. Returns -1 if that fails, and the
	 * caller then closes the socket.
	 */
	public int init(Socket socket, String szFSIP, int iFSPT, String szHeadText, int proxyport, boolean specialCase) {
		mysocket=socket;
		szProHeadText=szHeadText;
		szFirstSIP=szFSIP;
		iFirstSPort=iFSPT;
		this.proxyport=proxyport;
		szRemoteIP=socket.getInetAddress().getHostAddress();
		remotePort=socket.getPort();
		try {
			mydin=new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			myos=socket.getOutputStream();
			buffer=new byte[SOCKETBUFFERSIZE];
			pclient=new ProxyClient();
			clntos=pclient.init(this, myos, szFirstSIP, iFirstSPort, szProHeadText);
			if(clntos != null) {
				(new Thread(pclient)).start();
				return 0;
			} 
			pclient=null;
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	int processFirstPacket(byte[] buf, int len) {
		firstpacketflag=0;
		pclient=new ProxyClient();
		clntos=pclient.init(this, myos, szFirstSIP, iFirstSPort, szProHeadText);
		if(clntos != null) {
			(new Thread(pclient)).start();
			try {
				if(this.szProHeadText.getBytes().length>0) {
					sendData(szProHeadText.getBytes(),0, szProHeadText.getBytes().length);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
				}
				if(len>0)
					sendData(buf,0, len);
			} catch(Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 0;
		}
		pclient=null;
		return -1;
	}
	
	/**
	 * Returns 0 once the upstream leg is gone, -1 after a failed write (which closes both legs),
	 * otherwise len.
	 */
	public synchronized int sendData(byte[] inbuf, int pos, int len) {
		
		if(clntos == null) return 0;
		synchronized(clntos) {
			try {
				clntos.write(inbuf, pos,len);
				clntos.flush();
			} catch (IOException e) {
				close(0);
				return -1;
			}
		}
		return len;
	}
	
	synchronized void closeConnection(int flag) {
		if(mysocket == null) return;
		try {		
			mysocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mysocket=null;
	}
	
	/**
	 * Closing the upstream stream closes that socket, so ProxyClient's read fails and it
	 * half-closes this client's socket.
	 */
	public synchronized void closeClient() {
		if(clntos == null) return;
		synchronized(clntos) {
			try {
				clntos.close();
				clntos=null;
			} catch (IOException e) {
			}			
		}
	}
	
	public void close(int flag) {
		closeClient();
		closeConnection(flag);
	}
	
	/**
	 * Content-Length counts chars, which matches the byte count only while the body stays
	 * single-byte text, like the ASCII page sent here.
	 */
	void SendProxyWelcome(String strBody) {
		String response="HTTP/1.1 200 OK\r\n";
		response+="Server: Apache-Coyote/1.1\r\n";
		response+="Host: 10.0.90.70:8888\r\n";
		response+="Content-Type: text/html;charset=gbk\r\n";
		response+="Content-Length: "+strBody.length()+"\r\n";
		response+="Connection: close\r\n";
		response+="\r\n";
		response+=strBody;
		byte[] toSend=response.getBytes();
		synchronized(myos) {
			try {
				myos.write(toSend, 0, toSend.length);
				myos.flush();
				// The caller closes both legs right after this returns.
				Thread.sleep(100);  // Critical !!!!!
			} catch (InterruptedException er) {
			} catch (IOException e) {
			}
		}
	}
	
	public void run() {
		int len;
		try {
			while(true) {
				len=mydin.read(buffer);
				if(len<=0)
					break;
				// The marker must arrive within the first read of up to 4096 bytes; later reads
				// are never checked.
				if(firstpacketflag == FLG_switch2Tar) {   // First packet: check for the proxy end request
					firstpacketflag=0;
					// The whole buffer is decoded, not just len bytes. On the first read its tail
					// is still the zeros of the new array.
					String szFirstPacket=new String(buffer);
					if(szFirstPacket.indexOf("/ccadmin/singlesignon.do?ENDCCPROXY=true")>=0) {	
						String strBody="<html><head><title>Service Proxy</title></head><body>";
						strBody+="<div align=\"center\" valign=\"middle\"><p align=\"center\" valign=\"middle\">Loading ......</p></div>";
						strBody+="</body></html>";
		
						SendProxyWelcome(strBody);
						
						// The response goes out before both legs close. The reset then rebinds
						// proxyport; the agent port now forwards to szSubDIP/iSubDPT.
						close(-1);
						pserver.resetProxyServer(proxyport);
						return;
					} else {
						if(clntos != null)
							sendData(buffer, 0, len);
					}
				} else {
					if(clntos != null)
						sendData(buffer, 0, len);
				}
			}
			// Client EOF or a read error closes the upstream leg and this socket.
			close(1);
		} catch (IOException e) {
			close(2);
		}
	}
}
