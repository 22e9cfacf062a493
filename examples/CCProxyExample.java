// Plays the caller that holds a CCProxy: it forwards the ports until Enter or the end of standard input, then closes them.
import com.obterel.Proxy.CCProxy;
import com.obterel.Proxy.CCProxyClass;

public class CCProxyExample {
	public static void main(String[] args) throws Exception {
		if(args.length!=8) {
			System.err.println("usage: java -cp target/classes examples/CCProxyExample.java DIP DPT AgentPT AddPT0 AddPT1 AddPT2 SubDIP SubDPT");
			System.exit(1);
		}
		CCProxy proxy=new CCProxyClass();
		// A negative result means one of the ports could not be listened, so nothing is forwarded.
		if(proxy.loadProxy(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]), args[6], Integer.parseInt(args[7]))<0) {
			System.err.println("loadProxy: a port could not be listened");
			System.exit(1);
		}
		// Any byte or the end of standard input ends the wait; the value read is not used.
		System.in.read();
		proxy.closeAgent();
	}
}
