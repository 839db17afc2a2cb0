/*
 * Stand-in for Derby's derbyrun.jar, which no package registry serves: only its "server" command,
 * handed on to the network server control of derbynet.jar. The build jars it as
 * target/jdbc/derby/derbyrun.jar with the Derby jars beside it on its manifest class path.
 */
import java.util.Arrays;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyRun
{
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0 || !args[0].equals("server"))
		{
			System.err.println("Usage: java -jar derbyrun.jar server <NetworkServerControl arguments>");
			System.exit(1);
		}
		NetworkServerControl.main(Arrays.copyOfRange(args, 1, args.length));
	}
}
