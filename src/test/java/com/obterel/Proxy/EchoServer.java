package com.obterel.Proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

// Test target: answers each line with its tag and port, so that a test sees which target answered
public class EchoServer implements Runnable {
	final ServerSocket ssocket;
	final String szTag;
	final AtomicInteger iOpen=new AtomicInteger();

	EchoServer(String szTag, String szIP, int iPort) throws IOException {
		this.szTag=szTag;
		ssocket=new ServerSocket(iPort, 50, InetAddress.getByName(szIP));
		Thread t=new Thread(this);
		// Daemon threads do not keep the JVM running after the tests.
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		try {
			while(true) {
				// accept throws once ssocket is closed, which ends this loop.
				Socket sock=ssocket.accept();
				// Counted at accept and uncounted in serve's finally, so iOpen is the number of
				// connections not yet ended.
				iOpen.incrementAndGet();
				Thread t=new Thread(() -> serve(sock));
				t.setDaemon(true);
				t.start();
			}
		} catch(IOException e) {
		}
	}

	void serve(Socket sock) {
		try(sock) {
			BufferedReader in=new BufferedReader(new InputStreamReader(sock.getInputStream()));
			OutputStream out=sock.getOutputStream();
			String szLine;
			while((szLine=in.readLine())!=null)
				out.write((szTag+"/"+sock.getLocalPort()+":"+szLine+"\n").getBytes());
		} catch(IOException e) {
		} finally {
			iOpen.decrementAndGet();
		}
	}

	// Run inside the test host's network namespace: java EchoServer TAG PORT...
	public static void main(String[] args) throws Exception {
		for(int i=1; i<args.length; i++)
			new EchoServer(args[0], "0.0.0.0", Integer.parseInt(args[i]));
		// Joining itself never returns; it keeps the process alive for the daemon servers.
		Thread.currentThread().join();
	}
}
