/*
 * Computes the destination DN for an add event by running the placement rules in an XML rule
 * document. The constructor reads the source and destination delimiter sets from the
 * placement-rules element and notes whether the running driver is the NDS shim. When events come
 * from NDS and the destination set starts with '1', it also takes a directory context from the
 * registry. applyRules reads the class and src-dn from the first add element and may resolve
 * src-dn through that context. It then tries each placement-rule in order through applyRule and
 * calcPlacement, writes the first non-null result as dest-dn, and hands the document to the
 * processor set with setNextRule, if any.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.engine.event.DSEUtil;
import com.novell.xml.dom.DOMUtil;

import novell.jclient.JCContext;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCException;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XdsPlacementRuleProcessor.java
 *
 * This class applies placement rules to the DirXML Data Interchange Format
 * expressed in an XML document.
 *
 */
public class XdsPlacementRuleProcessor implements XdsRuleProcessor {

	private Document rules;

	/**
	 * Built once in the constructor from the direct placement-rule children of the document root,
	 * and tried in this order by applyRules.
	 */
	private Element[] ruleNodes;

	/**
	 * Together with isNDSDriver, makes applyRule strip the tree name from the source DN; with a
	 * destination set starting with '1' it also enables the context lookup.
	 */
	private boolean fromNDS;

	private boolean isNDSDriver = false;

	/**
	 * Stays null unless the constructor took it from the registry; only then does applyRules
	 * rewrite src-dn through the directory.
	 */
	private JCContext context;

	/**
	 * Null ends the chain after this processor.
	 */
	private XdsRuleProcessor nextRule;

	/**
	 * Parses src-dn and every match-path prefix.
	 */
	char[] srcDelims;

	/**
	 * Formats every piece that calcPlacement copies into the destination DN.
	 */
	char[] destDelims;

	public XdsPlacementRuleProcessor(Document rules, boolean fromNDS)
			throws VRDException {
		this.rules = rules;
		this.fromNDS = fromNDS;

		// Only the first placement-rules element supplies the format attributes, and the whole
		// rule document is rejected without it.
		Element elem = XdsUtil.getFirstElementByTagName(this.rules,
				XdsTags.TAG_PLACEMENT_RULES);

		if (elem == null) {
			throw new VRDException("Invalid placement rule: missing <"
					+ XdsTags.TAG_PLACEMENT_RULES + ">");
		}

		/* Set the delimiter info...*/
		srcDelims = getDNDelims(elem, XdsTags.ATTR_SRC_DN_FORMAT,
				XdsTags.ATTR_SRC_DN_DELIMS);
		destDelims = getDNDelims(elem, XdsTags.ATTR_DEST_DN_FORMAT,
				XdsTags.ATTR_DEST_DN_DELIMS);

		/* For an NDS driver the tree name is stripped from the source DN */
		/* before the rules are applied. When coming from NDS with a */
		/* qualified destination format, a context is kept to resolve the */
		/* qualified source DN. */
		ConfigAbstraction abstraction = (ConfigAbstraction) ThreadGroupVars
				.get("registry");

		// Without a registry entry, isNDSDriver stays false and context stays null, so no
		// tree-name handling is driven by the driver and src-dn is used as given.
		if (abstraction != null) {
			try {
				String driverName = abstraction.getJavaDriverName();
				if (driverName != null) {
					isNDSDriver = driverName
							.equals("com.novell.nds.dirxml.driver.nds.DriverShimImpl");
				}

				// In getDNDelims, qualified-slash, qualified-dot and ldap produce sets starting
				// with '1', as can a custom dest-dn-delims string.
				if (fromNDS && (destDelims[0] == '1')) {
					context = abstraction.getContext();
					// Uses the same delimiter string that getQualifiedDNTheSlowWay builds its DN
					// with.
					context.setBaseDN(null, "10.\\+=*'");
				}
			} catch (JCException e) {
				throw new VRDException(e);
			}
		}

		// Rules come from the root's direct children, while the whitespace stripping below covers
		// only placement elements under elem.
		ruleNodes = XdsUtil.getChildElementsByTagName(this.rules
				.getDocumentElement(), XdsTags.TAG_PLACEMENT_RULE);

		/* Remove ignorable whitespace*/
		NodeList list = elem.getElementsByTagName(XdsTags.TAG_PLACEMENT);

		// The loop ends at the first null item, past the last node; stripping matters because
		// calcPlacement appends every Text child verbatim.
		for (int i = 0; list.item(i) != null; i++) {
			DOMUtil.stripWhitespace(list.item(i));
		}
	}

	/**
	 * Returns the built DN, or null when the rule does not apply. match-attr and match-path reject
	 * at once during the scan, but match-class is only recorded and checked afterwards. So a rule
	 * listing match-class User and Group accepts className "group", and a rule with no match-class
	 * accepts any class. If a rule has several placement elements, the last one is used.
	 */
	String applyRule(Element ruleNode, String className, XdsDN srcDN,
			Element addEl) throws VRDException {
		NodeList childList = ruleNode.getChildNodes();
		int len = childList.getLength();
		Node srcNode = null;
		XdsDN prefixRule = null;

		boolean matchClass = false;
		boolean foundMatchClass = false;

		for (int i = 0; i < len; i++) {
			Node node = childList.item(i);

			if (!(node instanceof Element)) {
				continue;
			}

			Element childElem = (Element) node;
			String name = node.getNodeName();

			if (name.equals(XdsTags.TAG_MATCH_CLASS)) {
				matchClass = true;

				String ruleClassName = childElem
						.getAttribute(XdsTags.ATTR_CLASS_NAME);

				if (className.equalsIgnoreCase(ruleClassName)) {
					foundMatchClass = true;
				}

				continue;
			}

			if (name.equals(XdsTags.TAG_MATCH_ATTR)) {
				Element[] values = XdsUtil.getChildElementsByTagName(childElem,
						XdsTags.TAG_VALUE);

				// Every listed value must be found in the add element, and one miss rejects the
				// rule; a match-attr with no value children passes.
				for (int j = 0; j < values.length; j++) {
					if (XdsUtil.getFirstMatchingValue(addEl, values[j]) == null) {
						if (Trace.traceLevel > 2) {
							String traceString = "\tRule rejected: didn't match attribute value for "
									+ childElem
											.getAttribute(XdsTags.ATTR_ATTR_NAME);
							if (Trace.traceLevel >= 1) {
								System.out.println("TRACE:  " + traceString);
							}
						}

						return null;
					}
				}

				if (Trace.traceLevel > 2) {
					String traceString = "\tMatched attribute value for "
							+ childElem
									.getAttribute(XdsTags.ATTR_ATTR_NAME);
					if (Trace.traceLevel >= 1) {
						System.out.println("TRACE:  " + traceString);
					}
				}

				continue;
			}

			if (name.equals(XdsTags.TAG_MATCH_PATH)) {
				String srcPrefix = "";

				// A missing prefix attribute gives an empty string; the prefix is lowercased
				// before parsing.
				srcPrefix = childElem.getAttribute(XdsTags.ATTR_PREFIX)
						.toLowerCase();
				prefixRule = new XdsDN(srcPrefix, srcDelims);

				// The tree name is removed from a new XdsDN built from srcDN, not from the object
				// applyRules passes to every rule, and only when the prefix carries no tree name
				// of its own.
				if ((isNDSDriver || fromNDS) && !prefixRule.hasTreeName()) {
					srcDN = new XdsDN(srcDN);
					srcDN.removeTreeName();
				}

				if (!srcDN.hasAncestor(prefixRule)) {
					if (Trace.traceLevel > 2) {
						String traceString = "\tRule rejected: didn't match path prefix "
								+ srcPrefix;
						if (Trace.traceLevel >= 1) {
							System.out.println("TRACE:  " + traceString);
						}
					}

					return null;
				}

				if (Trace.traceLevel > 2) {
					String traceString = "\tMatched path prefix " + srcPrefix;
					if (Trace.traceLevel >= 1) {
						System.out.println("TRACE:  " + traceString);
					}
				}

				continue;
			}

			// Kept but not evaluated until every condition in the rule has passed.
			if (name.equals(XdsTags.TAG_PLACEMENT)) {
				srcNode = node;
				continue;
			}
		}

		if (matchClass && !foundMatchClass) {
			if (Trace.traceLevel > 2) {
				String traceString = "\tRule rejected: didn't match class "
						+ className;

				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  " + traceString);
				}
			}

			return null;
		}

		if (srcNode == null) {
			if (Trace.traceLevel > 2) {
				String traceString = "\tRule rejected: missing <"
						+ XdsTags.TAG_PLACEMENT + "> " + className;

				if (Trace.traceLevel >= 1) {
					System.out.println("TRACE:  " + traceString);
				}
			}

			return null;
		}

		if (Trace.traceLevel > 2) {
			String traceString = "\tRule selected";
			if (Trace.traceLevel >= 1) {
				System.out.println("TRACE:  " + traceString);
			}
		}

		// Without match-path the tree name was not yet stripped, so it is stripped here so that
		// calcPlacement sees the same form either way.
		if ((isNDSDriver || fromNDS) && (prefixRule == null)) {
			srcDN = new XdsDN(srcDN);
			srcDN.removeTreeName();
		}

		return calcPlacement(srcNode, addEl, srcDN, prefixRule);
	}

	/**
	 * Any exception other than VRDException, including a JCException from the lookup, is wrapped
	 * in a VRDException; in that case the next processor is not called.
	 */
	public Document applyRules(Document queryDoc, XdsQueryProcessor queryProc,
			XdsQueryProcessor altQueryProc, XdsCommandProcessor cmdProc,
			XdsCommandProcessor altCmdProc) throws VRDException {
		try {
			Element addEl = XdsUtil.getFirstElementByTagName(queryDoc
					.getDocumentElement(), XdsTags.TAG_ADD);
			String className = addEl.getAttribute(XdsTags.ATTR_CLASS_NAME);
			String srcDNString = addEl.getAttribute(XdsTags.ATTR_SRC_DN);

			// Replaces src-dn with the standardized DN of the entry it names; if no entry has that
			// name, the fallback rebuilds it from the parent name and the src-entry-id attribute.
			if (context != null) {	
				try {
					context.nameToID(1, srcDNString);
					JCEntryInfo eInfo = JClient.getEntryInfo(context, 8192);
					srcDNString = context.standardizeDN(eInfo.getEntryDN()
							.toString(), null);
				} catch (JCException e) {
					// -601: no such entry
					if (e.getErrorCode() != -601) {
						throw e;
					} else {
						srcDNString = getQualifiedDNTheSlowWay(srcDNString,
								addEl.getAttribute("src-entry-id"));
					}
				}
			}

			XdsDN srcDN = new XdsDN(srcDNString, srcDelims);
			String destDNString = null;

			// The first rule that returns a DN wins; if none does, dest-dn is left unset and the
			// document still goes to the next processor.
			for (int i = 0; i < ruleNodes.length; i++) {
				if (Trace.traceLevel > 2) {
					String traceString = "Trying placement rule "
							+ String.valueOf(i + 1);
					if (Trace.traceLevel >= 1) {
						System.out.println("TRACE:  " + traceString);
					}
				}

				destDNString = applyRule(ruleNodes[i], className, srcDN, addEl);

				if (destDNString == null) {
					continue;
				}

				if (Trace.traceLevel > 2) {
					String traceString = "\tPlacing object at: "
							+ destDNString;
					if (Trace.traceLevel >= 1) {
						System.out.println("TRACE:  " + traceString);
					}
				}

				addEl.setAttribute(XdsTags.ATTR_DEST_DN, destDNString);

				break;
			}
		} catch (VRDException ve) {
			throw ve;
		} catch (Exception e) {
			throw new VRDException(e);
		}
		if (nextRule != null)
			queryDoc = nextRule.applyRules(queryDoc, queryProc, altQueryProc, cmdProc, altCmdProc);
		return queryDoc;
	}

	/**
	 * Concatenates the placement's children in order: text as written, copy-name, copy-path and
	 * copy-path-suffix as pieces of srcDN in the destination delimiters, and copy-attr as the
	 * quoted first value of the named add-attr. A null return means the rule cannot place this
	 * event, and applyRules moves on to the next rule. An unknown element, or a copy-attr without
	 * attr-name, throws instead.
	 */
	String calcPlacement(Node srcNode, Element addEl, XdsDN srcDN, XdsDN prefix)
			throws VRDException {
		StringBuffer destDN = new StringBuffer();

		NodeList childList = srcNode.getChildNodes();
		int len = childList.getLength();

		for (int i = 0; i < len; i++) {
			Node node = childList.item(i);

			if (node instanceof Text) {
				destDN.append(((Text) node).getData());
				continue;
			}

			if (!(node instanceof Element)) {
				continue;
			}

			String nodeName = node.getNodeName();

			if (nodeName.equals(XdsTags.TAG_COPY_NAME)) {
				if (srcDN.getComponentCount() == 0) {
					return null;
				}

				destDN.append(srcDN.getName(destDelims));
				continue;
			}

			if (nodeName.equals(XdsTags.TAG_COPY_PATH)) {
				if (srcDN.getComponentCount() == 0) {
					return null;
				}

				destDN.append(srcDN.getDN(destDelims));
				continue;
			}

			if (nodeName.equals(XdsTags.TAG_COPY_PATH_SUFFIX)) {
				if (srcDN.getComponentCount() == 0) {
					return null;
				}

				// The suffix is what lies below the matched prefix: a 5-component srcDN under a
				// 2-component prefix asks getRDN for 3 components. Without match-path, the whole
				// count is used.
				if (prefix != null) {
					destDN.append(srcDN.getRDN(destDelims, srcDN
							.getComponentCount()
							- prefix.getComponentCount()));
				} else {
					destDN.append(srcDN.getRDN(destDelims, srcDN
							.getComponentCount()));
				}

				continue;
			}

			if (!nodeName.equals(XdsTags.TAG_COPY_ATTR)) {
				if (Trace.traceLevel > 0) {
					if (Trace.traceLevel >= 1)
						System.out
								.println("TRACE:  "
										+ "Invalid placement rule");
				}
				throw new VRDException("Invalid placement rule");
			}

			Element copyAttrEl = (Element) node;
			String attrName = copyAttrEl.getAttribute(XdsTags.ATTR_ATTR_NAME);

			if (attrName.length() == 0) {
				if (Trace.traceLevel > 0) {
					if (Trace.traceLevel >= 1)
						System.out
								.println("TRACE:  "
										+ "Invalid placement rule");
				}
				throw new VRDException("Invalid placement rule");
			}

			// The add-attr is found by attr-name ignoring case, and only its first value is used.
			Element addAttrEl = XdsUtil
					.getFirstChildElementByTagNameWithAttrValueIgnoreCase(
							addEl, XdsTags.TAG_ADD_ATTR,
							XdsTags.ATTR_ATTR_NAME, attrName);

			if (addAttrEl == null) {
				return null;
			}

			Element valueEl = XdsUtil.getFirstChildElementByTagName(addAttrEl,
					XdsTags.TAG_VALUE);

			if (valueEl == null) {
				return null;
			}

			String value = DSEUtil.validateString(valueEl);

			if (value.length() == 0) {
				return null;
			}

			// The value is quoted with the destination delimiter set before it is appended.
			destDN.append(XdsDN.quote(value, destDelims));
			continue;
		}

		// Trimming removes leading and trailing whitespace contributed by the text parts.
		return destDN.toString().trim();
	}

	/**
	 * A non-empty format attribute takes precedence, so src-dn-format="dot" yields the dot set
	 * whatever src-dn-delims says. An empty format falls back to the delims attribute after
	 * validation, and an empty delims attribute gives the same set as slash. Any other format
	 * value throws.
	 */
	private char[] getDNDelims(Element elem, String formatName, String delimName)
			throws VRDException {
		String format = elem.getAttribute(formatName);

		String delims = null;

		if (format.length() == 0) {
			delims = elem.getAttribute(delimName);

			if (delims.length() == 0) {
				delims = "00.\\+=*'";
			} else if (!XdsDN.validateDelims(delims.toCharArray())) {
				throw new VRDException("Invalid placement rule: invalid "
						+ delimName);
			}
		} else if (format.equals(XdsTags.VALUE_SLASH)) {
			delims = "00.\\+=*'";
		} else if (format.equals(XdsTags.VALUE_QSLASH)) {
			delims = "10.\\+=*'";
		} else if (format.equals(XdsTags.VALUE_DOT)) {
			delims = "00..+=*\\";
		} else if (format.equals(XdsTags.VALUE_QDOT)) {
			delims = "10..+=*\\";
		} else if (format.equals(XdsTags.VALUE_LDAP)) {
			delims = "10,,+=*\\\r<>#;\"";
		} else {
			throw new VRDException("Invalid placement rule: invalid "
					+ formatName);
		}

		return delims.toCharArray();
	}

	/**
	 * Fallback used when src-dn names no entry. It resolves the parent part of src-dn and writes
	 * its standardized DN, followed by the separator qdelims[3]. It then goes to the entry by its
	 * numeric id and copies the component types of that entry's last naming element, pair by pair,
	 * onto those of src-dn's last element. Finally it appends that element.
	 */
	String getQualifiedDNTheSlowWay(String srcDNString, String entryID)
			throws JCException, VRDException {
		// Work happens on a duplicate so the shared context keeps its position; the duplicate is
		// freed in every case.
		JCContext newContext = this.context.duplicate();
		try {
			char[] qdelims = "10.\\+=*'".toCharArray();
			StringBuffer newSrcDN = new StringBuffer(256);
			XdsDN dn1 = new XdsDN(srcDNString, srcDelims);

			// Index 0 is resolved as the parent.
			String[] parentAndRDN = dn1.split(qdelims);
			newContext.nameToID(1, parentAndRDN[0]);

			JCEntryInfo entryInfo = JClient.getEntryInfo(newContext, 8192);

			newSrcDN.append(newContext.standardizeDN(entryInfo.getEntryDN()
					.toString(), null));
			newSrcDN.append(qdelims[3]);

			// An empty or non-numeric src-entry-id fails here and is reported as "Invalid entry
			// id".
			Entry baseEntry = new Entry(null, Long.parseLong(entryID));
			baseEntry.goTo(newContext);

			entryInfo = JClient.getEntryInfo(newContext, 8192);
			XdsDN dn2 = new XdsDN(newContext.standardizeDN(entryInfo
					.getEntryDN().toString(), null), srcDelims);

			XdsDN.DNComponent p1 = dn1.getComponent(dn1.getComponentCount() - 1);
			XdsDN.DNComponent p2 = dn2.getComponent(dn2.getComponentCount() - 1);
			// Stops when either component chain runs out, so extra components on either side keep
			// their types.
			for (XdsDN.DNComponent c1 = p1; (c1 != null) && (p2 != null); c1 = c1.next, p2 = p2.next) {
				c1.type = p2.type;
			}

			XdsDN.appendComponent(newSrcDN, p1, qdelims, qdelims[0] == '1');

			return newSrcDN.toString();
		} catch (NumberFormatException nfe) {
			throw new VRDException("Invalid entry id");
		} catch (Exception e) {
			throw new VRDException(e);
		} finally {
			newContext.free();
		}
	}

	/**
	 * Replaces any earlier successor.
	 */
	public void setNextRule(XdsRuleProcessor rule) {
		nextRule = rule;
	}
}
