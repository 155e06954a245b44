package com.novell.nds.dirxml.engine.classloader;

/**
 * Global DriverClassLoader shared by our packages.
 */

public abstract class OurLoader
{
	/**
	 * Built once when the class initializes; jars added later are only found after refresh().
	 */
	private static DriverClassLoader loader = new DriverClassLoader();

	public static DriverClassLoader getLoader()
	{
		return loader;
	}
}
