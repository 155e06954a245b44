// Stand-in for the XML library's parser factory.
package com.novell.xml.parser;

public class XMLParserFactory {
	/** A new parser, not shared with anyone. */
	public static XMLParser newParser() {
		return new XMLParser();
	}
}
