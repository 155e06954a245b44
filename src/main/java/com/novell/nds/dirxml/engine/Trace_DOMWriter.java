package com.novell.nds.dirxml.engine;

import com.novell.xml.dom.DOMWriter;
import com.novell.xml.dom.ElementImpl;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.util.ExpandedQName;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.List;
import com.sun.java.util.collections.Map;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A DOMWriter that hides the contents of sensitive elements. Inside a sensitive element, every
 * node except attributes is written as a suppression marker.
 */
public class Trace_DOMWriter extends DOMWriter {
    private boolean suppressContent = false;
    private Map elementMap;


    public Trace_DOMWriter(Node node, OutputStream out, String encoding)
    throws UnsupportedEncodingException {
        super(node, out, encoding);
    }

    public Trace_DOMWriter(Node node, Writer writer) {
        super(node, writer);
    }

    protected boolean isSensitive(Node node) {
        // check if element matches sensitive element list

        if(node.getNodeType() == node.ELEMENT_NODE) {
            // DOM getAttribute returns an empty string for a missing attribute, so this never
            // compares against null. Only the exact lowercase value "true" counts.
            if(((Element)node).getAttribute("is-sensitive").equals("true")) {
                return true;
            }

            // look up the element in the sensitive element map
            if(elementMap != null) {
                // Get expanded name for node
                ExpandedQName qname = ((NodeImpl)node).getExpandedName();
                // Keys are ExpandedQName and values ElementEntry; an element whose name is absent
                // is not sensitive through the map.
                ElementEntry entry = (ElementEntry) this.elementMap.get(qname);

                if (entry != null) {
                    // Check if at least one attribute matches
                    if(entry.matchElement((ElementImpl) node)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setSensitiveElements(Map map) {
        this.elementMap = map;
    }

    protected void writeTree(Node node) throws IOException {
        if (node == null) {
            return;
        }

        if (suppressContent) {
            if (node.getNodeType()==Node.ATTRIBUTE_NODE) {
                super.writeTree(node);
            }
            else {
                // Each non-attribute node reached while suppressing writes its own marker, so
                // nothing beneath a sensitive element is written.
                super.writer.write("<!-- content suppressed -->");
            }
            return;
        }

        // The flag is set before the base writer handles the sensitive element. Nested sensitive
        // elements are not examined again, because the branch above returns first.
        if (isSensitive(node)) {
            suppressContent = true;
            super.writeTree(node);
            // Cleared afterwards so the following siblings are written normally.
            suppressContent = false;
            return;
        }
        super.writeTree(node);
    }



    public static class ElementEntry {
        private ExpandedQName name;
        private Map attrMap;

        public ElementEntry(ExpandedQName name, AttributeEntry[] attributes) {
            this.name = name;

            // group attribute values by attribute name
            if (attributes != null && attributes.length > 0) {
                attrMap = new HashMap();
                for (int i=0; i<attributes.length; i++) {
                    // Values are grouped per attribute name. For example, (type,a), (type,b),
                    // (id,*) become {type=[a,b], id=[*]}.
                    List attrValueList = (List) attrMap.get(attributes[i].getName());

                    if(attrValueList != null) {
                        attrValueList.add(attributes[i].getValue());
                    } else {
                        List newAttrValueList = new ArrayList();
                        newAttrValueList.add(attributes[i].getValue());
                        attrMap.put(attributes[i].getName(), newAttrValueList);
                    }
                }
            }
        }

        /**
         * Gets the name attribute of the Trace_DOMWriter.ElementEntry object
         * @return   The name value
         */
        public ExpandedQName getName() {
            return this.name;
        }

        /**
         * check if the element name matches and at least one attribute
         * name=value pair matches the element.
         * @param node the element to check
         * @return true if the element matches
         */
        boolean matchElement( ElementImpl node ) {
            // check element name is equal
            if(!this.name.equals(node.getExpandedName())) {
                // The name is compared again here, so an entry stored under the wrong key never
                // matches.
                return false;
            }

            // check if required attribute list is null
            if(this.attrMap == null) {
                return true;
            }

            // get named node map
            NamedNodeMap attrNodes = node.getAttributes();
            int i = 0;
            Attr attr = null;
            // NamedNodeMap.item returns null past the last index, which ends the loop after every
            // attribute has been checked.
            while( (attr = (Attr)attrNodes.item( i++ )) != null ) {
                // check if node value is equal
                // check if value is in list
                String nodeValue = attr.getNodeValue();
                List sensitiveValues = (List) this.attrMap.get(attr.getNodeName());
                if(sensitiveValues != null) {
                    Iterator valuesIter = sensitiveValues.iterator();
                    String value = null;
                    while( valuesIter.hasNext()) {
                        value = (String) valuesIter.next();
                        // "*" matches any value of the attribute. Other values compare
                        // case-insensitively, while attribute names must match exactly.
                        if( value.equals("*") || value.equalsIgnoreCase( nodeValue )) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

    }


    /**
     * One name/value pair. Repeated names are allowed; ElementEntry collects all their values.
     */
    public static class AttributeEntry {
        private String name;
        private String value;

        /**
         * Constructor for the AttributeEntry object
         * @param name
         * @param value
         */
        public AttributeEntry(String name, String value) {
            this.name = name;
            this.value = value;
        }


        /**
         * Gets the name attribute of the AttributeEntry object
         * @return   The name value
         */
        public String getName() {
            return this.name;
        }

        /**
         * Gets the value attribute of the AttributeEntry object
         * @return   The value value
         */
        public String getValue() {
            return this.value;
        }
    }
}
