package com.novell.nds.dirxml.driver;

import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.VRDExceptionListener;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xsl.process.ResultTreeFragment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* Wraps the engine query processor with tracing and exception notification.
*/
public class XdsQueryProcessor {

    private com.novell.nds.dirxml.engine.XdsQueryProcessor processor;
    private Trace trace; 
    private VRDExceptionListener exceptionListener;

    public XdsQueryProcessor(com.novell.nds.dirxml.engine.XdsQueryProcessor processor,
		VRDExceptionListener exceptionListener) {
	this.processor = processor;
	this.exceptionListener = exceptionListener;
	trace = new Trace("XSLT query"); 
    }

    /* Query the application using the contents of the specified RTD
    * converted to a DOM document.
    */
    public Document query(ResultTreeFragment query) throws VRDException {

        Document document;
		Node newroot;
		Node child;
		Node target;		// output document fragment

		//	Make a temporary copy of contents of the ResultTreeFragment
		// because if we put the query subtree directly into the
		// document, the owner document of the nodes will change.
		document = DocumentFactory.newDocument();
		// The clone belongs to the new document, so its nodes can be appended there without
		// touching the fragment's own nodes.
		newroot = XdsUtil.cloneSubtree(document, query.getRoot());

		// reparent the subtree under the root and other nodes if necessary

		target = document;
		// Only the first element child decides the wrapping; text or comment nodes before it are
		// skipped. An "nds" element gets no wrapper, an "input" element gets only an "nds"
		// wrapper, and any other element gets both "nds" and "input".
		child = newroot.getFirstChild();
		while (child != null) {
		    if (child instanceof Element) {
                if (!child.getNodeName().equals("nds")) {
                    Element nds = document.createElement("nds");
                    nds.setAttribute("ndsversion", "8.6");
                    nds.setAttribute("dtdversion", "1.1");
               		target.appendChild(nds);
                    target = nds;

                    if (!child.getNodeName().equals("input")) {
                        Node input = document.createElement("input");
                        target.appendChild(input);
                        target = input;
                    }
                }
    
                // Stop at the first element so later sibling elements do not add more wrappers.
                break;
            }	

            // Not an element
            child = child.getNextSibling();
        }

        // Move the children to the target node
        while ((child = newroot.getFirstChild()) != null) {
            // appendChild moves the node out of newroot, so the loop ends when newroot is empty.
            // Every child, including non-elements before the first element, lands under the
            // target.
            target.appendChild(child);
        }
        // Perform the query on the document
        return query(document);
    }


 	/* Query the application using the contents of the specified document
    */
	public Document query(Document document) throws VRDException {
		Document results = null;
        VRDException ve = null;

      	try {
            trace.trace("query");
            trace.trace(document, 3);
	        // send query document
	        results = processor.query(document);

            // check for shim errors
            trace.trace("query result");
            trace.trace(results, 3);
            Driver.checkShimError(results, false);
        }
		catch (VRDException e) {
            // Any VRDException raised in the try block, from the query or from the shim-error
            // check, reaches the listener before it is rethrown. A null listener just means
            // rethrow.
            ve = e;

            // Notify the exception listener
            if (exceptionListener != null) {
                exceptionListener.exceptionNotify(ve);
            }

            // re-throw the exception
            throw ve;
        }
        return results;
    }
}
