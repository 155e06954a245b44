/*
 * Renames class names and attribute names in a command document from one naming side to the other,
 * using tables built once from a mapping-rules document. The constructor fills classMap from
 * class-name entries and attrMap from attr-name entries, choosing source and destination child
 * tags by direction. applyRules rewrites every attr-name attribute, rewrites class-name attributes
 * through fixClassNames, then passes the document to the next processor if one is set. Toward NDS,
 * class names are mapped before attributes; from NDS, after them. Either way, attribute lookups
 * see NDS-side class names.
 */
package com.novell.nds.dirxml.engine;

import com.novell.xsl.util.Util;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XdsAttributeMappingRuleProcessor implements XdsRuleProcessor
{
    /**
     * Next processor in the chain; while null, applyRules returns the rewritten document itself.
     */
    private XdsRuleProcessor nextRule;
    /**
     * Maps source class name to destination name; keys are CaseIgnoreStringKey, the same type used
     * for every lookup.
     */
    private Hashtable classMap = new Hashtable ();
    /**
     * Keys are class::attr from the entry's class-name attribute and source name; an entry with no
     * class-name attribute yields an empty class part, such as ::Surname, which serves every
     * class.
     */
    private Hashtable attrMap = new Hashtable ();
    private boolean fromNDS;
    
    public XdsAttributeMappingRuleProcessor (Document rules, boolean fromNDS)
	throws VRDException
    {
	this.fromNDS = fromNDS;
	// Only the presence of attr-name-map is checked; entries below are then collected by tag name
	// from the whole document.
	if (XdsUtil.getFirstElementByTagName (rules, "attr-name-map") == null)
	    throw new VRDException (
		"Invalid mapping rule: missing <attr-name-map>");
	
	String srcTag, destTag;
	if (fromNDS) {
	    srcTag = "nds-name";
	    destTag = "app-name";
	}
	else {
	    srcTag = "app-name";
	    destTag = "nds-name";
	}
	NodeList l = rules.getElementsByTagName ("class-name");
	for (int i = 0; i < l.getLength (); i++) {
	    Element e = (Element) l.item (i);
	    CaseIgnoreStringKey className;
	    className = new CaseIgnoreStringKey (getMapName (e, srcTag));
	    String mapName = getMapName (e, destTag);
	    // A repeated source name fails construction instead of overwriting the earlier entry.
	    if (classMap.containsKey (className))
		throw new VRDException ("Error in DirXML-MappingRule: "
					+ "duplicate values for class-name "
					+ className.toString ());
	    classMap.put (className, mapName);
	}

	l = rules.getElementsByTagName ("attr-name");
	for (int i = 0; i < l.getLength (); i++) {
	    Element e = (Element) l.item (i);
	    String className = e.getAttribute ("class-name");

	    String attrName = getMapName (e, srcTag);
	    String mapName = getMapName (e, destTag);
	    // Example: class-name="User" with source name "Surname" gives the key User::Surname.
	    String key = className + "::" + attrName;
	    CaseIgnoreStringKey hashKey = new CaseIgnoreStringKey (key);
	    if (attrMap.containsKey (hashKey))
		throw new VRDException("Error in DirXML-MappingRule: "
				       + "duplicate values for attr-name "
				       + hashKey.toString ());
	    attrMap.put (hashKey, mapName);
	}
    }

    public Document applyRules
	(
	    Document command,
	    XdsQueryProcessor localQueryProcessor,
	    XdsQueryProcessor remoteQueryProcessor,
	    XdsCommandProcessor localCommandProcessor,
	    XdsCommandProcessor remoteCommandProcessor
	)
	throws VRDException
    {
	try {
	    Element elem [] = XdsUtil.getElementsByTagNameWithAttr
		(command, "*", "attr-name");
	    if (!fromNDS)
		fixClassNames (command);
	    for (int i = 0; i < elem.length; i++) {
		String attrName, className;
		attrName = elem [i].getAttribute ("attr-name");
		Element e = XdsUtil.getFirstAncestorElementByTagNameWithAttr
		    (elem [i], "*", "class-name");
		// With no ancestor carrying class-name the class part is empty, so the first lookup
		// already uses the any-class key, for example ::Surname, and no fallback is tried.
		className = (e == null ? "" : e.getAttribute ("class-name"));
		// First see if this rule applies to the specific class
		String key = className + "::" + attrName;
		String mapName = (String) attrMap.get (
		    new CaseIgnoreStringKey (key));
		if (mapName != null) {
		    elem [i].setAttribute ("attr-name", mapName);
		    if (Trace.traceLevel > 2) {
			String msg = "Mapping attr-name='" + attrName + "' to '"
			    + mapName + "'";
			trace (msg);
		    }
		}
		else if (className.length () != 0) {
		    // The rule doesn't apply to a specific class, see if it
		    // applies to all classes.
		    key = "::" + attrName;
		    // The class-specific key missed, so User::Surname falls back to ::Surname.
		    mapName = (String) attrMap.get (
			new CaseIgnoreStringKey (key));
		    if (mapName != null) {
			elem [i].setAttribute ("attr-name", mapName);
			if (Trace.traceLevel > 2) {
			    String msg = "Mapping attr-name='" + attrName
				+ "' to '" + mapName + "'";
			    trace (msg);
			}
		    }
		}
		else {
		    // We found no applicable rule.
		    if (Trace.traceLevel > 2) {
			String msg = "No mapping for class-name='" + attrName
			    + "'";
			trace (msg);
		    }
		}
	    }
	    if (fromNDS)
		fixClassNames (command);
	}
	catch (Exception e) {
	    // Any failure is rethrown wrapped in a VRDException, and the next processor is not called.
	    throw new VRDException (e);
	}
	
	if (nextRule != null)
	    return nextRule.applyRules
		(
		    command,
		    localQueryProcessor,
		    remoteQueryProcessor,
		    localCommandProcessor,
		    remoteCommandProcessor
		);
	
	return command;
    }

    /**
     * Rewrites each class-name attribute anywhere in the document; names without an entry are left
     * unchanged.
     */
    void fixClassNames (Document doc)
    {
	Element elem [] = XdsUtil.getElementsByTagNameWithAttr
	    (doc, "*", "class-name");
	for (int i = 0; i < elem.length; i++) {
	    String className;
	    className = elem [i].getAttribute ("class-name");
	    String mapName = (String) classMap.get (
		new CaseIgnoreStringKey (className));
	    if (mapName != null) {
		elem [i].setAttribute ("class-name", mapName);
		if (Trace.traceLevel > 2) {
		    String msg = "Mapping class-name='" + className + "' to '"
			+ mapName + "'";
		    trace (msg);
		}
	    }
	    else {
		// We found no applicable rule.
		if (Trace.traceLevel > 2) {
		    String msg = "No mapping for class-name='" + className
			+ "'";
		    trace (msg);
		}
	    }
	}
    }

    /**
     * Returns the string value of the first child named tagName; a missing or empty child is a
     * rule error, so stored map names are never empty.
     */
    private static String getMapName (Element e, String tagName) throws VRDException
    {
	e = XdsUtil.getFirstChildElementByTagName (e, tagName);
	if (e == null)
	    throw new VRDException ("Error in DirXML-MappingRule: "
				    + "missing <" + tagName + ">");
	String s = Util.getXSLStringValue (e);
	if (s.length () == 0)
	    throw new VRDException ("Error in DirXML-MappingRule: "
				    + "<" + tagName + "> is empty");
	return (s);
    }

    public void setNextRule (XdsRuleProcessor rule)
    {
	nextRule = rule;
    }

    // Prints a trace line when tracing is enabled.
    private static void trace (String msg)
    {
	if (Trace.traceLevel >= 1)
	    System.out.println ("TRACE:  " + msg);
    }
}
