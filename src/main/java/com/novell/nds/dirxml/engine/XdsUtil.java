/*
 * Static helpers for reading, searching, copying and editing W3C DOM trees that carry event markup
 * such as src-dn, dest-dn, association, timestamp and value elements. Searches come in two
 * families. The child variants walk only direct children by sibling links. The descendant variants
 * start from getElementsByTagName and then filter by attribute presence, exact value or
 * case-insensitive value. Copying runs through cloneSubtree, which graftSubtree and cloneDocument
 * call, and entry attributes are read by getEntry and written by setEntry under paired names with
 * the same -1 and empty-DN conventions.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xsl.util.Util;
import com.sun.java.util.collections.ArrayList;

import java.util.Date;

import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class XdsUtil {

   /**
    * Tag name that matches any element in every tag-name search here; for Document and Element
    * parents it is passed on to the DOM getElementsByTagName, which treats "*" the same way.
    */
   public static final String TAG_WILDCARD = "*";

   /**
    * Rebuilds each top-level child of the source in a new document. A document type declaration,
    * which cloneSubtree does not handle, is left out.
    */
   public static Document cloneDocument(Document document) {
      Document clone = DocumentFactory.newDocument();
      for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE) {
            // Each kept child goes through graftSubtree, which appends a fresh node built by
            // cloneSubtree, so the new document shares no nodes with the source.
            graftSubtree(clone, child);
         }
      }
      return clone;
   }

   /**
    * Builds a deep copy of node owned by ownerDocument by creating new nodes and recursing into
    * children, not by importing. Node types with no case, such as documents and document types,
    * and any DOMException raised while creating nodes (for example an illegal name) give null, so
    * callers must handle a null result.
    */
   public static Node cloneSubtree(Document ownerDocument, Node node) {
      try {
         switch (node.getNodeType()) {
            default:
               // Un-supported node.
               break;

            case Element.ATTRIBUTE_NODE:
            {
               Attr attr = (Attr)node;
               // The copy carries name and value only, made through createAttribute rather than
               // createAttributeNS.
               Attr clone = ownerDocument.createAttribute(attr.getName());
               clone.setValue(attr.getValue());
               return clone;
            }

            case Element.DOCUMENT_FRAGMENT_NODE:
            {
               // A fragment has no attributes, so only its children are copied, each by a
               // recursive call.
               Node clone = ownerDocument.createDocumentFragment();
               NodeList list = node.getChildNodes();
               for (int i = 0; i < list.getLength(); ++i) {
                  clone.appendChild(cloneSubtree(ownerDocument, list.item(i)));
               }
               return clone;
            }

            case Element.CDATA_SECTION_NODE:
            {
               CDATASection cdata = (CDATASection)node;
               return ownerDocument.createCDATASection(cdata.getData());
            }

            case Element.COMMENT_NODE:
               return ownerDocument.createComment(node.getNodeValue());

            case Element.PROCESSING_INSTRUCTION_NODE:
               return ownerDocument.createProcessingInstruction(node.getNodeName(), node.getNodeValue());

            case Element.ELEMENT_NODE:
               // Attributes are set on the new element by qualified name, then the children are
               // cloned in order, giving a copy of the whole subtree.
               Element elementClone = ownerDocument.createElement(node.getNodeName());
               NamedNodeMap attributes = node.getAttributes();
               for (int i = 0; i < attributes.getLength(); ++i) {
                  Attr attribute = (Attr)attributes.item(i);
                  elementClone.setAttribute(attribute.getName(), attribute.getValue());
               }
               NodeList children = node.getChildNodes();
               for (int i = 0; i < children.getLength(); ++i) {
                  elementClone.appendChild(cloneSubtree(ownerDocument, children.item(i)));
               }
               return elementClone;

            case Element.TEXT_NODE:
               Text text = (Text)node;
               return ownerDocument.createTextNode(text.getData());

            case Element.ENTITY_REFERENCE_NODE:
               // Only the reference name is copied; the children of the source reference are not
               // walked.
               return ownerDocument.createEntityReference(node.getNodeName());
         }
      } catch (DOMException e) {
         // Nodes that cannot be cloned yield null.
      }
      return null;
   }

   /* Returns whether the source value, converted to a Data Set Event Attribute
    *  Value (DSEAttributeValue), is the same as a target attribute value expressed
    *  as a "value" element.
    */
   public static boolean compareValues(String opname, Element src, Element trg) {
      try {
         // The source element is converted by the factory and equals then compares it with trg; a
         // VRDException from either step means the values count as different.
         DSEAttributeValue value = DSEAttributeValueFactory.createValue(src);
         return value.equals(trg);
      } catch (VRDException e) {
         return false;
      }
   }

   // Copies the named attribute from src to trg if the attribute exists in src.
   // If not, returns false.
   public static boolean copyAttribute(Element srcElem, String attrName, Element trgElem) {
      // Same-name form of the four-argument copy.
      return copyAttribute(srcElem, attrName, trgElem, attrName);
   }

   // Copies the named attribute from src to trg if the attribute exists in src.
   // If not, returns false.
   public static boolean copyAttribute(Element srcElem, String srcAttrName, Element trgElem,
                                String trgAttrName) {
      // DOM getAttribute returns "" for an absent attribute, so an attribute present with an empty
      // value also counts as absent: a source with x="" leaves trgElem untouched and returns
      // false.
      String value = srcElem.getAttribute(srcAttrName);
      if (value != null && value.length() > 0) {
         trgElem.setAttribute(trgAttrName, value);
         return true;
      } else {
         return false;
      }
   }

   public static Element[] elementArrayListToElementArray(ArrayList a) {
      // The array is sized exactly, so toArray fills it in place; every item in a must be an
      // Element, or storing it into the Element array fails.
      Element elementArray[] = new Element[a.size()];
      a.toArray(elementArray);
      return elementArray;
   }

   public static String getAssociationState(Element srcValue) {
      // Only a direct child named association is looked at. With none the state is
      // "not-associated", otherwise it is that child's state attribute, which is "" if the child
      // lacks it.
      Element association = getFirstChildElementByTagName(srcValue, "association");
      if (association == null) {
         return "not-associated";
      } else {
         return association.getAttribute("state");
      }
   }
                                                                                                              
   public static String getAssociationValue(Element srcValue) {
      // Returns "" both when there is no association child and when it has no text, so callers
      // cannot tell these apart by the result.
      Element association = getFirstChildElementByTagName(srcValue, "association");
      if (association == null) {
         return "";
      } else {
         return getNodeText(association);
      }
   }

   public static Element[] getChildElements(Node parentNode) {
      // Collects element children in document order; text, comment and other node types are
      // skipped.
      Node child = parentNode.getFirstChild();
      ArrayList elementArrayList = new ArrayList();

      while (child != null) {
         if (child instanceof Element) {
            elementArrayList.add(child);
         }
         child = child.getNextSibling();
      }
      return elementArrayListToElementArray(elementArrayList);
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element[] getChildElementsByTagName(Node parentNode, String tagName) {
      ArrayList elementArrayList = new ArrayList();
      // The wildcard test is done once before the loop; with "*" every element child is kept.
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      Node child = parentNode.getFirstChild();

      while (child != null) {
         if (child instanceof Element &&
             (tagNameIsWildCard || tagName.equals(child.getNodeName()))) {
            elementArrayList.add(child);
         }
         child = child.getNextSibling();
      }
      return elementArrayListToElementArray(elementArrayList);
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element[] getChildElementsByTagNameWithAttr(Node parentNode, String tagName, String attrName) {
      ArrayList elementArrayList = new ArrayList();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      Node child = parentNode.getFirstChild();

      while (child != null) {
         if (child instanceof Element &&
             (tagNameIsWildCard || tagName.equals(child.getNodeName())) &&
             ((Element)child).getAttribute(attrName).length() != 0) {
            elementArrayList.add(child);
         }
         child = child.getNextSibling();
      }
      return elementArrayListToElementArray(elementArrayList);
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element[] getChildElementsByTagNameWithAttrValue(Node parentNode, String tagName, String attrName, String value) {
      ArrayList elementArrayList = new ArrayList();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      Node child = parentNode.getFirstChild();

      while (child != null) {
         if (child instanceof Element &&
             (tagNameIsWildCard || tagName.equals(child.getNodeName())) &&
             ((Element)child).getAttribute(attrName).equals(value)) {
            elementArrayList.add(child);
         }
         child = child.getNextSibling();
      }
      return elementArrayListToElementArray(elementArrayList);
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element[] getChildElementsByTagNameWithAttrValueIgnoreCase(Node parentNode, String tagName, String attrName, String value) {
      ArrayList elementArrayList = new ArrayList();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      Node child = parentNode.getFirstChild();

      while (child != null) {
         if (child instanceof Element &&
             (tagNameIsWildCard || tagName.equals(child.getNodeName())) &&
             ((Element)child).getAttribute(attrName).equalsIgnoreCase(value)) {
            elementArrayList.add(child);
         }
         child = child.getNextSibling();
      }
      return elementArrayListToElementArray(elementArrayList);
   }

   public static Entry getDestEntry(Element element) throws VRDException {
      // Reads the destination pair dest-dn and dest-entry-id; the result is null when neither is
      // set.
      return getEntry(element, "dest-dn", "dest-entry-id");
   }

   public static NodeList getElementsByTagName(Node parentNode, String name) {
      // Document and Element parents use the DOM descendant search, whose NodeList is live and
      // changes as the tree changes.
      if (parentNode instanceof Document) {
         return ((Document)parentNode).getElementsByTagName(name);
      } else if (parentNode instanceof Element) {
         return ((Element)parentNode).getElementsByTagName(name);
      } else {
         // Other parents, such as a document fragment, get a hand-built preorder walk: each
         // element child is tested itself and then adds its own descendant matches, giving
         // document order in a fixed snapshot list.
         ArrayList nodes = new ArrayList();
         Node child = parentNode.getFirstChild();
         boolean nameIsWildCard = name.equals(TAG_WILDCARD);
         NodeList children;

         while (child != null) {
            if (child instanceof Element) {
               if (nameIsWildCard || name.equals(child.getNodeName())) {
                  nodes.add(child);
               }
               children = ((Element)child).getElementsByTagName(name);
               for (int i = 0; i < children.getLength(); ++i) {
                  nodes.add(children.item(i));
               }
            }
            child = child.getNextSibling();
         }
         return new ArrayListNodeList(nodes);
      }
   }

   public static Element[] getElementsByTagNameWithAttr(Node parentNode, String tagName, String attrName) {
      NodeList list = getElementsByTagName(parentNode, tagName);
      ArrayList elementArrayList = new ArrayList();
      for (int i = 0; i < list.getLength(); i++) {
         // Keeps descendants whose attrName has a non-empty value, in the order
         // getElementsByTagName returns them.
         if (((Element)list.item(i)).getAttribute(attrName).length() != 0) {
            elementArrayList.add(list.item(i));
         }
      }
      return elementArrayListToElementArray(elementArrayList);
   }

   public static Element[] getElementsByTagNameWithAttrValue(Node parentNode, String tagName, String attrName, String value) {
      NodeList list = getElementsByTagName(parentNode, tagName);
      ArrayList elementArrayList = new ArrayList();
      for (int i = 0; i < list.getLength(); i++) {
         // As in the child variant, "" as value also matches descendants without the attribute.
         if (((Element)list.item(i)).getAttribute(attrName).equals(value)) {
            elementArrayList.add(list.item(i));
         }
      }
      return elementArrayListToElementArray(elementArrayList);
   }

   public static Element[] getElementsByTagNameWithAttrValueIgnoreCase(Node parentNode, String tagName, String attrName, String value) {
      NodeList list = getElementsByTagName(parentNode, tagName);
      ArrayList elementArrayList = new ArrayList();
      for (int i = 0; i < list.getLength(); i++) {
         if (((Element)list.item(i)).getAttribute(attrName).equalsIgnoreCase(value)) {
            elementArrayList.add(list.item(i));
         }
      }
      return elementArrayListToElementArray(elementArrayList);
   }

   /**
    * Reads a DN and a numeric entry ID from the two named attributes. An empty DN becomes null and
    * a missing ID stays -1; when both are missing the result is null rather than an Entry. A
    * non-numeric ID such as "12a" raises VRDException instead of being ignored.
    */
   private static Entry getEntry(Element element, String prefixDN, String prefixEntID) throws VRDException {
      String dn = element.getAttribute(prefixDN);
      if (dn.length() == 0) {
         dn = null;
      }
      long id = -1;
      String idStr = element.getAttribute(prefixEntID);
      if (idStr.length() > 0) {
         try {
            id = Long.parseLong(idStr);
         } catch (NumberFormatException e) {
            throw new VRDException("Invalid entry id");
         }
      }

      if ((dn == null) && (id == -1)) {
         return null;
      } else {
         return new Entry(dn, id);
      }
   }

   public static Element getFirstAncestorElementByTagNameWithAttr(Node startNode, String tagName, String attrName) {
      // The search starts at the parent, so startNode itself is never returned; it climbs until an
      // element matches the tag and has a non-empty attrName, and returns null once it passes the
      // root.
      Node parent = startNode.getParentNode();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      while ((parent != null) &&
             (!(parent instanceof Element) ||
              (!tagNameIsWildCard && !tagName.equals(parent.getNodeName())) ||
              ((Element)parent).getAttribute(attrName).length() == 0)) {
         parent = parent.getParentNode();
      }
      return (Element)parent;
   }

   public static Element getFirstChildElement(Node parentNode) {
      // Skips non-element siblings; null when parentNode has no element children.
      Node child = parentNode.getFirstChild();
      while (child != null && !(child instanceof Element)) {
         child = child.getNextSibling();
      }
      return (Element)child;
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element getFirstChildElementByTagName(Node parentNode, String tagName) {
      // Gives the first direct element child with the given name, or the first element of any name
      // for "*", and null if none matches.
      Node child = parentNode.getFirstChild();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      while (child != null &&
             (!(child instanceof Element) ||
              (!tagNameIsWildCard && !tagName.equals(child.getNodeName())))) {
         child = child.getNextSibling();
      }
      return (Element)child;
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element getFirstChildElementByTagNameWithAttr(Node parentNode, String tagName, String attrName) {
      Node child = parentNode.getFirstChild();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      while (child != null &&
             (!(child instanceof Element) ||
              (!tagNameIsWildCard && !tagName.equals(child.getNodeName())) ||
              ((Element)child).getAttribute(attrName).length() == 0)) {
         child = child.getNextSibling();
      }
      return (Element)child;
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element getFirstChildElementByTagNameWithAttrValue(Node parentNode, String tagName, String attrName, String value) {
      Node child = parentNode.getFirstChild();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      while (child != null &&
             (!(child instanceof Element) ||
              (!tagNameIsWildCard && !tagName.equals(child.getNodeName())) ||
              !((Element)child).getAttribute(attrName).equals(value))) {
         child = child.getNextSibling();
      }
      return (Element)child;
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element getFirstChildElementByTagNameWithAttrValueIgnoreCase(Node parentNode, String tagName, String attrName, String value) {
      Node child = parentNode.getFirstChild();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      while (child != null &&
             (!(child instanceof Element) ||
              (!tagNameIsWildCard && !tagName.equals(child.getNodeName())) ||
              !((Element)child).getAttribute(attrName).equalsIgnoreCase(value))) {
         child = child.getNextSibling();
      }
      return (Element)child;
   }

   // This method does not return grand child elements.
   // This method does not descend into child elements.
   public static Element getFirstChildElementByTagNameWithText(Node parentNode, String tagName, String text) {
      // Compares the whole string from getNodeText with text exactly, so a partial or differently
      // cased text does not match.
      Node child = parentNode.getFirstChild();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      while (child != null &&
             (!(child instanceof Element) ||
              (!tagNameIsWildCard && !tagName.equals(child.getNodeName())) ||
              !text.equals(getNodeText(child)))) {
         child = child.getNextSibling();
      }
      return (Element)child;
   }

   /**
    * Case-insensitive form of the text search; like the others it looks only at direct children.
    */
   public static Element getFirstChildElementByTagNameWithTextIgnoreCase(Node parentNode, String tagName, String text) {
      Node child = parentNode.getFirstChild();
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      while (child != null &&
             (!(child instanceof Element) ||
              (!tagNameIsWildCard && !tagName.equals(child.getNodeName())) ||
              !text.equalsIgnoreCase(getNodeText(child)))) {
         child = child.getNextSibling();
      }
      return (Element)child;
   }

   public static Element getFirstElementByTagName(Node parentNode, String tagName) {
      // For Document and Element parents only descendants are candidates, never the parent itself;
      // the first in document order is returned.
      NodeList list = getElementsByTagName(parentNode, tagName);
      if (list.getLength() > 0) {
         return (Element)list.item(0);
      } else {
         return null;
      }
   }

   public static Element getFirstElementByTagNameWithAttr(Node parentNode, String tagName, String attrName) {
      NodeList list = getElementsByTagName(parentNode, tagName);
      for (int i = 0; i < list.getLength(); i++) {
         if (((Element)list.item(i)).getAttribute(attrName).length() != 0) {
            return (Element)list.item(i);
         }
      }
      return null;
   }

   /**
    * Returns the first descendant in document order whose attribute equals value; "" matches a
    * descendant lacking the attribute.
    */
   public static Element getFirstElementByTagNameWithAttrValue(Node parentNode, String tagName, String attrName, String value) {
      NodeList list = getElementsByTagName(parentNode, tagName);
      for (int i = 0; i < list.getLength(); i++) {
         if (((Element)list.item(i)).getAttribute(attrName).equals(value)) {
            return (Element)list.item(i);
         }
      }
      return null;
   }

   public static Element getFirstElementByTagNameWithAttrValueIgnoreCase(Node parentNode, String tagName, String attrName, String value) {
      NodeList list = getElementsByTagName(parentNode, tagName);
      for (int i = 0; i < list.getLength(); i++) {
         if (((Element)list.item(i)).getAttribute(attrName).equalsIgnoreCase(value)) {
            return (Element)list.item(i);
         }
      }
      return null;
   }

   public static Element getFirstMatchingChildValue(Node parentNode, DSEAttributeValue compareValue) {
      // Only direct children named value are compared. A VRDException from equals marks that child
      // as not comparable and the search moves on, so one bad value does not end it.
      Node child = parentNode.getFirstChild();
      while (child != null) {
         try {
            if (child instanceof Element &&
                child.getNodeName().equals("value") &&
                compareValue.equals((Element)child)) {
               return (Element)child;
            }
         } catch (VRDException e) {
            // Not comparable; keep searching.
         }
         child = child.getNextSibling();
      }
      return null;
   }

   public static Element getFirstMatchingChildValue(Node parentNode, Element compareValue) {
      try {
         // Converts compareValue with the factory; if that fails no search is made and null is
         // returned.
         return getFirstMatchingChildValue(parentNode, DSEAttributeValueFactory.createValue(compareValue));
      } catch (VRDException e) {
         return null;
      }
   }

   public static Element getFirstMatchingChildValue(Node parentNode, String compareAttrName, Element compareValue) {
      try {
         // Like the one-argument form but passes compareAttrName to the factory along with the
         // element.
         return getFirstMatchingChildValue(parentNode, DSEAttributeValueFactory.createValue(compareAttrName, compareValue));
      } catch (VRDException e) {
         return null;
      }
   }

   public static Element getFirstMatchingValue(Node root, DSEAttributeValue compareValue) {
      // Searches every value descendant of root in document order.
      NodeList nv = getElementsByTagName(root, "value");
      // compareValue must also be a JCValue, because its attributeName field supplies the
      // attribute name to match; a value of another type fails the cast.
      JCValue jcvalue = (JCValue)compareValue;
      String compareAttrName = jcvalue.attributeName;
      int n = nv.getLength();
      Element matchingNode = null;
      for (int i = 0; i < n; i++) {
         Element e = (Element)nv.item(i);
         // The owning attribute is the nearest ancestor element of any name with a non-empty
         // attr-name; values with no such ancestor are skipped.
         Element attr = getFirstAncestorElementByTagNameWithAttr(e, TAG_WILDCARD, "attr-name");
         try {
            // Attribute names are compared ignoring case before the values, so a value under a
            // different attribute never matches even if it is equal.
            if (attr != null &&
                attr.getAttribute("attr-name").equalsIgnoreCase(compareAttrName) &&
                compareValue.equals(e)) {
               matchingNode = e;
               break;
            }
         } catch (VRDException ex) {
            // Not comparable; keep searching.
         }
      }
      return matchingNode;
   }

   public static Element getFirstMatchingValue(Node document, Element compareValue) {
      try {
         return getFirstMatchingValue(document, DSEAttributeValueFactory.createValue(compareValue));
      } catch (VRDException e) {
         return null;
      }
   }

   public static Element getFirstMatchingValue(Node document, String compareAttrName, Element compareValue) {
      try {
         return getFirstMatchingValue(document, DSEAttributeValueFactory.createValue(compareAttrName, compareValue));
      } catch (VRDException e) {
         return null;
      }
   }

   public static JCTimestamp getJCTimestamp(Element e) {
      // Returns null when the timestamp attribute is missing or unparsable; otherwise the date and
      // the event count are passed with 0 as the middle argument.
      Date date = getTimestamp(e);
      JCTimestamp ts = null;
      if (date != null) {
         ts = new JCTimestamp(date, 0, getTimestampEventCount(e));
      }
      return ts;
   }

   public static String getNodeText(Node node) { 
      // All text lookups in this class go through Util.getXSLStringValue, so they share its rules
      // for which descendant text is included.
      return Util.getXSLStringValue(node);
   }

   public static Entry getSrcEntry(Element element) throws VRDException {
      return getEntry(element, "src-dn", "src-entry-id");
   }

   public static Date getTimestamp(Element e) { 
      Date ts = null;
      // The attribute is read as a count of seconds, optionally followed by '#' and an event
      // count; only the part before '#' is used here.
      String sTime = e.getAttribute("timestamp");
      int poundSignPos = sTime.indexOf('#');
      if (poundSignPos != -1) {
         sTime = sTime.substring(0, poundSignPos);
      }
      if (sTime.length() > 0) {
         try {
            // Seconds are scaled to the milliseconds Date expects: "1000#3" gives new
            // Date(1000000). A non-numeric or empty seconds part leaves the result null.
            ts = new Date(Long.parseLong(sTime) * 1000);
         } catch (NumberFormatException e2) {
            // We don't care. If we can't parse it, then we 
            // simply do not return anything
         }
      }
      return ts;
   }

   public static int getTimestampEventCount(Element e) {
      int rval = 0;
      String sTime = e.getAttribute("timestamp");
      int poundSignPos = sTime.indexOf('#');
      // The count is taken only when '#' exists and is not the last character: "1000#3" gives 3,
      // while "1000", "1000#" and "1000#x" all give 0.
      if (poundSignPos != -1 && poundSignPos != sTime.length() - 1) {
         sTime = sTime.substring(poundSignPos + 1);
         if (sTime.length() > 0) {
            try {
               rval = Integer.parseInt(sTime);
            } catch (NumberFormatException e2) {
               // We don't care. If we can't parse it, then we 
               // simply do not return anything
            }
         }
      }
      return rval;
   }

   public static void graftSubtree(Node parent, Node childNode) {
      // The copy is created by the parent itself when the parent is a Document, because a
      // Document's getOwnerDocument is null.
      Document document;
      if (parent instanceof Document) {
         document = (Document)parent;
      } else {
         document = parent.getOwnerDocument();
      }
      // The node is copied, not moved, so childNode stays in its own tree unchanged.
      parent.appendChild(cloneSubtree(document, childNode));
   }

   public static Node[] nodeListToNodeArray(NodeList list) {
      // Copies the current contents into a fixed array, so later tree changes do not alter it,
      // unlike a live NodeList.
      Node nodeArray[] = new Node[list.getLength()];
      for (int i = 0; i < nodeArray.length; i++) {
         nodeArray[i] = list.item(i);
      }
      return nodeArray;
   }

   public static void removeAllChildren(Node parentNode) {
      Node child;
      // Always removes the current first child until none remains, so no index shifts can skip a
      // node.
      while ((child = parentNode.getFirstChild()) != null) {
         parentNode.removeChild(child);
      }
   }

   // This method does not descend into child elements.
   // This method does not return grand child elements.
   public static void removeChildElementsByTagName(Node parentNode, String tagName) {
      boolean tagNameIsWildCard = tagName.equals(TAG_WILDCARD);
      Node child = parentNode.getFirstChild();
      Node nextSibling;
      while (child != null) {
         // The next sibling is saved before removal because a removed node no longer has siblings.
         nextSibling = child.getNextSibling();
         if (child instanceof Element &&
             (tagNameIsWildCard || tagName.equals(child.getNodeName()))) {
            parentNode.removeChild(child);
         }
         child = nextSibling;
      }
   }

   public static void removeElementsByTagName(Node parentNode, String tagName) {
      // The matches are copied to an array first, because removing nodes while reading a live
      // NodeList would shift its items and skip some; each match is removed from its own parent,
      // which may be deeper than parentNode.
      Node nodes[] = nodeListToNodeArray(getElementsByTagName(parentNode, tagName));
      for (int i = 0; i < nodes.length; i++) {
         Node node = nodes[i];
         node.getParentNode().removeChild(node);
      }
   }

   /**
    * Replaces oldElement in its parent with a new element of another name holding the same
    * attributes and children. oldElement must have a parent; it ends detached with no children, so
    * callers must use the returned element.
    */
   public static Element renameElement(Element oldElement, String newElementName) {
      Element newElement = oldElement.getOwnerDocument().createElement(newElementName);
      // Copy the attributes.
      NamedNodeMap attributes = oldElement.getAttributes();
      for (int i = 0; i < attributes.getLength(); ++i) {
         Attr attribute = (Attr)attributes.item(i);
         newElement.setAttribute(attribute.getName(), attribute.getValue());
      }

      // Move the children.
      while (oldElement.hasChildNodes()) {
         // removeChild detaches the first child each time, so the loop ends once all children have
         // moved, and their order is kept.
         newElement.appendChild(oldElement.removeChild(oldElement.getFirstChild()));
      }
                                                                                                              
      // Swap the elements.
      oldElement.getParentNode().replaceChild(newElement, oldElement);
      return newElement;
   }

   /**
    * Writes the destination pair that getDestEntry reads.
    */
   public static void setDestEntry(Element element, Entry e) {
      setEntry(element, e, "dest-dn", "dest-entry-id");
   }

   /**
    * Writes the Entry with the same conventions getEntry reads: a null or empty DN and an ID of -1
    * remove their attribute rather than write an empty value, so a later getEntry sees them as
    * missing.
    */
   private static void setEntry(Element element, Entry e, String prefixDN, String prefixEntID) {
      String dn = e.getDN();
      if (dn != null && dn.length() != 0) {
         element.setAttribute(prefixDN, dn);
      } else {
         element.removeAttribute(prefixDN);
      }

      long id = e.getEntryID();
      if (id != -1) {
         element.setAttribute(prefixEntID, String.valueOf(id));
      } else {
         element.removeAttribute(prefixEntID);
      }
   }

   public static void setNodeText(Node parentNode, String text) {
      // Remove all the children, then append a single new text node.
      removeAllChildren(parentNode);
      // The text node is created by the parent's owner document and becomes the parent's only
      // child.
      parentNode.appendChild(parentNode.getOwnerDocument().createTextNode(text));
   }

   /**
    * Writes the source pair that getSrcEntry reads.
    */
   public static void setSrcEntry(Element element, Entry e) {
      setEntry(element, e, "src-dn", "src-entry-id");
   }

   /**
    * Fixed NodeList over an ArrayList, used when getElementsByTagName builds its own result; it
    * does not follow later tree changes.
    */
   private static class ArrayListNodeList implements NodeList {

      private ArrayList arrayList;

      ArrayListNodeList(ArrayList arrayList) {
         this.arrayList = arrayList;
      }

      public int getLength() {
         return arrayList.size();
      }

      /**
       * An index that makes the list throw ArrayIndexOutOfBoundsException gives null, the NodeList
       * convention for items past the end.
       */
      public Node item(int index) {
         try {
            return (Node)arrayList.get(index);
         } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
         }
      }
   }
}
