package com.galvedor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogStreamRedirector
{
	/**
	 * Logs each line of the standard output (information) and standard error (warning) of a process under the given
	 * name, on daemon threads, so that the process never blocks on a full pipe.
	 */
	public static void createStreamReadirectors(String name, Process process)
	{
		redirect(name, process.getInputStream(), 3);
		redirect(name, process.getErrorStream(), 2);
	}

	private static void redirect(String name, InputStream in, int level)
	{
		Thread thread = new Thread(()->
		{
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
			{
				for (String line; (line = reader.readLine()) != null;)
					ILog.log(level, name, line);
			}
			catch (IOException exc)
			{
			}
		}, name + "-output");
		thread.setDaemon(true);
		thread.start();
	}
}
