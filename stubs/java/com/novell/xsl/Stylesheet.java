// Stand-in for the XSLT processor's stylesheet: compiles and runs it with Xalan-J (interpretive),
// after mapping the engine's Java-extension namespaces and xsl:message onto Xalan's extensions.
package com.novell.xsl;

import com.novell.xml.util.NamespaceName;
import com.novell.xsl.result.DOMResultHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Stylesheet {
	static final String XSLT = "http://www.w3.org/1999/XSL/Transform";
	/** Class-format namespace prefix of the engine's Java extensions: NXSL + "/" + class name. */
	static final String NXSL = "urn:xslt-java";
	/** Classes whose methods take a ResultTreeFragment; their calls go through ExtensionBridge. */
	static final String[] RTF_CLASSES = {
		"com.novell.nds.dirxml.driver.XdsQueryProcessor", "com.novell.nds.dirxml.driver.XdsCommandProcessor" };
	static final String BRIDGE = "xalan://" + ExtensionBridge.class.getName(), MSG = "nxslmsg";

	public static final NamespaceName NAMESPACE = new NamespaceName(XSLT);

	private final ClassLoader loader;
	private final TransformerFactory factory = new org.apache.xalan.processor.TransformerFactoryImpl();
	private final Map<String, Object> params = new HashMap<>();
	private Templates templates;
	private String baseURI;
	private MessageHandler messageHandler;
	private ErrorHandler errorHandler;
	private DOMResultHandler resultHandler;

	public Stylesheet(ClassLoader extensionLoader) throws Exception {
		loader = extensionLoader;
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false);
		factory.setURIResolver((href, base) -> resolve(href, base, true));
	}

	public void setMessageHandler(MessageHandler h) {
		messageHandler = h;
	}

	public void setErrorHandler(ErrorHandler h) {
		errorHandler = h;
	}

	public void setBaseURI(String uri) {
		baseURI = uri;
	}

	public void setResultHandler(DOMResultHandler h) {
		resultHandler = h;
	}

	public void setParameter(String name, Object value) {
		params.put(name, value);
	}

	public void clearParameters() {
		params.clear();
	}

	public void load(Document stylesheetDoc) throws Exception {
		Thread th = Thread.currentThread();
		ClassLoader old = th.getContextClassLoader();
		try {
			th.setContextClassLoader(loader);
			factory.setErrorListener(new Listener());
			templates = factory.newTemplates(new DOMSource(prepare(stylesheetDoc), baseURI));
		} catch (TransformerException e) {
			throw new XSLException(text(e), e);
		} finally {
			th.setContextClassLoader(old);
		}
	}

	public void process(Document input, Object unused) throws XSLException {
		Thread th = Thread.currentThread();
		ClassLoader old = th.getContextClassLoader();
		Listener l = new Listener();
		try {
			th.setContextClassLoader(loader);
			Transformer t = templates.newTransformer();
			t.setErrorListener(l);
			t.setURIResolver((href, base) -> resolve(href, base, false));
			for (Map.Entry<String, Object> p : params.entrySet()) {
				t.setParameter(p.getKey(), p.getValue());
			}
			t.transform(new DOMSource(input), new DOMResult(resultHandler.getNode()));
		} catch (TransformerException e) {
			for (Throwable c = e; c != null; c = c.getCause()) {
				if (c instanceof XSLException) {
					throw (XSLException) c;
				}
			}
			String msg = text(e);
			if (!l.reported) {
				errorHandler.error(msg);
			}
			throw new XSLException(msg, e);
		} finally {
			th.setContextClassLoader(old);
		}
	}

	/** The innermost cause's message; a TransformerException's own message with its location. */
	static String text(Throwable e) {
		while (e.getCause() != null && e.getCause() != e) {
			e = e.getCause();
		}
		if (e instanceof TransformerException) {
			return ((TransformerException) e).getMessageAndLocation();
		}
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/** xsl:include / xsl:import (sheet) and document() targets, through java.net.URL and its handlers. */
	private Source resolve(String href, String base, boolean sheet) throws TransformerException {
		try {
			URL u = base == null || base.isEmpty() ? new URL(href) : new URL(new URL(base), href);
			String id = u.toExternalForm();
			if (!sheet) {
				return new StreamSource(u.openStream(), id);
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
			f.setNamespaceAware(true);
			// The sheet is read from the full URL (a '#attribute' names the attribute), but Xalan
			// takes a '#' in a sheet's system id for an embedded stylesheet's id.
			try (InputStream in = u.openStream()) {
				return new DOMSource(prepare(f.newDocumentBuilder().parse(in, id)), id.split("#")[0]);
			}
		} catch (Exception e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * A namespace-aware copy of a stylesheet (DOM Level 1 names resolved through xmlns attributes)
	 * in which NXSL extension namespaces become Xalan's and xsl:message becomes a bridge element.
	 */
	private Document prepare(Document src) throws Exception {
		Document dst = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
		Map<String, String> ns = new HashMap<>();
		ns.put("xml", XMLConstants.XML_NS_URI);
		boolean[] messages = new boolean[1];
		dst.appendChild(copy(src.getDocumentElement(), dst, ns, messages));
		if (messages[0]) {
			Element r = dst.getDocumentElement();
			r.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + MSG, BRIDGE);
			if (XSLT.equals(r.getNamespaceURI())) {
				r.setAttribute("extension-element-prefixes", (r.getAttribute("extension-element-prefixes") + " " + MSG).trim());
			} else {
				r.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + MSG + "x", XSLT);
				r.setAttributeNS(XSLT, MSG + "x:extension-element-prefixes", MSG);
			}
		}
		return dst;
	}

	private static Node copy(Node n, Document dst, Map<String, String> ns, boolean[] messages) {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
			NamedNodeMap as = n.getAttributes();
			Map<String, String> outer = ns;
			for (int i = 0; i < as.getLength(); i++) {
				String q = as.item(i).getNodeName();
				if (q.equals("xmlns") || q.startsWith("xmlns:")) {
					ns = ns == outer ? new HashMap<>(outer) : ns;
					ns.put(q.length() == 5 ? "" : q.substring(6), as.item(i).getNodeValue());
				}
			}
			String uri = uriOf(n, ns, true), name = n.getNodeName();
			if (XSLT.equals(uri) && name.substring(name.indexOf(':') + 1).equals("message")) {
				uri = BRIDGE;
				name = MSG + ":message";
				messages[0] = true;
			}
			Element e = dst.createElementNS(uri, name);
			for (int i = 0; i < as.getLength(); i++) {
				Node a = as.item(i);
				String q = a.getNodeName();
				if (q.equals("xmlns") || q.startsWith("xmlns:")) {
					e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, q, mapURI(a.getNodeValue()));
				} else {
					e.setAttributeNS(uriOf(a, ns, false), q, a.getNodeValue());
				}
			}
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				Node d = copy(c, dst, ns, messages);
				if (d != null) {
					e.appendChild(d);
				}
			}
			return e;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			return dst.createTextNode(n.getNodeValue());
		case Node.ENTITY_REFERENCE_NODE:
			return dst.createTextNode(n.getTextContent());
		default:
			return null;
		}
	}

	private static String uriOf(Node n, Map<String, String> ns, boolean element) {
		String q = n.getNodeName();
		int c = q.indexOf(':');
		String uri = n.getLocalName() != null ? n.getNamespaceURI()
			: c >= 0 ? ns.get(q.substring(0, c)) : element ? ns.get("") : null;
		return uri == null || uri.isEmpty() ? null : mapURI(uri);
	}

	/** NXSL -> Xalan's Java format; NXSL/class -> xalan://class, or the bridge for RTF_CLASSES. */
	static String mapURI(String uri) {
		if (uri.equals(NXSL)) {
			return "http://xml.apache.org/xalan/java";
		}
		if (!uri.startsWith(NXSL + "/")) {
			return uri;
		}
		String cls = uri.substring(NXSL.length() + 1);
		for (String r : RTF_CLASSES) {
			if (r.equals(cls)) {
				return BRIDGE;
			}
		}
		return "xalan://" + cls;
	}

	/** Sends errors and warnings to the ErrorHandler and, from ExtensionBridge, messages to the MessageHandler. */
	class Listener implements ErrorListener {
		boolean reported;
		final Set<String> sent = new HashSet<>();

		void message(Node msg) {
			if (messageHandler != null) {
				messageHandler.message(msg);
			}
		}

		public void warning(TransformerException e) throws TransformerException {
			try {
				errorHandler.warning(text(e));
			} catch (XSLException x) {
				throw new TransformerException(x);
			}
		}

		/** Each message once: Xalan reports an error again as it unwinds. */
		public void error(TransformerException e) throws TransformerException {
			reported = true;
			try {
				if (sent.add(text(e))) {
					errorHandler.error(text(e));
				}
			} catch (XSLException x) {
				throw new TransformerException(x);
			}
		}

		/** Delivered, then rethrown: the run (or compile) stops here. */
		public void fatalError(TransformerException e) throws TransformerException {
			error(e);
			throw e;
		}
	}
}
