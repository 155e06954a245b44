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
		Node newroot = XdsUtil.cloneSubtree(document, result.getRoot());
		Node target = document;
		Node child = newroot.getFirstChild();
		// Wrap the fragment in <nds> and <input> elements unless the first element is already one of them
		while (child != null) {
			// Only the first element child decides the wrapping, and leading non-element nodes are
			// skipped. If there is no element, nothing is wrapped.
			if (child instanceof Element) {
				if (!child.getNodeName().equals("nds")) {
					Element element = document.createElement("nds");
					// When the first element is input, only nds is added around it.
					element.setAttribute("ndsversion", "8.6");
					element.setAttribute("dtdversion", "1.1");
					target.appendChild(element);
					target = element;
					if (!child.getNodeName().equals("input")) {
						child = document.createElement("input");
						target.appendChild(child);
						target = child;
					}
				}
				break;
			}
			child = child.getNextSibling();
		}
		// appendChild moves the node out of newroot, so getFirstChild advances. Every child, including
		// leading text, ends up in the innermost wrapper.
		while ((child = newroot.getFirstChild()) != null) {
			target.appendChild(child);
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
