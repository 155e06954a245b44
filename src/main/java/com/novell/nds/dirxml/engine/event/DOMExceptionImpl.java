package com.novell.nds.dirxml.engine.event;

import org.w3c.dom.DOMException;

/**
 * DOMException with a message only (the code is always SYNTAX_ERR).
 */
public class DOMExceptionImpl extends DOMException
{
	public DOMExceptionImpl(String message)
	{
		super(SYNTAX_ERR, message);
	}
}
