package com.novell.nds.dirxml.engine;

import org.w3c.dom.Document;

/**
 * Answers a query document with the result document; the query counterpart of XdsCommandProcessor.
 */
public interface XdsQueryProcessor
{
    Document query (Document query);
}
