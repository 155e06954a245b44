// Stand-in for the XML library's writer interface: what XmlDocument needs from a document writer.
package com.novell.xml.util;

import java.io.IOException;

public interface XmlWriter {
	void setIndent(boolean indent);

	void write() throws IOException;
}
