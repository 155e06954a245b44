package com.novell.nds.dirxml.driver;

import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xsl.process.ResultTreeFragment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Clones an XSLT result fragment into a new document and passes it to the engine's command
 * processor.
 */
public class XdsCommandProcessor
{
	private com.novell.nds.dirxml.engine.XdsCommandProcessor processor;
	private Trace trace;

	public XdsCommandProcessor(com.novell.nds.dirxml.engine.XdsCommandProcessor processor) {
		this.processor = processor;
		trace = new Trace("XSLT command");
	}

	public void execute(ResultTreeFragment result) {
		Document document = DocumentFactory.newDocument();
		// The fragment is cloned into the new document because nodes from another document cannot
		// be appended to it.
		Node nd1 = XdsUtil.cloneSubtree(document, result.getRoot());
		Node nd2 = document;
		Node childNd1 = nd1.getFirstChild();
		// Wrap the fragment in <nds> and <input> elements unless the first element is already one of them
		while (childNd1 != null) {
			// Only the first element child decides the wrapping, and leading non-element nodes are
			// skipped. If there is no element, nothing is wrapped.
			if (childNd1 instanceof Element) {
				if (!childNd1.getNodeName().equals("nds")) {
					Element element = document.createElement("nds");
					// When the first element is input, only nds is added around it.
					element.setAttribute("ndsversion", "8.6");
					element.setAttribute("dtdversion", "1.1");
					nd2.appendChild(element);
					nd2 = element;
					if (!childNd1.getNodeName().equals("input")) {
						childNd1 = document.createElement("input");
						nd2.appendChild(childNd1);
						nd2 = childNd1;
					}
				}
				break;
			}
			childNd1 = childNd1.getNextSibling();
		}
		// appendChild moves the node out of nd1, so getFirstChild advances. Every child, including
		// leading text, ends up in the innermost wrapper.
		while ((childNd1 = nd1.getFirstChild()) != null) {
			nd2.appendChild(childNd1);
		}
		execute(document);
	}

	public void execute(Document document) {
		trace.trace("execute");
		// The document itself is traced only at level 3 or higher.
		trace.trace(document, 3);
		processor.execute(document);
	}
}
