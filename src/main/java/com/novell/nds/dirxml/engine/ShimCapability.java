package com.novell.nds.dirxml.engine;

/**
	This class represents the capabilities of a database shim.
*/

public class ShimCapability
{
	/**
	 * Until the setters run, the shim is neither DOM- nor SAX-capable and has no exchange file.
	 * The fields are also reachable directly from within the package.
	 */
	boolean fDomCapable = false;
	boolean fSaxCapable = false;
	String strXmlExchangeFileName = null;

	/**
		Returns the name of the database shim's XmlExchange physical file name.
		The function returns <code>null</code> if the database does not have an XmlExchange.
	*/
	public String getXmlExchangeFileName()
	{	return (strXmlExchangeFileName);	}

	/**
		Returns <code>true</code> if the database shim is DOM-capable.
	*/
	public boolean isDomCapable()
	{	return (fDomCapable);	}

	/**
		Returns <code>true</code> if the database shim is SAX-capable.
	*/
	public boolean isSaxCapable()
	{	return (fSaxCapable);	}

	/**
		Sets the DOM capable flag in the current Capability instance.
		@param <code>bFlag</code>
			<code>true</code> indicating the Shim Adapter is DOM capable or
			<code>false</code> otherwise.
	*/
	public void setDomCapable( boolean bFlag )
	{	this.fDomCapable = bFlag;	}

	/**
		Sets the SAX capable flag in the current Capability instance.
		@param <code>bFlag</code>
			<code>true</code> indicating the Shim Adapter is SAX capable or
			<code>false</code> otherwise.
	*/
	public void setSaxCapable( boolean bFlag )
	{	this.fSaxCapable = bFlag;	}

	/**
		Sets the name of the XML Exchange physical file name in the current Capability instance.
		@param <code>strXmlExchangeFileName</code>
			The name of the XML Exchange file.
	*/
	public void setXmlExchangeFileName( String strXmlExchangeFileName )
	{	this.strXmlExchangeFileName = strXmlExchangeFileName;	}
}
