package com.obterel.Proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// loadProxy, the switch, the add ports and closeAgent, each through CCProxyClass as its caller uses it. The add ports listen on every local address,
// so their target, SubDIP, is a test host in a network namespace (needs root and iproute2).
public class CCProxyClassTest {
	static final String NETNS="ccproxytest";
	static final String SUBHOST="10.231.0.2";
	static final long WAIT_MS=10000;
	static EchoServer dip;
	static EchoServer sub;
	static Process addHost;
	static int iDPT, iSubDPT, iAddPT0, iAddPT1, iAddPT2;
	CCProxyClass proxy=new CCProxyClass();

	@BeforeAll
	static void startTargets() throws Exception {
		// Port 0 lets the system choose a free port, read back below.
		dip=new EchoServer("DIP", "127.0.0.1", 0);
		sub=new EchoServer("SUB", "127.0.0.1", 0);
		iDPT=dip.ssocket.getLocalPort();
		iSubDPT=sub.ssocket.getLocalPort();
		// The probe sockets are closed again, so these ports are only likely to be free when used.
		int[] ports=freePorts(3);
		iAddPT0=ports[0];
		iAddPT1=ports[1];
		iAddPT2=ports[2];
		// Clears a namespace left by an earlier run, as "ip netns add" fails on an existing name.
		removeHost();
		assertEquals(0, run("sh", "-c", "ip netns add "+NETNS
			+" && ip link add ccpt0 type veth peer name ccpt1 netns "+NETNS
			+" && ip addr add 10.231.0.1/30 dev ccpt0 && ip link set ccpt0 up"
			+" && ip -n "+NETNS+" addr add "+SUBHOST+"/30 dev ccpt1 && ip -n "+NETNS+" link set ccpt1 up"));
		// The child JVM gets the test classes' own location as its classpath so it can run
		// EchoServer.
		String szClasses=Paths.get(EchoServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		addHost=new ProcessBuilder("ip", "netns", "exec", NETNS, System.getProperty("java.home")+"/bin/java", "-cp", szClasses,
			EchoServer.class.getName(), "ADD", ""+iAddPT0, ""+iAddPT1, ""+iAddPT2).inheritIO().start();
		// The child binds its ports in argument order, so an answer on the last one means all
		// three listen.
		awaitAnswer(SUBHOST, iAddPT2, "up", "ADD/"+iAddPT2+":up");
	}

	@AfterAll
	static void removeHost() throws Exception {
		if(addHost!=null)
			addHost.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		// "; true" gives the script a zero status even when no namespace exists.
		run("sh", "-c", "ip netns pids "+NETNS+" 2>/dev/null | xargs -r kill -9; ip netns del "+NETNS+" 2>/dev/null; true");
	}

	@AfterEach
	void closeAgent() {
		// Runs even when a test fails, so the next test can listen on the ports again.
		proxy.closeAgent();
	}

	@Test
	void agentPortForwardsEachConnectionToDip() throws Exception {
		int iAgentPT=freePorts(1)[0];
		// While this socket holds the port, loadProxy must return -1; it is closed before the
		// second call.
		try(ServerSocket busy=new ServerSocket(iAgentPT)) {
			assertEquals(-1, proxy.loadProxy("127.0.0.1", iDPT, iAgentPT, 0, 0, 0, "127.0.0.1", iSubDPT));
		}
		assertEquals(0, proxy.loadProxy("127.0.0.1", iDPT, iAgentPT, 0, 0, 0, "127.0.0.1", iSubDPT));
		try(Socket a=connect("127.0.0.1", iAgentPT); Socket b=connect("127.0.0.1", iAgentPT)) {
			assertEquals("DIP/"+iDPT+":one", talk(a, "one"));
			assertEquals("DIP/"+iDPT+":two", talk(b, "two"));
			assertEquals("DIP/"+iDPT+":one again", talk(a, "one again"));
		}
		// The port keeps only its open connections: those that ended leave as the next one comes
		long lEnd=System.currentTimeMillis()+WAIT_MS;
		while(dip.iOpen.get()>0 && System.currentTimeMillis()<lEnd)
			Thread.sleep(50);
		// usermap is reached through the private field proxysvr; fewer than three entries after
		// three connections shows that ended ones were dropped.
		Field server=CCProxyClass.class.getDeclaredField("proxysvr");
		server.setAccessible(true);
		try(Socket c=connect("127.0.0.1", iAgentPT)) {
			assertEquals("DIP/"+iDPT+":three", talk(c, "three"));
			assertTrue(((ProxyServer)server.get(proxy)).usermap.size()<3);
		}
		// A target that is down drops that connection only; the port serves those that come later
		proxy.closeAgent();
		int iDownPT=freePorts(1)[0];
		proxy.loadProxy("127.0.0.1", iDownPT, iAgentPT, 0, 0, 0, "127.0.0.1", iSubDPT);
		// Nothing listens on iDownPT, so the connection ends unanswered and talk returns "".
		assertEquals("", ask("127.0.0.1", iAgentPT, "down"));
		// loadProxy is not called again: the same proxy must reach the target once it listens.
		EchoServer up=new EchoServer("UP", "127.0.0.1", iDownPT);
		assertEquals("UP/"+iDownPT+":up", ask("127.0.0.1", iAgentPT, "up"));
		up.ssocket.close();
	}

	@Test
	void endRequestAnswersLoadingPageAndSwitchesAgentPortToSub() throws Exception {
		int iAgentPT=freePorts(1)[0];
		proxy.loadProxy("127.0.0.1", iDPT, iAgentPT, 0, 0, 0, "127.0.0.1", iSubDPT);
		assertEquals("DIP/"+iDPT+":GET /index.html HTTP/1.1", ask("127.0.0.1", iAgentPT, "GET /index.html HTTP/1.1"));
		// Ten rounds check that repeated end requests still get the page and leave the port on
		// SUB.
		for(int i=0; i<10; i++) {
			String szPage=endProxy(iAgentPT);
			assertTrue(szPage.startsWith("HTTP/1.1 200 OK\r\n") && szPage.contains("Loading ......"), szPage);
			awaitAnswer("127.0.0.1", iAgentPT, "after "+i, "SUB/"+iSubDPT+":after "+i);
		}
		// The targets' connections end with the callers' ones, those of the end requests too
		long lEnd=System.currentTimeMillis()+WAIT_MS;
		while((dip.iOpen.get()>0 || sub.iOpen.get()>0) && System.currentTimeMillis()<lEnd)
			Thread.sleep(50);
		assertEquals(0, dip.iOpen.get()+sub.iOpen.get());
	}

	@Test
	void addPortsForwardToSubDipOnTheSamePort() throws Exception {
		// EchoServer answers with its local port, so "ADD/"+iPort shows SubDIP was reached on the
		// same port.
		proxy.loadProxy("127.0.0.1", iDPT, freePorts(1)[0], iAddPT0, iAddPT1, iAddPT2, SUBHOST, iSubDPT);
		for(int iPort : new int[] {iAddPT0, iAddPT1, iAddPT2})
			assertEquals("ADD/"+iPort+":hi", ask("127.0.0.1", iPort, "hi"));
		String szPage=endProxy(iAddPT1);
		assertTrue(szPage.contains("Loading ......"), szPage);
		// After an end request the add port still goes to SubDIP, not to SubDPT.
		awaitAnswer("127.0.0.1", iAddPT1, "again", "ADD/"+iAddPT1+":again");
	}

	@Test
	void closeAgentClosesConnectionsAndStopsListening() throws Exception {
		int iAgentPT=freePorts(1)[0];
		proxy.loadProxy("127.0.0.1", iDPT, iAgentPT, iAddPT0, iAddPT1, iAddPT2, SUBHOST, iSubDPT);
		try(Socket agent=connect("127.0.0.1", iAgentPT); Socket add=connect("127.0.0.1", iAddPT0)) {
			assertEquals("DIP/"+iDPT+":x", talk(agent, "x"));
			assertEquals("ADD/"+iAddPT0+":y", talk(add, "y"));
			proxy.closeAgent();
			// -1 shows the proxy closed the accepted connection.
			assertEquals(-1, agent.getInputStream().read());
			assertEquals(-1, add.getInputStream().read());
		}
		// awaitAnswer retries until the port is closed and connects are refused.
		for(int iPort : new int[] {iAgentPT, iAddPT0, iAddPT1, iAddPT2})
			awaitAnswer("127.0.0.1", iPort, "z", "java.net.ConnectException: Connection refused");
	}

	static int[] freePorts(int n) throws IOException {
		ServerSocket[] sockets=new ServerSocket[n];
		int[] ports=new int[n];
		for(int i=0; i<n; i++) {
			sockets[i]=new ServerSocket(0);
			ports[i]=sockets[i].getLocalPort();
		}
		for(ServerSocket s : sockets)
			s.close();
		return ports;
	}

	static int run(String... cmd) throws Exception {
		Process p=new ProcessBuilder(cmd).inheritIO().start();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS), String.join(" ", cmd));
		return p.exitValue();
	}

	static Socket connect(String szHost, int iPort) throws IOException {
		Socket s=new Socket();
		// Three-second limits on connect and on each read make a hang fail the test.
		s.connect(new InetSocketAddress(szHost, iPort), 3000);
		s.setSoTimeout(3000);
		return s;
	}

	// Sends a line and returns the line answered
	static String talk(Socket s, String szLine) throws IOException {
		s.getOutputStream().write((szLine+"\n").getBytes());
		InputStream in=s.getInputStream();
		ByteArrayOutputStream line=new ByteArrayOutputStream();
		int c;
		// Stops at a newline or end of stream; a closed connection with no answer gives "".
		while((c=in.read())>=0 && c!='\n')
			line.write(c);
		return line.toString();
	}

	static String ask(String szHost, int iPort, String szLine) throws IOException {
		try(Socket s=connect(szHost, iPort)) {
			return talk(s, szLine);
		}
	}

	// Asks again, while the port is being listened anew or closed, until the expected answer comes
	static void awaitAnswer(String szHost, int iPort, String szLine, String szExpected) throws Exception {
		long lEnd=System.currentTimeMillis()+WAIT_MS;
		String szAnswer=null;
		while(!szExpected.equals(szAnswer) && System.currentTimeMillis()<lEnd) {
			try {
				szAnswer=ask(szHost, iPort, szLine);
			} catch(IOException e) {
				// The exception text becomes the answer so a refused connection can be matched.
				szAnswer=e.toString();
				Thread.sleep(50);
			}
		}
		assertEquals(szExpected, szAnswer);
	}

	// Sends the end request until it is answered: a port being listened anew drops what it accepted meanwhile
	static String endProxy(int iPort) throws Exception {
		long lEnd=System.currentTimeMillis()+WAIT_MS;
		String szPage="";
		while(szPage.isEmpty() && System.currentTimeMillis()<lEnd) {
			try(Socket s=connect("127.0.0.1", iPort)) {
				s.getOutputStream().write("GET /ccadmin/singlesignon.do?ENDCCPROXY=true HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
				// Reads until the proxy closes the connection; empty means it was dropped.
				szPage=new String(s.getInputStream().readAllBytes());
			} catch(IOException e) {
				Thread.sleep(50);
			}
		}
		return szPage;
	}
}
