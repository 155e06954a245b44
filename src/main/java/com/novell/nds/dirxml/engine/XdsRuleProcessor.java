/*
 * Contract for chained processors: each returns the query document and names, through setNextRule,
 * the processor to run after it.
 */
package com.novell.nds.dirxml.engine;

import org.w3c.dom.Document;

public interface XdsRuleProcessor {

	public Document applyRules(Document queryDoc, XdsQueryProcessor queryProc,
			XdsQueryProcessor altQueryProc, XdsCommandProcessor cmdProc,
			XdsCommandProcessor altCmdProc) throws VRDException;

	public void setNextRule(XdsRuleProcessor rule);
}
