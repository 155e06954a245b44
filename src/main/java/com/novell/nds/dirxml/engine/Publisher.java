package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.engine.url.NDSURLConnection;

import novell.jclient.JCContext;
import novell.jclient.JCEntryInfo;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves as the shim's command target, as a query processor for the rules engine, as the
 * publishing thread body, as a handler for driver rule-change events and as the receiver of the
 * driver key.
 */
public class Publisher extends Transformer
    implements XmlCommandProcessor, XdsQueryProcessor, Runnable,
    DriverEventHandler, KeyAccepter {
  /**
   * Applies final command documents to the directory. It is also the lock in processCommand, and
   * it is null before init and after shutdown, in which case processCommand throws a retry error.
   */
  protected XmlInputProcessor processor;
  protected PublicationShim shim; // Talks to app
  /**
   * Held for the whole of each execute and handleDriverEvent call, so a batch never runs while
   * rules are being replaced.
   */
  protected Object executeGate = new Object();
  // Prevents new work from being accepted
  // Serializes modifications to data structures (remote loading)
  protected boolean shutdown = false;
  /**
   * Holds documents bound for the application; init names its file from the driver ID plus
   * QUEUE_FILE_EXTENSION. The queue object is also the monitor that the retry wait and the
   * shutdown notify share.
   */
  protected WritebackQueue writeBackQueue;
  protected static final String QUEUE_FILE_EXTENSION = ".wbq";
  /**
   * Given to the rules as the redirector, so rule-produced source commands are queued for the
   * application with message type 0 rather than run at once.
   */
  protected XdsCommandProcessor srcCommandProcessor = new SrcCommandProcessor();
  /**
   * Given to the rules as the destination processor, so rule-produced directory commands run
   * immediately and their status is logged.
   */
  protected XdsCommandProcessor destCommandProcessor = new DestCommandProcessor();

  public Publisher(Driver driver, ConfigAbstraction config, PublicationShim shim)
      throws VRDException {
    // The shim is stored after super() but before init(); init only loads rules and registry state
    // and does not use the shim.
    super(driver, config, "Publication");
    if (Trace.traceLevel > 0
        && Trace.traceLevel >= 1) {
      System.out.println("TRACE:  Creating Publisher");
    }
    this.shim = shim;
    init();
  }

  /**
   * Registered only from run, and only for a trusted driver whose shim is a KeyDeliverer; the key
   * is passed straight to the driver.
   */
  public void acceptKey(byte [] key) {
    super.driver.setInKey(key);
  }

  /** Receives a batch of events.
  */
  public XmlDocument execute(XmlDocument xmlSource, XmlQueryProcessor checker) {
    Document dest; // Holds the return document from processEvents
    // The input transformation, the state write, event processing and the output transformation
    // all run under the gate, so a rule reload waits for the whole batch to finish.
    synchronized(executeGate) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Receiving DOM document from app");
      }
      if (Trace.traceLevel > 1) {
        Trace.trace(xmlSource);
      }
      Document source = null; // Holds the source document
      try {
        // Create an app processor to use in cases where we need
        // to query the app channel
        RawAppProcessor rawAppProcessor = new RawAppProcessor(checker);
        // Process input rules
        source = applyInputTransformation(xmlSource.getDocument(),
            rawAppProcessor, this, rawAppProcessor, destCommandProcessor);
        // Records the transformed batch in the registry under "input" before any event in it is
        // processed.
        super.registry.writeDriverState(source, "input");
        // Process events
        dest = processEvents(source, new PublisherAppQueryProcessor(checker));
        // Apply output transformation rule (if any)
        dest = applyOutputTransformation(dest, this, rawAppProcessor,
            destCommandProcessor, rawAppProcessor);
      }
      catch (Throwable ex) {
        // Any Throwable, including errors, becomes a logged status document with no event ID, so
        // the shim always gets a document back rather than an exception.
        dest = NdsDtd.createStatusDocument(ex, null);
        StatusLog.log(dest);
      }
      XmlDocument xmlDest = new XmlDocument(dest);
      if (Trace.traceLevel > 1) {
        Trace.trace(xmlDest);
      }
      return xmlDest;
    }
  }
  /**
   * Serves callers that already have an engine-form document: there are no input or output
   * transformations and no state write, but the gate still serializes it with other batches.
   */
  public Document execute(Document source, XdsQueryProcessor checker) {
    Document dest; // Holds the return document from processEvents
    synchronized(executeGate) {
      try {
        dest = processEvents(source, checker);
      }
      catch (Throwable ex) {
        dest = NdsDtd.createStatusDocument(ex, null);
        StatusLog.log(dest);
      }
      return dest;
    }
  }

  /**
   * Reloading under the gate means no batch runs against rules that are only partly loaded. This
   * change type's handlers are unregistered before the rules load.
   */
  public void handleDriverEvent(long objectID, String ruleName, int changeType)
      throws VRDException {
    // The gate makes the reload wait for any batch in progress and keeps new batches out until
    // both rule sets are loaded for this change type.
    synchronized(executeGate) {
      super.driver.unregisterDriverEventHandlers(changeType, this);
      loadDriverRules(changeType);
      // Only channel rules of the changed type are reloaded; init, by contrast, loads all types.
      loadChannelRules(super.registry.getPublisher(), false, changeType);
    }
  }
  protected void init() throws VRDException {
    // Driver-level rules load first. Channel rules load only when the registry has a publisher
    // entry, so without one the channel runs with just the driver-level rules.
    loadDriverRules(LOAD_ALL);
    Entry entry = super.registry.getPublisher();
    if (entry != null) {
      loadChannelRules(entry, false, LOAD_ALL);
    }
    // A snapshot of the filter; processEvent re-reads it for each event.
    super.filter = super.registry.getPublisherFilter();
    processor =
        new XmlInputProcessor(super.registry.getContext(), super.driver);
    processor.setDriverDN(super.registry.getDriverDN());
    // The name is the driver ID with ".wbq" appended by string concatenation, so a driver ID of 42
    // gives "42.wbq".
    writeBackQueue = new WritebackQueue(super.registry.getDriverID() +
                                        QUEUE_FILE_EXTENSION);
  }
  /**
   * Chooses among three outcomes in order: merge into an already associated entry, merge into an
   * entry found by the matching rule, or create a new object via the create and placement rules.
   * Any rule that removes the add element vetoes the event with a warning status.
   */
  protected Document processAdd(Document event, XdsQueryProcessor checker)
      throws VRDException {
    // Determine if we have any extra information about this object
    Element operation = XdsUtil.getFirstElementByTagName(event, "add");
    // These values are read before any rule runs, so status documents keep the original event ID
    // even if a rule rewrites the add.
    String operationID = operation.getAttribute("event-id");
    String dn = operation.getAttribute("src-dn");
    String association = XdsUtil.getAssociationValue(operation);
    String classname = operation.getAttribute("class-name");
    // The association may already be set
    Entry assocEntry = XdsUtil.getDestEntry(operation);
    // An entry counts as associated only if it carries a valid entry ID. A dest entry with
    // INVALID_ID, for example from a dest-dn alone, falls through to the matching rule.
    if (assocEntry != null && assocEntry.getEntryID() != Entry.INVALID_ID) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Found an associated object");
      }
      return processMerge(
          assocEntry, association, classname, operationID, checker, event);
    }
    if (matchingRule != null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Applying matching rule");
      }
      event = matchingRule.applyRules(
          event, checker, this, srcCommandProcessor, destCommandProcessor);
      // applyRules returns a new document, so the add element is looked up again; a null result
      // means the rule vetoed the event.
      operation = XdsUtil.getFirstElementByTagName(event, "add");
      if (operation == null) {
        return NdsDtd.createStatusDocument("warning", operationID,
            "Operation vetoed by matching rule");
      }
      Entry destEntry = XdsUtil.getDestEntry(operation);
      if (destEntry != null) {
        String matchingDN = destEntry.getDN();
        // An empty dest-dn after matching means no match, and control falls through to the create
        // rule.
        if (matchingDN.length() != 0) {
          // The matching rule signals two failures through dest-dn: U+FFFD for several candidate
          // matches and U+FFFC for a match that is already associated. Each of these stops the add
          // with an error status.
          if (matchingDN.equals("\ufffd")) {
            return NdsDtd.createStatusDocument(
                "error", operationID, "Multiple possible matches found");
          }
          else if (matchingDN.equals("\ufffc")) {
            return NdsDtd.createStatusDocument(
                "error", operationID, "Matching rule found an already " +
                "associated object");
          }
          // One matching object
          ThreadVars.put("currentObject", dn + " (" + matchingDN + ")");
          if (Trace.traceLevel > 0)
          {
            String message = "A match found, using " + matchingDN;
            if (Trace.traceLevel >= 1) {
              System.out.println("TRACE:  " + message);
            }
          }
          // Writes the application's association onto the matched entry with state
          // ASSOCIATION_PROCESSED before merging, so the match is bound to this object and not
          // created anew.
          Association.modifyEntryAssociation(
              super.context, super.registry.getDriverDN(),
              XdsUtil.getDestEntry(operation), association, association,
              NdsConstants.ASSOCIATION_PROCESSED, false);
          // A match is treated like an existing association: values are merged and no new object
          // is created.
          return processMerge(
              destEntry, association, classname, operationID, checker,
              event);
        }
      }
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  No match found");
      }
    }
    else {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  No matching rule, skipping");
      }
    }
    if (createRule != null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Applying create rule");
      }
      // The create rule can veto by removing the add. Without a create rule the add passes on
      // unchanged.
      event = createRule.applyRules(
          event, checker, this, srcCommandProcessor, destCommandProcessor);
      operation = XdsUtil.getFirstElementByTagName(event, "add");
      if (operation == null) {
        return NdsDtd.createStatusDocument("warning", operationID,
            "Operation vetoed by create rule");
      }
    }
    else {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  No create rule, skipping");
      }
    }
    if (placementRule != null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Applying placement rule");
      }
      // The placement rule must leave a non-empty dest-dn, which becomes the new object's name.
      // Without a placement rule the add keeps whatever dest-dn it already had.
      event = placementRule.applyRules(
          event, checker, this, srcCommandProcessor, destCommandProcessor);
      operation = XdsUtil.getFirstElementByTagName(event, "add");
      if (operation == null) {
        return NdsDtd.createStatusDocument("warning", operationID,
            "Operation vetoed by placement rule");
      }
      String destDN =
          XdsUtil.getFirstElementByTagName(event, "add").getAttribute("dest-dn");
      // An empty dest-dn stops the add with an error status rather than sending a nameless create.
      if (destDN.length() == 0) {
        return NdsDtd.createStatusDocument("error", operationID,
            "No DN generated by placement rule");
      }
      ThreadVars.put("currentObject", dn + " (" + destDN + ")");
    }
    else {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  No placement rule, skipping");
      }
    }
    // Add any auxiliary classes to the add
    addAuxClassesToAdd(event);
    // The final true means the command transformation rule is applied before the command reaches
    // the directory.
    return (processCommand(
        event, checker, this, srcCommandProcessor, destCommandProcessor, true));
  }
  /**
   * Applies the command transformation rule when asked and hands the result to XmlInputProcessor.
   * Synchronizing on the processor serializes every caller of this method across threads; query()
   * passes false and all-null processors, so no transformation runs for it.
   */
  Document processCommand(
      Document event, XdsQueryProcessor checker,
      XdsQueryProcessor existenceChecker, XdsCommandProcessor redirector,
      XdsCommandProcessor processor, boolean applyTransformationRule)
      throws VRDException {
    if (this.processor == null) {
      throw new VRDException(
          VRDException.VR_RETRY_ERROR, "Publisher channel not ready to process " +
          "commands");
    }
    synchronized(this.processor) {
      if (applyTransformationRule && commandTransformationRule != null) {
        if (Trace.traceLevel > 0
            && Trace.traceLevel >= 1) {
          System.out.println("TRACE:  Applying command transformation rule");
        }
        event = commandTransformationRule.applyRules(
            event, checker, existenceChecker, redirector, processor);
      }
      return this.processor.process(event);
    }
  }
  protected Document processDelete(Document event, XdsQueryProcessor checker)
      throws VRDException {
    // Delete, move, rename and modify-password share one rule: an unassociated object is vetoed
    // with a warning, and otherwise the command goes straight to processCommand.
    Element operation = XdsUtil.getFirstElementByTagName(event, "delete");
    String operationID = operation.getAttribute("event-id");
    // If this object has no associationValue, skip it
    if (XdsUtil.getDestEntry(operation) == null) {
      return NdsDtd.createStatusDocument("warning", operationID,
          "Operation vetoed on unassociated object");
    }
    return processCommand(event, checker, this,
                          srcCommandProcessor, destCommandProcessor, true);
  }
  /**
   * Expects the document built by processEvents, whose <input> holds one command. It filters that
   * command and dispatches it by element name; names not listed below go straight to
   * processCommand. It always returns a status or output document, because exceptions are turned
   * into an error status carrying the event ID.
   */
  protected Document processEvent(Document event, XdsQueryProcessor checker) {
    Document errorDoc = null;
    String operation = null;
    String operationID = null;
    try {
      // Get the event type
      Element command =
          XdsUtil.getFirstElementByTagName(event, "input");
      command = XdsUtil.getFirstChildElement(command);
      operation = command.getNodeName();
      operationID = command.getAttribute("event-id");
      String dn = command.getAttribute("src-dn");
      ThreadVars.put("currentObject", dn);
      // Filter and trace events, but not queries or check-object-password
      if (operation.equals("query")
          || operation.equals("check-object-password")) {
        if (Trace.traceLevel > 0)
        {
          String message = "Skipping publisher filter on operation " +
              operation;
          if (Trace.traceLevel >= 1) {
            System.out.println("TRACE:  " + message);
          }
        }
      }
      else {
        if (Trace.traceLevel > 0
            && Trace.traceLevel >= 1) {
          System.out.println("TRACE:  Applying publisher filter");
        }
        // Re-read for each event so that a filter change in the registry takes effect without
        // reloading the channel.
        super.filter = super.registry.getPublisherFilter(); // JIT correct filter
        event = super.filter.filterDocument(event);
        command = XdsUtil.getFirstElementByTagName(event, "input");
        // The filter may remove the whole <input> or its only command; either case is a filter
        // veto and yields a warning.
        if (command == null) {
          return NdsDtd.createStatusDocument("warning", operationID,
              "Operation vetoed by filter");
        }
        command = XdsUtil.getFirstChildElement(command);
        if (command == null) {
          return NdsDtd.createStatusDocument("warning", operationID,
              "Operation vetoed by filter");
        }
        operation = command.getNodeName();
        dn = command.getAttribute("src-dn");
      }
      if (Trace.traceLevel > 0)
      {
        String message = "Publisher processing " + operation + " for " + dn;
        if (Trace.traceLevel >= 1) {
          System.out.println("TRACE:  " + message);
        }
      }
      String destDN = command.getAttribute("dest-dn");
      if (destDN.length() == 0) {
        ThreadVars.put("currentObject", dn);
      }
      else {
        // Gives later log entries for this event both names, for example "CN=a (CN=b)" when the
        // command has a dest-dn.
        ThreadVars.put("currentObject", dn + " (" + destDN + ")");
      }
      // Process the operation
      if (operation.equals("add")) {
        errorDoc = processAdd(event, checker);
      }
      else if (operation.equals("modify")) {
        errorDoc = processModify(event, checker);
      }
      else if (operation.equals("delete")) {
        errorDoc = processDelete(event, checker);
      }
      else if (operation.equals("rename")) {
        errorDoc = processRename(event, checker);
      }
      else if (operation.equals("move")) {
        errorDoc = processMove(event, checker);
      }
      else if (operation.equals("sync")) {
        errorDoc = processSync(event, checker);
      }
      else if (operation.equals("modify-password")) {
        errorDoc = processModifyPassword(event, checker);
      }
      else {
        errorDoc = processCommand(event, checker, this,
                                  srcCommandProcessor, destCommandProcessor,
                                  true);
      }
    }
    catch (Throwable ex) {
      errorDoc = NdsDtd.createStatusDocument(ex, operationID);
    }
    finally {
      // Logging is skipped for the read-only operations query, check-password,
      // check-object-password and status. A null operation means the failure came before the name
      // was read, and that status is still logged.
      if (operation == null
          || (!operation.equals("query")
              && !operation.equals("check-password")
              && !operation.equals("check-object-password")
              && !operation.equals("status"))) {
        StatusLog.log(errorDoc);
      }
      // Cleared in every path so the next event on this thread does not inherit the object name.
      ThreadVars.remove("currentObject");
    }
    return errorDoc;
  }
  /** Process an event or set of events that would appear in an input
      element.
  */
  protected Document processEvents(
      Document event, XdsQueryProcessor checker)
      throws VRDException {
    // Works on a clone, so neither the event transformation nor the restructuring below changes
    // the caller's document.
    Document clone = XdsUtil.cloneDocument(event);
    if (eventTransformationRule != null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Applying event transformation rule");
      }
      // The event transformation runs once for the whole batch, before the batch is split into
      // commands.
      clone = eventTransformationRule.applyRules(
          clone, checker, this, srcCommandProcessor, destCommandProcessor);
    }
    else {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  No event transformation rule, skipping");
      }
    }
    Node inputElement = XdsUtil.getFirstElementByTagName(clone, "input");
    if (inputElement == null) {
      // A batch without <input> yields one error status with no event ID, and nothing is
      // processed.
      return NdsDtd.createStatusDocument(
          "error", null, "Missing <input> element");
    }
    // Create and install the <input> element to be processed
    Node inElement = clone.createElement("input");
    // Swaps in an empty <input>. The original, now detached, serves as a queue of pending
    // commands: each pass moves one command into the new <input>, processes the whole clone and
    // then empties it again.
    inputElement.getParentNode().replaceChild(inElement, inputElement);
    // Create an <output> element
    Element outElement = NdsDtd.createDoc("output");
    Element command;
    String name;
    while ( (command = XdsUtil.getFirstChildElement(inputElement)) != null) {
      name = command.getNodeName();
      // These commands require an object to exist in NDS
      if (name.equals("add")
          || name.equals("modify")
          || name.equals("delete")
          || name.equals("rename")
          || name.equals("move")
          || name.equals("modify-password")
          || name.equals("check-object-password")
          || name.equals("sync")) {
        Entry[] destArray = resolveAssociation(command);
        if (destArray != null) {
          // Association state 0 means the association is disabled
          if (destArray[0].getAssociationState() == NdsConstants.ASSOCIATION_DISABLED) {
            NdsDtd.addStatusElement(
                outElement, "warning", command.getAttribute("event-id"),
                "Ignoring " + name + ": <association state='disabled'/>");
            // Log the warning and drop the command from the input
            ThreadVars.put("currentObject", command.getAttribute("src-dn"));
            StatusLog.log((Element)outElement.getLastChild());
            ThreadVars.remove("currentObject");
            // The command must be removed, since the loop always takes the first child of the
            // detached <input> and would otherwise return the same command forever.
            inputElement.removeChild(command);
            continue;
          }
          // Overwrites class-name with the class read from the directory entry, or with "Alias".
          resolveClassName(command, destArray[0]);
        }
      }
      // Hang the event from input
      inElement.appendChild(command);
      // Process the event
      Document stat = processEvent(clone, checker);
      // Restructure processEvent's output into output from this subroutine
      Node raw = XdsUtil.getFirstElementByTagName(stat, "output");
      if (raw != null) {
        for (Node next = raw.getFirstChild(); next != null;
             next = next.getNextSibling()) {
          // Each child of the result's <output> is copied into the batch output, so a command that
          // returns one status adds one status here.
          XdsUtil.graftSubtree(outElement, next);
        }
      }
      // Prepare for the next event through input
      // Remove the event AND any other nodes that may be left
      XdsUtil.removeAllChildren(inElement);
    }
    return outElement.getOwnerDocument();
  }
  /**
   * createMergeDocuments gives two documents: index 0 holds changes for the directory and index 1
   * holds changes for the application. The first is applied at once and the second is queued for
   * the write-back thread. sync passes a null add, so no instance document is built from it.
   */
  protected Document processMerge(
      Entry entry, String association, String classname, String operationID,
      XdsQueryProcessor checker, Document add)
      throws VRDException {
    if (Trace.traceLevel > 0
        && Trace.traceLevel >= 1) {
      System.out.println("TRACE:  Merging NDS and application values");
    }
    Document[] docs =
        createMergeDocuments(entry, super.registry.getSubscriberFilter(), this,
                             null, association, super.filter, checker,
                             (add == null) ? null : convertAddToInstance(add),
                             classname, operationID);
    Document errorDoc = null;
    if (docs[0] != null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Updating NDS with application values");
      }
      if (Trace.traceLevel > 2) {
        Document rawDoc = docs[0];
        if (rawDoc == null) {
          if (Trace.traceLevel >= 2) {
            System.out.println("TRACE:  Null document");
          }
        }
        else {
          Trace.trace(new XmlDocument(rawDoc));
        }
      }
      errorDoc = processCommand(docs[0], checker, this, srcCommandProcessor,
                                destCommandProcessor, true);
    }
    else {
      // Nothing to change in the directory is reported as success with an empty message.
      errorDoc = NdsDtd.createStatusDocument("success", operationID, "");
    }
    if (docs[1] != null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Scheduling update of application with " +
                           "NDS values");
      }
      if (Trace.traceLevel > 2) {
        Document rawDoc = docs[1];
        if (rawDoc == null) {
          if (Trace.traceLevel >= 2) {
            System.out.println("TRACE:  Null document");
          }
        }
        else {
          Trace.trace(new XmlDocument(rawDoc));
        }
      }
      // Queued rather than sent, so the application update happens later on the write-back thread,
      // tagged to get the command transformation there.
      writeBackQueue.addWork(docs[1], WritebackQueue.APPLY_COMMAND_TRANSFORMATION);
    }
    return errorDoc;
  }
  protected Document processModify(Document event, XdsQueryProcessor checker)
      throws VRDException {
    Element operation = XdsUtil.getFirstElementByTagName(
        event, "modify");
    String operationID = operation.getAttribute("event-id");
    // If this object has no association value, handle it as an add
    if (XdsUtil.getDestEntry(operation) == null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Converting modify to add");
      }
      Document addEvent = convertModifyToAdd(event, checker, true);
      return (processAdd(addEvent, checker));
    }
    // optimizeModify returns null when filtering and comparison leave nothing to change; in that
    // case success is reported without touching the directory.
    Document modDoc = optimizeModify(event, super.filter, this, true);
    if (modDoc != null) {
      if (Trace.traceLevel > 2) {
        if (Trace.traceLevel >= 1) {
          System.out.println("TRACE:  optimizeModify returned");
        }
        Trace.trace(new XmlDocument(modDoc));
      }
      return (processCommand(modDoc, checker, this,
                             srcCommandProcessor, destCommandProcessor, true));
    }
    if (Trace.traceLevel > 1
        && Trace.traceLevel >= 1) {
      System.out.println("TRACE:  optimizeModify determined operation not " +
                         "needed");
    }
    return NdsDtd.createStatusDocument("success", operationID, "");
  }
  protected Document processModifyPassword(
      Document event, XdsQueryProcessor checker)
      throws VRDException {
    Element operation = XdsUtil.getFirstElementByTagName(
        event, "modify-password");
    String operationID = operation.getAttribute("event-id");
    // If this object has no association value, skip it
    if (XdsUtil.getDestEntry(operation) == null) {
      return NdsDtd.createStatusDocument("warning", operationID,
          "Operation vetoed on unassociated object");
    }
    return processCommand(event, checker, this,
                          srcCommandProcessor, destCommandProcessor, true);
  }
  protected Document processMove(Document event, XdsQueryProcessor checker)
      throws VRDException {
    Element operation = XdsUtil.getFirstElementByTagName(event, "move");
    String operationID = operation.getAttribute("event-id");
    // If this object has no association value, skip it
    if (XdsUtil.getDestEntry(operation) == null) {
      return NdsDtd.createStatusDocument("warning", operationID,
          "Operation vetoed on unassociated object");
    }
    return processCommand(event, checker, this,
                          srcCommandProcessor, destCommandProcessor, true);
  }
  protected Document processRename(Document event, XdsQueryProcessor checker)
      throws VRDException {
    Element operation = XdsUtil.getFirstElementByTagName(event, "rename");
    String operationID = operation.getAttribute("event-id");
    // If this object has no association value, skip it
    if (XdsUtil.getDestEntry(operation) == null) {
      return NdsDtd.createStatusDocument("warning", operationID,
          "Operation vetoed on unassociated object");
    }
    return processCommand(event, checker, this,
                          srcCommandProcessor, destCommandProcessor, true);
  }
  protected Document processSync(Document event, XdsQueryProcessor checker)
      throws VRDException {
    // Determine if we have any extra information about this object
    Element operation = XdsUtil.getFirstElementByTagName(event, "sync");
    String operationID = operation.getAttribute("event-id");
    String classname = operation.getAttribute("class-name");
    String association = XdsUtil.getAssociationValue(operation);
    // The association may already be set
    Entry assocEntry = XdsUtil.getDestEntry(operation);
    // Unlike processAdd, any dest entry counts as associated here, whatever its entry ID.
    if (assocEntry != null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Found an associated object");
      }
      return processMerge(
          assocEntry, association, classname, operationID, checker, null);
    }
    // Read an instance document
    Document add = super.readObject(null, association, classname,
                                    super.filter, checker, false);
    add = convertInstanceToAdd(add, null);
    Element addOperation = XdsUtil.getFirstElementByTagName(add, "add");
    if (addOperation == null) {
      // If the read yields no add element, null is returned and no status is produced.
      return null;
    }
    // Replace the sync with an add
    addOperation = (Element)XdsUtil.cloneSubtree(event, addOperation);
    operation.getParentNode().replaceChild(addOperation, operation);
    // Process it as an add
    return processAdd(event, checker);
  }
  /**
   * The XdsQueryProcessor entry point for the rules: the query goes to the directory with no
   * command transformation. Only VRDException becomes a status document; other exceptions
   * propagate.
   */
  public Document query(Document query) {
    try {
      return processCommand(query, null, null, null, null, false);
    }
    catch (VRDException ex) {
      return NdsDtd.createStatusDocument(ex, null);
    }
  }
  /**
   * Returns the directory entries for a command, or null when there are none. A valid entry ID
   * returns that entry. An empty association returns the dest entry, or null if there is none.
   * Otherwise the entries are looked up under the driver DN, and the command is stamped with the
   * first entry and copied once for each further non-disabled entry.
   */
  protected Entry[] resolveAssociation(Element element)
      throws VRDException {
    String association = XdsUtil.getAssociationValue(element);
    Entry assocEntry = XdsUtil.getDestEntry(element);
    if (assocEntry != null && assocEntry.getEntryID() != Entry.INVALID_ID) {
      return new Entry[] {assocEntry};
    }
    if (association.length() == 0) {
      // See if we have enough attributes to return a 1 element array
      if (assocEntry != null) {
        return new Entry[] {assocEntry};
      }
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Missing valid association or dest-dn");
      }
      return null;
    }
    Entry[] entryArray =
        Association.lookupEntry(
            super.context, super.registry.getDriverDN(), association);
    if (entryArray == null) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  No associated objects");
      }
      // A null lookup result is returned as is, and the caller then skips the disabled and
      // class-name handling.
      return entryArray;
    }
    // Remove details of any existing association (we'll replace them)
    Node parent = element.getParentNode();
    String name = element.getNodeName();
    // remove all association pairs except for an add or sync cmd
    if (!name.equals("add") && !name.equals("sync")) {
      // add and sync keep their association children, which processAdd and processSync read later.
      XdsUtil.removeChildElementsByTagName(element, "association");
    }
    element.setAttribute("dest-dn", entryArray[0].getDN());
    element.setAttribute("dest-entry-id",
                         String.valueOf(entryArray[0].getEntryID()));
    // For example, three entries with the second disabled: the element gets the first entry's DN
    // and ID, and one copy carrying the third entry's values is inserted after it.
    for (int i = 1; i < entryArray.length; i++) {
      // Skip entries whose association is disabled (state 0)
      if (entryArray[i].getAssociationState() != NdsConstants.ASSOCIATION_DISABLED) {
        Node clone = element.cloneNode(true);
        ( (Element) clone).setAttribute("dest-dn", entryArray[i].getDN());
        ( (Element) clone).setAttribute(
            "dest-entry-id", String.valueOf(entryArray[i].getEntryID()));
        parent.insertBefore(clone, element.getNextSibling());
        // Make sure that the next one gets put after this one
        element = (Element) clone;
      }
    }
    return entryArray;
  }
  // Determine if this entry is an alias DIB object or not
  protected void resolveClassName(Element command, Entry entry) {
    JCContext aliasContext = null;
    try {
      // A duplicate context lets goTo move without shifting the shared channel context; the
      // duplicate is freed in finally.
      aliasContext = super.context.duplicate();
      entry.goTo(aliasContext);
      JCEntryInfo entryInfo =
          JClient.getEntryInfo(aliasContext, 2052);
      // Flag bit 1 marks an alias entry
      if ( (entryInfo.getEntryFlags() & 1) != 0) {
        command.setAttribute("class-name", "Alias");
      }
      else {
        command.setAttribute("class-name", entryInfo.getBaseClass());
      }
    }
    catch (Exception ex) {
    }
    finally {
      if (aliasContext != null) {
        aliasContext.free();
      }
    }
  }
  /** Thread routine.
      This thread will interface with the side channels to handle
      source of events
  */
  public synchronized void run() {
    boolean killDriverOnError = false;
    if (Trace.traceLevel > 0
        && Trace.traceLevel >= 1) {
      System.out.println("TRACE:  In publishing thread");
    }
    ThreadVars.put("channel", "publisher");
    try {
      // Register the thread ID
      super.registry.setDriverThreadID(
          super.registry.getDriverID(), true /* thread exists */);
      // Set up the base context for URL access
      NDSURLConnection.setThreadBaseContext(context);
      // Get the required arguments for init
      Document args = super.registry.getInitParams(
          super.filter, "publisher-options", "publisher-state");
      // The output mapper puts the init parameters into the application's form before they reach
      // the shim.
      if (outputMapper != null) {
        // Apply the outputMapper to the raw document
        args = outputMapper.applyRules(args, null, null, null, null);
      }
      XmlDocument initReq = new XmlDocument(args);
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Initializing PublicationShim");
      }
      if (Trace.traceLevel > 1) {
        Trace.trace(initReq);
      }
      XmlDocument initRsp = shim.init(initReq);
      if (Trace.traceLevel > 1) {
        if (Trace.traceLevel >= 1) {
          System.out.println("TRACE:  PublicationShim.init() returned:");
        }
        Trace.trace(initRsp);
      }
      Document init = null;
      if (initRsp != null) {
        init = initRsp.getDocument();
        init = applyInputTransformation(init, null, null, null, null);
        initRsp.setDocument(init);
        super.registry.writeDriverState(init, "output");
      }
      if (initRsp != null) {
        // The check runs on the transformed document, which replaced the original inside initRsp.
        Driver.checkShimError(initRsp.getDocument(), true);
      }
      // Marks init as done before start; the catch below uses driver.isUp() to tell a startup
      // failure from a later one.
      super.driver.setInitState(Driver.INIT_STATE_PUBLISHER_INIT);
      if (super.driver.isTrustedDriver() && shim instanceof KeyDeliverer) {
        ( (KeyDeliverer) shim).setAccepter(this);
      }
      super.driver.setInitState(Driver.INIT_STATE_PUBLISHER_START);

      // Blocks while the shim publishes events, which it sends back through execute on this
      // Publisher.
      XmlDocument response = shim.start(this);
      if (Trace.traceLevel > 1) {
        if (Trace.traceLevel >= 1) {
          System.out.println("TRACE:  PublicationShim.start() returned:");
        }
        Trace.trace(response);
      }
      if (response != null) {
        Document start = response.getDocument();
        start = applyInputTransformation(start, null, null, null, null);
        response.setDocument(start);
        super.registry.writeDriverState(start, "output");
      }
      // throws a vrd exception if necessary -- error code tells it all
      if (response != null) {
        Driver.checkShimError(response.getDocument(), true);
      }
      if (!super.driver.isShuttingDown()) {
        // A start call that returns while the driver is not shutting down counts as fatal, and the
        // catch then kills the driver.
        throw new VRDException(VRDException.VR_FATAL_DRIVER_ERROR,
                               "PublicationShim.start() returned before " +
                               "driver was shutdown");
      }
    }
    catch (Throwable ex) {
      // The init state is set to abort only when the driver never came up, that is, when the
      // failure happened during startup.
      if (!super.driver.isUp()) {
        super.driver.setInitState(Driver.INIT_STATE_ABORT);
      }
      StatusLog.log(ex);
      // Make sure that vrd is notified that the driver has stopped
      killDriverOnError = true;
    }
    // Runs on every path because the catch handles all Throwables.
    ThreadVars.removeAll();
    if (killDriverOnError) {
      if (Trace.traceLevel > 0
          && Trace.traceLevel >= 1) {
        System.out.println("TRACE:  Killing driver from publishing thread - " +
                           "after PublicationShim.start()");
      }
      super.driver.killDriver();
    }
    NDSURLConnection.setThreadBaseContext(null);
    if (Trace.traceLevel > 0
        && Trace.traceLevel >= 1) {
      System.out.println("TRACE:  Ending publishing thread");
    }
  }
  protected void shutdown() {
    // Setting the flag and notifying under the queue lock wakes a write-back loop that is waiting
    // to retry, so it exits without waiting out the full 30 seconds.
    synchronized(writeBackQueue) {
      shutdown = true;
      writeBackQueue.notify(); // This will allow the polling thread to shutdown
      writeBackThread = null;
    }
    // Unregistering first means no rule reload can start once the fields below have been cleared.
    super.driver.unregisterDriverEventHandlers(this);
    // Since we are no longer listening for driver events, it is safe to
    //   get rid of this
    if (processor != null) {
      processor.shutdown();
    }
    super.driver = null;
    // With the processor null, any later processCommand call throws a retry error instead of
    // touching a shut-down processor.
    processor = null;
    shim = null;
    executeGate = null;
    super.shutdown();
  }
  protected void start() {
    if (Trace.traceLevel > 0
        && Trace.traceLevel >= 1) {
      System.out.println("TRACE:  Creating publishing thread");
    }
    String name = (String)ThreadGroupVars.get("vrDriverDN");
    // The write-back loop runs on its own unnamed thread, separate from the publishing thread.
    new Thread() {
      public void run() {
        writeBackPollingLoop();
      }
    }
    .start();
    // The publishing thread joins the caller's thread group and is named from the driver DN, for
    // example "CN=X - Publisher".
    publisherThread = new Thread(
        Thread.currentThread().getThreadGroup(), this, name + " - Publisher");
    publisherThread.start();
    if (Trace.traceLevel > 0
        && Trace.traceLevel >= 1) {
      System.out.println("TRACE:  Publishing thread created");
    }
  }
  /**
   * Returns true when the thread was never started, has ended, or join threw; returns false only
   * if it is still alive after the timeout. As in Thread.join, a timeout of 0 waits with no limit.
   */
  protected boolean waitForThreadEnd(long timeout) {
    if (publisherThread != null) {
      try {
        publisherThread.join(timeout);
        if (publisherThread.isAlive()) {
          return false;
        }
      }
      catch (Throwable ex) {
      }
    }
    return true;
  }
  Thread publisherThread;
  Thread writeBackThread;

  // Thread this while loop in writeBackThread
  protected void writeBackPollingLoop() {
    Document event;
    int[] msgType = new int[1];
    while (! (shutdown)) {
      try {
        // Get the next command
        event = writeBackQueue.getWork(msgType);
        // Checked again because shutdown may have been set while getWork was running.
        if (event != null && !shutdown) {
          try {
            super.driver.publisherWriteback(event, msgType[0]);
            // If we got to here without error, then the event was
            //  consumed, so delete it from the queue
            writeBackQueue.removeWork();
          }
          catch (VRDException ex) {
            try {
              synchronized(writeBackQueue) {
                if (!shutdown) {
                  writeBackQueue.wait(30000L);
                }
              }
            }
            catch (InterruptedException intEx) {}
          }
        }
      }
      catch (Throwable ex) {
        // Don't allow an error to terminate the thread
        StatusLog.log(ex);
      }
    }
    // Runs once, after the loop ends.
    writeBackQueue.cleanup();
  }
  /** Command processor to handle src commands.
      Queues the command on the write-back queue.
  */
  class SrcCommandProcessor implements XdsCommandProcessor {
    public void execute(Document command) {
      // Message type 0, unlike the APPLY_COMMAND_TRANSFORMATION and RAW types used elsewhere in
      // this class.
      writeBackQueue.addWork(command, 0);
    }
  }
  /** Command processor to handle dest commands.
      Processes the command and logs the resulting status.
  */
  class DestCommandProcessor implements XdsCommandProcessor {
    public void execute(Document command) {
      // Calls the processor directly, so there is no null check, no processor lock and no command
      // transformation here.
      StatusLog.log(processor.process(command));
    }
  }
  /** When the rules engine needs to access the app, it calls this
      command.
  */
  class PublisherAppQueryProcessor implements XdsQueryProcessor {
    private XmlQueryProcessor appProcessor;
    PublisherAppQueryProcessor(XmlQueryProcessor appProcessor) {
      this.appProcessor = appProcessor;
    }
    /**
     * Sends a rule query to the application: operation IDs are added, the output transformation is
     * applied, the shim is queried, and the reply comes back through the input transformation and
     * is checked for errors. Failures return a status document, and a fatal driver error also
     * kills the driver. A null shim reply gives null.
     */
    public Document query(Document query) {
      XmlDocument response = null;
      try {
        RawAppProcessor rawAppProcessor = new RawAppProcessor(appProcessor);
        addOperationIDs(query);
        Document outputDoc = applyOutputTransformation(
            query, Publisher.this, rawAppProcessor, destCommandProcessor,
            rawAppProcessor);
        XmlDocument xmlApp = new XmlDocument(outputDoc);
        if (Trace.traceLevel > 1) {
          if (Trace.traceLevel >= 1) {
            System.out.println("TRACE:  Querying publisher shim");
          }
          Trace.trace(xmlApp);
        }
        response = appProcessor.query(xmlApp);
        if (Trace.traceLevel > 1) {
          if (Trace.traceLevel >= 1) {
            System.out.println("TRACE:  shim returned");
          }
          Trace.trace(response);
        }
        if (response != null) {
          Document inputDoc = applyInputTransformation(
              response.getDocument(), rawAppProcessor, Publisher.this,
              rawAppProcessor, destCommandProcessor);
          response.setDocument(inputDoc);
        }
        if (response != null) {
          Driver.checkShimError(response.getDocument(), true);
        }
      }
      catch (VRDException ex) {
        Document doc = NdsDtd.createStatusDocument(ex, null);
        if (ex.getErrorCode() == VRDException.VR_FATAL_DRIVER_ERROR) {
          if (Trace.traceLevel > 0
              && Trace.traceLevel >= 1) {
            System.out.println("TRACE:  Killing driver from publishing " +
                               "thread - after PublicationShim.query()");
          }
          Publisher.this.driver.killDriver();
        }
        return doc;
      }
      catch (Throwable ex) {
        StatusLog.log(ex);
        return NdsDtd.createStatusDocument(ex, null);
      }
      return (response == null) ? null : response.getDocument();
    }
  }
  /** When the rules engine needs to access the app, it calls this
      command.
  */
  class RawAppProcessor implements XdsCommandProcessor, XdsQueryProcessor {
    private XmlQueryProcessor appProcessor;
    RawAppProcessor(XmlQueryProcessor appProcessor) {
      this.appProcessor = appProcessor;
    }
    public void execute(Document command) {
      // Tagged RAW on the write-back queue, unlike SrcCommandProcessor's type 0.
      writeBackQueue.addWork(command, WritebackQueue.RAW);
    }
    /**
     * Same path as PublisherAppQueryProcessor.query but with no output or input transformation;
     * execute passes this object into those transformations as their query route to the
     * application.
     */
    public Document query(Document query) {
      XmlDocument response = null;
      try {
        addOperationIDs(query);
        XmlDocument xmlApp = new XmlDocument(query);
        if (Trace.traceLevel > 1) {
          if (Trace.traceLevel >= 1) {
            System.out.println("TRACE:  Querying publisher shim");
          }
          Trace.trace(xmlApp);
        }
        response = appProcessor.query(xmlApp);
        if (Trace.traceLevel > 1) {
          if (Trace.traceLevel >= 1) {
            System.out.println("TRACE:  shim returned");
          }
          Trace.trace(response);
        }
        if (response != null) {
          Driver.checkShimError(response.getDocument(), true);
        }
      }
      catch (VRDException ex) {
        Document doc = NdsDtd.createStatusDocument(ex, null);
        if (ex.getErrorCode() == VRDException.VR_FATAL_DRIVER_ERROR) {
          if (Trace.traceLevel > 0
              && Trace.traceLevel >= 1) {
            System.out.println("TRACE:  Killing driver from publishing " +
                               "thread - after PublicationShim.query()");
          }
          Publisher.this.driver.killDriver();
        }
        return doc;
      }
      catch (Throwable ex) {
        StatusLog.log(ex);
        return NdsDtd.createStatusDocument(ex, null);
      }
      return (response == null) ? null : response.getDocument();
    }
  }
}
