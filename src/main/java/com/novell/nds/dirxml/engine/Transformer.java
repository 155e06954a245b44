/*
 * Shared base for the engine's channel transformers. It loads chains of rule processors from the
 * registry and runs XDS documents through input and output pipelines. It also rewrites reference
 * values between directory DNs and association strings. Around that, it converts between add,
 * instance and modify forms, and builds modify documents by reading an object's current state into
 * per-attribute value tables, applying the requested changes and subtracting values both sides
 * share. The directory context is taken from the registry through initTransformer during
 * construction and released by shutdown. The load methods fill the processor fields that the apply
 * and merge methods later consult, and a null processor is skipped.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.NamespaceName;
import com.novell.xsl.ErrorHandler;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;
import com.novell.xsl.util.Util;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import novell.jclient.JCClassDef;
import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * As an XSL ErrorHandler it counts and logs processor errors and warnings. As a DriverEventHandler
 * it is registered by createRuleProcessor for changes to every rule object it loads, and its own
 * handler ignores them.
 */
public abstract class Transformer implements ErrorHandler, DriverEventHandler
{
	// Attributes that can be read and set by subclasses
	protected Driver							driver;
	/**
	 * Filled by loadDriverRules; null when the registry holds no such transform, in which case the
	 * apply methods skip that stage.
	 */
	protected XdsRuleProcessor					inputStyleSheet;
	protected XdsRuleProcessor					outputStyleSheet;
	protected ConfigAbstraction					registry;
	protected Element							rootElement;
	/**
	 * Obtained from the registry in initTransformer and freed in shutdown; reads that must move to
	 * an entry work on a duplicate instead.
	 */
	protected JCContext							context;
	protected DriverFilter						filter;

	/**
	 * Class names loaded by reflection in createRuleProcessor when a rule document is not a
	 * stylesheet; each class must offer a public constructor taking (Document, boolean).
	 */
	protected static final String MAPPING_RULE_CLASS =
		"com.novell.nds.dirxml.engine.XdsAttributeMappingRuleProcessor";
	protected static final String EVENT_TRANSFORMATION_RULE_CLASS =
		"com.novell.nds.dirxml.engine.XdsEventTransformationRuleProcessor";
	protected static final String MATCHING_RULE_CLASS =
		"com.novell.nds.dirxml.engine.XdsMatchingRuleProcessor";
	protected static final String CREATE_RULE_CLASS =
		"com.novell.nds.dirxml.engine.XdsCreateRuleProcessor";
	protected static final String PLACEMENT_RULE_CLASS =
		"com.novell.nds.dirxml.engine.XdsPlacementRuleProcessor";
	protected static final String COMMAND_TRANSFORMATION_RULE_CLASS =
		"com.novell.nds.dirxml.engine.XdsCommandTransformationRuleProcessor";
	protected static final String INPUT_TRANSFORMATION_RULE_CLASS =
		"com.novell.nds.dirxml.engine.XdsInputTransformationRuleProcessor";
	protected static final String OUTPUT_TRANSFORMATION_RULE_CLASS =
		"com.novell.nds.dirxml.engine.XdsOutputTransformationRuleProcessor";

	/**
	 * Single-bit flags that callers OR together into loadFlag; the same value is also passed as
	 * the change type when the transformer registers for rule-object events.
	 */
	protected static final int LOAD_INPUT_TRANSFORM = 1;
	protected static final int LOAD_OUTPUT_TRANSFORM = 2;
	protected static final int LOAD_MAPPING_RULE = 4;
	protected static final int LOAD_EVENT_TRANSFORMATION_RULE = 8;
	protected static final int LOAD_MATCHING_RULE = 16;
	protected static final int LOAD_CREATE_RULE = 32;
	protected static final int LOAD_PLACEMENT_RULE = 64;
	protected static final int LOAD_COMMAND_TRANSFORMATION_RULE = 128;
	/**
	 * -1 has every bit set, so each (loadFlag & X) != 0 test in the load methods succeeds.
	 */
	protected static final int LOAD_ALL = -1;

	/**
	 * Attribute name that optimizeModify handles specially: adds replace earlier values and
	 * duplicate removal skips it.
	 */
	protected static final String PUBLIC_KEY = "Public Key";

	/**
	 * Channel rule chains set by loadChannelRules; each is the head of a linked processor chain,
	 * or null when no rule was found.
	 */
	XdsRuleProcessor				eventTransformationRule;
	XdsRuleProcessor				matchingRule;
	XdsRuleProcessor				createRule;
	XdsRuleProcessor				placementRule;
	XdsRuleProcessor				commandTransformationRule;

	/**
	 * Both come from the same mapping rule object, loaded once with bOutput false and once with
	 * true.
	 */
	protected XdsRuleProcessor		inputMapper;
	protected XdsRuleProcessor		outputMapper;
	private String					strTransformerType;
	/**
	 * Backslash followed by the tree name, built in the constructor; trustee values equal to it,
	 * ignoring case, are rewritten to the root pseudo-trustee.
	 */
	private String					rootDN;
	/**
	 * Incremented by error, fatalError and warning and cleared by resetCounts or resetErrorCount;
	 * issueReferenceWarning logs without touching iWarningCount.
	 */
	private int						iErrorCount;
	private int						iWarningCount;

	/**
	 * Each row is {element name, attribute name, attribute value} selecting elements whose text is
	 * a DN reference: value elements typed dn, and named components of structured values.
	 */
	protected static final String[][] refElementsTypes = {
		{"value", "type", "dn"},
		{"component", "name", "serverDn"},
		{"component", "name", "holdEntryDn"},
		{"component", "name", "trustee"},
		{"component", "name", "volume"},
		{"component", "name", "server"},
		{"component", "name", "dn"}};
	/**
	 * Pseudo-trustee names that have no directory entry; a trustee component whose text equals one
	 * of them exactly is left as is and no association lookup is tried.
	 */
	protected static final String[] specialTrustees = {
		"\\[Root]", "\\[Inheritance Mask]", "\\[Public]", "\\[Self]", "\\[Creator]"};


	Transformer(Driver driver, ConfigAbstraction registry,
		String strTransformerType) throws VRDException
	{
		this.driver = driver;
		this.registry = registry;
		this.strTransformerType = strTransformerType;
		// Runs before rootDN is assigned, so an overriding initTransformer sees rootDN still null;
		// context must be set here because the reference methods use it.
		initTransformer();
		rootElement = null;
		rootDN = new StringBuffer("\\").append(this.registry.getTreeName()).toString();
	}


	/**
	 * Turns one DN reference into an association-ref attribute holding the driver's association
	 * for that entry, cloning the value when the entry has several associations.
	 */
	private void addAssociationRef(Element e, boolean bStripOnFailure)
	{
		// An element that already carries association-ref is skipped, which also makes clones
		// created by appendValueClone harmless when they are found again.
		if (e.getAttribute("association-ref").length() > 0)
			return;

		// With bUseBracket true this may rewrite the text to the root or self pseudo-trustee
		// before returning true, and the value is then kept without an association.
		if (checkForSpecialTrustees(e, true))
			return;

		boolean bAdded = false;
		try
		{
			// The element's text is taken as the entry DN, and only associations held for this
			// driver are returned.
			JCValue[] aValues = Association.getAssociations(context, registry.getDriverDN(),
				new Entry(Util.getXSLStringValue(e)), null);
			if (aValues != null)
			{
				for (int i = 0; i < aValues.length; i++)
				{
					JCPathValue pathValue = (JCPathValue)aValues[i];
					String strPath = pathValue.getVolumePath();
					// Only non-empty volume paths count; values with an empty path neither mark
					// the reference resolved nor produce a clone.
					if ((strPath != null) && (strPath.length() != 0))
					{
						// The first association is written to the original element and each
						// further one to a clone inserted right after it, so an entry with two
						// associations yields two sibling values.
						if (bAdded)
							e = appendValueClone(e);
						else
							bAdded = true;
						e.setAttribute("association-ref", strPath);
					}
				}
			}
		}
		catch (VRDException ex)
		{
		}
		// Reached as well when the lookup threw a VRDException, which is swallowed above; the
		// reference is then reported and, if asked, removed from the document.
		if (!bAdded)
		{
			issueReferenceWarning(e);
			if (bStripOnFailure)
				stripValue(e);
		}
	}


	/**
	 * Collects each kind of reference element before processing that kind, so clones inserted
	 * while processing are not visited again in the same pass.
	 */
	protected void addAssociationRefs(Node root, boolean bStripOnFailure)
	{
		for (int i = 0; i < refElementsTypes.length; i++)
		{
			Element[] aElements = XdsUtil.getElementsByTagNameWithAttrValue(root,
				refElementsTypes[i][0], refElementsTypes[i][1], refElementsTypes[i][2]);
			for (int j = 0; j < aElements.length; j++)
				addAssociationRef(aElements[j], bStripOnFailure);
		}
	}


	/**
	 * Adds to the first add element an Object Class add-attr naming the auxiliary classes its
	 * attributes need. A class is chosen only when the attribute is outside the base class, at
	 * least one of its auxiliary classes is already listed, and every mandatory attribute of the
	 * class is among the add's attributes.
	 */
	protected void addAuxClassesToAdd(Document firstDoc) throws VRDException
	{
		Element eTop = XdsUtil.getFirstElementByTagName(firstDoc, "add");
		if (eTop == null)
			return;

		// Returns the base class's attribute names as case-insensitive keys; null, for example for
		// an unknown class, leaves the document unchanged.
		HashSet classAttrs = SchemaCache.getClassAttrs(
			eTop.getAttribute("class-name"));
		HashSet attrNames = new HashSet();
		HashSet auxClasses = new HashSet();
		HashSet existingAuxClasses = new HashSet();

		// Better safe than sorry
		if (classAttrs == null)
			return;

		// Build up a list of the source aux classes
		NodeList values = eTop.getElementsByTagName("add-attr");
		for (int i = 0; i < values.getLength(); i++)
		{
			Element eAttr = (Element)values.item(i);
			// Only Object Class values are inspected here, to learn which auxiliary classes the
			// add already lists.
			if (!eAttr.getAttribute("attr-name").equalsIgnoreCase("Object Class"))
				continue;

			NodeList vals = eAttr.getElementsByTagName("value");
			for (int j = 0; j < vals.getLength(); j++)
			{
				String strValue = Util.getXSLStringValue(vals.item(j));
				CaseIgnoreStringKey objClass =
					new CaseIgnoreStringKey(strValue);
				// Class names missing from the schema cache are ignored rather than treated as
				// errors.
				JCClassDef def = SchemaCache.getClassDef(strValue);
				if (def == null)
					continue;
				// 0x20 marks an auxiliary class
				if ((def.getCharacteristics() & NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0)
					existingAuxClasses.add(objClass);
			}
		}

		// Build up a list of the attrs referenced and the aux classes they need
		for (int i = 0; i < values.getLength(); i++)
		{
			Element eAttr = (Element)values.item(i);
			String strAttrName = eAttr.getAttribute("attr-name");
			CaseIgnoreStringKey attrName = new CaseIgnoreStringKey(strAttrName);
			// Recorded before the base-class test so that base-class attributes still count when
			// mandatory attributes are checked below.
			attrNames.add(attrName);
			if (classAttrs.contains(attrName))
				continue;

			HashSet attrClasses = SchemaCache.getAttrAuxClasses(strAttrName);
			if (attrClasses == null)
				continue;
			// Example: attribute X, not in the base class, belongs to auxiliary classes {A, B}; if
			// the add already lists A, then both A and B become candidates.
			boolean bAdd = false;
			for (Iterator j = attrClasses.iterator(); j.hasNext(); )
				if (existingAuxClasses.contains((CaseIgnoreStringKey)j.next()))
				{
					bAdd = true;
					break;
				}
			if (bAdd)
				for (Iterator j = attrClasses.iterator(); j.hasNext(); )
					auxClasses.add((CaseIgnoreStringKey)j.next());
		}

		// Walk the final set of classes to verify that the required
		// attrs are present
		for (Iterator ii = auxClasses.iterator(); ii.hasNext(); )
		{
			CaseIgnoreStringKey auxClassKey = (CaseIgnoreStringKey)ii.next();
			JCClassDef classDef = SchemaCache.getClassDef(auxClassKey.toString());
			String[] mandAttrs = classDef.getMandatoryAttributes();
			if ((mandAttrs != null) && (mandAttrs.length > 0))
			{
				for (int i = 0; i < mandAttrs.length; i++)
				{
					CaseIgnoreStringKey strAttr =
						new CaseIgnoreStringKey(mandAttrs[i]);
					if (!attrNames.contains(strAttr))
					{
						// Removal goes through the iterator so the walk can go on; one missing
						// mandatory attribute is enough to drop the class.
						ii.remove();
						break;
					}
				}
			}
		}

		// The new add-attr is appended only when at least one class survives, so the document is
		// left as is otherwise.
		if (auxClasses.size() > 0)
		{
			// Make the Object Class modifications
			Element eAddAttr = firstDoc.createElement("add-attr");
			eTop.appendChild(eAddAttr);
			eAddAttr.setAttribute("attr-name", "Object Class");
			for (Iterator ii = auxClasses.iterator(); ii.hasNext(); )
			{
				CaseIgnoreStringKey auxClass = (CaseIgnoreStringKey)ii.next();
				Element eClassValue = firstDoc.createElement("value");
				eAddAttr.appendChild(eClassValue);
				XdsUtil.setNodeText(eClassValue, auxClass.toString());
			}
		}
	}


	/**
	 * Modify counterpart of addAuxClassesToAdd: it considers attributes receiving add-value
	 * operations and checks mandatory attributes against both those names and the attributes the
	 * entry already holds. The set of present auxiliary classes is passed in and grows with the
	 * classes added here.
	 */
	protected void addAuxClassesToModify(Document firstDoc, HashSet existingAuxClasses)
		throws VRDException
	{
		Element eTop = XdsUtil.getFirstElementByTagName(firstDoc, "modify");
		if (eTop == null)
			return;

		HashSet classAttrs = SchemaCache.getClassAttrs(
			eTop.getAttribute("class-name"));
		HashSet attrNames = new HashSet();
		HashSet auxClasses = new HashSet();
		// Ensures the destination entry is read at most once, and only when some candidate class
		// has mandatory attributes.
		boolean bGotAttrNames = false;

		// Better safe than sorry
		if (classAttrs == null)
			return;

		// Build up a list of the attr references
		NodeList values = eTop.getElementsByTagName("add-value");
		for (int i = 0; i < values.getLength(); i++)
		{
			// The parent of each add-value is its modify-attr, which carries the attribute name;
			// an attribute with several add-value elements is seen several times, but the sets
			// ignore repeats.
			String strAttrName = ((Element)
				values.item(i).getParentNode()).getAttribute("attr-name");
			CaseIgnoreStringKey attrName = new CaseIgnoreStringKey(strAttrName);
			attrNames.add(attrName);
			if (classAttrs.contains(attrName))
				continue;

			HashSet attrClasses = SchemaCache.getAttrAuxClasses(strAttrName);
			if (attrClasses == null)
				continue;

			boolean bAdd = false;
			for (Iterator j = attrClasses.iterator(); j.hasNext(); )
				if (existingAuxClasses.contains((CaseIgnoreStringKey)j.next()))
				{
					bAdd = true;
					break;
				}
			if (bAdd)
				for (Iterator j = attrClasses.iterator(); j.hasNext(); )
					auxClasses.add((CaseIgnoreStringKey)j.next());
		}

		// Walk the final set of classes to verify that the required
		// attrs are present
		for (Iterator ii = auxClasses.iterator(); ii.hasNext(); )
		{
			CaseIgnoreStringKey auxClassKey = (CaseIgnoreStringKey)ii.next();
			JCClassDef classDef = SchemaCache.getClassDef(auxClassKey.toString());
			String[] mandAttrs = classDef.getMandatoryAttributes();
			if ((mandAttrs != null) && (mandAttrs.length > 0))
			{
				if (!bGotAttrNames)
				{
					// Build up a list of the present attributes
					addPresentAttributeNames(XdsUtil.getDestEntry(eTop), attrNames);
					bGotAttrNames = true;
				}
				for (int i = 0; i < mandAttrs.length; i++)
				{
					CaseIgnoreStringKey strAttr =
						new CaseIgnoreStringKey(mandAttrs[i]);
					if (!attrNames.contains(strAttr))
					{
						ii.remove();
						break;
					}
				}
			}
		}

		if (auxClasses.size() > 0)
		{
			// Make the Object Class modifications
			Element eModifyAttr = firstDoc.createElement("modify-attr");
			eTop.appendChild(eModifyAttr);
			eModifyAttr.setAttribute("attr-name", "Object Class");
			// One add-value holds every chosen class, all inside a single Object Class
			// modify-attr.
			Node eAddValue = firstDoc.createElement("add-value");
			eModifyAttr.appendChild(eAddValue);
			for (Iterator ii = auxClasses.iterator(); ii.hasNext(); )
			{
				CaseIgnoreStringKey auxClass = (CaseIgnoreStringKey)ii.next();
				Element eClassValue = firstDoc.createElement("value");
				eAddValue.appendChild(eClassValue);
				XdsUtil.setNodeText(eClassValue, auxClass.toString());
				// The added aux class now counts as present
				existingAuxClasses.add(auxClass);
			}
		}
	}


	/**
	 * Overwrites event-id on every direct child element of the first input element with its
	 * position, so three operations get 0, 1 and 2; an input-less document is left as is.
	 */
	protected void addOperationIDs(Document firstDoc)
	{
		Element eInput = XdsUtil.getFirstElementByTagName(firstDoc, "input");
		if (eInput != null)
		{
			// Make sure there are event IDs on the base level
			Element[] aChildren = XdsUtil.getChildElementsByTagName(eInput, "*");
			for (int i = 0; i < aChildren.length; i++)
				aChildren[i].setAttribute("event-id", String.valueOf(i));
		}
	}


	/**
	 * Adds a case-insensitive key for each attribute present on the entry. The read happens on a
	 * duplicated context, so positioning with goTo leaves the shared context where it was.
	 */
	protected void addPresentAttributeNames(Entry entry, HashSet names)
		throws VRDException
	{
		JCContext jcContext = null;
		try
		{
			jcContext = context.duplicate();
			entry.goTo(jcContext);
			JCValue[] entryValues = JClient.readEntry(jcContext, 0, null);
			for (int i = 0; i < entryValues.length; i++)
				names.add(new CaseIgnoreStringKey(entryValues[i].attributeName));
		}
		catch (JCException e)
		{
			// JClient failures are rethrown as VRDException, and the duplicate is still freed in
			// finally.
			throw new VRDException(e);
		}
		finally
		{
			if (jcContext != null)
				jcContext.free();
		}
	}


	/**
	 * Inserts a deep copy right after the reference so a second resolved value can be written into
	 * the copy; the copy keeps the original's attributes, so callers overwrite what differs.
	 */
	protected Element appendValueClone(Element e)
	{
		if (e.getNodeName().equals("value"))
		{
			Element clone = (Element)e.cloneNode(true);
			e.getParentNode().insertBefore(clone,
				e.getNextSibling());
			return clone;
		}

		// A component cannot be copied alone, so the whole structured value containing it is
		// cloned, and the matching component (by name, ignoring case) inside the clone is
		// returned.
		Node parent = (Element)e.getParentNode();
		Element clone = (Element)parent.cloneNode(true);
		parent.getParentNode().insertBefore(clone,
			parent.getNextSibling());
		return XdsUtil.getFirstChildElementByTagNameWithAttrValueIgnoreCase(
			clone, "component", "name", e.getAttribute("name"));
	}


	/**
	 * Runs the input pipeline: input stylesheet, then input mapping rule, then
	 * association-reference resolution. Each stage receives the previous stage's output, so
	 * mapping sees the stylesheet's result and references are turned into DNs last.
	 */
	Document applyInputTransformation(Document firstDoc, XdsQueryProcessor classDefFinder,
		XdsQueryProcessor objectFinderAndUpdater, XdsCommandProcessor assignEntry,
		XdsCommandProcessor assignObject) throws VRDException
	{
		Document currDoc = firstDoc;
		if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
			System.out.println("TRACE:  Applying input transformations");
		if (inputStyleSheet != null)
		{
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
				System.out.println("TRACE:  \tApplying input stylesheet");
			currDoc = inputStyleSheet.applyRules(currDoc, classDefFinder,
				objectFinderAndUpdater, assignEntry, assignObject);
		}
		else
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
					System.out.println("TRACE:  \tNo input stylesheet, skipping");

		if (inputMapper != null)
		{
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
				System.out.println("TRACE:  \tApplying input mapping rule");
			currDoc = inputMapper.applyRules(currDoc, classDefFinder,
				objectFinderAndUpdater, assignEntry, assignObject);
		}
		else
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
				System.out.println("TRACE:  \tNo mapping rule, skipping");

		if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
			System.out.println("TRACE:  \tResolving association references");
		// Stripping is on, so references that cannot be resolved are removed from the document
		// rather than passed on.
		resolveAssociationRefs(currDoc, true);

		return currDoc;
	}


	/**
	 * Runs the output pipeline in the reverse order: DN references become association references
	 * first, then the output mapping rule, then the output stylesheet, so rules see association
	 * values instead of DNs.
	 */
	Document applyOutputTransformation(Document firstDoc, XdsQueryProcessor classDefFinder,
		XdsQueryProcessor objectFinderAndUpdater, XdsCommandProcessor assignEntry,
		XdsCommandProcessor assignObject) throws VRDException
	{
		Document currDoc = firstDoc;
		if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
			System.out.println("TRACE:  Applying output transformations");

		if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
			System.out.println("TRACE:  \tFixing up associations references");

		// Stripping is off here: an unresolved reference produces a warning but stays in the
		// document.
		addAssociationRefs(firstDoc, false);

		if (outputMapper != null)
		{
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
				System.out.println("TRACE:  \tApplying output mapping rule");
			currDoc = outputMapper.applyRules(currDoc,classDefFinder,
				objectFinderAndUpdater, assignEntry, assignObject);
		}
		else
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
				System.out.println("TRACE:  \tNo mapping rule, skipping");

		if (outputStyleSheet != null)
		{
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
				System.out.println("TRACE:  \tApplying output stylesheet");
			currDoc = outputStyleSheet.applyRules(currDoc,
				classDefFinder, objectFinderAndUpdater, assignEntry,
				assignObject);
		}
		else
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
				System.out.println("TRACE:  \tNo output stylesheet, skipping");

		return currDoc;
	}


	/**
	 * Returns true for trustee components that need no association. That covers the listed
	 * pseudo-trustees, the tree root when bUseBracket is set (rewritten to the root name), and the
	 * DN of the nearest ancestor carrying src-dn (rewritten to the self name). Any other element
	 * returns false.
	 */
	private boolean checkForSpecialTrustees(Element val, boolean bUseBracket)
	{
		if (val.getNodeName().equals("component") &&
			val.getAttribute("name").equals("trustee"))
		{
			String strValue = Util.getXSLStringValue(val);
			for (int i = 0; i < specialTrustees.length; i++)
				if (strValue.equals(specialTrustees[i]))
					return true;
			if ((bUseBracket) && strValue.equalsIgnoreCase(rootDN))
			{
				XdsUtil.setNodeText(val, "\\[Root]");
				return true;
			}
			// The self rewrite does not depend on bUseBracket; e.g. a trustee equal, ignoring
			// case, to the src-dn of its enclosing add becomes the self pseudo-trustee.
			Element src = XdsUtil.getFirstAncestorElementByTagNameWithAttr(val, "*", "src-dn");
			if ((src != null) &&
				strValue.equalsIgnoreCase(src.getAttribute("src-dn")))
			{
				XdsUtil.setNodeText(val, "\\[Self]");
				return true;
			}
		}
		return false;
	}


	/**
	 * Renames each add to instance and its direct add-attr children to attr; re-querying after
	 * each rename ends the loops once no element keeps the old name.
	 */
	Document convertAddToInstance(Document firstDoc)
	{
		Element eTop;
		for (eTop = XdsUtil.getFirstElementByTagName(firstDoc, "add");
			eTop != null;
			eTop = XdsUtil.getFirstElementByTagName(firstDoc, "add"))
		{
			Element eAddAttr;
			while ((eAddAttr = XdsUtil.getFirstChildElementByTagName(eTop, "add-attr")) != null)
			{
				XdsUtil.renameElement(eAddAttr, "attr");
			}
			XdsUtil.renameElement(eTop, "instance");
		}
		return firstDoc;
	}


	/**
	 * Renames each instance to add and its attr children to add-attr. When srcTime is given,
	 * values stamped later than it are dropped first.
	 */
	Document convertInstanceToAdd(Document firstDoc, JCTimestamp srcTime)
	{
		Element eTop;
		for (eTop = XdsUtil.getFirstElementByTagName(firstDoc, "instance");
			eTop != null;
			eTop = XdsUtil.getFirstElementByTagName(firstDoc, "instance"))
		{
			Element eAttr;
			while ((eAttr = XdsUtil.getFirstChildElementByTagName(eTop, "attr")) != null)
			{
				// A value is dropped when its seconds are later, or equal with a higher event
				// number. With srcTime at 100/5, a value at 100/6 is removed while 100/5 and 99/9
				// stay; naming values and values without a timestamp always stay.
				if (srcTime != null)
				{
					Element[] eValues = XdsUtil.getChildElementsByTagName(eAttr, "value");
					int iCount = eValues.length;
					for (int i = 0; i < eValues.length; i++)
					{
						JCTimestamp csTime = XdsUtil.getJCTimestamp(eValues[i]);
						if ((csTime == null) || eValues[i].getAttribute("naming").equals("true"))
							continue;
						if (csTime.seconds.after(srcTime.seconds)
							|| (csTime.seconds.equals(srcTime.seconds)
							&& (csTime.event > srcTime.event)))
						{
							eAttr.removeChild(eValues[i]);
							iCount--;
						}
					}
					// An attr left with no values is removed, not renamed; the next pass of the
					// while loop then finds the following attr child.
					if (iCount == 0)
					{
						eTop.removeChild(eAttr);
						continue;
					}
				}
				XdsUtil.renameElement(eAttr, "add-attr");
			}
			XdsUtil.renameElement(eTop, "add");
		}
		return firstDoc;
	}


	/**
	 * Replaces each modify with a full add built from the object's current state. The state is
	 * read by association or by source DN, copied into this document, and finally filtered by
	 * timestamp in convertInstanceToAdd.
	 */
	Document convertModifyToAdd(Document firstDoc, XdsQueryProcessor qProcess,
		boolean bUseAssociation) throws VRDException
	{
		Element eTop;
		JCTimestamp srcTime = null;
		for (eTop = XdsUtil.getFirstElementByTagName(firstDoc, "modify");
			eTop != null;
			eTop = XdsUtil.getFirstElementByTagName(firstDoc, "modify"))
		{
			Entry srcEntry = null;
			String strAssoc = null;
			Node parent = (Element)eTop.getParentNode();
			String strClassName = eTop.getAttribute("class-name");
			String strCSID = eTop.getAttribute("event-id");
			// Overwritten for every modify, so after the loop srcTime holds the timestamp of the
			// last modify replaced.
			srcTime = XdsUtil.getJCTimestamp(eTop);
			if (bUseAssociation)
				strAssoc = XdsUtil.getAssociationValue(eTop);
			else
				srcEntry = XdsUtil.getSrcEntry(eTop);

			// The read is limited by the filter field, not by a parameter; readObject throws if no
			// instance comes back.
			Document newDoc = readObject(srcEntry, strAssoc, strClassName,
				filter, qProcess, false);
			Element eInstance = XdsUtil.getFirstElementByTagName(newDoc,
				"instance");

			// The query result's src-dn is kept when present and otherwise taken from the modify
			// being replaced.
			if (eInstance.getAttribute("src-dn").length() == 0)
				eInstance.setAttribute("src-dn", eTop.getAttribute("src-dn"));

			// Nodes from the query document belong to another DOM document and must be copied into
			// firstDoc before replaceChild can accept them.
			eInstance = (Element)XdsUtil.cloneSubtree(firstDoc, eInstance);
			if (strCSID.length() > 0)
				eInstance.setAttribute("event-id", strCSID);
			parent.replaceChild(eInstance, eTop);
		}

		return convertInstanceToAdd(firstDoc, srcTime);
	}


	/**
	 * Builds the modify documents for a merge of one object. Index 0 addresses the entry by
	 * destination DN and carries the destination side's values; index 1 carries the association
	 * and the values from the source side. When the class passes only one filter, that side's
	 * state replaces the other side's through createSingleInputMergeDocument. When it passes
	 * neither, both slots stay null.
	 */
	Document[] createMergeDocuments(Entry entry, DriverFilter srcFilter,
		XdsQueryProcessor srcClassDefFinder, Document firstDoc,
		String strAssociation, DriverFilter destFilter,
		XdsQueryProcessor destClassDefFinder,
		Document firstDestDoc, String strClassName, String strEventID)
		throws VRDException
	{
		boolean bSrcCheck = srcFilter.checkClassFilter(strClassName);
		boolean bDestCheck = destFilter.checkClassFilter(strClassName);
		Document[] afterDocs= {null, null};

		if (bSrcCheck && !bDestCheck)
		{
			//Unmatched on dest
			afterDocs[1] = createSingleInputMergeDocument(entry, strAssociation,
				strClassName, srcFilter, srcClassDefFinder, true, firstDoc,
				strEventID);
		}
		else if (bDestCheck && !bSrcCheck)
		{
			//Unmatched on src
			afterDocs[0] = createSingleInputMergeDocument(entry, strAssociation,
				strClassName, destFilter, destClassDefFinder, false,
				firstDestDoc, strEventID);
		}
		else if (bDestCheck && bSrcCheck)
		{
			// Merge attributes, making reads appropriately
			HashMap srcTable = readAttributesIntoTable(entry, strAssociation,
				strClassName, srcFilter, srcClassDefFinder, true, firstDoc,
				false);

			HashMap destTable = readAttributesIntoTable(entry, strAssociation,
				strClassName, destFilter, destClassDefFinder, false,
				firstDestDoc, false);

			// With the syntax check on, shared values are dropped from both tables and
			// single-valued attributes keep just one side's value.
			removeDuplicateValues(srcTable, destTable, strClassName, true,
				false);

			// Build up the changes to remove all values from one driver
			// or the other, based on the class attributes
			HashMap[] removeAllTables = createRemoveAllTables(strClassName,
				srcFilter, destFilter);
			// Some of the data may be encrypted, prep modify docs so data is
			// correct for each channel
			encryptSensitiveData(destTable, true);
			encryptSensitiveData(srcTable, false);
			// Index 0 gets remove-all-values for attributes only the destination filter lists,
			// plus the values the destination side holds that the source lacks.
			afterDocs[0] = createModifyDocumentFromTables(removeAllTables[0],
				destTable, entry, null, strClassName, strEventID, false, true);
			afterDocs[1] = createModifyDocumentFromTables(removeAllTables[1],
				srcTable, entry, strAssociation, strClassName, strEventID, true,
				true);
		}

		// Only the document addressed to the entry is reduced by optimizeModify, which re-reads
		// the current state and keeps only real changes; a null result means nothing would change.
		if (afterDocs[0] != null)
			afterDocs[0] = optimizeModify(afterDocs[0], destFilter,
				srcClassDefFinder, true);
		return afterDocs;
	}


	/**
	 * Writes one modify document from two tables and returns null if neither produced an
	 * operation. Entries of removeAll become remove-value lists (AttrEntry) or are grafted as they
	 * are (Node, such as a remove-all-values element). Entries of modify become add-value lists.
	 */
	private Document createModifyDocumentFromTables(HashMap removeAll,
		HashMap modify, Entry srcEntry, String srcAssociation,
		String strClassName, String strEventID, boolean bSrcDocument, boolean bMergeEvent)
	{
		if (((removeAll == null) || (removeAll.size() == 0))
			&& ((modify == null) || (modify.size() == 0)))
			return null;

		boolean bChanged = false;
		Node temp;
		Element eModAttr;
		Element eAddVal;
		Element eRemVal;

		// Build up the top level
		HashSet attrs = new HashSet();
		Node newDoc = NdsDtd.createDoc("input");
		Document firstDoc = newDoc.getOwnerDocument();
		Element eTop = firstDoc.createElement("modify");
		eTop.setAttribute("class-name", strClassName);
		eTop.setAttribute("event-id", strEventID);
		if (bMergeEvent)
			eTop.setAttribute("from-merge", "true");
		newDoc.appendChild(eTop);
		// With an association the document targets the other side and records the entry as source;
		// without one, the entry itself is the destination.
		if (srcAssociation != null)
		{
			Element eAssoc = firstDoc.createElement("association");
			XdsUtil.setNodeText(eAssoc, srcAssociation);
			eTop.appendChild(eAssoc);
			XdsUtil.setSrcEntry(eTop, srcEntry);
		}
		else
			XdsUtil.setDestEntry(eTop, srcEntry);

		// Tell the side that had the values present to get rid of them
		if (removeAll != null)
		{
			for (Iterator ii = removeAll.keySet().iterator(); ii.hasNext(); )
			{
				CaseIgnoreStringKey attrKey = (CaseIgnoreStringKey)ii.next();
				Object srcAttrName = removeAll.get(attrKey);
				attrs.add(attrKey);
				if (srcAttrName instanceof AttrEntry)
				{
					AttrEntry attrVal = (AttrEntry)srcAttrName;
					Node nVals = attrVal.xmlValues;
					// An AttrEntry emptied by duplicate removal still adds its key to attrs above
					// but writes no remove-value.
					if (nVals.getFirstChild() != null)
					{
						eModAttr = firstDoc.createElement("modify-attr");
						eModAttr.setAttribute("attr-name", attrKey.toString());
						eTop.appendChild(eModAttr);
						eRemVal = firstDoc.createElement("remove-value");
						eModAttr.appendChild(eRemVal);
						XdsUtil.graftSubtree(eRemVal, nVals);
						bChanged = true;
					}
				}
				else if (srcAttrName instanceof Node)
				{
					temp = (Node)srcAttrName;
					eModAttr = firstDoc.createElement("modify-attr");
					eModAttr.setAttribute("attr-name", attrKey.toString());
					eTop.appendChild(eModAttr);
					XdsUtil.graftSubtree(eModAttr, temp);
					bChanged = true;
				}
			}
		}

		if (modify != null)
		{
			// Tell the side that did not have the values to add the ones it got
			for (Iterator ii = modify.keySet().iterator(); ii.hasNext(); )
			{
				CaseIgnoreStringKey attrKey = (CaseIgnoreStringKey)ii.next();
				AttrEntry attrEntry = (AttrEntry)modify.get(attrKey);
				temp = attrEntry.xmlValues;
				if (temp.getFirstChild() != null)
				{
					// Single-valued is judged by the directory schema when there is no association
					// and by the application schema otherwise.
					boolean bSingled = isAttrSingleValued(strClassName,
						attrKey.toString(), srcAssociation == null);
					eModAttr = firstDoc.createElement("modify-attr");
					eModAttr.setAttribute("attr-name", attrKey.toString());
					eTop.appendChild(eModAttr);
					// A single-valued attribute not already cleared through removeAll gets
					// remove-all-values before its add. For example, values v1 and v2 with no
					// removal yield remove-all-values then add-value holding v1 only.
					if (bSingled && !attrs.contains(attrKey))
					{
						Element eRemAll = firstDoc.createElement("remove-all-values");
						eModAttr.appendChild(eRemAll);
					}
					eAddVal = firstDoc.createElement("add-value");
					eModAttr.appendChild(eAddVal);
					if (bSingled)
						XdsUtil.graftSubtree(eAddVal, temp.getFirstChild());
					else
						XdsUtil.graftSubtree(eAddVal, temp);
					bChanged = true;
				}
			}
		}

		// Empty tables still reach here; when no modify-attr was written the document is discarded
		// and null returned.
		if (!bChanged)
			firstDoc = null;

		return firstDoc;
	}


	/**
	 * Returns two maps of attributes that only one filter lists, each mapped to a fresh
	 * remove-all-values element. Index 0 holds names only filter2 lists, index 1 names only
	 * filter1 lists: with filter1 {A, B} and filter2 {B, C}, index 0 is {C} and index 1 is {A}.
	 */
	private HashMap[] createRemoveAllTables(String strClassName,
		DriverFilter filter1, DriverFilter filter2)
	{
		HashMap[] values = new HashMap[2];
		values[0] = new HashMap();
		values[1] = new HashMap();
		HashSet[] checks = new HashSet[2];
		checks[0] = new HashSet();
		checks[1] = new HashSet();
		String attrs[][] = new String[2][];

		attrs[0] = filter1.getClassAttrs(strClassName);
		attrs[1] = filter2.getClassAttrs(strClassName);

		// Build up a list of class attributes
		for (int i = 0; i < attrs.length; i++)
			for (int j = 0; j < attrs[i].length; j++)
			{
				String strAttrName = attrs[i][j];
				if ((strAttrName == null) || (strAttrName.length() == 0))
					continue;
				// Names are compared as plain strings here, so the match between the two filters
				// is case-sensitive; null and empty names are skipped.
				checks[i].add(strAttrName);
			}

		// Now remove matching values
		for (Iterator ii = checks[0].iterator(); ii.hasNext(); )
		{
			Object oKey = ii.next();
			// remove returns true only for names in both sets, so shared names leave both sets.
			if (checks[1].remove(oKey))
				ii.remove();
		}

		// Scratch document that only owns the remove-all-values elements;
		// createModifyDocumentFromTables grafts them into its own document.
		Document temp = NdsDtd.createDoc("input").getOwnerDocument();

		// Make the remove-all-values nodes
		for (int i = 0; i < 2; i++)
		{
			Iterator attrNames;
			if (i == 0)
				attrNames = checks[1].iterator();
			else
				attrNames = checks[0].iterator();
			HashMap newEntry = values[i];
			while (attrNames.hasNext())
			{
				String strAttrName = (String)attrNames.next();
				newEntry.put(new CaseIgnoreStringKey(strAttrName),
					temp.createElement("remove-all-values"));
			}
		}

		return values;
	}


	/**
	 * Follows a rule chain. The first link comes from parentEntry/strRuleName, and each later link
	 * from the object id returned in nextId via "DirXML-NextTransformation". Processors are
	 * linked with setNextRule. Returns the head, or null when no rule exists.
	 */
	XdsRuleProcessor createRuleProcessor(String strRuleClass,
		Entry parentEntry, String strRuleName, boolean bOutput, int iChange)
		throws VRDException
	{
		// One-element array so registry.getRule can hand back the id of the next object in the
		// chain.
		long[] nextId = new long[1];
		XdsRuleProcessor first = null;
		XdsRuleProcessor current = null;
		// Ids already followed; seeing one again means the chain loops back on itself.
		HashSet checkIDs = new HashSet();

		if (Trace.traceLevel > 0)
		{
			String strMessage = new StringBuffer(
				"Loading rules for class ").append(strRuleClass).toString();
			if (Trace.traceLevel >= 1)
				System.out.println(new StringBuffer("TRACE:  ")
					.append(strMessage).toString());
		}
		do
		{
			// Registration happens before the rule is read, so this transformer is told about
			// changes even to a location that currently holds no rule.
			driver.registerDriverEventHandler(parentEntry.getEntryID(),
				strRuleName, iChange, this);
			Document ruleDoc;
			// Reset before every lookup so a rule without a successor leaves INVALID_ID and is
			// neither registered nor cycle-checked.
			nextId[0] = Entry.INVALID_ID;
			ruleDoc = registry.getRule(parentEntry, strRuleName, nextId);
			if (nextId[0] != Entry.INVALID_ID)
			{
				driver.registerDriverEventHandler(nextId[0], "XmlData",
					iChange, this);
				Long xID = new Long(nextId[0]);
				if (checkIDs.contains(xID))
					throw new VRDException(new StringBuffer(
						"Cycle detected while loading ").append(strRuleClass)
						.append(" chain").toString());
				checkIDs.add(xID);
			}
			// The only way out of the loop: the registry has no rule document at the current
			// location.
			if (ruleDoc == null)
				break;
			try
			{
				XdsRuleProcessor newProcessor;
				if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
					System.out.println("TRACE:  Found Rule");

				if (isStyleSheet(ruleDoc))
				{
					if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
						System.out.println("TRACE:  Rule is a stylesheet");
					newProcessor = new XdsXSLTRuleProcessor(ruleDoc,
						bOutput);
				}
				else
				{
					// Looks up the (Document, boolean) constructor of the named class; a missing
					// class or constructor is wrapped into a VRDException by the Throwable handler
					// below.
					Class rClass = Class.forName("org.w3c.dom.Document");
					Class[] paramTypes = {rClass, boolean.class};
					Constructor con = Class.forName(strRuleClass).
						getConstructor(paramTypes);
					try
					{
						newProcessor = (XdsRuleProcessor)con.newInstance(
							new Object[] {ruleDoc, new Boolean(bOutput)});
					}
					catch (InvocationTargetException e)
					{
						// Unwraps the exception thrown inside the constructor so the real cause,
						// not the reflection wrapper, is what gets reported or rethrown.
						throw e.getTargetException();
					}
				}
				// New processors are appended to the tail through setNextRule, so the chain runs
				// in registry order from the returned head.
				if (first == null)
					first = newProcessor;
				if (current != null)
					current.setNextRule(newProcessor);
				current = newProcessor;
				// The next pass looks up the successor through the object whose id came back in
				// nextId.
				parentEntry = new Entry(nextId[0]);
				strRuleName = "DirXML-NextTransformation";
			}
			catch (VRDException e)
			{
				// Pass VRDExceptions on unwrapped
				if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
					System.out.println("TRACE:  Error initializing rule processor");
				throw e;
			}
			catch (Throwable e)
			{
				if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
					System.out.println("TRACE:  Error initializing rule processor");
				throw new VRDException(e);
			}
		}
		while (true);
		if ((first == null) && (Trace.traceLevel > 0))
			if (Trace.traceLevel >= 1)
				System.out.println("TRACE:  Rule not found");

		return first;
	}


	/**
	 * Builds a modify that makes the other side match this side for every attribute the filter
	 * lists for the class. Each attribute found is cleared and refilled with this side's values,
	 * and each listed attribute the object lacks is cleared. Example: filter {A, B, C} and a
	 * multi-valued A holding v1 and v2 give A: remove-all-values, add-value {v1, v2}; B and C:
	 * remove-all-values.
	 */
	private Document createSingleInputMergeDocument(Entry entry,
		String strAssociation, String strClassName, DriverFilter filter,
		XdsQueryProcessor classDefFinder, boolean bSrc, Document firstDoc,
		String strEventID) throws VRDException
	{
		Document originalDoc = firstDoc;

		// No Document, do a read
		if (firstDoc == null)
		{
			// With no document given, the source side is read by entry and the other side by
			// association.
			if (bSrc)
				originalDoc = readObject(entry, null, strClassName, filter,
					classDefFinder, false);
			else
				originalDoc = readObject(null, strAssociation, strClassName,
					filter, classDefFinder, false);
		}
		Element eInstance = XdsUtil.getFirstElementByTagName(originalDoc, "instance");

		// Build up the modify doc
		HashSet attrs = new HashSet();
		Node newDoc = NdsDtd.createDoc("input");
		Document modifyDoc = newDoc.getOwnerDocument();
		Element eModify = modifyDoc.createElement("modify");
		eModify.setAttribute("class-name", strClassName);
		eModify.setAttribute("event-id", strEventID);
		newDoc.appendChild(eModify);
		if (bSrc)
		{
			Element eAssoc = modifyDoc.createElement("association");
			XdsUtil.setNodeText(eAssoc, strAssociation);
			eModify.appendChild(eAssoc);
			XdsUtil.setSrcEntry(eModify, entry);
		}
		else
			XdsUtil.setDestEntry(eModify, entry);

		Element[] attrList = XdsUtil.getChildElementsByTagName(eInstance, "attr");
		for (int i = 0; i < attrList.length; i++)
		{
			Node nValue;
			Element eAttr;
			Element eAttrVal;
			String strAttrName = attrList[i].getAttribute("attr-name");
			CaseIgnoreStringKey attrKey = new CaseIgnoreStringKey(strAttrName);
			boolean bSingled = isAttrSingleValued(strClassName, strAttrName,
				!bSrc);
			// The first attr element of a name opens a modify-attr and clears it; a later attr of
			// the same name reuses that modify-attr.
			if (!attrs.contains(attrKey))
			{
				eAttr = modifyDoc.createElement("modify-attr");
				eAttr.setAttribute("attr-name", strAttrName);
				eModify.appendChild(eAttr);
				attrs.add(attrKey);
				nValue = modifyDoc.createElement("remove-all-values");
				eAttr.appendChild(nValue);
			}
			else
			{
				eAttr = XdsUtil.getFirstChildElementByTagNameWithAttrValueIgnoreCase(
					eModify, "modify-attr", "attr-name", strAttrName);
				// A single-valued attribute that already received a value takes nothing from later
				// attr elements of the same name.
				if (bSingled
					&& (XdsUtil.getFirstElementByTagName(
						eAttr, "value") != null))
					continue;
			}

			eAttrVal = modifyDoc.createElement("add-value");
			eAttr.appendChild(eAttrVal);
			Element[] values = XdsUtil.getChildElementsByTagName(attrList[i], "value");
			for (int j = 0; j < values.length; j++)
			{
				XdsUtil.graftSubtree(eAttrVal, values[j]);
				// For single-valued attributes only the first value is copied.
				if (bSingled)
					break;
			}
		}

		// Add the remove all values elements for the unmatched attributes
		String classAttrs[] = filter.getClassAttrs(strClassName);
		for (int i = 0; i < classAttrs.length; i++)
		{
			CaseIgnoreStringKey attrKey =
				new CaseIgnoreStringKey(classAttrs[i]);
			if (!attrs.contains(attrKey))
			{
				Element eModAttr = modifyDoc.createElement("modify-attr");
				eModAttr.setAttribute("attr-name", classAttrs[i]);
				eModify.appendChild(eModAttr);
				Element eRemAll = modifyDoc.createElement("remove-all-values");
				eModAttr.appendChild(eRemAll);
			}
		}

		return modifyDoc;
	}


	/**
	 * Replaces each value of every sensitive attribute with its encrypted XML form, using the
	 * driver's input key when bInput is set and its output key otherwise.
	 */
	private void encryptSensitiveData(HashMap destTable, boolean bInput)
		throws VRDException
	{
		for (Iterator ii = destTable.keySet().iterator(); ii.hasNext(); )
		{
			CaseIgnoreStringKey key = (CaseIgnoreStringKey)ii.next();
			if (!Driver.isSensitiveData(key.toString()))
				continue;

			AttrEntry record = (AttrEntry)destTable.get(key);
			Node attrValue = record.xmlValues;
			for (Element oldElement = (Element)attrValue.getFirstChild();
				oldElement != null;
				oldElement = (Element)oldElement.getNextSibling())
			{
				DSEAttributeValue value = DSEAttributeValueFactory.createValue(
					key.toString(), oldElement);
				value.encrypt((bInput ? driver.getInKey() : driver.getOutKey()));
				// toXML writes into a scratch element; its first child is the encrypted value and
				// takes the old value's place in the fragment.
				Element hack = attrValue.getOwnerDocument().createElement("hack");
				value.toXML(hack);
				Element node = (Element)hack.getFirstChild();
				attrValue.replaceChild(node, oldElement);
				// The loop continues from the replacement's next sibling, since the old element is
				// no longer in the fragment.
				oldElement = node;
			}
		}
	}


	public void error(String s) throws XSLException
	{
		iErrorCount++;
		StatusLog.log("error", s);
	}


	/**
	 * Fatal errors are counted and logged exactly like ordinary errors.
	 */
	public void fatalError(String s) throws XSLException
	{
		iErrorCount++;
		StatusLog.log("error", s);
	}


	public int getErrorCount()
	{
		return iErrorCount;
	}


	public int getWarningCount()
	{
		return iWarningCount;
	}


	/**
	 * Called for changes to the rule objects registered in createRuleProcessor; here the change is
	 * ignored.
	 */
	public void handleDriverEvent(long objectID, String ruleName, int changeType)
		throws VRDException
	{
		// Do nothing
	}


	/**
	 * Called from the constructor; an override runs before rootDN is set.
	 */
	protected void initTransformer() throws VRDException
	{
		context = registry.getContext();
	}


	/**
	 * Decides whether an attribute is single-valued. With bGlobal, bit 1L of the directory schema
	 * attribute's constraints decides; otherwise the class attribute must lack the MULTI_VALUED
	 * flag in the application schema. Any exception from either lookup yields false, so unknown
	 * attributes are treated as multi-valued.
	 */
	private boolean isAttrSingleValued(String strClassName, String strAttrName,
		boolean bGlobal)
	{
		try
		{
			if (bGlobal)
			{
				if ((SchemaCache.getAttributeDef(strAttrName).getConstraints() & 1L) != 0)
					return true;
				return false;
			}
			if ((registry.getAppSchema().getAttrDef(
				strClassName, strAttrName).flags & AppSchema.MULTI_VALUED) != 0)
				return false;
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}


	/**
	 * True when the root element is stylesheet or transform in the XSLT namespace;
	 * createRuleProcessor then uses the XSLT processor instead of the named rule class.
	 */
	boolean isStyleSheet(Document currDoc)
	{
		Element eTop = currDoc.getDocumentElement();
		NamespaceName ns = DOMUtil.getNamespaceName(eTop);
		String strNodeName = DOMUtil.getLocalName(eTop);
		if (ns.equals(Stylesheet.NAMESPACE) && (strNodeName.equals("stylesheet") || strNodeName.equals("transform")))
			return true;
		return false;
	}


	/**
	 * Names the attribute from the nearest ancestor carrying attr-name, or "<Unknown>" when there
	 * is none, and logs the reference text with it.
	 */
	protected void issueReferenceWarning(Element e)
	{
		String strAttrName = null;
		Element test = XdsUtil.getFirstAncestorElementByTagNameWithAttr(e, "*", "attr-name");
		if (test != null)
			strAttrName = test.getAttribute("attr-name");
		else
			strAttrName = "<Unknown>";
		StatusLog.log("warning",
			new StringBuffer(
			"Unable to synchronize reference to ").append(Util.getXSLStringValue(e))
			.append(" from attribute ").append(strAttrName).toString());
	}


	/**
	 * Loads each channel rule whose flag is set from the given parent entry, replacing the field
	 * with the new chain or with null. A null parent loads nothing and leaves the fields as they
	 * were.
	 */
	protected void loadChannelRules(Entry parentEntry, boolean bOutput,
		int loadFlag) throws VRDException
	{
		if (parentEntry == null)
			return;
		if ((loadFlag & LOAD_EVENT_TRANSFORMATION_RULE) != 0)
			eventTransformationRule = createRuleProcessor(
				EVENT_TRANSFORMATION_RULE_CLASS, parentEntry,
				"DirXML-EventTransformationRule", bOutput,
				LOAD_EVENT_TRANSFORMATION_RULE);
		if ((loadFlag & LOAD_MATCHING_RULE) != 0)
			matchingRule = createRuleProcessor(
				MATCHING_RULE_CLASS, parentEntry, "DirXML-MatchingRule",
				bOutput, LOAD_MATCHING_RULE);
		if ((loadFlag & LOAD_CREATE_RULE) != 0)
			createRule = createRuleProcessor(
				CREATE_RULE_CLASS, parentEntry, "DirXML-CreateRule", bOutput,
				LOAD_CREATE_RULE);
		if ((loadFlag & LOAD_PLACEMENT_RULE) != 0)
			placementRule = createRuleProcessor(
				PLACEMENT_RULE_CLASS, parentEntry, "DirXML-PlacementRule",
				bOutput, LOAD_PLACEMENT_RULE);
		if ((loadFlag & LOAD_COMMAND_TRANSFORMATION_RULE) != 0)
			commandTransformationRule = createRuleProcessor(
				COMMAND_TRANSFORMATION_RULE_CLASS, parentEntry,
				"DirXML-CommandTransformationRule", bOutput,
				LOAD_COMMAND_TRANSFORMATION_RULE);
	}


	/**
	 * Loads driver-level transforms from the driver's own registry entry; the flag bits select
	 * which ones.
	 */
	protected void loadDriverRules(int loadFlag) throws VRDException
	{
		if ((loadFlag & LOAD_INPUT_TRANSFORM) != 0)
		{
			if (Trace.traceLevel > 0)
			{
				String strMessage = new StringBuffer(
					"Loading ").append(strTransformerType)
					.append(" input transform").toString();
				if (Trace.traceLevel >= 1)
					System.out.println(new StringBuffer("TRACE:  ")
						.append(strMessage).toString());
			}
			inputStyleSheet = createRuleProcessor(
				INPUT_TRANSFORMATION_RULE_CLASS, registry.getDriver(),
				"DirXML-InputTransform", false, LOAD_INPUT_TRANSFORM);
		}

		if ((loadFlag & LOAD_OUTPUT_TRANSFORM) != 0)
		{
			if (Trace.traceLevel > 0)
			{
				String strMessage = new StringBuffer(
					"Loading ").append(strTransformerType)
					.append(" output transform").toString();
				if (Trace.traceLevel >= 1)
					System.out.println(new StringBuffer("TRACE:  ")
						.append(strMessage).toString());
			}
			outputStyleSheet = createRuleProcessor(
				OUTPUT_TRANSFORMATION_RULE_CLASS, registry.getDriver(),
				"DirXML-OutputTransform", true, LOAD_OUTPUT_TRANSFORM);
		}

		if ((loadFlag & LOAD_MAPPING_RULE) != 0)
		{
			if ((Trace.traceLevel > 0) && (Trace.traceLevel >= 1))
				System.out.println("TRACE:  Loading mapping rule");
			// The mapping rule object is read twice, producing separate input and output
			// processors built with bOutput false and true.
			inputMapper = createRuleProcessor(
				MAPPING_RULE_CLASS, registry.getDriver(),
				"DirXML-MappingRule", false, LOAD_MAPPING_RULE);
			outputMapper = createRuleProcessor(
				MAPPING_RULE_CLASS, registry.getDriver(),
				"DirXML-MappingRule", true, LOAD_MAPPING_RULE);
		}
	}


	/**
	 * Rewrites the trustee component of an ACL value to the root or self pseudo-trustee using the
	 * same comparisons as checkForSpecialTrustees. This runs as values are read, so read values
	 * and rewritten references compare alike.
	 */
	private void normalizeACL(Element eValue)
	{
		Element eSub = XdsUtil.getFirstChildElementByTagNameWithAttrValue(
			eValue, "component", "name", "trustee");
		if (eSub != null)
		{
			String strValue = Util.getXSLStringValue(eSub);
			if (strValue.equalsIgnoreCase(rootDN))
			{
				XdsUtil.setNodeText(eSub, "\\[Root]");
				return;
			}
			Element src = XdsUtil.getFirstAncestorElementByTagNameWithAttr(eValue, "*", "src-dn");
			if ((src != null)
				&& strValue.equalsIgnoreCase(src.getAttribute("src-dn")))
				XdsUtil.setNodeText(eSub, "\\[Self]");
		}
	}


	/**
	 * Reduces a modify to the operations that really change the object and returns null if none
	 * remain. The current state is read into srcTable and copied into destTable, and the modify's
	 * operations are applied to the copy. Values the two tables share are then dropped, so
	 * srcTable holds what must be removed and destTable what must be added. Example: current A =
	 * {x, y} with remove y and add z gives destTable {x, z}, and after deduplication remove-value
	 * y and add-value z.
	 */
	Document optimizeModify(Document firstDoc, DriverFilter filter,
		XdsQueryProcessor classDefFinder, boolean bSrc) throws VRDException
	{
		Node temp;
		AttrEntry attrValue;
		Element tempElement;

		Element eTop = XdsUtil.getFirstElementByTagName(firstDoc, "modify");
		if (eTop == null)
			return null;
		Element parent = (Element)eTop.getParentNode();
		Entry srcEntry = XdsUtil.getDestEntry(eTop);
		String strAssoc = XdsUtil.getAssociationValue(eTop);
		String strCSID = eTop.getAttribute("event-id");
		String strClassName = eTop.getAttribute("class-name");
		// Carried into the result's from-merge attribute so the flag survives the rewrite.
		boolean bSourceMergeLose = eTop.getAttribute("from-merge").equals("true");
		boolean bPubK = false;

		// Read the attributes into a table
		HashMap srcTable = readAttributesIntoTable(srcEntry, strAssoc,
			strClassName, filter, classDefFinder, bSrc, null, bSrc);

		// Create a destination table from the source modify data
		HashMap destTable = new HashMap();
		for (Iterator ii = srcTable.keySet().iterator(); ii.hasNext(); )
		{
			Object oKey = ii.next();
			attrValue = (AttrEntry)srcTable.get(oKey);
			temp = attrValue.xmlValues;
			// cloneNode(false) gives an empty fragment of the same document, and each value is
			// deep-copied into it, so edits to destTable never touch srcTable.
			AttrEntry newVal = new AttrEntry(oKey.toString(),
				(DocumentFragment)(temp.cloneNode(false)));
			for (tempElement = (Element)temp.getFirstChild();
				tempElement != null;
				tempElement = (Element)tempElement.getNextSibling())
				newVal.addValue((Element)tempElement.cloneNode(true));
			destTable.put(oKey, newVal);
		}

		HashSet ocSet = null;
		// Create a list of the current aux class names
		if (bSrc)
		{
			// Auxiliary classes currently on the object, kept in step with Object Class changes
			// below and later handed to addAuxClassesToModify.
			ocSet = new HashSet();
			AttrEntry av = (AttrEntry)srcTable.get(
				new CaseIgnoreStringKey("Object Class"));
			if (av != null)
				for (Node val = av.xmlValues.getFirstChild();
					val != null;
					val = val.getNextSibling())
				{
					String strName = Util.getXSLStringValue(val);
					CaseIgnoreStringKey objClass =
						new CaseIgnoreStringKey(strName);
					JCClassDef def = SchemaCache.getClassDef(strName);
					if (def == null)
						continue;
					if ((def.getCharacteristics() & NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0)
						ocSet.add(objClass);
				}
		}

		// Walk the modify entry and build up new remove and add lists
		Element[] aModify = XdsUtil.getChildElementsByTagName(eTop, "modify-attr");
		for (int i = 0; i < aModify.length; i++)
		{
			String strAttrName = aModify[i].getAttribute("attr-name");
			boolean bEncrypted = Driver.isSensitiveData(strAttrName);

			// Get the names
			CaseIgnoreStringKey key = new CaseIgnoreStringKey(strAttrName);
			attrValue = (AttrEntry)destTable.get(key);
			if (attrValue == null)
			{
				// Attributes the entry does not hold yet start from an empty value list.
				attrValue = new AttrEntry(key.toString(), firstDoc.createDocumentFragment());
				destTable.put(key, attrValue);
			}
			boolean bIsPubK = strAttrName.equalsIgnoreCase(PUBLIC_KEY);
			bPubK |= bIsPubK;

			// Build up the new entries
			Element[] values = XdsUtil.getChildElements(aModify[i]);
			for (int j = 0; j < values.length; j++)
			{
				String strNodeName = values[j].getNodeName();
				if (strNodeName.equals("remove-all-values"))
				{
					attrValue.removeAllValues();
					if ((ocSet != null) && key.equals("Object Class"))
						ocSet.clear();
				}
				else if (strNodeName.equals("remove-value"))
				{
					Element[] aValues = XdsUtil.getChildElementsByTagName(values[j], "value");
					for (int k = 0; k < aValues.length; k++)
					{
						Element decrypted = aValues[k];
						// Sensitive values from a trusted driver are decrypted so they compare
						// equal to the plain values read into the tables.
						if (bEncrypted && driver.isTrustedDriver())
						{
							DSEAttributeValue value = DSEAttributeValueFactory.createValue(
								strAttrName, decrypted);
							value.decrypt(bSrc ? driver.getInKey() : driver.getOutKey());
							Element hack = firstDoc.createElement("hack");
							value.toXML(hack);
							decrypted = (Element)hack.getFirstChild();
						}
						attrValue.removeValue(decrypted);
						if ((ocSet != null) && key.equals("Object Class"))
						{
							String strValue = Util.getXSLStringValue(decrypted);
							ocSet.remove(new CaseIgnoreStringKey(strValue));
						}
					}
				}
				else if (strNodeName.equals("add-value"))
				{
					Element[] aValues = XdsUtil.getChildElementsByTagName(values[j], "value");
					for (int k = 0; k < aValues.length; k++)
					{
						// For Public Key each added value first clears the list, so only the last
						// added value remains.
						if (bIsPubK)
							attrValue.removeAllValues();
						Element decrypted = aValues[k];
						if (bEncrypted && driver.isTrustedDriver())
						{
							DSEAttributeValue value = DSEAttributeValueFactory.createValue(
								strAttrName, decrypted);
							value.decrypt(bSrc ? driver.getInKey() : driver.getOutKey());
							Element hack = firstDoc.createElement("hack");
							value.toXML(hack);
							decrypted = (Element)hack.getFirstChild();
						}
						// Values come from firstDoc and are copied into the document that owns the
						// table's fragment before being appended.
						Element valueCopy = (Element)XdsUtil.cloneSubtree(
							attrValue.xmlValues.getOwnerDocument(), decrypted);
						attrValue.addValue(valueCopy);
						if ((ocSet != null) && key.equals("Object Class"))
						{
							String strValue = Util.getXSLStringValue(decrypted);
							CaseIgnoreStringKey objClass =
								new CaseIgnoreStringKey(strValue);
							JCClassDef def = SchemaCache.getClassDef(strValue);
							if (def == null)
								continue;
							if ((def.getCharacteristics()
								& NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0)
								ocSet.add(objClass);
						}
					}
				}
			}
			// Did we consume the whole attribute?
			if (attrValue.xmlValues.getFirstChild() == null)
				destTable.remove(key);
		}

		// No syntax check here, and with a Public Key change that attribute is skipped, so its new
		// value is sent even when it equals the stored one.
		removeDuplicateValues(srcTable, destTable, strClassName, false, bPubK);

		// Both tables are re-encrypted with the same key choice used for decryption above, before
		// they are written into the result.
		encryptSensitiveData(srcTable, bSrc);
		encryptSensitiveData(destTable, bSrc);

		// On the source side the result targets the entry by DN, and auxiliary classes needed by
		// added attributes are appended to it.
		if (bSrc)
		{
			Document newDoc = createModifyDocumentFromTables(srcTable, destTable,
				srcEntry, null, strClassName, strCSID, !bSrc, bSourceMergeLose);
			if (newDoc != null)
				addAuxClassesToModify(newDoc, ocSet);
			return newDoc;
		}

		return createModifyDocumentFromTables(srcTable, destTable,
			XdsUtil.getSrcEntry(eTop), strAssoc, strClassName, strCSID, !bSrc,
			bSourceMergeLose);
	}


	/**
	 * Maps each attribute name (case-insensitive) to an AttrEntry holding its values. The values
	 * come from attrDoc or, when that is null, from a fresh read. Sensitive values are decrypted
	 * (output key when bSrc, input key otherwise) and ACL values normalized; repeated equal values
	 * of one attribute are kept once.
	 */
	private HashMap readAttributesIntoTable(Entry entry, String strAssoc,
		String strClassName, DriverFilter filter,
		XdsQueryProcessor classDefFinder, boolean bSrc, Document attrDoc,
		boolean bReadObjClass) throws VRDException
	{
		Document originalDoc = attrDoc;

		// No Document, do a read
		if (originalDoc == null)
		{
			if (bSrc)
				originalDoc = readObject(entry, null, strClassName, filter, classDefFinder, bReadObjClass);
			else
				originalDoc = readObject(null, strAssoc, strClassName, filter, classDefFinder, bReadObjClass);
		}
		Element eInstance = XdsUtil.getFirstElementByTagName(
			originalDoc, "instance");

		// Now walk the original data and build up the values
		HashMap destTable = new HashMap();
		Element[] attrList = XdsUtil.getChildElementsByTagName(eInstance, "attr");
		Element xmlUnEncrypt = null;
		for (int i = 0; i < attrList.length; i++)
		{
			boolean bEncrypted;
			String strAttrName = attrList[i].getAttribute("attr-name");
			CaseIgnoreStringKey key = new CaseIgnoreStringKey(strAttrName);
			bEncrypted = Driver.isSensitiveData(strAttrName);
			// One scratch element is created on first need and reused to receive each decrypted
			// value.
			if (bEncrypted && (xmlUnEncrypt == null))
				xmlUnEncrypt = originalDoc.createElement("bogus");

			// If it didn't exist yet, we'll create it
			AttrEntry attrValue = (AttrEntry)destTable.get(key);
			if (attrValue == null)
			{
				attrValue = new AttrEntry(strAttrName, originalDoc.createDocumentFragment());
				destTable.put(key, attrValue);
			}

			Element[] values =
				XdsUtil.getChildElementsByTagName(attrList[i], "value");
			for (int j = 0; j < values.length; j++)
			{
				if (bEncrypted)
				{
					DSEAttributeValue value = DSEAttributeValueFactory.createValue(
						strAttrName, values[j]);
					value.decrypt(bSrc ? driver.getOutKey() : driver.getInKey());
					value.toXML(xmlUnEncrypt);
					Element hack = (Element)xmlUnEncrypt.getFirstChild();
					// Detached from the scratch element so addValue can append it to the fragment.
					xmlUnEncrypt.removeChild(hack);
					if (strAttrName.equalsIgnoreCase("ACL"))
						normalizeACL(hack);
					attrValue.addValue(hack);
				}
				else
				{
					if (strAttrName.equalsIgnoreCase("ACL"))
						normalizeACL(values[j]);
					// appendChild moves the element, so it leaves the instance and becomes part of
					// the fragment.
					attrValue.addValue(values[j]);
				}
			}
		}

		return destTable;
	}


	/**
	 * Reads an object through a one-entry query built from the entry DN, the association, or both.
	 * A class name with a filter restricts the read to the filter's attributes, plus Object Class
	 * when asked. Returns the response when it holds an instance and throws otherwise.
	 */
	Document readObject(Entry entry, String strAssoc, String strClassName,
		DriverFilter filter, XdsQueryProcessor classDefFinder,
		boolean bReadObjClass)
		throws VRDException
	{
		// Build up the query document
		Node doc = NdsDtd.createDoc("input");
		Document firstDoc = doc.getOwnerDocument();
		Element eQuery = firstDoc.createElement("query");
		doc.appendChild(eQuery);
		eQuery.setAttribute("scope", "entry");
		if (entry != null)
			XdsUtil.setDestEntry(eQuery, entry);
		if (strAssoc != null)
		{
			Element eAssoc = firstDoc.createElement("association");
			XdsUtil.setNodeText(eAssoc, strAssoc);
			eQuery.appendChild(eAssoc);
		}

		if (strClassName != null)
		{
			eQuery.setAttribute("class-name", strClassName);
			if (filter != null)
			{
				String attrList[] = filter.getClassAttrs(strClassName);
				// A class the filter does not pass gets a status document back instead of an
				// exception, so callers looking for an instance find none.
				if (attrList == null)
					return NdsDtd.createStatusDocument("error",
						null, "Object class does not pass supplied filter");
				for (int i = 0; i < attrList.length; i++)
				{
					Element eRead = firstDoc.createElement("read-attr");
					eRead.setAttribute("attr-name", attrList[i]);
					eQuery.appendChild(eRead);
				}
				if (bReadObjClass)
				{
					Element eRead = firstDoc.createElement("read-attr");
					eRead.setAttribute("attr-name", "Object Class");
					eQuery.appendChild(eRead);
				}
			}
		}
		if ((Trace.traceLevel > 0))
		{
			String strMessage = new StringBuffer(
				"Performing filtered read on ").append(
				(entry != null) ? entry.getDN() : strAssoc).toString();
			if (Trace.traceLevel >= 1)
				System.out.println(new StringBuffer("TRACE:  ")
					.append(strMessage).toString());
		}
		Document newDoc = classDefFinder.query(firstDoc);

		// We got a good Document, return it
		if (newDoc != null && XdsUtil.getFirstElementByTagName(newDoc, "instance") != null)
			return newDoc;

		// Something bad happened, throw a VRDException
		String dn = "";
		if (entry != null)
			dn = entry.getDN();
		else
			dn = strAssoc;
		Element eStatus = XdsUtil.getFirstElementByTagNameWithAttrValue(
			newDoc, "status", "level", "retry");
		// A retry status becomes a retry-coded VRDException carrying the status text; any other
		// failure becomes a generic error naming the DN or association.
		if (eStatus != null)
		{
			throw new VRDException(VRDException.VR_RETRY_ERROR,
				Util.getXSLStringValue(eStatus));
		}
		else
		{
			throw new VRDException(
				new StringBuffer("Unable to read current state of ")
				.append(dn).toString());
		}
	}


	/**
	 * For each attribute in both tables, values present on both sides are removed from both. With
	 * bAttrSyntaxCheck, if both sides are single-valued and nothing was shared, the destination is
	 * cleared so the source wins; if only one side is single-valued, the other side is cleared.
	 * Example: source {a, b} and destination {b, c} for a multi-valued attribute become {a} and
	 * {c}.
	 */
	private void removeDuplicateValues(HashMap srcTable, HashMap destTable,
		String strClassName, boolean bAttrSyntaxCheck, boolean bUsePublicKey)
		throws VRDException
	{
		AttrEntry destAttr;
		AttrEntry srcAttr;
		Element srcValue;

		for (Iterator ii = srcTable.keySet().iterator(); ii.hasNext(); )
		{
			CaseIgnoreStringKey srcAttrKey = (CaseIgnoreStringKey)ii.next();
			if (bUsePublicKey && srcAttrKey.equals(PUBLIC_KEY))
				continue;

			srcAttr = (AttrEntry)srcTable.get(srcAttrKey);
			destAttr = (AttrEntry)destTable.get(srcAttrKey);
			if (destAttr == null)
				continue;

			boolean bDeleteAll = false;
			srcValue = (Element)srcAttr.xmlValues.getFirstChild();
			while (srcValue != null)
			{
				// Take the next value first, the current one may be removed
				Element nextValue = (Element)srcValue.getNextSibling();
				// Equality goes through AttrValueKey and DSEAttributeValue, so syntactically equal
				// values match even if their XML differs.
				if (destAttr.removeValue(srcValue))
				{
					bDeleteAll = true;
					srcAttr.removeValue(srcValue);
				}
				srcValue = nextValue;
			}
			if (bAttrSyntaxCheck)
			{
				boolean bSrcS = isAttrSingleValued(strClassName,
					srcAttrKey.toString(), true);
				boolean bDestS = isAttrSingleValued(strClassName,
					srcAttrKey.toString(), false);
				if (bSrcS && bDestS)
				{
					if (!bDeleteAll)
						destAttr.removeAllValues();
				}
				else if (bSrcS)
					destAttr.removeAllValues();
				else if (bDestS)
					srcAttr.removeAllValues();
			}
		}
	}


	public void resetCounts()
	{
		iWarningCount = 0;
		iErrorCount = 0;
	}


	public void resetErrorCount()
	{
		iErrorCount = 0;
	}


	/**
	 * Replaces an association-ref with the DN of the entry it names, standardized by the context.
	 * Each further matching entry gets a clone, created after the attribute is removed so clones
	 * do not carry it. Lookup failures are swallowed and treated as unresolved.
	 */
	private void resolveAssociationRef(Element e, boolean bStripOnFailure)
	{
		boolean bAdded = false;
		try
		{
			String strValue = e.getAttribute("association-ref");
			if (strValue.length() > 0)
			{
				Entry[] entries = Association.lookupEntry(context,
					registry.getDriverDN(), strValue);
				if (entries != null)
				{
					for (int i = 0; i < entries.length; i++)
					{
						if (bAdded)
							e = appendValueClone(e);
						else
						{
							bAdded = true;
							e.removeAttribute("association-ref");
						}
						XdsUtil.setNodeText(e, context.standardizeDN(entries[i].getDN(), null));
					}
				}
			}
		}
		catch (JCException ex)
		{
		}
		catch (VRDException ex)
		{
		}
		// Special trustees are checked without root rewriting; an unresolved value that is not one
		// is reported and optionally stripped.
		if (!bAdded && !checkForSpecialTrustees(e, false))
		{
			issueReferenceWarning(e);
			if (bStripOnFailure)
				stripValue(e);
		}
	}


	/**
	 * With stripping, reference elements that never got an association-ref are reported and
	 * removed first, apart from special trustees. Then each element carrying association-ref is
	 * resolved.
	 */
	protected void resolveAssociationRefs(Node curNode, boolean bStripOnFailure)
	{
		if (bStripOnFailure)
			for (int i = 0; i < refElementsTypes.length; i++)
			{
				Element[] aElements = XdsUtil.getElementsByTagNameWithAttrValue(curNode,
					refElementsTypes[i][0], refElementsTypes[i][1],
					refElementsTypes[i][2]);
				for (int j = 0; j < aElements.length; j++)
					if (aElements[j].getAttribute("association-ref").length() == 0)
						if (!checkForSpecialTrustees(aElements[j], false))
						{
							issueReferenceWarning(aElements[j]);
							stripValue(aElements[j]);
						}
			}
		Element[] aElements = XdsUtil.getElementsByTagNameWithAttr(curNode,
			"*", "association-ref");
		for (int j = 0; j < aElements.length; j++)
			resolveAssociationRef(aElements[j], bStripOnFailure);
	}


	/**
	 * After the first call context is null, so calling shutdown again does not free it twice.
	 */
	protected void shutdown()
	{
		if (context != null)
			context.free();
		inputStyleSheet = null;
		outputStyleSheet = null;
		registry = null;
		rootElement = null;
		context = null;
		filter = null;
		eventTransformationRule = null;
		matchingRule = null;
		createRule = null;
		placementRule = null;
		commandTransformationRule = null;
		inputMapper = null;
		outputMapper = null;
	}


	/**
	 * Removes a reference value (the whole structured value when given a component) and then
	 * removes each container left empty, climbing while the container is add-value, remove-value,
	 * modify-attr, add-attr or attr. Example: a lone value in add-value in modify-attr removes all
	 * three and stops at the modify.
	 */
	protected void stripValue(Element e)
	{
		if (e.getNodeName().equals("component"))
			e = (Element)e.getParentNode();
		Node eParent = e.getParentNode();
		eParent.removeChild(e);

		for (;;)
		{
			String strNodeName = eParent.getNodeName();
			if (!strNodeName.equals("add-value")
				&& !strNodeName.equals("remove-value")
				&& !strNodeName.equals("modify-attr")
				&& !strNodeName.equals("add-attr")
				&& !strNodeName.equals("attr"))
				break;

			if (XdsUtil.getFirstChildElement(eParent) != null)
				break;
			Node grandParent = eParent.getParentNode();
			// A detached container has no parent to remove it from, so the climb stops.
			if (grandParent == null)
				break;
			grandParent.removeChild(eParent);
			eParent = grandParent;
		}
	}


	public void warning(String s)
	{
		iWarningCount++;
		StatusLog.log("warning", s);
	}


	/*
	 * This class is used as the key for the remove and add values
	 * list. Values are compared through their DSEAttributeValue.
	 */
	protected static class AttrValueKey
	{
		/**
		 * Computed once from the DSEAttributeValue so equal values land in the same bucket.
		 */
		int hash;
		Element valueElement;
		DSEAttributeValue dseValue;


		AttrValueKey(String attrName, Element value) throws VRDException
		{
			this.valueElement = value;
			this.dseValue = DSEAttributeValueFactory.createValue(attrName, value);
			hash = this.dseValue.hashCode();
		}


		/**
		 * Compares this key's parsed value with the other key's element, or with a bare Element; a
		 * VRDException during the comparison counts as not equal.
		 */
		public boolean equals(Object obj)
		{
			try
			{
				if (obj instanceof AttrValueKey)
					return dseValue.equals(((AttrValueKey)obj).valueElement);
				else if (obj instanceof Element)
					return dseValue.equals((Element)obj);
			}
			catch (VRDException e)
			{
			}

			return false;
		}


		public int hashCode()
		{
			return hash;
		}
	}


	/*
	 * This class holds information about an individual attribute.
	 */
	protected static class AttrEntry
	{
		/**
		 * The fragment and valueMap are kept in step: each map key points at the element stored in
		 * the fragment.
		 */
		DocumentFragment xmlValues;
		HashMap valueMap;
		String name;

		AttrEntry( String name, DocumentFragment xmlValues)
		{
			this.name = name;
			this.xmlValues = xmlValues;
			valueMap = new HashMap();
		}


		/**
		 * Returns false and leaves the element where it was when an equal value is already held.
		 */
		boolean addValue(Element value) throws VRDException
		{
			AttrValueKey key = new AttrValueKey(name, value);
			if (!valueMap.containsKey(key))
			{
				valueMap.put(key, value);
				xmlValues.appendChild(value);
				return true;
			}
			return false;
		}


		void removeAllValues()
		{
			valueMap.clear();
			XdsUtil.removeAllChildren(xmlValues);
		}


		/**
		 * The given element only needs to equal a stored value; the stored element, which may be a
		 * different node, is the one detached from the fragment.
		 */
		boolean removeValue(Element value) throws VRDException
		{
			AttrValueKey key = new AttrValueKey(name, value);
			value = (Element)valueMap.remove(key);
			if (value != null)
			{
				Node holder = value.getParentNode();
				holder.removeChild(value);
				return true;
			}
			return false;
		}
	}
}
