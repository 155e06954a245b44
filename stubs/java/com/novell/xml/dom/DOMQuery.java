// Stand-in for the XML library's XPath query helper, handed on to the JDK's javax.xml.xpath.
package com.novell.xml.dom;

import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DOMQuery {
	/** Evaluates an XPath 1.0 node-set expression with context as the context node. */
	public static NodeSet query(Element context, String xpath) throws XPathEvaluationException {
		try {
			return new NodeSet((NodeList) XPathFactory.newDefaultInstance().newXPath()
				.evaluate(xpath, context, XPathConstants.NODESET));
		}
		catch (XPathExpressionException e) {
			throw new XPathEvaluationException(xpath + ": " + e.getMessage(), e);
		}
	}
}
