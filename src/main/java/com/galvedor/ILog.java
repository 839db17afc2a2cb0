/*
 * Maps the numeric levels onto java.util.logging levels. Any level up to 1, including zero and
 * negatives, logs as SEVERE, and every level above 3, such as 4, logs as FINE.
 */
package com.galvedor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through java.util.logging, a logger per category. Levels: 1 error, 2 warning, 3 information, 5 detail.
 */
public interface ILog
{
	static void INFO(Class<?> category, String message)
	{
		log(3, category.getName(), message);
	}

	static void log(int level, String category, String message)
	{
		log(level, category, message, null);
	}

	static void log(int level, String category, String message, Throwable exc)
	{
		Level l = level <= 1 ? Level.SEVERE : level == 2 ? Level.WARNING : level == 3 ? Level.INFO : Level.FINE;
		Logger.getLogger(category).log(l, message, exc);
	}
}
