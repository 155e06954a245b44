/*
 * Declares one method that takes an XML command document to execute.
 */
package com.novell.nds.dirxml.engine;

import org.w3c.dom.Document;

public interface XdsCommandProcessor
{
    void execute (Document doc);
}
