/*
 * Decodes one binary event record into public fields and renders it as an XML operation element
 * under a caller-supplied parent, merging it into an earlier sibling operation for the same source
 * DN when possible. The constructor reads a fixed header of ints, then optional strings and at
 * most one value, selected by nonzero presence flags. toXML looks back through the parent's
 * children for a matching operation, sets root and ndOp, and then asks getOutputGenerator for an
 * inner generator. That generator either fills the reused element or builds a new one with
 * createOpElement, and then adds the attribute value with outputAttrVal. The generators read and
 * change the outer fields directly, so root must be set before any of them creates elements.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.Entry;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.ThreadGroupVars;
import com.novell.nds.dirxml.engine.Trace;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsDN;
import com.novell.nds.dirxml.engine.XdsUtil;

import java.util.Date;
import java.util.Vector;

import novell.jclient.JCContext;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCPathValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one decoded record; the inner generator classes share its public fields and its root and
 * ndOp state.
 */
public final class DSEEventInfo {
	/*
	 *	Event record types
	 */
	public final static int VR_START_XACTION = 1;
	public final static int VR_ABORT = 2;
	public final static int VR_COMMIT = 3;
	public final static int VR_ADD_OBJ = 4;
	public final static int VR_DEL_OBJ = 5;
	public final static int VR_MOVE_OBJ = 6;
	public final static int VR_MOVE_DEST_OBJ = 7;
	public final static int VR_RENAME_OBJ = 8;
	public final static int VR_ADD_VALUE = 9;
	public final static int VR_DELETE_VALUE = 10;
	public final static int VR_DRIVER_STATE_CHANGE = 11;
	public final static int VR_PUBSUB_FILTER_CHANGE = 12;
	public final static int VR_ADD_ASSOCIATION_VALUE = 13;
	public final static int VR_DELETE_ASSOCIATION_VALUE = 14;
	public final static int VR_OVERFLOW_MARKER = 15;
	public final static int VR_RESYNC_ENTRY = 16;
	public final static int VR_MIGRATE_APP = 17;

	public int iSize;
	/**
	 * The constructor treats each r-prefixed field only as a presence flag: a nonzero value means
	 * the matching variable-length section follows the fixed header.
	 */
	public int rObjType;
	public int rObjName;
	public int rAppId;
	public int rNewObjName;
	public int rAttrName;
	public int rAttrVal;
	public int iEventVersion;
	public int iAction;
	/**
	 * Read from an int and treated as seconds, since addTimeStamp multiplies it by 1000 for a
	 * Date; zero means no timestamp attribute is written.
	 */
	public long lTimeStamp;
	/**
	 * Orders events that share the same second when addTimeStamp compares timestamps.
	 */
	public int iEventCount;
	public int iSyntax;
	public int iClassId;
	public int iEntryId;
	/**
	 * Passed into association elements; FilterChangeOutputGenerator uses zero to select
	 * subscriber, and AddAssociationOutputGenerator overwrites it from the path value.
	 */
	public int iAssociationState;
	public String strDN;	// old DN on move and rename
	public String strAppId;
	public String strNewDN;	// new DN on move and rename
	public String strAttrName;
	public String strClassName;
	/**
	 * Stays null unless an attribute name was read; for records that carry only a raw value, the
	 * bytes end up in blob instead.
	 */
	public DSEAttributeValue attrVal;
	public byte[] blob;

	/**
	 * Set by toXML to the owner document of the parent element; every generator creates its nodes
	 * from this document.
	 */
	protected Document root;
	/**
	 * The operation element currently receiving output: a reused earlier sibling, a newly created
	 * element, or null when nothing is emitted.
	 */
	protected Element ndOp;
	protected JCContext context;	// used by sync (resync) ops

	/**
	 * Values of this attribute skip the cancel-against-earlier-value logic in
	 * ModifyOutputGenerator.
	 */
	protected static final String PUBLIC_KEY = "Public Key";

	public DSEEventInfo(JCContext context, DSEEventInputStream in) {
		this.context = context;
		root = null;

		try {

			// The header is 15 ints read in this exact order; reordering misreads every later
			// field and all the variable sections.
			iSize             = in.readInt();
			rObjType          = in.readInt();
			rObjName          = in.readInt();
			rAppId            = in.readInt();
			rNewObjName       = in.readInt();
			rAttrName         = in.readInt();
			rAttrVal          = in.readInt();
			iEventVersion     = in.readInt();
			iAction           = in.readInt();
			iAssociationState = in.readInt();
			iClassId          = in.readInt();
			iEntryId          = in.readInt();
			lTimeStamp        = in.readInt();
			iEventCount       = in.readInt();
			iSyntax           = in.readInt();

			// Reset so that any section missing from the record reads as null later.
			strClassName = null;
			strDN        = null;
			strNewDN     = null;
			strAttrName  = null;
			attrVal      = null;
			blob         = null;

			// Each string is padded to a 32-bit boundary, so align32 after every read keeps the
			// next section aligned.
			if (rObjType != 0) {
				strClassName = in.readChars();
				in.align32();
			}

			if (rObjName != 0) {
				strDN = in.readChars();
				in.align32();
			}

			if (rAppId != 0) {
				strAppId = in.readChars();
				in.align32();
			}

			if (rNewObjName != 0) {
				strNewDN = in.readChars();
				in.align32();
				// Move and rename records end here, so no attribute name or value is read after
				// the new DN.
				return;
			}

			if (rAttrName != 0) {
				strAttrName = in.readChars();
				in.align32();
				// The value is decoded with the syntax from the header; attrVal is non-null only
				// on this path.
				attrVal = DSEAttributeValueFactory.createValue(iSyntax, in, strAttrName);
				return;
			}

			if (rAttrVal != 0) {
				// raw attribute value is read as an octet string and kept as a blob
				attrVal = DSEAttributeValueFactory.createValue(9, in, "");
				// The cast relies on the factory returning a DSEOctetString here; attrVal is then
				// cleared so toXML adds no value, and MigrateAppOutputGenerator parses the kept
				// blob.
				blob = ((DSEOctetString) attrVal).getOctets();
				attrVal = null;
			}

		} catch (Exception e) {
			// Failures are logged and swallowed, so the object keeps whatever fields were read
			// before the error.
			StatusLog.log(e);
		}
	}

	// Convenience constructor that wraps the raw bytes in a DSEEventInputStream.
	public DSEEventInfo(JCContext context, byte[] raw, boolean loHi) {
		this(context, new DSEEventInputStream(raw, loHi));
	}

	private void dump() {
		String msg = toString();
		if(Trace.traceLevel >= 4) {
			System.out.println("TRACE:  " + msg);
		}
	}

	/**
	 * Chooses a generator from the earlier operation found by toXML and from iAction. Unlisted
	 * actions give null, and so does VR_DELETE_ASSOCIATION_VALUE without a reusable delete, in
	 * which case toXML emits nothing.
	 */
	private OutputGenerator getOutputGenerator() {
		OutputGenerator genNewOp = null;

		// check to see if we can reuse the operation built from the first record

		if (ndOp != null) {
			String name = ndOp.getNodeName();
			// Example: a VR_ADD_VALUE record after an earlier add for the same DN keeps ndOp, so
			// the value goes into that add rather than a separate modify.
			if (name.equals("add") && (iAction == VR_ADD_VALUE || iAction == VR_DELETE_VALUE)) {
				genNewOp = new AddOutputGenerator(null);
			}
			else if (name.equals("add") && (iAction == VR_ADD_OBJ)) {
				// A second add for an object already added becomes a no-op, because ndOp stays set
				// and NullOutputGenerator writes no value.
				genNewOp = new NullOutputGenerator();
			}
			else if (name.equals("modify") && (iAction == VR_ADD_VALUE || iAction == VR_DELETE_VALUE)) {
				genNewOp = new ModifyOutputGenerator();
			}
			else if (name.equals("modify") && (iAction == VR_ADD_OBJ)) {
				// Clearing ndOp makes toXML call createOpElement, which builds a new add, removes
				// the modify from the document and moves its added values into it.
				genNewOp = new AddOutputGenerator(ndOp);
				ndOp = null;
			}
			else if (name.equals("delete") && (iAction == VR_DELETE_ASSOCIATION_VALUE || iAction == VR_ADD_VALUE || iAction == VR_DELETE_VALUE)) {
				genNewOp = new DeleteOutputGenerator();
			}
		}

		// if none, create a new operation based on the action

		if (genNewOp == null) {
			// Drops a candidate that matched no reuse rule, so this record gets its own element.
			ndOp = null;
			switch (iAction) {
				case VR_ADD_OBJ :
					genNewOp = new AddOutputGenerator(null);
					break;
				case VR_DEL_OBJ :
					genNewOp = new DeleteOutputGenerator();
					break;
				case VR_ADD_VALUE :
				case VR_DELETE_VALUE :
					genNewOp = new ModifyOutputGenerator();
					break;
				case VR_MOVE_OBJ :
					genNewOp = new MoveOutputGenerator();
					break;
				case VR_MOVE_DEST_OBJ :
					genNewOp = new NullOutputGenerator();
					break;
				case VR_RENAME_OBJ :
					genNewOp = new RenameOutputGenerator();
					break;
				case VR_PUBSUB_FILTER_CHANGE :
					genNewOp = new FilterChangeOutputGenerator();
					break;
				case VR_ADD_ASSOCIATION_VALUE :
					genNewOp = new AddAssociationOutputGenerator();
					break;
				// Overflow markers leave the generator null, so toXML returns without output.
				case VR_OVERFLOW_MARKER:
					break;
				case VR_RESYNC_ENTRY:
					genNewOp = new ResyncOutputGenerator();
					break;
				case VR_MIGRATE_APP:
					genNewOp = new MigrateAppOutputGenerator();
					break;
			}

		}
		else {
			if (ndOp != null) {
				String msg = ThreadGroupVars.get("vrDriverDN") + " reusing: " + ndOp.getNodeName();
				if(Trace.traceLevel >= 4) {
					System.out.println("TRACE:  " + msg);
				}
			}
		}

		return genNewOp;
	}

	/**
	 * Used for trace output; the timestamp, event count and blob are not included.
	 */
	public String toString() {
		String msg;
		msg =  "driverDN(" + ThreadGroupVars.get("vrDriverDN") + ") ";
		msg += "iAction(" + iAction + ") ";
		msg += "iSyntax(" + iSyntax + ") ";
		msg += "iClassId(" + iClassId + ") ";
		msg += "iEntryId(" + iEntryId + ") ";
		msg += "iAssociationState(" + iAssociationState + ") ";
		msg += "strDN(" + strDN + ") ";
		msg += "strAppId(" + strAppId + ") ";
		msg += "strNewDN(" + strNewDN + ") ";
		msg += "strAttrName(" + strAttrName + ") ";
		msg += "strClassName(" + strClassName + ") ";
		msg += "attrVal(" + attrVal + ") ";
		return msg;
	}

	/**
	 * Example: if the parent's last child is a modify with src-dn equal to strDN and the same
	 * association, then a VR_ADD_VALUE record is added to that modify instead of creating a new
	 * element.
	 */
	public void toXML(Element e) {
		String msg = toString();
		if(Trace.traceLevel >= 4) {
			System.out.println("TRACE:  " + msg);
		}
		try {
			ndOp = null;

			// check to see if we can reuse the operation built from the first record
			// we need to find the parent Nd based on the value of strDN.
			//   The association of the previous operation must match strAppId, if both are present.

			Node ndChild = e.getLastChild();
			// The scan runs backwards and stops at the first match, so the nearest earlier
			// operation wins; with a null strDN nothing is reused.
			while (ndChild != null && ndOp == null && strDN != null) {
				// Comparing old-src-dn as well lets a record that still carries the old DN attach
				// to a move or rename that was already emitted.
				if (ndChild.getNodeType() == Node.ELEMENT_NODE &&
						(((Element)ndChild).getAttribute("src-dn").equalsIgnoreCase(strDN) ||
						((Element)ndChild).getAttribute("old-src-dn").equalsIgnoreCase(strDN))) {
					String associationValue = XdsUtil.getAssociationValue((Element)ndChild);
					// Reuse is refused only when both sides have an association and the two
					// differ.
					if (strAppId == null || associationValue.length() == 0 || strAppId.equals(associationValue)) {
						ndOp = (Element)ndChild;
						msg = ThreadGroupVars.get("vrDriverDN") + " Found previous operation: " + ndOp.getNodeName();
						if(Trace.traceLevel >= 4) {
							System.out.println("TRACE:  " + msg);
						}
					}
				}
				ndChild = ndChild.getPreviousSibling();
			}

			// Must precede getOutputGenerator, because the generators create elements from root.
			root = e.getOwnerDocument();

			OutputGenerator genNewOp = getOutputGenerator();
			if (genNewOp == null)
				return;

			if (ndOp == null) {
				// createOpElement can return null (AddAssociationOutputGenerator with other
				// states), in which case nothing is appended and no value is written.
				ndOp = genNewOp.createOpElement();
				if (ndOp != null) {
					e.appendChild(ndOp);
				}
			}

			if (ndOp != null && attrVal != null) {
				// outputAttrVal works on the outer ndOp, so it writes into either the reused
				// element or the one just appended.
				genNewOp.outputAttrVal();
			}

		} catch (Exception t) {
			// Errors are logged; anything already appended stays in the document.
			StatusLog.log(t);
		}
	}

	/**
	 * Subclasses create _ndOp and then call the base createOpElement, which adds the attributes
	 * common to all operations.
	 */
	abstract class OutputGenerator {
		Element _ndOp;

		abstract protected void outputAttrVal() throws VRDException;

		/**
		 * Writes seconds#count, for example 1000#3. An existing value is replaced only by a newer
		 * one: 1001#0 replaces 1000#5, while 1000#3 does not.
		 */
		protected void addTimeStamp(Element el) {
			JCTimestamp therecordTstamp = null;

			if (lTimeStamp == 0) {
				return;
			}

			JCTimestamp tstamp = XdsUtil.getJCTimestamp(el);

			if (tstamp == null) {
				el.setAttribute("timestamp", String.valueOf(lTimeStamp) + '#' + String.valueOf(iEventCount));
				return;
			}

			// Seconds are converted to milliseconds for Date; ties on seconds fall back to
			// comparing event counts.
			therecordTstamp = new JCTimestamp(new Date(lTimeStamp * 1000), 0, iEventCount);

			// only overwrite the existing timestamp with a newer one
			if (therecordTstamp.seconds.after(tstamp.seconds) ||
				(therecordTstamp.seconds.equals(tstamp.seconds) && (therecordTstamp.event > tstamp.event))) {
				el.setAttribute("timestamp", String.valueOf(lTimeStamp) + '#' + String.valueOf(iEventCount));
			}
		}

		/**
		 * An entry id of zero is treated as absent; the association child is built from the
		 * record's app id and association state.
		 */
		protected Element createOpElement() throws VRDException {
			if (_ndOp != null) {
				if (strDN != null) {
					_ndOp.setAttribute("src-dn", strDN);
				}

				if (iEntryId != 0) {
					_ndOp.setAttribute("src-entry-id", String.valueOf(iEntryId));
				}

				if (strClassName != null) {
					_ndOp.setAttribute("class-name", strClassName);
				}

				if (strAppId != null) {
					Element ass = NdsDtd.createAssociationElement(_ndOp.getOwnerDocument(), strAppId, iAssociationState);
					_ndOp.appendChild(ass);
				}

				addTimeStamp(_ndOp);
			}

			return _ndOp;
		}
	}

	// Generator to output those operation types where we output slight differences
	//  for normal and stream attributes (except the public key).

	abstract class AttributeBasedOutputGenerator extends OutputGenerator {
		/**
		 * Each record gets a new generator, so this starts null and is set either by the lookup or
		 * by the subclass.
		 */
		Element ndAttr;

		// set the root attribute "has-deferred-streams" or "has-deferred-counters" to true in this case

		protected boolean checkStreamOrCounterAttr() throws VRDException {
			// Flags the whole document so later processing knows some values were deferred; the
			// true result lets ModifyOutputGenerator treat the value as an exception.
			if (attrVal instanceof DSEStream) {
				root.getDocumentElement().setAttribute("has-deferred-streams", "true");
				return true;
			}
			else if(attrVal instanceof DSECounter) {
				root.getDocumentElement().setAttribute("has-deferred-counters", "true");
				return true;
			}
			return false;
		}

		protected abstract String doGetAttrElementTagName();

		/**
		 * Searches all descendants of ndOp for the first attribute element with this record's
		 * attr-name and leaves ndAttr null if none matches.
		 */
		protected void outputAttrVal() throws VRDException {

			// the appropriate element has already been created, see if we can reuse

			NodeList attrs = ndOp.getElementsByTagName(doGetAttrElementTagName());

			for (int i = 0; i < attrs.getLength() && ndAttr == null; i++) {
				Element e = (Element)attrs.item(i);
				if (e.getAttribute("attr-name").equals(strAttrName)) {
					ndAttr = e;
				}
			}
		}
	}

	// Output generator that outputs the <add> operation
	//  It keeps a reference to the previous <modify> element if coalescing it into the add.

	class AddOutputGenerator extends AttributeBasedOutputGenerator {
		Element modifyElement;

		protected AddOutputGenerator(Element e) {
			modifyElement = e;
		}

		protected Element createOpElement() throws VRDException {
			_ndOp = root.createElement("add");
			super.createOpElement();

			// copy 'modify' subelements if coalescing

			if (modifyElement != null) {
				Element child;

				// The modify is detached first so its content is not emitted twice.
				modifyElement.getParentNode().removeChild(modifyElement);

				NodeList addVals = XdsUtil.getElementsByTagName(modifyElement, "add-value");

				// Runs until item returns null past the end. Each add-value becomes its own
				// add-attr named after its parent modify-attr, and remove-value entries are not
				// carried over.
				for (int i = 0; (child = (Element)addVals.item(i)) != null; i++) {
					ndAttr = root.createElement(doGetAttrElementTagName());
					ndAttr.setAttribute("attr-name", ((Element)child.getParentNode()).getAttribute("attr-name"));
					_ndOp.appendChild(ndAttr);
					Element[] values = XdsUtil.getChildElementsByTagName(child, "value");
					for(int v = 0; v < values.length; v++) {
						// appendChild moves each value element out of the detached modify into the
						// new add-attr.
						ndAttr.appendChild(values[v]);
					}
				}
			}

			return _ndOp;
		}

		protected String doGetAttrElementTagName() {
			return "add-attr";
		}

		/**
		 * A new attribute or value is appended with timestamps on both the attribute element and
		 * the value; an existing value changes only when the action is a delete.
		 */
		protected void outputAttrVal() throws VRDException {

			super.outputAttrVal();

			checkStreamOrCounterAttr();

			if (ndAttr == null) {
				ndAttr = root.createElement(doGetAttrElementTagName());
				ndAttr.setAttribute("attr-name", strAttrName);
				ndOp.appendChild(ndAttr);
				attrVal.toXML(ndAttr);
				addTimeStamp(ndAttr);
				addTimeStamp((Element) ndAttr.getLastChild());
			}
			else {
				Element existingAttrVal = XdsUtil.getFirstMatchingChildValue(ndAttr, attrVal);
				if (existingAttrVal == null) {
					attrVal.toXML(ndAttr);
					addTimeStamp(ndAttr);
					addTimeStamp((Element) ndAttr.getLastChild());
				}
				else if (iAction == VR_DELETE_VALUE) {
					ndAttr.removeChild(existingAttrVal);
					// An attribute left with no values is removed from the add.
					if (ndAttr.getFirstChild() == null)
						ndOp.removeChild(ndAttr);
				}
			}
		}
	}

	// output generator for the delete operation

	class DeleteOutputGenerator extends OutputGenerator {
		/**
		 * Association children are stripped from every delete; outputAttrVal adds one back for
		 * delete-association records.
		 */
		protected Element createOpElement() throws VRDException {
			_ndOp = root.createElement("delete");
			super.createOpElement();

			// drop the association elements from the delete

			XdsUtil.removeChildElementsByTagName(_ndOp, "association");
			return _ndOp;
		}

		protected void outputAttrVal() throws VRDException {
	
			// in delete operations, the only types of attrs we need to process are
			//   delete associations and schema deletes (remove alias class)

			if (iAction == VR_DELETE_ASSOCIATION_VALUE) {
				// For this action the value must be a DSEPath; its volume path and namespace
				// become the association.
				DSEPath dsePath = (DSEPath) attrVal;
				Element ass = NdsDtd.createAssociationElement(root, dsePath.getVolumePath(), dsePath.getNameSpace());
				ndOp.appendChild(ass);
			}
			else if (iAction == VR_DELETE_VALUE && strAttrName.equalsIgnoreCase("Object Class")) {
				// Removing the Alias class overwrites class-name on the delete with Alias.
				if (((DSEClassName)attrVal).getClassname().equalsIgnoreCase("Alias")) {
					ndOp.setAttribute("class-name", "Alias");
				}
			}
		}
	}

	// output generator for the move operation

	class MoveOutputGenerator extends OutputGenerator {
		/**
		 * src-dn becomes the new DN and old-src-dn the old one, and the entry id set by the base
		 * method is removed.
		 */
		protected Element createOpElement() throws VRDException {
			_ndOp = root.createElement("move");
			super.createOpElement();

			_ndOp.setAttribute("src-dn", strNewDN);
			_ndOp.setAttribute("old-src-dn", strDN);
			_ndOp.removeAttribute("src-entry-id");

			return _ndOp;
		}

		protected void outputAttrVal() throws VRDException {
	
			// we don't expect any attributes here
		}
	}

	class RenameOutputGenerator extends OutputGenerator {
		protected Element createOpElement() throws VRDException {
			_ndOp = root.createElement("rename");
			super.createOpElement();

			// The new-name text is the name taken from the parsed new DN.
			Element newName = root.createElement("new-name");

			_ndOp.setAttribute("src-dn", strNewDN);
			_ndOp.setAttribute("old-src-dn", strDN);

			// escape characters used to parse the new DN and extract its name

			char[] escapeChars = "00.\\+=*'".toCharArray();

			XdsUtil.setNodeText(newName, (new XdsDN(strNewDN, escapeChars)).getName(escapeChars));

			_ndOp.appendChild(newName);

			// check the delete mode by looking for a remove-value element in the document

			Element ndRemVal = (Element)root.getElementsByTagName("remove-value").item(0);

			if (ndRemVal == null) {
				_ndOp.setAttribute("remove-old-name", "false");
			}
			else {
				_ndOp.setAttribute("remove-old-name", "true");
			}

			// Deletes the first modify anywhere in the document; remove-old-name is computed
			// before this, so a remove-value inside that modify still counts.
			Element modifyNode = (Element)root.getElementsByTagName("modify").item(0);

			if (modifyNode != null) {
				modifyNode.getParentNode().removeChild(modifyNode);
			}

			return _ndOp;
		}

		protected void outputAttrVal() throws VRDException {
	
			// we don't expect any attributes here
		}
	}

	class ModifyOutputGenerator extends AttributeBasedOutputGenerator {

		protected Element createOpElement() throws VRDException {
			_ndOp = root.createElement("modify");
			super.createOpElement();
			return _ndOp;
		}

		protected String doGetAttrElementTagName() {
			return "modify-attr";
		}

		protected void outputAttrVal() throws VRDException {
			Element valContainer = null;
			Element existingAttrVal = null;
			Element attrContainer = null;
			boolean isException;

			super.outputAttrVal();

			// The non-short-circuit | makes checkStreamOrCounterAttr run every time, so the
			// document flag is set even when the attribute is Public Key.
			isException = checkStreamOrCounterAttr() | strAttrName.equalsIgnoreCase(PUBLIC_KEY);

			if (ndAttr == null) {
				ndAttr = root.createElement(doGetAttrElementTagName());
				ndAttr.setAttribute("attr-name", strAttrName);
				if (iAction == VR_DELETE_VALUE) {
					valContainer = root.createElement("remove-value");
				}
				else {
					if (iAction == VR_ADD_VALUE) {
						valContainer = root.createElement("add-value");
					}
					else {
						// Only add and delete value actions can create a modify-attr.
						throw new VRDException("Invalid action for modification element");
					}
				}
				ndAttr.appendChild(valContainer);
				ndOp.appendChild(ndAttr);
			}
			else {
				if (isException == false) {
					NodeList values = ndAttr.getElementsByTagName("value");
					for (int i = 0; i < values.getLength(); i++) {
						Element value = (Element) values.item(i);
						// Equality with the value element is decided by attrVal.equals.
						if (attrVal.equals(value)) {
							Node valueModType = value.getParentNode();
							String elementType = valueModType.getNodeName();

							// Opposite actions cancel. For example, an add-value X followed by
							// deleting X removes X, then empties and removes the container, the
							// modify-attr and the modify itself; an association child keeps the
							// modify in place.
							if (	(iAction == VR_DELETE_VALUE && elementType.equals("add-value"))
								||	(iAction == VR_ADD_VALUE && elementType.equals("remove-value"))) {
								// remove the <value>
								valueModType.removeChild(value);

								// remove the <mod-valuetype>
								if (valueModType.getFirstChild() == null) {
									ndAttr.removeChild(valueModType);
									if (ndAttr.getFirstChild() == null) {
										ndOp.removeChild(ndAttr);
										if (ndOp.getFirstChild() == null) {
											ndOp.getParentNode().removeChild(ndOp);
										}
									}
								}
							}
							// an added value refreshes the timestamp of the operation
							if (iAction == VR_ADD_VALUE)
							{
								addTimeStamp(ndOp);
							}
							// A repeated value in the same direction, or a cancelled one, adds
							// nothing further.
							return;
						}
					}
				}

				if (iAction == VR_DELETE_VALUE) {
					NodeList removeValues = ndAttr.getElementsByTagName("remove-value");

					// A modify-attr may hold at most one container per direction; the search
					// includes all descendants.
					if (removeValues.getLength() == 1) {
						valContainer = (Element) removeValues.item(0);
					}
					else if (removeValues.getLength() == 0) {
						valContainer = root.createElement("remove-value");
						ndAttr.appendChild(valContainer);
					}
					else {
						throw new VRDException("Only 1 remove-value element allowed as a child of a modify-attr ");
					}
				}
				else if (iAction == VR_ADD_VALUE) {
					NodeList addValues = ndAttr.getElementsByTagName("add-value");
					if (addValues.getLength() == 1) {
						valContainer = (Element) addValues.item(0);
					}
					else if (addValues.getLength() == 0) {
						valContainer = root.createElement("add-value");
						ndAttr.appendChild(valContainer);
					}
					else {
						throw new VRDException("Only 1 add-value element allowed as a child of a modify-attr ");
					}
				}
			}
			// The value goes into the chosen container; for an add, its element is the container's
			// last child and gets its own timestamp.
			attrVal.toXML(valContainer);
			
			// added values timestamp both the operation and the new value
			if (iAction == VR_ADD_VALUE)
			{
				addTimeStamp(ndOp);
				addTimeStamp((Element) valContainer.getLastChild());
			}
		}
	}

	class ResyncOutputGenerator extends OutputGenerator {
		protected Element createOpElement() throws VRDException {
			// The record carries only an entry id, so the DN and class are looked up from the
			// directory.
			_ndOp = root.createElement("sync");
			super.createOpElement();

			_ndOp.setAttribute("class-id", String.valueOf(iClassId));

			//  The record only contains the iEntryId.  Construct the DN and set class name.
			JCContext locCtx = null;
			Entry entry = new Entry(iEntryId);

			try {
				// A duplicated context is positioned on the entry so the shared context keeps its
				// position; it is freed in finally even on failure.
				locCtx = context.duplicate();
				entry.goTo(locCtx);

				JCEntryInfo ei = JClient.getEntryInfo(locCtx, 10244);

				_ndOp.setAttribute("src-dn", locCtx.standardizeDN(ei.getEntryDN().toString(), null));
				// When the lowest entry-flag bit is set, class-name is Alias; otherwise it is the
				// base class.
				_ndOp.setAttribute("class-name", ((ei.getEntryFlags() & 1) != 0) ? "Alias" : ei.getBaseClass());
			}
			catch(Exception e) {
				// Any lookup error becomes a VRDException, which toXML logs.
				throw new VRDException(e);
			}
			finally {
				if (locCtx != null)
					locCtx.free();
			}

			return _ndOp;
		}

		protected void outputAttrVal() throws VRDException {

			// we don't expect any attributes here
		}
	}

	class MigrateAppOutputGenerator extends OutputGenerator {
		protected Element createOpElement() throws VRDException {

			// Trailing null terminators are removed before parsing; the parse result is null on
			// failure.
			XmlDocument ddDoc = new XmlDocument(stripNull(blob));
			Document doc = ddDoc.getDocument();

			if (doc == null)
			{
				Vector errors = ddDoc.getParserErrorMsgs();
				StringBuffer sb = new StringBuffer();
				// Parser messages are joined, one per line, into the exception text.
				for (int i = 0; i < errors.size(); i++)
				{
					sb.append((String)errors.elementAt(i));
					sb.append('\n');
				}
				throw new VRDException(sb.toString());
			}

			Node node = doc.getDocumentElement ();

			if (node == null || !node.getNodeName().equals("query"))
			{
				throw new VRDException ("Expecting query element");
			}

			// The parsed node belongs to another document, so it is cloned into root; the base
			// createOpElement is not called, so only a timestamp is added.
			_ndOp = (Element) XdsUtil.cloneSubtree (root, node);
			addTimeStamp(_ndOp);

			return _ndOp;
		}

		protected void outputAttrVal() throws VRDException
		{
			// MigrateApp records do not have attribute values (the blob is processed at toXML time.)
		}

		/**
		 * Strips trailing null terminators from the document bytes.
		 * @param b - bytes of the XML document
		 * @return the bytes without trailing nulls
		 */
		private byte[] stripNull ( byte[] b)
		{
			if (b.length < 2)
				return b;

			// The first two bytes form a big-endian value: {0x3C, 0x00} gives 0x3C00 and selects
			// two-byte stripping.
			int value = b[0] & 0x00ff;
			value = value << 8;
			value = value | (b[1] & 0x00ff);
			int highByte = b.length;

			switch (value)
			{
				// 16-bit encodings: a byte order mark or '<' in either byte order
				case 0x003C:
				case 0x3C00:
				case 0xfeff:
				case 0xfffe:
					// strip 2 byte null terminators
					for (;highByte > 1; highByte -= 2)
					{
						// Drops trailing zero pairs. Example: length 10 ending in four zero bytes
						// leaves highByte at 6.
						if (!((b[highByte-1] == (byte) 0x00) && (b[(highByte - 2)] == (byte)0x00)))
							break;
					}
					break;

				default:
					// strip 1 byte null terminators
					for (;highByte > 0; highByte--)
					{
						// Example: the five bytes of "<a/>" plus one null leave highByte at 4.
						if ((byte) 0x00 != b[highByte-1])
							break;
					}
					break;
			}
			// A copy is made only when something was stripped; otherwise the same array is
			// returned.
			if (highByte < b.length)
			{
				byte [] tmp = new byte [highByte];
				System.arraycopy(b, 0, tmp, 0, highByte);
				b = tmp;
			}
			return b;
		}
	}

	class NullOutputGenerator extends OutputGenerator {
		protected Element createOpElement() throws VRDException {
			// Placeholder element that carries the common attributes and class-id but no values.
			_ndOp = root.createElement("null-operation");
			super.createOpElement();
			_ndOp.setAttribute("class-id", String.valueOf(iClassId));
			return _ndOp;
		}

		protected void outputAttrVal() throws VRDException {
			// we don't expect any attributes here
		}
	}

	class AddAssociationOutputGenerator extends OutputGenerator {
		protected Element createOpElement() throws VRDException {
			// We use the sync element to convey the parts of the AddAssoc
			//  that we need for processing
			//  Translate AddAssociation to a sync with the association
			JCPathValue jPath;
			// The path's volume path and namespace overwrite strAppId and iAssociationState before
			// the base method builds the association child.
			if (attrVal != null && attrVal instanceof JCPathValue) {
				jPath = (JCPathValue) attrVal;
				strAppId = jPath.getVolumePath();
				iAssociationState = jPath.getNameSpace();
				// Only states 3 and 4 produce a sync; any other state leaves _ndOp null, so toXML
				// appends nothing.
				if (iAssociationState == 3 || iAssociationState == 4) {
					_ndOp = root.createElement("sync");
					super.createOpElement();
				}
			}
			return _ndOp;
		}

		protected void outputAttrVal() throws VRDException {
			//  no attribute output required
		}
	}

	// output generator for the filter-change operation

	class FilterChangeOutputGenerator extends OutputGenerator {
		protected Element createOpElement() throws VRDException {
			// The base method is not called, so the element has only the timestamp and the type
			// attribute.
			_ndOp = root.createElement("driver-filter");
			addTimeStamp(_ndOp);
			if (iAssociationState == 0) {
				_ndOp.setAttribute("type", "subscriber");
			}
			else {
				_ndOp.setAttribute("type", "publisher");
			}
			return _ndOp;
		}

		protected void outputAttrVal() throws VRDException {
			// we don't expect any attributes here
		}
	}
}
