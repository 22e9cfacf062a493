package com.obterel.Proxy;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Upstream leg of one proxied connection: copies bytes from the upstream socket to the user's
 * output stream.
 */
public class ProxyClient implements Runnable {
	
	final static int SOCKETBUFFERSIZE=4096;
    Socket mysocket;
    DataInputStream mydin;
    OutputStream myos;
    OutputStream useros;
    byte buffer[];
    ProxyUser proxyuser;
	boolean bconnect=false;
	int localPort;
	
	/**
	 * Returns the upstream output stream, or null if connecting fails.
	 */
	public OutputStream init(ProxyUser pUser, OutputStream os, String host, int port, String szInit) {
		proxyuser=pUser;
		useros=os;
		try {
			mysocket=new Socket(host, port);
			mydin=new DataInputStream(new BufferedInputStream(mysocket.getInputStream()));
			myos=mysocket.getOutputStream();
			buffer=new byte[SOCKETBUFFERSIZE];
			localPort=mysocket.getLocalPort();
		} catch (Exception e) {
			System.err.println(e);
			mysocket=null;
			bconnect=false;
			return null;
		}
		bconnect=true;
		return myos;
	}
	
	/**
	 * Returns 0 once the user side is gone, -1 after a failed write (which closes both legs),
	 * otherwise len.
	 */
	public synchronized int sendData(byte[] inbuf, int pos, int len) {
		if(useros == null) return 0;
		synchronized(useros) {
			try {
				useros.write(inbuf, pos, len);
				useros.flush();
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
		bconnect=false;
	}
	
	/**
	 * Only half-closes the user socket, so the client sees the end of data.
	 */
	public synchronized void closeUser() {
		if(useros == null) return;
		synchronized(useros) {
			try {
				useros=null;
				if(proxyuser.mysocket != null) {
					proxyuser.mysocket.shutdownOutput();
				}
			} catch (IOException e) {
			}			
		}
	}

	public void close(int flag) {
		closeUser();
		closeConnection(flag);
	}

	/**
	 * Ends on upstream EOF, on a read error, or once the user leg has dropped useros.
	 */
	public void run() {
		int len;
		try {
			while(true) {
				len=mydin.read(buffer);
				if(len<=0)
					break;
				if(useros==null)
					break;
				sendData(buffer, 0, len);
			}
			close(1);
		} catch (IOException e) {
			close(2);
		} 
	}
}
