/*
 * Looks for an existing object matching an add command by querying the remote query processor,
 * trying each matching-rule in document order. A rule applies only if one of its match-class
 * elements, when any exist, names the add's class, and each match-attr name has values in the add.
 * Those values go into a query from buildQuery, optionally scoped by a match-path prefix. The
 * first rule whose query finds instances decides: from NDS, every instance's association is
 * prepended to the add; toward NDS, one unassociated match sets dest-dn and dest-entry-id,
 * otherwise a sentinel is written.
 */
package com.novell.nds.dirxml.engine;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdsMatchingRuleProcessor implements XdsRuleProcessor
{
    private XdsRuleProcessor nextRule;
    private Element ruleNodes [];
    private boolean fromNDS;
    /**
     * Written as dest-dn when the query returns more than one instance, with dest-entry-id -1.
     */
    static final String MULTIPLE_MATCHES = "\uFFFD";
    /**
     * Written as dest-dn when the single instance already has an association value or a disabled
     * association state, with dest-entry-id -1.
     */
    static final String MATCH_ALREADY_ASSOCIATED = "\uFFFC";

    public XdsMatchingRuleProcessor (Document rules, boolean fromNDS)
	throws VRDException
    {
	this.fromNDS = fromNDS;
	Element matchingRules = XdsUtil.getFirstElementByTagName (rules, "matching-rules");
	if (matchingRules == null)
	    throw new VRDException ("Invalid matching rule: missing <matching-rules>");
	ruleNodes = XdsUtil.getChildElementsByTagName (matchingRules, "matching-rule");
    }

    /**
     * Returns null if the rule does not apply or finds nothing; otherwise every association value
     * (from NDS) or a dest-dn and entry-id pair.
     */
    String [] applyRule
	(
	    Node rule,
	    String className,
	    Element add,
	    XdsQueryProcessor remoteQueryProcessor
	)
	throws VRDException
    {
	Element data [] = XdsUtil.getChildElements (rule);
	List attrName = new ArrayList ();
	List attrValues = new ArrayList ();
	String path = null;
	boolean hasClassMatch = false;
	boolean matchedClass = false;
	for (int j = 0; j < data.length; j++) {
	    Element e = data [j];
	    String name = e.getNodeName ();
	    if (name.equals ("match-class")) {
		hasClassMatch = true;
		String ruleClassName = e.getAttribute ("class-name");
		// With several match-class elements, matching any one of them is enough.
		if (className.equalsIgnoreCase (ruleClassName))
		    matchedClass = true;
	    }
	    else if (name.equals ("match-attr")) {
		String aName = e.getAttribute ("attr-name");
		// Values from all add-attr elements with this name are pooled, so two add-attr CN elements
		// with one value each give two values.
		Element v [] = XdsUtil.getChildElementsByTagNameWithAttrValueIgnoreCase (add, "add-attr", "attr-name", aName);
		if (v.length == 0)
		    return null;
		List q = new ArrayList ();
		for (int z = 0; z < v.length; z++) {
		    Element vv [] = XdsUtil.getChildElementsByTagName (v [z], "value");
		    for (int i = 0; i < vv.length; i++) {
			q.add (vv [i]);
		    }
		}
		if (q.isEmpty ())
		    return null;
		else {
		    attrName.add (aName);
		    attrValues.add (q);
		}
	    }
	    else if (name.equals ("match-path"))
		path = e.getAttribute ("prefix");
	}
	if (hasClassMatch && !matchedClass)
	    return null;
	// A rule with no match-attr never queries.
	if (attrName.size () == 0)
	    return null;
	
	Document doc = buildQuery (className, attrName, attrValues, path);
	Document response = remoteQueryProcessor.query (doc);
	Driver.checkShimError (response, false);
	NodeList nl = XdsUtil.getElementsByTagName (response.getDocumentElement (), "instance");
	int count = nl.getLength ();
	if (count == 0)
	    return null;

	// From NDS the array holds one association per instance; toward NDS it is always a dn and
	// entry-id pair.
	String result [] = new String [fromNDS ? count : 2];
	if (fromNDS) {
	    for (int i = 0; i < count; i++) {
		result [i] =
		    XdsUtil.getAssociationValue ((Element) nl.item (i));
	    }
	}
	else {
	    // Don't permit a match if there's multiple matches.
	    if (count > 1) {
		result [0] = MULTIPLE_MATCHES;
		result [1] = String.valueOf (-1);
	    }
	    // Don't allow a match if the matched object is already
	    // enrolled into an association.
	    else if (XdsUtil.getAssociationValue ((Element) nl.item (0)).length () > 0
		     || XdsUtil.getAssociationState ((Element) nl.item (0)).equals ("disabled"))
	    {
		result [0] = MATCH_ALREADY_ASSOCIATED;
		result [1] = String.valueOf (-1);
	    }
	    else {
		result [0] = ((Element) nl.item (0)).getAttribute ("src-dn");
		result [1] = ((Element) nl.item (0)).getAttribute ("src-entry-id");
	    }
	}
	return result;
    }

    public Document applyRules
	(
	    Document doc,
	    XdsQueryProcessor queryProcessor,
	    XdsQueryProcessor remoteQueryProcessor,
	    XdsCommandProcessor commandProcessor,
	    XdsCommandProcessor conditionProcessor
	)
	throws VRDException
    {
	Element addCommand = XdsUtil.getFirstElementByTagName (doc,
							       "add");
	String className = addCommand.getAttribute ("class-name");
	for (int i = 0; i < ruleNodes.length; i++) {
	    String s [] = applyRule (ruleNodes [i], className, addCommand, remoteQueryProcessor);
	    // Null means this rule did not apply, so the next one is tried; the first usable result
	    // ends the loop.
	    if (s == null || s.length <= 0)
		continue;
	    if (fromNDS) {
		// Walking backward while inserting at the front keeps query order: for a, b, b goes in
		// first and then a before it.
		for (int k = s.length - 1; k >= 0; k--) {
		    Element pair = addCommand.getOwnerDocument ().createElement ("association");
		    XdsUtil.setNodeText (pair, s [k]);
		    addCommand.insertBefore (pair, addCommand.getFirstChild ());
		}
	    }
	    else {
		addCommand.setAttribute ("dest-dn", s [0]);
		addCommand.setAttribute ("dest-entry-id", s [1]);
	    }
	    break;
	}
	if (nextRule != null) {
	    doc = nextRule.applyRules
		(
		    doc,
		    queryProcessor,
		    remoteQueryProcessor,
		    commandProcessor,
		    conditionProcessor
		);
	}
	return doc;
    }

    /**
     * Builds input/query with class-name and optional dest-dn, a search-class for the same class,
     * one search-attr per attribute holding its grafted value elements, and an empty read-attr.
     */
    Document buildQuery
	(
	    String className,
	    List attrName,
	    List attrValues,
	    String path
	)
    {
	Node input = NdsDtd.createDoc ("input");
	Document doc = input.getOwnerDocument ();
	Element query = doc.createElement ("query");
	query.setAttribute ("class-name", className);
	input.appendChild (query);
	if (path != null)
	    query.setAttribute ("dest-dn", path);
	Element searchClass = doc.createElement ("search-class");
	query.appendChild (searchClass);
	searchClass.setAttribute ("class-name", className);
	int attrCount = attrName.size ();
	for (int i = 0; i < attrCount; i++) {
	    Element searchAttr = doc.createElement ("search-attr");
	    query.appendChild (searchAttr);
	    searchAttr.setAttribute ("attr-name", (String) attrName.get (i));
	    List vv = (List) attrValues.get (i);
	    for (int j = 0, valueCount = vv.size (); j < valueCount; j++) {
		Node n = (Node) vv.get (j);
		XdsUtil.graftSubtree (searchAttr, n);
	    }
	}
	Element readAttr = doc.createElement ("read-attr");
	query.appendChild (readAttr);
	return doc;
    }

    public void setNextRule (XdsRuleProcessor rule)
    {
	nextRule = rule;
    }
}
