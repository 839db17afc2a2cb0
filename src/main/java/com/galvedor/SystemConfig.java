package com.galvedor;

public class SystemConfig
{
	/** File name extension of executables: ".exe" on Windows, "" elsewhere */
	public static final String EXE_EXT = System.getProperty("os.name").startsWith("Windows") ? ".exe" : "";

	/** If true, commands are logged as information rather than detail */
	public static boolean isDevelopmentMode;
}
