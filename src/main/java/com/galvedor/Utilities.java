package com.galvedor;

import java.io.File;
import java.io.IOException;

public class Utilities
{
	/** @return The canonical file, or the absolute file if the canonical one can't be had */
	public static File getCanonicalFile(File file)
	{
		try
		{
			return file.getCanonicalFile();
		}
		catch (IOException exc)
		{
			return file.getAbsoluteFile();
		}
	}

	/** @return English text for a duration, such as "495 milliseconds", "10 seconds" or "1 minute 5 seconds" */
	public static String formatEnglishDuration(long millis)
	{
		if (millis < 1000)
			return count(millis, "millisecond");
		long seconds = millis / 1000;
		String text = (seconds >= 3600 ? count(seconds / 3600, "hour") + ' ' : "")
						+ (seconds % 3600 >= 60 ? count(seconds / 60 % 60, "minute") + ' ' : "")
						+ (seconds % 60 > 0 ? count(seconds % 60, "second") : "");
		return text.trim();
	}

	private static String count(long n, String unit)
	{
		return n + " " + unit + (n == 1 ? "" : "s");
	}
}
