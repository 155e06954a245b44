// Part of the stand-in for the XSLT processor: the Java methods Xalan-J calls for the mapped
// query/execute extension namespaces and for xsl:message (see Stylesheet.mapURI and prepare).
package com.novell.xsl;

import com.novell.xml.dom.DocumentFactory;
import com.novell.xsl.process.ResultTreeFragment;

import java.lang.reflect.InvocationTargetException;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.transformer.TransformerImpl;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class ExtensionBridge {
	/** prefix:query($processor, $rtf): processor.query(ResultTreeFragment). */
	public static Object query(Object self, Node rtf) throws Exception {
		return call(self, "query", rtf);
	}

	/** prefix:execute($processor, $rtf): processor.execute(ResultTreeFragment). */
	public static Object execute(Object self, Node rtf) throws Exception {
		return call(self, "execute", rtf);
	}

	private static Object call(Object self, String name, Node rtf) throws Exception {
		try {
			Object r = self.getClass().getMethod(name, ResultTreeFragment.class)
				.invoke(self, new ResultTreeFragment(fragment(rtf)));
			return r != null ? r : "";
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw (Error) e.getCause();
		}
	}

	/** The xsl:message element, renamed by Stylesheet.prepare. */
	public static void message(XSLProcessorContext ctx, ElemExtensionCall call) throws TransformerException {
		TransformerImpl t = ctx.getTransformer();
		int h = t.transformToRTF(call);
		((Stylesheet.Listener) t.getErrorListener()).message(fragment(t.getXPathContext().getDTM(h).getNode(h)));
		if ("yes".equals(call.getAttribute("terminate", ctx.getContextNode(), t))) {
			throw new TransformerException("Termination forced by an xsl:message instruction");
		}
	}

	/** A copy, in a new engine document, of a tree fragment's top-level nodes (or of one node). */
	static DocumentFragment fragment(Node n) {
		Document d = DocumentFactory.newDocument();
		DocumentFragment f = d.createDocumentFragment();
		if (n.getNodeType() != Node.DOCUMENT_NODE && n.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE) {
			f.appendChild(d.importNode(n, true));
		} else {
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				f.appendChild(d.importNode(c, true));
			}
		}
		return f;
	}
}
