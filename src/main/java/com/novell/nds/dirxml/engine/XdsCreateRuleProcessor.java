/*
 * Applies create rules to the first add element of a command document, trying each create-rule
 * under create-rules in order until one is selected. A rule is selected when its class-name is
 * empty or equals the add's class ignoring case and every value under its match-attr elements is
 * found in the add. The selected rule may set a template-dn and fill in missing required
 * attributes. Defaults marked write-back are gathered into one modify document and executed
 * through the command processor. The document then goes to the next processor in the chain.
 */
package com.novell.nds.dirxml.engine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XdsCreateRuleProcessor implements XdsRuleProcessor
{
    private Document rules;
    private XdsRuleProcessor nextRule;
    private Element createRules;
    private boolean fromNDS;
    
    public XdsCreateRuleProcessor (Document rules, boolean fromNDS)
	throws VRDException
    {
	this.rules = rules;
	this.fromNDS = fromNDS;
	// Found once here; its create-rule children are re-read on every applyRules call.
	createRules = XdsUtil.getFirstElementByTagName
	    (this.rules, "create-rules");
	if (createRules == null)
	    throw new VRDException ("Invalid create rule: missing <create-rules>");
    }
    
    /**
     * Returns false only on a class or match-attr mismatch; once selected it returns true even if
     * the add was removed, so the caller tries no further rules.
     */
    boolean applyRule
	(
	    Element createRule,
	    String className,
	    Element add,
	    XdsCommandProcessor commandProcessor
	)
    {
	String s = createRule.getAttribute ("class-name");
	if (s.length () != 0 && !s.equalsIgnoreCase (className)) {
	    if (Trace.traceLevel > 2) {
		String msg = "\tRule rejected: didn't match class "
		    + className;
		trace (msg);
	    }
	    return false;
	}

	Element ma [] = XdsUtil.getChildElementsByTagName
	    (createRule, "match-attr");
	for (int i = 0; i < ma.length; i++) {
	    // Every value of every match-attr must be found; the first miss rejects the whole rule.
	    Element v [] = XdsUtil.getChildElementsByTagName (ma [i], "value");
	    for (int j = 0; j < v.length; j++) {
		Element e = XdsUtil.getFirstMatchingValue (add, v [j]); 
		if (e == null) {
		    if (Trace.traceLevel > 2) {
			String msg = "\tRule rejected: didn't match "
			    + "attribute value for "
			    + ma [i].getAttribute ("attr-name");
			trace (msg);
		    }
		    return false;
		}
		else {
		    if (Trace.traceLevel > 2) {
			String msg = "\tMatched attribute value for "
			    + ma [i].getAttribute ("attr-name");
			trace (msg);
		    }
		}
	    }
	}

	if (Trace.traceLevel > 2)
	    trace ("\tRule selected");
	Element t = XdsUtil.getFirstChildElementByTagName (createRule, "template");
	if (t != null) {
	    add.setAttribute
		(
		    "template-dn",
		    t.getAttribute ("template-dn")
		);
	    if (Trace.traceLevel > 2) {
		String msg = "\tAdding template: "
		    + t.getAttribute ("template-dn");
		trace (msg);
	    }
	}
	// Both stay null until the first write-back default, so at most one modify document is built
	// per call.
	Document doc = null;
	Element modify = null;
	ra: {
	    Element ra [] =
	    XdsUtil.getChildElementsByTagName (createRule, "required-attr");
	    for (int i = 0; i < ra.length; i++) {
		Element e = ra [i];
		String attrName = e.getAttribute ("attr-name");
		// The required attribute counts as present if an add-attr with that attr-name exists,
		// compared ignoring case.
		Element a = XdsUtil.getFirstChildElementByTagNameWithAttrValueIgnoreCase 
		    (
			add,
			"add-attr",
			"attr-name",
			attrName
		    );
		if (a == null) {
		    // We have a missing attribute, see if there's a default
		    Element v [] = XdsUtil.getChildElementsByTagName
			(e, "value");
		    if (v.length == 0) {
			// There's no default to add.
			if (Trace.traceLevel > 2) {
			    String msg = "\tMissing require attribute "
				+ attrName;
			    trace (msg);
			}
			// With no default the add is detached from its parent, and any write-back modify built
			// so far is discarded, so nothing is executed.
			add.getParentNode ().removeChild (add);
			doc = null;
			modify = null;
			break ra;
		    }
		    else {
			if (Trace.traceLevel > 2) {
			    String msg = "\tAdding default value(s) for "
				+ attrName;
			    trace (msg);
			}
			a = add.getOwnerDocument ().createElement
			    ("add-attr");
			a.setAttribute ("attr-name", attrName);
			add.appendChild (a);
			for (int j = 0; j < v.length; j++)
			    XdsUtil.graftSubtree (a, v [j]);
			// Should we write this to the driver database?
			if (e.getAttribute ("write-back").equals ("true")) {
			    // Example: write-back defaults for A and B give one modify holding modify-attr A
			    // then modify-attr B, each with an add-value carrying the default values.
			    if (doc == null) {
				Node n = NdsDtd.createDoc ("input");
				doc = n.getOwnerDocument ();
				modify = doc.createElement ("modify");
				n.appendChild (modify);
				// The modify addresses the object the add came from: its src-dn and src-entry-id
				// become dest-dn and dest-entry-id.
				XdsUtil.copyAttribute
				    (add, "src-dn", modify, "dest-dn");
				XdsUtil.copyAttribute
				    (add, "src-entry-id", modify, "dest-entry-id");
				XdsUtil.copyAttribute (add, "class-name", modify);
				// Toward NDS, a non-empty association on the add is carried into the modify.
				if (!fromNDS) {
				    String assoc =
					XdsUtil.getAssociationValue
					(add);
				    if (assoc.length () != 0) {
					Element assocElem = NdsDtd.createAssociationElement
					    (doc, assoc, -1);
					modify.appendChild (assocElem);
				    }
				}
			    }
			    Element modifyAttr = doc.createElement ("modify-attr");
			    modify.appendChild (modifyAttr);
			    modifyAttr.setAttribute ("attr-name", attrName);
			    Element addValue = doc.createElement ("add-value");
			    modifyAttr.appendChild (addValue);
			    for (int j = 0; j < v.length; j++)
				XdsUtil.graftSubtree (addValue, v [j]);
			}
		    }
		}
	    }
	}
	// Runs only if a write-back default was added and a processor was passed; defaults are placed
	// in the add regardless.
	if (commandProcessor != null && doc != null)
	    commandProcessor.execute (doc);
	return true;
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
	// Without an add element no rule is tried and the document goes straight to the next
	// processor.
	Element add = XdsUtil.getFirstElementByTagName (doc, "add");
	if (add != null) {
	    String className = add.getAttribute ("class-name");
	    Element cr [] = XdsUtil.getChildElementsByTagName
		(createRules, "create-rule");
	    for (int i = 0; i < cr.length; i++) {
		if (Trace.traceLevel > 2) {
		    String msg = "Trying create rule "
			+ String.valueOf (1 + i);
		    trace (msg);
		}
		if (applyRule (cr [i], className, add, commandProcessor))
		    break;
	    }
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
