/*
 * Applies an XDS input document to the directory and returns an output document of status
 * elements. process() walks each element child of the first input element and maps its name to an
 * operation constant. processOperationElement then resolves one or more destination entries, from
 * dest-dn or by association lookup, and picks an OperationProcessor subclass to run once per
 * entry. Processors share the outer object's context, driverDN, ldapDriverDN and warnings list.
 * Each one works through a tempContext that makeCall duplicates and frees around doJClientCall.
 * setDriverDN should run before process, so that rights checks, associations and creatorsName use
 * the driver's identity; redirect and reset swap the context that later operations duplicate.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.nds.dirxml.engine.event.DSEStream;
import com.novell.xml.dom.DOMQuery;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.util.Util;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Map;

import novell.jclient.JCAclValue;
import novell.jclient.JCBooleanValue;
import novell.jclient.JCCIstringValue;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCContext;
import novell.jclient.JCCounterValue;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCException;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCLong;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;
import novell.jclient.NWFile;
import novell.jclient.NWFileRestriction;
import novell.jclient.NWFileTrustee;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Class to process an XDS document.
 */
public class XmlInputProcessor
{
    /**
     * Base context from which every operation duplicates its working contexts. It is null after
     * the single-argument constructor. redirect and reset swap it, and shutdown frees it.
     */
    private JCContext context;

    /**
     * Holds the context that redirect displaced. Non-null means a redirect is active, which makes
     * a second redirect throw; reset restores it and sets it back to null.
     */
    private JCContext orig_context;

    /**
     * Per-call working context. makeCall duplicates it from context before doJClientCall and frees
     * it afterwards, so it is only usable while doJClientCall and the helpers it reaches are
     * running. These include writeStreamValues, processLinkBack, addTemplateMember and
     * addTemplateRights.
     */
    private JCContext tempContext;

    private JCLong lConstraint = new JCLong();

    private JCLong lLowerLimit = new JCLong();

    private JCLong lUpperLimit = new JCLong();

    /** DN of the driver during operation */
    private String driverDN = "";

    /** LDAP DN of the driver during operation.
        This is used for setting the CreatorsName attribute. */
    private String ldapDriverDN;

    /** Object that represents the driver object.
        If this is non-null then this object indicates that we're sending
        requests on behalf of the driver. */
    private Driver driver;

    /** true if only performing query operations */
    private boolean queryOnly = false;

    /** List of warnings generated while processing.
        This list is cleared before processing each operation, and any
        warnings are recorded as warning status elements. */
    private ArrayList warnings = new ArrayList();

    // Special attribute names
    private static final String HOME_DIRECTORY      = "Home Directory";
    /**
     * Skipped when reading template attribute names and listed in templateIgnoreAttrs.
     * AddProcessor later writes the new entry's DN into this attribute on the template itself.
     */
    private static final String MEMBERS_OF_TEMPLATE = "Members Of Template";
    /**
     * Only referenced from templateIgnoreAttrs, so a template's value for it is never copied onto
     * a new entry.
     */
    private static final String UNIQUE_ID           = "uniqueID";

    /**
     * Template attributes whose values go to specialTemplateValues instead of the create call.
     * AddProcessor.processSpecialValues applies them after the entry exists.
     */
    private static final String NEW_OBJECTS_DS_RIGHTS   =
        "New Object's DS Rights";
    /**
     * Its template values, as path values, drive addTemplateFSRights after creation.
     */
    private static final String NEW_OBJECTS_FS_RIGHTS   =
        "New Object's FS Rights";
    /**
     * Its template values are rebuilt around the new entry's DN before being passed to
     * addTemplateRights.
     */
    private static final String NEW_OBJECTS_SELF_RIGHTS =
        "New Object's Self Rights";
    /**
     * Not deferred like the others; addAttributesFromTemplate renames its template values to ACL
     * and copies them with the create call.
     */
    private static final String TRUSTEES_OF_NEW_OBJECT  =
        "Trustees Of New Object";
    /**
     * Collected with the other deferred values. addHomeDirectory ORs every integer value of this
     * name into the trustee rights it grants.
     */
    private static final String HOME_DIR_RIGHTS         =
        "Home Directory Rights";
    /**
     * Its template path values are handed to addTemplateVolumeSpaceRestrictions after creation.
     */
    private static final String VOLUME_SPACE_RESTRICTIONS =
        "Volume Space Restrictions";

    /**
     * Left out of the template's attribute-name read. It is also the name under which Trustees Of
     * New Object values are copied.
     */
    private static final String ACL = "ACL";

    /**
     * addAttributesFromTemplate reads both grace attributes so it can seed the remaining count
     * from the limit when the template supplies only the limit.
     */
    private static final String LOGIN_GRACE_LIMIT     = "Login Grace Limit";
    private static final String LOGIN_GRACE_REMAINING = "Login Grace Remaining";

    /**
     * Read from a volume entry by getVolumeNameAndConnectToServer to find the hosting server and
     * the volume name on it.
     */
    private static final String HOST_SERVER        = "Host Server";
    private static final String HOST_RESOURCE_NAME = "Host Resource Name";

    private static final String PRIVATE_KEY = "Private Key";

    /**
     * Read by objectCanLogin before a password is checked.
     */
    private static final String LOGIN_DISABLED = "Login Disabled";

    private static final String LOCKED_BY_INTRUDER = "Locked By Intruder";

    private static final String GUID = "GUID";


    /**
     * Written on each newly added entry, with ldapDriverDN as its value, when that DN is known.
     */
    private static final String CREATORS_NAME  = "creatorsName";

    private static final String MODIFIERS_NAME = "modifiersName";


    /** Delimiters used to parse Entry DNs */
    private static final char delims[] = "10.\\+=*'".toCharArray();

    /** Attributes to be ignored when copying from a template */
    private static final CaseIgnoreStringKey templateIgnoreAttrs[] =
        {
            new CaseIgnoreStringKey("Object Class"),
            new CaseIgnoreStringKey("DirXML-Associations"),
            new CaseIgnoreStringKey(UNIQUE_ID),
            new CaseIgnoreStringKey(MEMBERS_OF_TEMPLATE),
        };

    /** Is the driver logged in as itself? Always true */
    static final boolean loginAsDriver = true;

    /** Class constructor.
     */
    public XmlInputProcessor(
                             Driver driver)
    {
        // With this constructor, context stays null until redirect supplies one. setDriverDN and
        // every makeCall duplicate context, so one must be in place before they run.
        this.context = null;
        this.orig_context = null;
        this.driver  = driver;
    }


    /** Class constructor.
     */
    public XmlInputProcessor(
        JCContext   context,
        Driver        driver)
    {
        // The given context becomes the base context, and shutdown frees it.
        this.context = context;
        this.orig_context = null;
        this.driver  = driver;
    }


    public String
    getDriverDN()
    {
        return (driverDN);
    }


    /** Get the operation constant equivalent to the given operation name.
     *
     *  @param opName Name of the operation
     *
     *  @return Operation equivalent to opName.
     *
     *  @throws VRDException
     */
    protected int
    getOperationFromString(
        String opName)
        throws VRDException
    {
        // Case-sensitive match of the element name. An unrecognised name throws, which process
        // turns into an error status for that element alone. "init-params" maps to IGNORE_ELEMENT,
        // so it produces a success status without touching the directory.
        if (opName.equals("query"))
            return (NdsConstants.DSV_SEARCH);

        else if (opName.equals("add"))
            return (NdsConstants.DSV_ADD_ENTRY);

        else if (opName.equals("delete"))
            return (NdsConstants.DSV_REMOVE_ENTRY);

        else if (opName.equals("modify"))
            return (NdsConstants.DSV_MODIFY_ENTRY);

        else if (opName.equals("rename"))
            return (NdsConstants.DSV_RENAME);

        else if (opName.equals("move"))
            return (NdsConstants.DSV_MOVE);

        else if (opName.equals("add-association"))
            return (NdsConstants.DSV_ADD_ASSOCIATION);

        else if (opName.equals("remove-association"))
            return (NdsConstants.DSV_REMOVE_ASSOCIATION);

        else if (opName.equals("modify-association"))
            return (NdsConstants.DSV_MODIFY_ASSOCIATION);

        else if (opName.equals("status"))
            return (NdsConstants.DSV_STATUS);

        else if (opName.equals("query-schema"))
            return (NdsConstants.DSV_QUERY_SCHEMA);

        else if (opName.equals("check-password"))
            return (NdsConstants.DSV_CHECK_PASSWORD);

        else if (opName.equals("check-object-password"))
            return (NdsConstants.DSV_CHECK_OBJECT_PASSWORD);

        else if (opName.equals("init-params"))
            return (NdsConstants.IGNORE_ELEMENT);

        else if (opName.equals("modify-password"))
            return (NdsConstants.DSV_CHANGE_PASSWORD);

        else
            throw new VRDException (
                "Unexpected operation requested. Op: " + opName +
                ". Either the code is out of sync with the DTD, " +
                "or the document wasn't validated!!");
    }


    /** Read the current setting for queryOnly.
     *
     *  @return The current setting for queryOnly.
     */
    public boolean
    getQueryOnly()
    {
        return (queryOnly);
    }


    /** Lookup an Entry by association.
     */
    Entry[]
    lookupAssociation(
        Element opElement)
        throws VRDException
    {
        // The association is the text that XdsUtil extracts from the operation element. A result
        // may hold several entries, and processOperationElement repeats the operation for each of
        // them.
        String assoc = XdsUtil.getAssociationValue(opElement);

        // With no association text the result is null rather than an empty array, so callers test
        // for both.
        if (assoc.length() == 0)
            return (null);

        return (Association.lookupEntry(context, driverDN, assoc));
    }


    /** Scan through the children of the <input> tag and process the operation.
     */
    public Document
    process(
        Document doc)
    {
        // Fresh output element; every status element for this call is appended under it.
        Element output = NdsDtd.createDoc("output");

        // Get children of <input> element

        if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
            System.out.println("TRACE:  Pumping XDS to NDS");

        // Searches by tag name for the first input element. Without one, the returned document
        // holds a single warning with no event id.
        Node inputElem = XdsUtil.getFirstElementByTagName(doc, "input");

        if (inputElem == null)
        {
            NdsDtd.addStatusElement(output, "warning",
            null, "No input tag in source document");
            return (output.getOwnerDocument());
        }

        Node      op;
        // Walks direct children only; text and comment nodes between operations are skipped.
        for (op = inputElem.getFirstChild();
             op != null;
             op = op.getNextSibling())
        {
            if (op.getNodeType() != Node.ELEMENT_NODE)
                continue;

            // DOM returns an empty string when event-id is absent, so status elements may carry an
            // empty id.
            String eventID = ((Element) op).getAttribute("event-id");
            // Preset to 0 so the catch block can still test for a password operation when
            // getOperationFromString itself throws.
            int operation = 0;

            try
            {
                operation = getOperationFromString(op.getNodeName());

                // Cleared before each operation so that warnings from the previous element cannot
                // attach to this one.
                warnings.clear();
                processOperationElement(output, (Element) op, operation);

                // add success status
                NdsDtd.addStatusElement(output, "success",
                    eventID, null);

                // add any warnings
                for (int i = 0; i < warnings.size(); i++)
                {
                    // One warning status per collected warning, following the success status. On
                    // the error path the finally block discards warnings gathered before the
                    // exception.
                    NdsDtd.addStatusElement(output, "warning",
                        eventID, (String) warnings.get(i));

                    // mark the status element just added as belonging to
                    // a password-set operation.

                    if (operation == NdsConstants.DSV_CHANGE_PASSWORD)
                        ((Element) output.getLastChild()).
                            setAttribute("type", "password-set-operation");
                }
            }

            catch (VRDException e)
            {
                // add error status
                NdsDtd.addStatusElement(output, e, eventID);

                // mark the status element just added as belonging to
                // a password-set operation.

                if (operation == NdsConstants.DSV_CHANGE_PASSWORD)
                    ((Element) output.getLastChild()).
                        setAttribute("type", "password-set-operation");
            }

            finally
            {
                // Runs on both paths, leaving the list empty between elements and after the last
                // one.
                warnings.clear();
            }
        }

        // The owning document is returned, so the caller gets the whole output tree, not just the
        // element.
        return (output.getOwnerDocument());
    }


    /** Perform an operation from an Op element.
     */
    protected void
    processOperationElement(
        Element output,
        Node    op,
        int     operation)
        throws VRDException
    {
        Element eleOp = (Element) op;

        // Returning before any entry lookup lets init-params succeed even without dest-dn or
        // association.
        if (operation == NdsConstants.IGNORE_ELEMENT)
            return;

        // Null when the element carries no dest-dn; the switch below then decides whether an
        // association must stand in.
        Entry eleEntry = XdsUtil.getDestEntry(eleOp);

        String strClass = eleOp.getAttribute("class-name");

        if (Trace.traceLevel > 0)
        {
            String statement =
                "Performing operation, op: " + 
                eleOp.getNodeName() +
                " for: " +
                ((eleEntry != null) ? eleEntry.getDN() : "");

            if (Trace.traceLevel >= 1)
                System.out.println("TRACE:  " + statement);
        }

        // In query-only mode, non-query operations return quietly. process still records success
        // for them.
        if (queryOnly && (operation != NdsConstants.DSV_SEARCH) &&
            (operation != NdsConstants.DSV_QUERY_SCHEMA))
        {
            return;
        }

        Entry[] aeDestEntry;

        // Operations on an existing object prefer dest-dn and otherwise resolve the association.
        // Example: a modify with association "A1" and no dest-dn runs once for every entry that
        // lookupEntry returns for "A1".
        switch (operation)
        {
        case NdsConstants.DSV_RENAME:
        case NdsConstants.DSV_MOVE:
        case NdsConstants.DSV_SEARCH:
        case NdsConstants.DSV_REMOVE_ENTRY:
        case NdsConstants.DSV_MODIFY_ENTRY:
            if (eleEntry != null)
            {
                aeDestEntry = new Entry[1];
                aeDestEntry[0] = eleEntry;
            }
            else
            {
                aeDestEntry = lookupAssociation(eleOp);

                // Only a query whose association text is empty falls back to a fixed root-style
                // Entry. A query with association text that resolves to nothing still throws.
                if ((aeDestEntry == null) || (aeDestEntry.length == 0))
                {
                    // Association missing --
                    // Happy special case if this is a query with no
                    // association specified.
                    if (operation == NdsConstants.DSV_SEARCH &&
                        XdsUtil.getAssociationValue(eleOp).length() == 0)
                    {
                        aeDestEntry = new Entry[1];
                        aeDestEntry[0] = new Entry("\\");
                    }

                    else
                    {
                        throw new VRDException(eleOp.getNodeName() +
                            " missing a valid association");
                    }
                }
            }
            break;

        // Add, association, status, schema and password operations get the dest-dn entry as is,
        // possibly null; each processor that needs one checks for itself.
        default:
            // Assume single destination DN
            aeDestEntry = new Entry[1];
            aeDestEntry[0] = eleEntry;
            break;
        }

        OperationProcessor operationProc = null;

        // One processor instance handles every destination entry in turn. Its process() resets the
        // value lists and remote-context fields at the start of each call, so nothing carries from
        // one entry to the next.
        switch (operation)
        {
        case NdsConstants.DSV_ADD_ENTRY:
            operationProc = new AddProcessor();
            break;
        case NdsConstants.DSV_SEARCH:
            operationProc = new SearchProcessor();
            break;
        case NdsConstants.DSV_MODIFY_ENTRY:
            operationProc = new ModifyProcessor();
            break;
        case NdsConstants.DSV_RENAME:
            operationProc = new RenameProcessor();
            break;
        case NdsConstants.DSV_MOVE:
            operationProc = new MoveProcessor();
            break;
        case NdsConstants.DSV_REMOVE_ENTRY:
            operationProc = new DeleteProcessor();
            break;
        case NdsConstants.DSV_ADD_ASSOCIATION:
            operationProc = new AddAssociationProcessor();
            break;
        case NdsConstants.DSV_REMOVE_ASSOCIATION:
            operationProc = new RemoveAssociationProcessor();
            break;
        case NdsConstants.DSV_MODIFY_ASSOCIATION:
            operationProc = new ModifyAssociationProcessor();
            break;
        case NdsConstants.DSV_STATUS:
            operationProc = new StatusProcessor();
            break;
        case NdsConstants.DSV_QUERY_SCHEMA:
            operationProc = new QuerySchemaProcessor();
            break;
        case NdsConstants.DSV_CHECK_PASSWORD:
            operationProc = new CheckPasswordProcessor();
            break;
        case NdsConstants.DSV_CHECK_OBJECT_PASSWORD:
            operationProc = new CheckObjectPasswordProcessor();
            break;
        case NdsConstants.DSV_CHANGE_PASSWORD:
            operationProc = new ModifyPasswordProcessor();
            break;
        default:
            return;
        }

        // Process for each destination DN

        //
        // Repeat operation for each association in destination
        // DirXML-Associations queries may return multiple DNs
        //
        for (int i = 0; i < aeDestEntry.length; i++)
            operationProc.process(output, eleOp, aeDestEntry[i], strClass);
    }


    /** Redirect the context for commands to use until reset is called.
     *  Only one level of redirection is currently supported.
     *
     *  @param newcon Context to which calls will be made. newcon will be
     *         owned by this object.
     *
     *  @throw VRDException if reset has not been called for the previous
     *         redirect call. 
     */
    public void
    redirect(
        JCContext   newcon)
        throws VRDException
    {
        // Only one level of redirection is held, because orig_context has room for a single saved
        // context.
        if (orig_context != null)
            throw new VRDException();

        orig_context = context;

        // Later makeCall and setDriverDN calls duplicate this context instead of the saved one.
        context = newcon;
    }


    /** Reset the context for commands to be the context provided to last
     *  call to redirect(). Ownership of the current context is relinquished.
     *
     *  @throw VRDException if reset has already been called for the last
     *         context.
     */
    public void
    reset()
    throws VRDException
    {
        // Throws when no redirect is active, so unmatched reset calls are rejected.
        if (orig_context == null)
            throw new VRDException();

        context = orig_context;

        orig_context = null;
    }


    /** Set the DN of this driver and look up the driver's DN in LDAP format.
     *
     *  @param dn DN of the driver
     */
    public void
    setDriverDN(
        String  dn)
    {
        // ldapDriverDN is cleared first, so a failed or skipped lookup leaves no stale LDAP DN for
        // creatorsName.
        driverDN = dn;
        ldapDriverDN = null;

        // A null or empty DN skips the lookup. checkRights and the query and add paths treat such
        // a driverDN as running without a driver.
        if (driverDN == null || driverDN.length() == 0)
            return;     // No driver specified

        // Look up the driver object, then get its dn in LDAP format.

        JCContext con = null;

        try
        {
            // Works on a duplicate so that changing the base DN and delimiters does not alter the
            // shared context.
            con = context.duplicate();

            // Set base DN to null so that it is ignored, then change the
            // delimiter to the one required for the dn provided by the driver.

            con.setBaseDN(null, "10.\\+=*'");

            // Positions the duplicate on the driver object; getEntryInfo then describes that
            // entry.
            con.nameToID(1, driverDN);

            JCEntryInfo eiDriver = JClient.getEntryInfo(con, 8192);

            // The entry DN from the entry info is standardized before it is split with this
            // class's delimiters.
            String ndsDriverDN = con.standardizeDN(
                eiDriver.getEntryDN().toString(), null);

            // Drop the tree name and convert the DN to LDAP delimiters

            XdsDN xdsDriverDN = new XdsDN(ndsDriverDN, delims);

            // Drops the tree component so the result has only the object's own path.
            xdsDriverDN.removeTreeName();

            // Re-renders the same DN components with a second delimiter set; AddProcessor writes
            // the result as creatorsName.
            ldapDriverDN = xdsDriverDN.getDN("10,,+=*\\\r<>#;\"".toCharArray());
        }

        catch (Exception e)
        {
            // If the lookup fails, ldapDriverDN stays null.
        }

        finally
        {
            // The duplicate is freed on every path. Any exception above is swallowed, leaving
            // ldapDriverDN null.
            if (con != null)
                con.free();
        }
    }


    /** Set whether only query operations should be processed.
     *
     *  @param b False = process all operations (default)                
     */
    public void
    setQueryOnly(
        boolean b)
    {
        queryOnly = b;
    }


    protected void
    shutdown()
    {
        // Frees only the current context; a context saved by redirect is not freed here.
        if (context != null)
            context.free();
    }


    /**
     * Base class for the processors of the individual operations
     */
    abstract class OperationProcessor
    {
        /**
         * JCValue list sent to the directory as an array via getValuesArray. It is filled by
         * fillValueSlot and extended by subclasses, for example with object classes, associations
         * or template values.
         */
        protected ArrayList  values;

        /**
         * DSEStream values whose content writeStreamValues writes one by one after the main
         * directory call.
         */
        protected ArrayList  streamValues;

        /**
         * DN of the current destination entry. AddProcessor.doJClientCall replaces it with the
         * form that XdsDN re-renders.
         */
        protected String    strDN;

        protected Entry     entry;

        protected String    strClass;

        protected Element   output;

        protected Element   ndOp;

        /**
         * Naming part of strDN as returned by XdsDN.getName. RenameProcessor compares it with the
         * new name, and the home directory path gets it appended.
         */
        protected String    name;

        /**
         * Key pair read from the driver object by getRemoteContext; cleanupRemoteContext writes it
         * back and clears it.
         */
        protected byte[][]  keyPair;

        /**
         * Context positioned on the driver object while a remote context is in use; freed by
         * cleanupRemoteContext.
         */
        protected JCContext keyContext;

        /**
         * Cached per destination entry, so repeated getRemoteContext calls within one process()
         * share it.
         */
        protected JCContext remoteContext;


        /**
         * Process Operation
         */
        protected abstract void
        doJClientCall()
        throws JCException, VRDException;


        /**
         * Return the operation to be performed by the JClient library for this
         *  type of operation
         */
        protected int
        doSetValueOperation(
            Element node)
        {
            // Operation code given to ordinary values; subclasses override it to choose add,
            // overwrite or remove semantics.
            return (0);
        }


        /**
         * Translate the value node to the appropriate
         *  XDS 'attr-name' node to use
         */
        protected Element
        doGetAttrNodeFromValue(
            Element node)
        {
            return ((Element) node.getParentNode());
        }


        /**
         * Checks for sufficient rights to perform operation
         */
        boolean
        checkRights(
            JCContext context,
            String attr,
            long rights)
        throws JCException
        {
            // Without a driver DN no restriction applies. Otherwise every bit of the mask must be
            // among the driver's effective privileges on attr; for mask 4, effective rights 6 pass
            // (6 & 4 = 4) and 2 fail (2 & 4 = 0).
            if (driverDN == null || driverDN.length() <= 0)
                return true;

            long effRights = context.getEffectivePrivileges(driverDN, attr);
            if ((effRights & rights) != rights)
                return false;

            return true;
        }


        /**
         * Add the values of the node set to the value lists
         */
        protected void
        fillValueArray(
            NodeSet set)
        throws VRDException
        {
            // Iterates the XPath result with first/next and casts each node to Element, so the
            // query must select elements only.
            for (Node val = set.first();
                 val != null;
                 val = set.next())
            {
                fillValueSlot((Element) val);
            }
        }


        /**
         * Add the values of the node list to the value lists
         */
        protected void
        fillValueArray(
            NodeList nodelist)
        throws VRDException
        {
            // Element lists from getElementsByTagName arrive in document order, which is the order
            // the values reach the directory.
            for (int i = 0; i < nodelist.getLength(); i++)
            {
                Element valueElem = (Element) nodelist.item(i);
                fillValueSlot(valueElem);
            }
        }


        /**
         * Converts one XDS value element into a directory value and files it into values or
         * streamValues. Conversion failures and blocked sensitive data become warnings and the
         * value is skipped, so the operation goes on with the remaining values.
         */
        protected void
        fillValueSlot(
            Element valueElem)
        throws VRDException
        {
            DSEAttributeValue jcValue;

            try
            {
                jcValue = DSEAttributeValueFactory.
                    createValue(valueElem);

                // If the attribute is designated as sensitive,
                // remove it if there is no trusted driver, decrypt
                // it if there is a trusted driver.

                if (!valueElem.getNodeName().equals("remove-all-values") &&
                    Driver.isSensitiveData(((JCValue) jcValue).attributeName))
                {
                    // No driver, or an untrusted one: the value is dropped with a warning rather
                    // than failing the whole operation.
                    if (driver == null     ||
                        !driver.isTrustedDriver())
                    {
                        warnings.add("Sensitive data '" +
                            ((JCValue) jcValue).attributeName +
                            "' blocked");
                        return;
                    }

                    // Decrypts with the driver's inbound key before the value joins any list.
                    jcValue.decrypt(driver.getInKey());
                }
            }

            catch (VRDException e)
            {
                // Invalid value -- if it has a reference to the 
                // attr-name attribute, add that to the message.

                Node attrElement = XdsUtil.getFirstAncestorElementByTagNameWithAttr(
                    valueElem, "*", "attr-name");

                // Prefixes the message with the element name of the nearest ancestor that carries
                // attr-name, so the warning shows where the bad value came from.
                if (attrElement != null)
                {
                    warnings.add(attrElement.getNodeName() +
                        ": " + e.toString());
                    return;
                }

                warnings.add(e.toString());
                return;
            }


            boolean isRemoveAll = valueElem.getNodeName().
                equals("remove-all-values");

            if (isRemoveAll)
            {
                // A remove-all on Object Class is skipped with only a trace line, so no operation
                // can clear an entry's classes this way.
                if (((JCValue) jcValue).attributeName.equalsIgnoreCase(
                        "Object Class"))
                {
                    if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
                        System.out.println(
                            "TRACE:  Skipping remove all of Object Class");
                    return;
                }

                ((JCValue) jcValue).operation = NdsConstants.DSV_CLEAR_ATTRIBUTE;
            }
            else
                ((JCValue) jcValue).operation = doSetValueOperation(valueElem);

            // A naming value inside remove-value is not queued, so no value of the naming
            // attribute is removed here.
            if (valueElem.getAttribute("naming").equals("true"))
            {
                Node parent = valueElem.getParentNode();

                if (parent.getNodeName().equals("remove-value"))
                {
                    if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
                        System.out.println(
                            "TRACE:  Skipping removal of naming attribute");

                    return;
                }
            }

            // Stream add/overwrite values go to streamValues for later content writes; only
            // AddProcessor also puts them in values, so the create call includes them. Stream
            // removals become clear-attribute. Any other operation code drops the stream value.
            if (jcValue instanceof DSEStream)
            {
                switch (((JCValue) jcValue).operation)
                {
                case NdsConstants.DSV_ADD_VALUE:
                case NdsConstants.DSV_OVERWRITE_VALUE:
                    if (this instanceof AddProcessor)
                        values.add(jcValue);

                    streamValues.add(jcValue);
                    break;

                case NdsConstants.DSV_CLEAR_ATTRIBUTE:
                case NdsConstants.DSV_CLEAR_VALUE:
                    // Stream removals are sent as a remove-all
                    ((JCValue) jcValue).operation = NdsConstants.DSV_CLEAR_ATTRIBUTE;
                    values.add(jcValue);
                    break;

                default:
                    break;
                }
            }

            else
            {
                // Every non-stream value is sent in the main call, whatever its operation code.
                values.add(jcValue);
            }
        }


        /** Get a context for the remote agent to call.
         *  If there is a driver, a driver-authenticated context is prepared
         *  and the driver's key pair is saved so that cleanupRemoteContext
         *  can restore it.
         */
        protected JCContext
        getRemoteContext()
        throws VRDException
        {
            // Returns the cached context; process() clears the cache for each new destination
            // entry.
            if (remoteContext != null)
                return (remoteContext);

            try
            {
                // With a driver, keyContext is moved onto the driver object and its key pair saved
                // before the driver-authenticated context is obtained; cleanupRemoteContext writes
                // that pair back.
                if (driver != null)
                {
                    keyContext = context.duplicate();
                    driver.registry.getDriver().goTo(keyContext);
                    keyPair = ConfigAbstraction.getKeyPair(keyContext);

                    remoteContext =
                        driver.registry.getDriverAuthenticatedContext();
                }

                else
                {
                    // Without a driver, the remote context is just another duplicate of the base
                    // context.
                    remoteContext = context.duplicate();
                }
            }

            catch (Throwable t)
            {
                // Releases whatever was obtained before the failure, then wraps any Throwable as a
                // VRDException.
                cleanupRemoteContext();

                throw new VRDException(t);
            }

            return (remoteContext);
        }


        /** Release the contexts obtained by getRemoteContext */
        protected void
        cleanupRemoteContext()
        throws VRDException
        {
            try
            {
                // The key pair is written back while keyContext is still live; freeing first would
                // leave no context to write it through.
                if (keyContext != null)
                {
                    if (keyPair != null)
                    {
                        ConfigAbstraction.setKeyPair(keyContext, keyPair);
                        keyPair = null;
                    }

                    keyContext.free();
                    keyContext = null;
                }

                // Nothing more to release when no remote context was obtained.
                if (remoteContext == null)
                    return;

                remoteContext.free();
                remoteContext = null;
            }

            catch (JCException e)
            {
                throw new VRDException(e);
            }
        }


        /**
         * Return the collected values as an array
         */
        protected JCValue[]
        getValuesArray()
        {
            // Builds an array sized to the list at call time, so values added afterwards are not
            // part of a call already made.
            JCValue[]  aValues;
            aValues = new JCValue[values.size()];
            values.toArray(aValues);

            return (aValues);
        }


        /**
         * Utility caller function to handle common operations
         */
        protected void
        makeCall()
        throws VRDException
        {
            // Make sure temporary context exists for subclasses to use
            try
            {
                // A fresh duplicate per call lets doJClientCall reposition it freely. JCExceptions
                // are wrapped, VRDExceptions pass through, and the finally block frees the
                // context.
                tempContext = context.duplicate();

                doJClientCall();
            }

            catch (JCException ex)
            {
                throw new VRDException(ex);
            }

            finally
            {
                if (tempContext != null)
                    tempContext.free();
            }
        }


        /**
         * Utility caller function to handle common operations
         */
        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            // Every subclass override calls this first, because it resets the per-entry state the
            // rest of the operation reads.
            this.output = output;
            this.ndOp = operation;

            // With a null entry, strDN and name are both null; processors that need an entry check
            // for that themselves.
            if (entry != null)
            {
                strDN = entry.getDN();

                if (strDN != null)
                    name = new XdsDN(strDN, XmlInputProcessor.delims).
                        getName(XmlInputProcessor.delims);

                else
                    name = null;
            }

            else
            {
                name = strDN = null;
            }

            this.strClass = strClass;
            this.entry = entry;

            // Lists are created once per processor and cleared for each destination entry.
            if (values == null)
                values = new ArrayList();
            else
                values.clear();

            if (streamValues == null)
                streamValues = new ArrayList();
            else
                streamValues.clear();

            // Cleared so that getRemoteContext builds contexts for this entry instead of reusing
            // the previous entry's.
            keyPair = null;
            keyContext = null;
            remoteContext = null;
        }


        /** Write the link back to this entry on the entry a value refers to.
         */
        void
        processLinkBack(
            JCDistnameValue distnameVal,
            String      attributeName,
            int         operation)
        {
            // Writes, on the entry that distnameVal points to, a value of the paired attribute
            // holding this entry's DN. It uses the same operation as the original value, so adds
            // and removals stay symmetric. Failures become warnings and never abort the operation.
            JCContext con = null;

            try
            {
                if (Trace.traceLevel > 0)
                {
                    String msg =
                        "\tFixing link from " +
                        entry.getDN() +
                        "#" +
                        distnameVal.attributeName;

                    if (Trace.traceLevel >= 1)
                        System.out.println("TRACE:  " + msg);
                }

                JCValue valUpd[] = new JCValue[1];

                valUpd[0] = new JCDistnameValue(
                    attributeName,
                    operation,
                    0,
                    new JCTimestamp(),
                    entry.getDN());

                // A duplicate is positioned on the referenced entry, so tempContext stays on the
                // current entry for the steps that follow.
                con = tempContext.duplicate();
                con.nameToID(1, distnameVal.getDistname());

                if (!checkRights(con, attributeName, 4L))
                {
                    // Missing rights raise the same synthetic error code that the other rights
                    // checks in this class use, so the catch reports it as a warning.
                    throw new JCException("modifyEntry", -672);
                }

                JClient.modifyEntry(con, valUpd);
            }

            catch (JCException ex)
            {
                warnings.add(ex.toString() + " (" +
                    distnameVal.getDistname() + "#" +
                    attributeName + ")");
            }

            finally
            {
                if (con != null)
                    con.free();
            }
        }


        /**
         * Perform postprocessing: write the back links of cross-reference
         *  attributes.
         */
        void
        processSpecialValues()
        throws JCException, VRDException
        {
            // Each row of CROSS_REFERENCE_ATTRIBUTES pairs an attribute name (column 0) with its
            // back-link attribute (column 1). Matching values are cast to JCDistnameValue, so the
            // listed attributes must hold distname values.
            int i, pos, count;

            // Make cross-reference links
            count = values.size();
            for (i = 0; i < count; i++)
            {
                JCValue val = (JCValue) values.get(i);

                String attr = val.attributeName;

                // A clear-attribute value names no target entry, so there is nothing to link back.
                if (val.operation == NdsConstants.DSV_CLEAR_ATTRIBUTE)
                    continue;

                for (pos = 0; pos < VRSchema.CROSS_REFERENCE_ATTRIBUTES.length;
                     pos++)
                {
                    if (attr.equalsIgnoreCase(
                            VRSchema.CROSS_REFERENCE_ATTRIBUTES[pos][0]))
                    {
                        processLinkBack(
                            (JCDistnameValue) val,
                            VRSchema.CROSS_REFERENCE_ATTRIBUTES[pos][1],
                            val.operation);

                        // Stops at the first matching row, so each value writes at most one back
                        // link.
                        break;
                    }
                }
            }
        }


        /** Write values of attributes that should not be processed as
         *  arrays (streams.)
         */
        void
        writeStreamValues()
        {
            // Each stream is written through tempContext independently; one failure adds a warning
            // and the rest are still written.
            int i;
            int count = streamValues.size();

            for (i = 0; i < count; i++)
            {
                DSEStream jcValue = (DSEStream) streamValues.get(i);

                try
                {
                    jcValue.writeValue(tempContext);
                }

                catch (JCException e)
                {
                    warnings.add(e.toString() + " (" +
                        jcValue.attributeName + ")");
                }
            }
        }
    }


    /** Specific OperationProcessor class for Query requests
     */
    class SearchProcessor
        extends OperationProcessor
    {
        /**
         * Null means no read-attr was given, which is passed on to NDSReader as no attribute
         * restriction.
         */
        protected String[] attNames;

        /**
         * 0, 1 or 2, set in process from the scope attribute.
         */
        protected int scope;

        /**
         * Null when the query element has no event-id, so NDSReader receives null rather than an
         * empty string.
         */
        protected String eventId;

        /**
         * Maps read-attr names marked type="xml" to NDSReader.TYPE_XML. It is created on first use
         * and cleared for each entry.
         */
        protected Map interpretationMap;


        // Read the matching entries into the output document
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            // Read the attributes into a DocumentFragment node
            DocumentFragment frag = output.getOwnerDocument().
                createDocumentFragment();

            // The collected values, including any class constraints, are passed as match criteria.
            // Results land in a detached fragment, not in output.
            NDSReader.readObjects(tempContext, entry, getValuesArray(),
                attNames, scope, frag, eventId, interpretationMap, driver);

            // If running as a driver, filter out attributes the
            // driver does not have rights to see.
            if (driverDN != null && driverDN.length() > 0)
                DriverFilter.filterByDriverRights(tempContext, driverDN, frag);

            // The fragment is appended only after any driver filtering, so attributes removed
            // there never reach the output.
            output.appendChild(frag);
        }


        protected int
        doSetValueOperation(
            Element node)
        {
            // Every match value gets the same fixed operation code, whatever its parent element.
            return (7);
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            attNames = null;

            // get the event-id of the query operation element
            eventId = operation.getAttribute("event-id");
            // Normalises an empty event-id to null.
            if (eventId != null && eventId.length() == 0)
                eventId = null;

            // Determine the scope of the query
            String scopeS = operation.getAttribute("scope");

            // Maps entry to 0, subordinates to 1 and subtree to 2. Anything else, including an
            // absent attribute (read as an empty string), also gives 2.
            if (scopeS.equals("entry"))
                scope = 0;

            else if (scopeS.equals("subordinates"))
                scope = 1;

            else if (scopeS.equals("subtree"))
                scope = 2;

            else
                scope = 2;  // Default

            // Fill values with the values to match
            fillValueArray(operation.getElementsByTagName("value"));

            // Report any errors in value conversion
            if (warnings.size() > 0)
                throw new VRDException((String) warnings.get(0));

            // Add class constraints
            Element elePred[] = XdsUtil.getChildElementsByTagName(
                operation, "search-class");

            // Each search-class child with a non-empty class-name adds an Object Class value.
            // Value-conversion warnings were already turned into an error just above, so a query
            // never runs with a match value silently dropped.
            int scx;

            for (scx = 0; scx < elePred.length; scx++)
            {
                String className = elePred[scx].getAttribute("class-name");
                if (className.length() == 0)
                    continue;

                JCClassnameValue classValue = new JCClassnameValue(
                    "Object Class", 17,
                    0, new JCTimestamp(), className);

                values.add(classValue);
            }

            // Restrict the attributes returned
            if (interpretationMap != null)
                interpretationMap.clear();

            // Attribute names are kept in document order; a read-attr without attr-name
            // contributes an empty string.
            NodeList attrC = operation.getElementsByTagName("read-attr");

            int attr;
            int attrRC;
            attrRC = attrC.getLength();

            if (attrRC > 0)
            {
                attNames = new String[attrRC];
                for (attr = 0; attr < attrRC; attr++)
                {
                    Element e_attr = (Element) attrC.item(attr);
                    attNames[attr] = e_attr.getAttribute("attr-name");

                    String typeS = e_attr.getAttribute("type");
                    if (typeS != null && typeS.equals("xml"))
                    {
                        // The map is only allocated once some read-attr asks for XML, so it stays
                        // null for plain queries.
                        if (interpretationMap == null)
                            interpretationMap = new HashMap();

                        interpretationMap.put(attNames[attr],
                            new Integer(NDSReader.TYPE_XML));
                    }
                }
            }

            // Only now does the directory get contacted, with values, attNames, scope and map all
            // prepared.
            makeCall();
        }
    }


    /** Specific OperationProcessor class for AddEntry requests
     */
    class AddProcessor
        extends OperationProcessor
    {
        /**
         * Template values applied only after the entry exists: rights, home-directory rights and
         * volume restrictions. processSpecialValues and addHomeDirectory read them.
         */
        protected ArrayList specialTemplateValues;

        /**
         * Value of the template-dn attribute, or null when reset; an empty value means no
         * template.
         */
        String templateDN;

        /**
         * Text of the first password child, applied after creation; null when there is none.
         */
        String password;


        // Default to adding an attribute
        protected int
        doSetValueOperation(
            Element node)
        {
            // Every value in an add, whatever its XDS wrapper, is written as an overwrite.
            return (NdsConstants.DSV_OVERWRITE_VALUE);
        }


        /** Add attributes from a template that don't have values yet
         *  and aren't already in the values list.
         */
        protected void
        addAttributesFromTemplate()
        {
            // -1 marks that the template contributed no value for that grace attribute.
            int graceLimit = -1,
                graceLeft = -1;

            templateDN = ndOp.getAttribute("template-dn");
            // No template-dn attribute: nothing is copied and no membership is written later.
            if (templateDN.length() == 0)
                return;         // No template specified

            JCContext con = null;

            try
            {
                if (Trace.traceLevel > 0)
                {
                    String msg =
                        "Using template: " +
                        templateDN;

                    if (Trace.traceLevel >= 1)
                        System.out.println("TRACE:  " + msg);
                }

                // Get the template's attribute values
                Entry template = new Entry(templateDN);

                // The duplicate stays on the template for the later stream reads and is freed in
                // the finally block.
                con = context.duplicate();
                template.goTo(con);

                // This first read only learns which attributes the template carries; their values
                // come from the second, filtered read.
                JCValue valTemp[] = JClient.readEntry(
                    con, 0L, JCReadFilter.allAttributes());

                // Calculate the names of the attributes to read that were
                // defined on the template object.  We exclude (don't read)
                // the Members Of Template and ACL attributes.
                ArrayList attNames = new ArrayList();
                int i;

                for (i = 0; i < valTemp.length; i++)
                {
                    if (!valTemp[i].attributeName.
                        equalsIgnoreCase(MEMBERS_OF_TEMPLATE) &&
                        !valTemp[i].attributeName.
                        equalsIgnoreCase(ACL))
                    {
                        attNames.add(valTemp[i].attributeName);
                    }
                }

                // Now read those attributes that need to be read.
                valTemp = JClient.readEntry(con, 3L,
                    new JCReadFilter(false, new JCTimestamp(),
                    (String[]) attNames.toArray(new String[attNames.size()])));

                // Set up an attribute check list for the new object
                SchemaCache.getClassDef(strClass);

                // A clone of the class's attribute set, holding case-insensitive keys, which later
                // removals shrink without touching SchemaCache's copy.
                HashSet vc_Attributes = (HashSet) SchemaCache.
                    getClassAttrs(strClass).clone();

                // Copy the template's object classes that have
                // characteristic 0x20
                for (i = 0; i < valTemp.length; i++)
                {
                    JCValue value = valTemp[i];

                    // Only the template's Object Class values matter in this pass.
                    if (!value.attributeName.equalsIgnoreCase(
                            "Object Class"))
                    {
                        continue;
                    }

                    JCClassnameValue classValue = (JCClassnameValue) value;

                    // Auxiliary classes on the template are added to the new entry, and their
                    // attributes join the allowed set, so template values for those attributes can
                    // then be copied.
                    if (((SchemaCache.getClassDef(classValue.getClassname()).
                        getCharacteristics()) & NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0x00)
                    {
                        vc_Attributes.addAll(SchemaCache.getClassAttrs(classValue.getClassname()));

                        value.operation = NdsConstants.DSV_OVERWRITE_VALUE;
                        values.add(value);
                    }
                }

                // Already assigned values are not copied
                for (i = 0; i < values.size(); i++)
                {
                    JCValue thisval;
                    thisval = (JCValue) values.get(i);

                    // Attributes the entry already has values for (from XDS, the class, the
                    // association or auxiliary classes) are dropped, so the template never adds to
                    // or overrides them.
                    vc_Attributes.remove(
                        new CaseIgnoreStringKey(thisval.attributeName));
                }

                // templateIgnoreAttrs entries are removed as well, so those attributes are never
                // copied from the template.
                for (i = 0; i < templateIgnoreAttrs.length; i++)
                    vc_Attributes.remove(templateIgnoreAttrs[i]);

                // Attributes in the template which aren't already entry values
                // are added to the entry at this point.
                for (i = 0; i < valTemp.length; i++)
                {
                    JCValue curVal = valTemp[i];
                    String attname = curVal.attributeName;

                    // If it is an special attribute, we cannot write until the
                    // mandatory attributes are set
                    if (attname.equalsIgnoreCase(NEW_OBJECTS_DS_RIGHTS) ||
                        attname.equalsIgnoreCase(NEW_OBJECTS_FS_RIGHTS) ||
                        attname.equalsIgnoreCase(NEW_OBJECTS_SELF_RIGHTS) ||
                        attname.equalsIgnoreCase(HOME_DIR_RIGHTS) ||
                        attname.equalsIgnoreCase(VOLUME_SPACE_RESTRICTIONS))
                    {
                        // Deferred values skip the allowed-set test entirely; processSpecialValues
                        // applies them after creation.
                        specialTemplateValues.add(curVal);
                        continue;
                    }

                    if (attname.equalsIgnoreCase(TRUSTEES_OF_NEW_OBJECT))
                    {
                        // Renamed on the value itself, so the allowed-set test and the create call
                        // both see it as ACL.
                        attname = ACL;  // Rename it
                        valTemp[i].attributeName = ACL;
                    }

                    else if (attname.equalsIgnoreCase(HOME_DIRECTORY) &&
                        curVal instanceof JCPathValue)
                    {
                        JCPathValue val = (JCPathValue) curVal;

                        // Make the home directory be unique by adding name
                        String volPath = val.getVolumePath();

                        if (!volPath.endsWith("\\"))
                            volPath += "\\";

                        val.setVolumePath(volPath + name);
                    }

                    // Not writing defaulted attributes
                    // Only add attributes that are on the object
                    if (vc_Attributes.contains(
                        new CaseIgnoreStringKey(attname)) &&
                         (0 == (curVal.flags & 1L)))
                    {
                        // Copied only while the attribute is still in the allowed set and the
                        // value's low flag bit is clear.
                        if (curVal instanceof JCStreamValue)
                        {   // Read the template's stream to write it on the new entry
                            // The template's stream content is read now, through con on the
                            // template. The value goes into both lists: values for the create
                            // call, streamValues for writing the content afterwards.
                            DSEStream sValue = new DSEStream(
                                (JCStreamValue) curVal);

                            sValue.readValue(con);

                            values.add(sValue);
                            streamValues.add(sValue);
                        }

                        else
                        {   // Not a stream, add to values list
                            // Get values of grace logins in case we need to add them
                            if (attname.equalsIgnoreCase(LOGIN_GRACE_LIMIT))
                                graceLimit = (int) ((JCIntegerValue) curVal).getInteger();

                            else if (attname.equalsIgnoreCase(LOGIN_GRACE_REMAINING))
                                graceLeft = ((JCCounterValue) curVal).getCounter();

                            // Set the operation to create
                            curVal.operation = NdsConstants.DSV_OVERWRITE_VALUE;

                            values.add(curVal);
                        }
                    }
                }

                // When the template's grace limit was copied, no remaining count came from it, and
                // the entry has none yet, remaining is seeded from the limit. Example: limit 6
                // with no remaining count yields remaining 6.
                if (vc_Attributes.contains(
                    new CaseIgnoreStringKey(LOGIN_GRACE_REMAINING)) &&
                    graceLimit > -1 && graceLeft == -1)
                {
                    JCCounterValue gracerem = new JCCounterValue(
                        LOGIN_GRACE_REMAINING, NdsConstants.DSV_OVERWRITE_VALUE,
                        0, new JCTimestamp(), graceLimit);

                    values.add(gracerem);
                }
            }

            catch (Exception ex)
            {
                // Any failure ends the template copy with one warning. Values already added to the
                // lists stay in them and are still sent.
                warnings.add("Unable to read template: " + templateDN + ")");
            }

            finally
            {
                if (con != null)
                    con.free();
            }
        }


        /**
         * Create a home directory and give the entry rights to it.
         */
        void
        addHomeDirectory(
            JCPathValue homeVal)
        {
            JCContext con = null;

            try
            {
                // Create the directory
                String volumeName;

                // Duplicating the remote context keeps the cached one unchanged while this copy
                // attaches to the volume's host server.
                con = getRemoteContext().duplicate();

                // Afterwards con is connected to the hosting server, and the returned name is the
                // volume's name on that server.
                volumeName = getVolumeNameAndConnectToServer(con, homeVal.getVolumeDN());

                String path = homeVal.getVolumePath();

                path = path.replace('/', '\\');
                while (path.startsWith("\\"))
                    path = path.substring(1);

                volumeName += ":" + path;

                if (Trace.traceLevel > 0)
                {
                    String msg =
                        "Creating home directory: " +
                        volumeName;

                    if (Trace.traceLevel >= 1)
                        System.out.println("TRACE:  " + msg);
                }

                try
                {
                    // Creates or opens the directory. One specific error code is tolerated so that
                    // rights can still be granted; any other error goes to the outer catch and
                    // becomes a warning.
                    NWFile.open(con, volumeName, (byte) 8,
                        (short) 16,
                        16, (short) 507);
                }

                catch (JCException e)
                {
                    if (e.getErrorCode() != -255)
                        throw e;
                }

                // Grant the user the rights that are specified, or
                // a default set of rights

                int rights = 0;
                boolean seenRight = false;

                int count = specialTemplateValues.size();
                int i;

                for (i = 0; i < count; i++)
                {
                    JCValue value = (JCValue) specialTemplateValues.get(i);

                    // All integer Home Directory Rights values are ORed together; with none
                    // present, a fixed default mask is used.
                    if (value.attributeName.equalsIgnoreCase(HOME_DIR_RIGHTS) &&
                            value instanceof JCIntegerValue)
                    {
                        seenRight = true;
                        rights |= (short) ((JCIntegerValue) value).getInteger();
                    }
                }

                if (!seenRight)
                {
                    // Default rights
                    rights = 507;
                }

                if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
                    System.out.println("TRACE:  Granting home directory rights");

                // Retries only the one error code tested below, waiting two seconds between tries.
                // The 92nd such failure, after 91 waits (about three minutes), goes to the outer
                // catch as a warning; any other error code returns without a warning.
                int deadman = 0;

                while (true)
                {
                    try
                    {
                        NWFile.addTrustees(con, volumeName,
                            (short) 16,
                            new NWFileTrustee[] { new NWFileTrustee(entry.getDN(),
                            (short) rights) });

                        // Returning from inside the try still runs the outer finally, which frees
                        // con.
                        return; // It worked, get out of the loop, close and return.
                    }

                    catch (JCException e)
                    {
                        if (e.getErrorCode() != -601)
                            return; // Not a retry-able error, give up

                        if (deadman++ > 90)
                        {
                            if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
                                System.out.println(
                                    "TRACE:  Timed out granting home directory rights");

                            throw e;
                        }

                        // Entry not found yet - try again
                        try
                        {
                            Thread.sleep(2000);// Wait two seconds

                            if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
                                System.out.println(
                                    "TRACE:  Retrying granting home directory rights");
                        }

                        catch (java.lang.InterruptedException ex)
                        {
                            return; // Our thread was interrupted, give up
                        }
                    }
                }
            }

            catch (Exception ex)
            {
                warnings.add("Unable to add home directory: " + ex.toString());
            }

            finally
            {
                if (con != null)
                    con.free();
            }
        }


        /**
         * Add the entry as trustee of a file/directory with the rights
         * stored in the path value.
         */
        void
        addTemplateFSRights(
            JCPathValue pathValue)
        {
            JCContext con = null;

            try
            {
                // Same connection steps as addHomeDirectory: a duplicate of the remote context is
                // attached to the volume's host server.
                con = getRemoteContext().duplicate();

                String volumeName =
                    getVolumeNameAndConnectToServer(con, pathValue.getVolumeDN());

                String path = pathValue.getVolumePath();
                // This value's name-space field is what the trustee grant below receives as its
                // rights.
                short nameSpace = (short) pathValue.getNameSpace();

                path = path.replace('/', '\\');
                while (path.startsWith("\\"))
                    path = path.substring(1);

                volumeName += ":" + path;

                // Grant the user the specified rights
                if (Trace.traceLevel > 0)
                {
                    String msg =
                        "Granting rights to: " +
                        volumeName;

                    if (Trace.traceLevel >= 1)
                        System.out.println("TRACE:  " + msg);
                }

                // Same retry rule as addHomeDirectory: only the compared error code is retried,
                // every two seconds, until the 92nd failure.
                int deadman = 0;

                while (true)
                {
                    try
                    {
                        NWFile.addTrustees(con, volumeName,
                            (short) 16,
                            new NWFileTrustee[] { new NWFileTrustee(entry.getDN(),
                            (short) nameSpace) });

                        return; // It worked, get out of the loop, close and return.
                    }

                    catch (JCException e)
                    {
                        if (e.getErrorCode() != -601)
                            return; // Not a retry-able error, give up

                        if (deadman++ > 90)
                        {
                            if (Trace.traceLevel > 0)
                            {
                                String msg =
                                    "Timed out granting rights to: " +
                                    volumeName;

                                if (Trace.traceLevel >= 1)
                                    System.out.println("TRACE:  " + msg);
                            }

                            throw e;
                        }

                        try
                        {   // Entry not found yet - try again
                            Thread.sleep(2000);// Wait two seconds

                            if (Trace.traceLevel > 0)
                            {
                                String msg =
                                    "Retrying granting rights to: " +
                                    volumeName;

                                if (Trace.traceLevel >= 1)
                                    System.out.println("TRACE:  " + msg);
                            }
                        }

                        catch (java.lang.InterruptedException ex)
                        {
                            return; // Our thread was interrupted, give up
                        }
                    }
                }
            }

            catch (Exception ex)
            {
                // Any failure, including a retry timeout, becomes one warning that names the
                // template path.
                warnings.add("Unable to grant rights to " +
                    pathValue.getVolumePath() + ": " + ex.toString());
            }

            finally
            {
                if (con != null)
                    con.free();
            }
        }


        /**
         * Add a member to a template's membership list.
         */
        void
        addTemplateMember()
        throws JCException
        {
            JCContext con = null;

            try
            {
                JCValue valCom[] = new JCValue[1];

                // A single distname value holding the new entry's DN, added to the template's
                // membership attribute.
                valCom[0] = new JCDistnameValue(MEMBERS_OF_TEMPLATE,
                    NdsConstants.DSV_OVERWRITE_VALUE, 0, new JCTimestamp(), strDN);

                // A duplicate of tempContext is positioned on the template, leaving tempContext on
                // the new entry.
                con = tempContext.duplicate();
                con.nameToID(1, templateDN);

                JClient.modifyEntry(con, valCom);
            }

            catch (JCException ex)
            {
                // Failure is only a warning; the new entry already exists and stays.
                warnings.add(ex.toString() + " (" + templateDN +
                    "#" + MEMBERS_OF_TEMPLATE + ")");
            }

            finally
            {
                if (con != null)
                    con.free();
            }
        }


        /**
         * Add the rights to an ACL value to the default location for its trustee.
         */
        void
        addTemplateRights(
            JCAclValue sValue)
        {
            JCContext con = null;

            try
            {
                JCValue valCom[] = new JCValue[1];

                // Builds an ACL value from the template value's attribute name and privileges plus
                // this entry's DN, then writes it to the object named by the template value's
                // trustee DN.
                valCom[0] = new JCAclValue(ACL, NdsConstants.DSV_OVERWRITE_VALUE, 0,
                    new JCTimestamp(), sValue.getAttributeName(), entry.getDN(),
                    sValue.getPrivileges());

                con = tempContext.duplicate();
                con.nameToID(1, sValue.getTrusteeDN());

                JClient.modifyEntry(con, valCom);
            }

            catch (JCException ex)
            {
                // Failures become warnings that name the target object and attribute, and the
                // remaining special values are still processed.
                warnings.add(ex.toString() + " (" + sValue.getTrusteeDN() +
                    "#" + sValue.getAttributeName() + ")");
            }

            finally
            {
                if (con != null)
                    con.free();
            }
        }


        /**
         * Set space restrictions on a user for a volume.
         */
        void
        addTemplateVolumeSpaceRestrictions(
            JCPathValue pathValue)
        {
            JCContext con = null;

            try
            {
                // Restrictions are set over a connection to the volume's host server, obtained
                // from a duplicate of the remote context.
                con = getRemoteContext().duplicate();
                String volumeName = getVolumeNameAndConnectToServer(con,
                    pathValue.getVolumeDN());

                // Integer division by 4. Example: 1000 gives 250 units, traced as 1000K; 1002 also
                // gives 250, so the traced figure rounds down to a multiple of 4.
                int space = pathValue.getNameSpace() / 4;  // Changes to multiples of 4

                // Set the restrictions on the volume
                if (Trace.traceLevel > 0)
                {
                    String msg =
                        "Setting volume space restriction on " +
                        pathValue.getVolumeDN() +
                        ": " +
                        String.valueOf(space * 4) +
                        "K";

                    if (Trace.traceLevel >= 1)
                        System.out.println("TRACE:  " + msg);
                }

                // Same retry rule as the other volume operations: only the compared error code is
                // retried, every two seconds, until the 92nd failure.
                int deadman = 0;

                while (true)
                {
                    try
                    {
                        NWFile.addDiskSpaceRestrictions(con, volumeName,
                            new NWFileRestriction[] { new NWFileRestriction(entry.getDN(),
                            space) });

                        return; // It worked, get out of the loop and return
                    }

                    catch (JCException e)
                    {
                        if (e.getErrorCode() != -601)
                            return; // Not a retry-able error, give up

                        if (deadman++ > 90)
                        {
                            if (Trace.traceLevel > 0)
                            {
                                String msg =
                                    "Timed out setting volume space restriction on " +
                                    pathValue.getVolumeDN() +
                                    ": " +
                                    String.valueOf(space * 4) +
                                    "K";

                                if (Trace.traceLevel >= 1)
                                    System.out.println("TRACE:  " + msg);
                            }

                            throw e;
                        }

                        // Entry not found yet - try again
                        try
                        {
                            // Wait two seconds
                            Thread.sleep(2000);

                            if (Trace.traceLevel > 0)
                            {
                                String msg =
                                    "Retrying setting volume space restriction on " +
                                    pathValue.getVolumeDN() +
                                    ": " +
                                    String.valueOf(space * 4) +
                                    "K";

                                if (Trace.traceLevel >= 1)
                                    System.out.println("TRACE:  " + msg);
                            }
                        }

                        // Our thread was interrupted, give up
                        catch (java.lang.InterruptedException ex)
                        {
                            return;
                        }
                    }
                }
            }

            catch (Exception ex)
            {
                // Any failure, including a timeout, becomes a warning that names the volume.
                warnings.add("Unable to set volume space restrictions for " +
                    pathValue.getVolumeDN() + ": " + ex.toString());
            }

            finally
            {
                if (con != null)
                    con.free();
            }
        }


        /**
         * Process Operation for AddEntry
         *  create the entry
         *  Write the streamable values
         */
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            if (Trace.traceLevel > 0)
            {
                String msg =
                    "Adding entry: " +
                    strDN;

                if (Trace.traceLevel >= 1)
                    System.out.println("TRACE:  " + msg);
            }

            // Split the entry DN into parent DN and RDN
            XdsDN dn = new XdsDN(strDN, delims);
            // splitDN[0] holds the parent part and splitDN[1] the RDN given to createEntry.
            String splitDN[] = dn.split(delims);
            String fullParentDN;
            String rdn;

            fullParentDN = splitDN[0];
            rdn = splitDN[1];

            // An empty parent is replaced by "." before it is resolved.
            if (fullParentDN.length() == 0)
                fullParentDN = ".";

            // strDN is rewritten in the form XdsDN renders, which the nameToID after creation then
            // resolves.
            strDN = dn.getDN(delims);

            if (Trace.traceLevel > 0)
            {
                String msg =
                    "Creating RDN: " +
                    rdn +
                    " in context: " +
                    ((fullParentDN != null) ? fullParentDN : "[Root]");

                if (Trace.traceLevel >= 1)
                    System.out.println("TRACE:  " + msg);
            }

            // The parent must be resolved first, because both the rights check and createEntry act
            // on the context's current entry.
            tempContext.nameToID(1, fullParentDN);

            // Rights are checked on the parent, the container the entry is created in.
            if (!checkRights(tempContext, "[Entry Rights]", 2L))
            {
                throw new JCException("createEntry", -672);
            }

            // create entry
            JClient.createEntry(tempContext, rdn, getValuesArray());

            // If there was a password given, then set it.
            tempContext.nameToID(1, strDN);
            // The password can only be set once createEntry has made the entry and tempContext has
            // moved onto it.
            if (password != null)
            {
                if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
                {
                    String msg = "Setting initial password";

                    System.out.println("TRACE:  " + msg);
                }

                tempContext.generateKeyPair(password);
            }

            // Set the creatorsName attribute to the LDAP DN of the driver
            if (ldapDriverDN != null && ldapDriverDN.length() > 0)
            {
                // creatorsName is written in a separate modify after creation, and only when
                // setDriverDN found the driver's LDAP DN.
                JCCIstringValue creatorsNameValue = new
                    JCCIstringValue(
                    CREATORS_NAME,
                    NdsConstants.DSV_OVERWRITE_VALUE,
                    0,
                    new JCTimestamp(),
                    ldapDriverDN);
                
                JClient.modifyEntry(tempContext, new JCValue[] { creatorsNameValue });
            }
                
            // write stream value for each streamValue instruction
            writeStreamValues();

            // handle special rights
            processSpecialValues();
        }


        /**
         * Collect the values of the add operation and create the entry
         */
        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            // Checked before super.process, so an add without dest-dn fails without touching any
            // state.
            if (entry == null)
                throw new VRDException("add operation missing dest-dn");

            super.process(output, operation, entry, strClass);

            // Cleared for each destination so deferred template values never leak between entries.
            if (specialTemplateValues == null)
                specialTemplateValues = new ArrayList();
            else
                specialTemplateValues.clear();

            templateDN = null;

            password = null;

            NodeList attrC = operation.getElementsByTagName("value");

            // An empty association means no DirXML-Associations value is added below.
            String assoc = XdsUtil.getAssociationValue(operation);

            // Set the object class
            values.add(new JCClassnameValue("Object Class",
                NdsConstants.DSV_OVERWRITE_VALUE, 0, new JCTimestamp(),
                strClass));

            // write values
            fillValueArray(attrC);

            // Add association value if driver specified
            if (driverDN != null && driverDN.length() > 0 &&
                assoc.length() > 0)
            {
                // The association value pairs the driver DN with the association text and is
                // marked processed. It is added before the template copy, so the template cannot
                // supply this attribute.
                values.add(new JCPathValue(
            "DirXML-Associations", NdsConstants.DSV_OVERWRITE_VALUE,
            0, new JCTimestamp(), driverDN, assoc, NdsConstants.ASSOCIATION_PROCESSED));
            }

            // Add any values from a template
            addAttributesFromTemplate();

            // Extract any <password> element
            Element[] eles = XdsUtil.getChildElementsByTagName(
                operation, "password");

            // Only the first password child is used; any extra ones are reported only in trace
            // output.
            if (eles.length > 0)
            {
                if (eles.length > 1 && Trace.traceLevel > 0 &&
                    Trace.traceLevel >= 1)
                    System.out.println("TRACE:  Ignoring extra <password> elements");

                password = Util.getXSLStringValue(eles[0]);
            }

            // addAttributesFromTemplate has already run, so the template only fills attributes
            // that the XDS values left empty.
            makeCall();
        }


        /**
         * Perform postprocessing for add-entry based operations.
         */
        void
        processSpecialValues()
        throws JCException, VRDException
        {
            // Back links for cross-reference values are written first, then template membership,
            // home directories and deferred template values.
            super.processSpecialValues();

            // Add as a template member if user specified one
            if (templateDN != null && templateDN.length() > 0)
                addTemplateMember();

            // The finally block releases any remote context the helpers obtained, even when one of
            // them throws.
            try
            {
                // Set up the new home directory if user specified one
                int count = values.size();
                int i;

                for (i = 0; i < count; i++)
                {
                    JCValue value = (JCValue) values.get(i);

                    if (value.attributeName.equalsIgnoreCase(HOME_DIRECTORY) &&
                        value instanceof JCPathValue)
                    {
                        // Covers home directories given in the XDS add and those copied from the
                        // template, whose paths already have the name appended.
                        addHomeDirectory((JCPathValue) value);
                    }
                }

                // Handle specialTemplate values now
                count = specialTemplateValues.size();
                for (i = 0; i < count; i++)
                {
                    JCValue value = (JCValue) specialTemplateValues.get(i);
                    String attname = value.attributeName;

                    // Grant the template's DS rights to their trustees
                    if (attname.equalsIgnoreCase(NEW_OBJECTS_DS_RIGHTS))
                    {
                        // Casts assume the template stores these attributes as ACL values and the
                        // file-system ones as path values.
                        addTemplateRights((JCAclValue) value);
                    }

                    else if (attname.equalsIgnoreCase(NEW_OBJECTS_SELF_RIGHTS))
                    {
                        // Make subject of the acl this object
                        JCAclValue acl = (JCAclValue) value;

                        // Rebuilds the value with this entry's DN in place of the template's DN
                        // argument, keeping its attribute name and privileges.
                        addTemplateRights(new JCAclValue(acl.attributeName,
                            NdsConstants.DSV_OVERWRITE_VALUE, 0, new JCTimestamp(),
                            acl.getAttributeName(), entry.getDN(),
                            acl.getPrivileges()));
                    }

                    else if (attname.equalsIgnoreCase(NEW_OBJECTS_FS_RIGHTS))
                    {
                        addTemplateFSRights((JCPathValue) value);
                    }

                    else if (attname.equalsIgnoreCase(VOLUME_SPACE_RESTRICTIONS))
                    {
                        addTemplateVolumeSpaceRestrictions((JCPathValue)value);
                    }
                }
            }

            finally
            {
                cleanupRemoteContext();
            }
        }


        /** Find the server hosting the volume indicated by volumeDN and
         *  attach to it.
         *  This is used for various operations that must run on a server other
         *  than the DS server.
         *
         *  @return Name of the volume mounted on the server, suitable for
         *  use as a command-line argument identifying the full path of a
         *  file on the remote server.
         */
        String
        getVolumeNameAndConnectToServer(
            JCContext con,
            String volumeDN)
        throws JCException, VRDException
        {
            // Positions con on the volume entry before its host attributes are read.
            con.resolve(2, volumeDN);

            JCValue valTemp[] = JClient.readEntry(con, 1L,
                new JCReadFilter(false, new JCTimestamp(),
                    new String[] {HOST_SERVER, HOST_RESOURCE_NAME }));

            String serverDN = null;
            String volumeName = null;
            int i;

            // Keeps the first Host Server distname and the first Host Resource Name string; values
            // of any other type are ignored.
            for (i = 0; i < valTemp.length; i++)
            {
                if (serverDN == null &&
                     valTemp[i].attributeName.equalsIgnoreCase(HOST_SERVER) &&
                     valTemp[i] instanceof JCDistnameValue)
                {
                    serverDN =
                        ((JCDistnameValue) valTemp[i]).getDistname();
                }

                else if (volumeName == null &&
                     valTemp[i].attributeName.equalsIgnoreCase(HOST_RESOURCE_NAME) &&
                     valTemp[i] instanceof JCCIstringValue)
                {
                    volumeName =
                        ((JCCIstringValue) valTemp[i]).getString();
                }
            }

            // Both attributes are needed; without either, the caller gets a VRDException and turns
            // it into a warning.
            if (serverDN == null || volumeName == null)
                throw new VRDException("Couldn't find volume");

            // After this sequence con is connected, authenticated and licensed on the hosting
            // server, ready for file-system calls on the returned volume name.
            con.setFlags(2, 0);

            con.connect(serverDN);

            con.authenticate();

            con.licenseConnection();

            return (volumeName);
        }
    }


    /** Specific OperationProcessor class for DeleteEntry requests
     */
    class DeleteProcessor
        extends OperationProcessor
    {
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            if (Trace.traceLevel > 0)
            {
                String msg =
                    "Removing entry: " +
                    strDN;

                if (Trace.traceLevel >= 1)
                    System.out.println("TRACE:  " + msg);
            }

            // tempContext is moved onto the target entry, so both the rights check and removeEntry
            // act on it.
            entry.goTo(tempContext);

            // Deletion needs mask bit 4 of the driver's entry rights on the object itself.
            if (!checkRights(
                tempContext, "[Entry Rights]", 4L))
            {
                throw new JCException("modifyRDN", -672);
            }

            JClient.removeEntry(tempContext);
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);
            // No values are collected for a delete; makeCall runs straight away.
            makeCall();
        }
    }


    /** Specific OperationProcessor class for ModifyEntry requests
     */
    class ModifyProcessor
        extends OperationProcessor
    {
        /** Specialized to return the attr-name node of the value.
         */
        protected Element
        doGetAttrNodeFromValue(
            Element node)
        {
            return ((Element) node.getParentNode().getParentNode());
        }


        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            if (Trace.traceLevel > 0)
            {
                String msg =
                    "Modifying entry: " +
                    strDN;

                if (Trace.traceLevel >= 1)
                    System.out.println("TRACE:  " + msg);
            }

            entry.goTo(tempContext);

            // Without bit 16 of the entry rights, each attribute is checked for bit 4 instead.
            // Walking backwards lets remove(i) leave unvisited indices unchanged. Example: three
            // values with only one writable attribute give two warnings and a modify with one
            // value.
            if (!checkRights(tempContext, "[Entry Rights]", 16L))
            {
                int i;

                // Remove any non-accessible attributes from the list
                for (i = values.size() - 1; i >= 0; i--)
                {
                    String attr = ((JCValue) values.get(i)).attributeName;

                    if (!checkRights(tempContext, attr, 4L))
                    {
                        values.remove(i);

                        JCException ce =
                            new JCException("modifyEntry", -672);

                        warnings.add(ce.toString() + " (" +
                            strDN + "#" + attr + ")");
                    }
                }

                // Stream values get the same per-attribute filtering; if neither list has anything
                // left, the whole modify fails with the rights error.
                for (i = streamValues.size() - 1; i >= 0; i--)
                {
                    String attr = ((JCValue) streamValues.get(i)).attributeName;

                    if (!checkRights(tempContext, attr, 4L))
                    {
                        streamValues.remove(i);

                        JCException ce =
                            new JCException("modifyEntry", -672);

                        warnings.add(ce.toString() + " (" +
                            strDN + "#" + attr + ")");
                    }
                }

                // See if there are any values left.

                if (values.size() == 0 && streamValues.size() == 0)
                    throw new VRDException(new JCException("modifyEntry",
                                                           -672));
            }

            // If we're a driver, we might be removing attributes with
            // counter values which may be in use.  Catch those and replace
            // with a remove-all 
            if (driver != null)
            {
                // For counters, every add or set must follow a clear of the same attribute.
                // Example: [A add] becomes [A clear, A add]. A remove-value of a counter becomes a
                // clear of the whole attribute.
                int i;

                for (i = values.size() - 1; i >= 0; i--)
                {
                    if (!(values.get(i) instanceof JCCounterValue))
                        continue;

                    JCCounterValue cv = (JCCounterValue) values.get(i);

                    switch (cv.operation)
                    {
                    case NdsConstants.DSV_ADD_VALUE:
                    case NdsConstants.DSV_OVERWRITE_VALUE:
                        // Check for a remove-all of this attribute
                        // in the previous position.

                        if ((i != 0) &&
                            ((JCValue) values.get(i-1)).operation == NdsConstants.DSV_CLEAR_ATTRIBUTE &&
                            ((JCValue) values.get(i-1)).attributeName.
                                equalsIgnoreCase(cv.attributeName))
                            continue;

                        // Not found - insert a remove-all ahead of the
                        // add/set that we found.

                        values.add(i,
                            new JCCounterValue(cv.attributeName,
                                NdsConstants.DSV_CLEAR_ATTRIBUTE, 0,
                                new JCTimestamp(), 0));

                        // Don't process the remove-all

                        i++;
                        // The i++ offsets the loop's decrement, so the next pass lands on the
                        // inserted clear, which no case matches, and it is left alone.
                        break;

                    case NdsConstants.DSV_CLEAR_VALUE:
                        // Change operation to remove-all
                        cv.operation = NdsConstants.DSV_CLEAR_ATTRIBUTE;

                        break;
                    }
                }
            }

            // The main modify is skipped when only stream values remain; their content is still
            // written below.
            if (values.size() > 0)
                JClient.modifyEntry(tempContext, getValuesArray());

            // write stream value for each streamValue instruction
            writeStreamValues();

            // Back links are written after the modify, so they only follow values the entry
            // actually received.
            processSpecialValues();
        }


        /**
         * Return the JClient operation to be performed based on the
         *  type of operation specified in the XDS spec
         */
        protected int
        doSetValueOperation(
            Element node)
        {
            // remove-value maps to clear-value and add-value to overwrite; other parents get 0.
            // remove-all-values is handled in fillValueSlot before this is consulted.
            String parent = node.getParentNode().
                getNodeName();

            if (parent.equals("remove-value"))
                return (NdsConstants.DSV_CLEAR_VALUE);

            if (parent.equals("add-value"))
                return (NdsConstants.DSV_OVERWRITE_VALUE);

            return (0);
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            try
            {
                // The XPath union selects value and remove-all-values elements at any depth, in
                // document order.
                fillValueArray(
                    DOMQuery.query(operation,
                    "(.//value)|(.//remove-all-values)"));

                // perform operation if there is a value added
                if (values.size() > 0 || streamValues.size() > 0)
                    makeCall();
            }

            catch (XPathEvaluationException e)
            {
                // XPath failures surface as a VRDException, so process records an error status.
                throw new VRDException(e);
            }
        }
    }


    /** Specific OperationProcessor class for RenameEntry requests
     */
    class RenameProcessor
        extends OperationProcessor
    {
        /**
         * Text of new-name, compared with the current name and passed to modifyRDN.
         */
        String newNameString;

        boolean removeOldName;


        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            if (Trace.traceLevel > 0)
            {
                String msg =
                    "Renaming entry: " +
                    strDN +
                    " to: " +
                    newNameString;

                if (Trace.traceLevel >= 1)
                    System.out.println("TRACE:  " + msg);
            }

            entry.goTo(tempContext);

            // Renaming needs bit 8 of the driver's entry rights on the object.
            if (!checkRights(tempContext, "[Entry Rights]", 8L))
            {
                throw new JCException("modifyRDN", -672);
            }

            JClient.modifyRDN(tempContext, newNameString, removeOldName);
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            Element ele = XdsUtil.getFirstElementByTagName(
                operation, "new-name");

            if (ele == null)
                throw new VRDException("Missing <new-name>.");

            // Save value of XSL template for later use.
            newNameString = Util.getXSLStringValue(ele);

            // A new name equal to the entry's current name needs no directory call, and the
            // operation still reports success.
            if (newNameString.equals(name))
            {
                if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
                    System.out.println("TRACE:  Rename not needed");
            }

            else
            {
                // Any value other than exactly "false", including an absent attribute, removes the
                // old name.
                removeOldName = !operation.getAttribute("remove-old-name").
                    equals("false");
                makeCall();
            }
        }
    }


    /** Specific OperationProcessor class for MoveEntry requests
     */
    class MoveProcessor
        extends OperationProcessor
    {
        /**
         * Target container, from the parent element's dest-dn or from its association.
         */
        Entry parentEntry;


        /**
         * Process MoveEntry operation
         */
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            JCContext parentCon = null;

            // Both DNs are standardized before any context is swapped, so they can be resolved
            // again on remote contexts later.
            String fullEntryDN = tempContext.standardizeDN(entry.getDN(), null);
            String fullParentDN = tempContext.standardizeDN(parentEntry.getDN(),
                null);

            try
            {
                entry.goTo(tempContext);

                // A separate context for the new parent leaves tempContext on the entry being
                // moved.
                parentCon = context.duplicate();
                parentEntry.goTo(parentCon);

                JCEntryInfo oldParent = JClient.getEntryInfo(tempContext, 1280);

                JCEntryInfo newParent = JClient.getEntryInfo(parentCon, 1024);

                // If moving between contexts, check for valid replica types

                if (oldParent.getParentID() != parentEntry.getEntryID())
                {
                    // The move only happens when the entry's current parent differs from the
                    // target parent; otherwise success is reported with no directory call.
                    int oldReplica = oldParent.getReplicaType();
                    int newReplica = newParent.getReplicaType();

                    // Needs bit 4 on the entry and bit 2 on the new parent, and refuses the listed
                    // replica types on either side.
                    if (!checkRights(tempContext, "[Entry Rights]", 4L) ||
                        !checkRights(parentCon, "[Entry Rights]", 2L) ||
                        oldReplica == 2 ||
                        newReplica == NdsConstants.REPLICA_TYPE_SPARSE_READ ||
                        oldReplica == 2 ||
                        newReplica == NdsConstants.REPLICA_TYPE_SPARSE_READ)
                    {
                        throw new JCException("moveEntry", -672);
                    }

                    // Moves to or from a non-master replica use the
                    // remote context.
                    if ((driver != null && oldReplica != 0) ||
                        newReplica != 0)
                    {
                        // A non-zero replica type on a side replaces that side's context with a
                        // duplicate of the remote context, resolved by standardized DN and
                        // authenticated. The source side only does this when a driver is present.
                        JCContext driverCon = getRemoteContext();

                        if (oldReplica != 0)
                        {
                            // The old tempContext is freed before replacement; makeCall's finally
                            // frees the replacement.
                            tempContext.free();
                            tempContext = driverCon.duplicate();

                            tempContext.resolve(8, fullEntryDN);

                            tempContext.authenticate();
                        }

                        if (newReplica != 0)
                        {
                            parentCon.free();
                            parentCon = driverCon.duplicate();

                            parentCon.resolve(8, fullParentDN);

                            parentCon.authenticate();
                        }
                    }

                    JClient.moveEntry(tempContext, parentCon, 0, null);
                }

                else
                {
                    if (Trace.traceLevel > 0 && Trace.traceLevel >= 1)
                        System.out.println("TRACE:  Move not needed");
                }
            }

            catch (JCEntryInfoEmptyFieldException ex)
            {
                // Empty entry-info fields surface as a VRDException, so the operation reports an
                // error status.
                throw new VRDException(ex);
            }

            finally
            {
                if (parentCon != null)
                    parentCon.free();

                // Remote contexts are released even when the move fails.
                cleanupRemoteContext();
            }
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            // The target parent comes from a direct parent child element; there is none, the
            // operation fails.
            Element ele = XdsUtil.getFirstChildElementByTagName(
                operation, "parent");
            if (ele == null)
            {
                throw new VRDException(
                    operation.getNodeName() + " missing <parent>");
            }

            parentEntry = XdsUtil.getDestEntry(ele);

            // An association on the parent element wins over its dest-dn when exactly one entry
            // resolves; more than one is an error, and none keeps the dest-dn.
            Entry[] res_list = XmlInputProcessor.this.lookupAssociation(ele);

            if (res_list != null)
            {
                if (res_list.length > 1)
                {
                    throw new VRDException(
                        ele.getNodeName() + " resolved to more than one entry");
                }

                else if (res_list.length == 1)
                {
                    parentEntry = res_list[0];
                }
            }

            if (parentEntry == null)
            {
                throw new VRDException(ele.getNodeName() +
                    " missing a valid association");
            }

            makeCall();
        }
    }


    /** Specific OperationProcessor class for AddAssociation requests
     */
    class AddAssociationProcessor
        extends OperationProcessor
    {
        // Just a no-op version.
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            // The association is written straight through the base context, without makeCall, so
            // the empty doJClientCall is never involved.
            if (entry == null)
                throw new VRDException("Missing <dest-dn>.");

            // Add both sides of the association between the application
            // and the NDS object.

            JCContext con = XmlInputProcessor.this.context;
            String app = XmlInputProcessor.this.driverDN;
            // The element's string value is passed twice, as both association arguments.
            String assoc = Util.getXSLStringValue(operation);

            Association.modifyEntryAssociation(con, app, entry,
                assoc, assoc, NdsConstants.ASSOCIATION_PROCESSED,
                false);
        }
    }


    /** Specific OperationProcessor class for RemoveAssociation requests
     */
    class RemoveAssociationProcessor
        extends OperationProcessor
    {
        // Just a no-op version.
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            // Removes the driver's association whose text is the element's string value, passing
            // null and 0 for the replacement; no destination entry is needed.
            Association.modifyAssociation(
                XmlInputProcessor.this.context, XmlInputProcessor.this.driverDN,
                Util.getXSLStringValue(operation), null,
                0);
        }
    }


    /** Specific OperationProcessor class for ModifyAssociation requests
     */
    class ModifyAssociationProcessor
        extends OperationProcessor
    {
        // Just a no-op version.
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            Element[] assocs = XdsUtil.getChildElementsByTagName(
                operation, "association");

            // Exactly two association children are needed: the first is the current value, the
            // second its replacement.
            if (assocs.length != 2)
                throw new VRDException("modify-association has incorrect contents");

            Association.modifyAssociation(XmlInputProcessor.this.context,
                XmlInputProcessor.this.driverDN,
                Util.getXSLStringValue(assocs[0]),
                Util.getXSLStringValue(assocs[1]),
                NdsConstants.ASSOCIATION_PROCESSED);
        }
    }


    /** Specific OperationProcessor class for Status requests
     */
    class StatusProcessor
        extends OperationProcessor
    {
        // Just a no-op version.
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            // The status element is only logged; no directory call is made.
            StatusLog.log(operation);
        }
    }


    /** Specific OperationProcessor class for QuerySchema requests
     */
    class QuerySchemaProcessor
        extends OperationProcessor
    {
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            // Schema elements go straight into output, not into a fragment.
            NDSReader.readSchema(tempContext, output);
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);
            makeCall();
        }
    }


    /** Specific OperationProcessor class for CheckPassword requests
     */
    class CheckPasswordProcessor
        extends OperationProcessor
    {
        protected String passwordValue;


        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            // Verify the password against the driver object

            tempContext.nameToID(1, driverDN);

            // The password is verified against the driver object, not the destination entry.
            if (!tempContext.verifyPassword(passwordValue))
                throw new VRDException("invalid password");
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            passwordValue = Util.getXSLStringValue(operation);

            // Only a null driver DN is rejected here.
            if (driverDN == null)
                throw new VRDException("invalid context for check password");

            makeCall();
        }
    }


    /** Specific OperationProcessor class for CheckObjectPassword requests
     */
    class CheckObjectPasswordProcessor
        extends OperationProcessor
    {
        protected String passwordValue;


        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            // Need to find out if the user can login to NDS

            entry.goTo(tempContext);

            // The login-disabled check runs before the password check, so a disabled account
            // reports that even when the password is wrong.
            if (!objectCanLogin(tempContext))
                throw new VRDException("account is disabled");

            if (!tempContext.verifyPassword(passwordValue))
                throw new VRDException("invalid password");
        }


        /** Check if the object is enabled for login
         *
         *  @return true if the account is enabled
         */
        protected boolean
        objectCanLogin(
            JCContext con)
        throws JCException
        {
            String attr[] = { LOGIN_DISABLED };
            JCValue val[];

            try
            {
                // Reads only Login Disabled and takes the first value as a boolean. Any
                // JCException other than the two codes tested below propagates to makeCall as an
                // error.
                val = JClient.readEntry(con,
                    1L, new JCReadFilter(
                    false, new JCTimestamp(), attr) );

                JCBooleanValue bval = (JCBooleanValue) val[0];

                if (bval.getState())
                    return (false);

                return (true);
            }

            catch (JCException e)
            {
                // No login-disabled attr so we can login if the object
                // is disabled we could still get stopped later.

                if (e.getErrorCode() != -602 &&
                    e.getErrorCode() != -603)
                {
                    throw e;
                }
            }

            return (true);
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            // Checked before super.process, so the operation fails without touching any state.
            if (entry == null)
                throw new VRDException("missing object specification");
            
            super.process(output, operation, entry, strClass);

            Element ele = XdsUtil.getFirstChildElementByTagName(
                operation, "password");
            // A missing password child is an error here, unlike modify-password, which silently
            // does nothing.
            if (ele != null)
                passwordValue = Util.getXSLStringValue(ele);
            else
                throw new VRDException("missing password");

            makeCall();
        }
    }


    /** Specific OperationProcessor class for ModifyPassword requests
     */
    class ModifyPasswordProcessor
        extends OperationProcessor
    {
        String newPassword;

        String oldPassword;


        /**
         * Process ModifyPassword operation
         */
        protected void
        doJClientCall()
        throws JCException, VRDException
        {
            if (Trace.traceLevel > 0)
            {
                String msg =
                    "Modifying password for entry: " +
                    strDN;

                if (Trace.traceLevel >= 1)
                    System.out.println("TRACE:  " + msg);
            }

            entry.goTo(tempContext);

            // Requires entry rights 16 on the entry to change the password

            if (!checkRights(tempContext, "[Entry Rights]", 16L))
            {
                // The failing call is named after the path that would have run: changePassword
                // when an old password was given, generateKeyPair otherwise.
                throw new JCException(oldPassword == null ?
                    "generateKeyPair" : "changePassword",
                    -672);
            }

            // With an old password, try changePassword and fall back to
            // generateKeyPair on error -602.  Without one, generate the
            // key pair directly.
            if (oldPassword != null)
            {
                try
                {
                    // Only the one code tested below falls back to generateKeyPair; any other
                    // failure propagates.
                    tempContext.changePassword(oldPassword, newPassword);
                }

                catch (JCException e)
                {
                    // No such value -> use generateKeyPair,
                    // anything else, throw the exception

                    if (e.getErrorCode() == -602)
                        tempContext.generateKeyPair(newPassword);

                    else
                        throw e;
                }
            }

            else
                tempContext.generateKeyPair(newPassword);
        }


        protected void
        process(
            Element output,
            Element  operation,
            Entry     entry,
            String    strClass)
        throws VRDException
        {
            super.process(output, operation, entry, strClass);

            // Reset per entry, so a password from a previous destination entry is never reused.
            oldPassword = newPassword = null;

            Element ele = XdsUtil.getFirstChildElementByTagName(
                operation, "old-password");

            // An empty old-password element still yields a non-null string, which selects the
            // changePassword path.
            if (ele != null)
                oldPassword = Util.getXSLStringValue(ele);

            ele = XdsUtil.getFirstChildElementByTagName(
                operation, "password");

            if (ele != null)
            {
                newPassword = Util.getXSLStringValue(ele);
            }

            // Without a password child no directory call is made, and process still reports
            // success.
            if (newPassword != null)
                makeCall();
        }
    }
}
