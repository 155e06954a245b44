package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueXml;
import com.novell.nds.dirxml.engine.event.DSEStream;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Map;

import novell.jclient.JCAttributeDef;
import novell.jclient.JCClassDef;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCContext;
import novell.jclient.JCCounterValue;
import novell.jclient.JCEntryData;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCEntryIterator;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCSearchExp;
import novell.jclient.JCSearchFilter;
import novell.jclient.JCSearchSubExp;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* NDSReader contains static functions that are used for
* reading eDirectory objects. 
*
*/

public class NDSReader
{
  // static fields =========================================================
  
  /** read xml stored in none format **/
  public static final int TYPE_DEFAULT=0;
  
  /** read xml stored in xml format format **/
  public static final int TYPE_XML=1;
  
  // public methods ========================================================
  
  /**
  * Add a schema instance element to the result document  
  * @param context holds context information like baseDN
  * @param entryInfo of the entry
  * @param attrValues of the entry
  * @param parent node
  * @param eventId send with resulting document
  * @param encryptType map of attribute names to value types
  * @param driver associated with the entry
  * @param returnAssociations true to also return the DirXML-Associations attribute
  * @exception VRDException any operation error  
  */
  protected static void addInstance(
    JCContext context,
    JCEntryInfo entryInfo,
    JCValue [] attrValues,
    Node parent,
    String eventId,
    Map encryptType,
    Driver driver,
    boolean returnAssociations)
    throws VRDException
  {
    try
    {
      Document doc=parent.getOwnerDocument();
      Element Instance=doc.createElement("instance");
      String srcDN=entryInfo.getEntryDN().toString();
      long   entryID=entryInfo.getEntryID();

      Instance.setAttribute("src-dn", context.standardizeDN(srcDN,null));
      // Entry flag bit 1 marks an alias, so the class is reported as "Alias" instead of the base
      // class. This is the same rule as getBaseClass.
      Instance.setAttribute("class-name",(entryInfo.getEntryFlags() & 1)!=0?("Alias"):(entryInfo.getBaseClass()));
      Instance.setAttribute("src-entry-id",String.valueOf(entryID));

      if (eventId!=null)
        Instance.setAttribute("event-id",eventId);

      // The instance is attached before any attribute is added. If a later step throws, the partly
      // filled instance stays in parent.
      parent.appendChild(Instance);

      String driverDN=(String)ThreadGroupVars.get("vrDriverDN");
      String driverXDN=null;

      if (driverDN!=null)
      {
        // get a non-typed driverDN
        driverXDN=driverDN.substring(driverDN.indexOf(driverDN.charAt(0),1)+1); 
      }

      if (attrValues!=null)
      {
        long cumulativeCount=0;
        String currentAttrName=null;
        Element CurrentAtrElement=null;
        Node previousPathNode=null;

        for(int i=0;i<attrValues.length;i++)
        {
          // Create the corresponding DSE attribute
          DSEAttributeValue jcVal= DSEAttributeValueFactory.createValue (attrValues[i]) ;

          String attrName=((JCValue)jcVal).attributeName;

          // This check runs before any other handling, so a blocked value is never read, grouped
          // or encrypted. With no driver, sensitive data is always blocked.
          if (Driver.isSensitiveData(attrName) && (driver==null || !driver.isTrustedDriver()))
          {
            // If the attribute is a sensitive data attribute by definition,
            // do not allow it to be returned to the driver if the driver
            // is not the intended one for reading the sensitive data.

            StatusLog.log("warning", "Sensitive data '"+attrName+"' blocked");

            continue;
          }

          if (encryptType!=null)
          {
            // Only TYPE_XML has an effect, and only on values that are DSEAttributeValueXml. Other
            // types and unmapped names are left as they are.
            Integer type = (Integer)encryptType.get(attrName);

            if (type!=null && type.intValue()==TYPE_XML && jcVal instanceof DSEAttributeValueXml)
              ((DSEAttributeValueXml)jcVal).setInterpretAsXml(true);
          }

          // handle special directory attributes
          if (attrName.equals("DirXML-Associations"))
          {
            // handle the driver-associations
            // The association is inserted as the first child of the instance
            if (driverDN!=null)
            {
              JCPathValue pathVal=(JCPathValue)jcVal;

            if(pathVal.getVolumeDN().equalsIgnoreCase(driverDN) ||
                  pathVal.getVolumeDN().equalsIgnoreCase(driverXDN))
              {
                Node pathNode=NdsDtd.createAssociationElement(
                  doc, pathVal.getVolumePath(), pathVal.getNameSpace()); 

                // The first matching association goes in as the first child, ahead of every attr
                // element, and each later one follows the one before it.
                if(previousPathNode==null)
                Instance.insertBefore(pathNode,Instance.getFirstChild());
                else
                Instance.insertBefore(pathNode,previousPathNode.getNextSibling());

                previousPathNode=pathNode;
              }
            }

            // When returnAssociations is true, the association values fall through and are also emitted as
            // a normal attr.
            if (!returnAssociations)
              // The DirXML-Associations is the first attribute in the list.
              // It is not necessary to return it. It has been processed.
              continue;
          }

          // we need to read the actual value from the stream
          if (jcVal instanceof DSEStream)
          {
            // On error -602 this value is dropped. Any other JCException propagates and is wrapped
            // as a VRDException below.
            try
            {
              ((DSEStream)jcVal).readValue(context,srcDN);
            }
            catch(JCException e)
            {
              // just skip the stream if the server reports error -602
              if (e.getErrorCode()==-602)
                continue;

              throw e;
            }
          }

          // do we need to start a new attribute?
          if (CurrentAtrElement==null || !((JCValue)jcVal).attributeName.equals(currentAttrName))
          {
            CurrentAtrElement=doc.createElement("attr");
            CurrentAtrElement.setAttribute("attr-name",((JCValue)jcVal).attributeName);
            Instance.appendChild(CurrentAtrElement);

            currentAttrName=((JCValue)jcVal).attributeName;
            cumulativeCount=0;
          }

          // Only a non-null, trusted driver gets here for sensitive attributes, because of the
          // check above, so getOutKey is never called on null.
          if (Driver.isSensitiveData(attrName))
             jcVal.encrypt(driver.getOutKey());

          // Counter values are summed into one value element. For counters 3 then 4, the first
          // emits its own value and the second rewrites that text to "7".
          if (jcVal instanceof JCCounterValue)
          {
            Element valueNode=(Element)CurrentAtrElement.getLastChild();
            cumulativeCount+=((JCCounterValue)jcVal).getCounter();

            if (valueNode!=null)
              XdsUtil.setNodeText(valueNode,String.valueOf(cumulativeCount));

            else
              jcVal.toXML(CurrentAtrElement);
          }
          else
          {
            jcVal.toXML(CurrentAtrElement);
          }

          // This is the value element just written or updated. The timestamp and naming marks go
          // on it.
          Element valueNode=(Element)CurrentAtrElement.getLastChild();

          // set timestamp
          if (((JCValue)jcVal).timestamp!=null)
          {
            long   timeSeconds=((JCValue)jcVal).timestamp.seconds.getTime();

            // Milliseconds are converted to whole seconds. For example, 1000000123456 ms with
            // event 2 gives "1000000123#2".
            timeSeconds/=1000; // convert to seconds

            valueNode.setAttribute("timestamp",timeSeconds+"#"+((JCValue)jcVal).timestamp.event);
          }

          // Flag bit 1 on the value is what marks it as naming here.
          if ((((JCValue)jcVal).flags&1L)!=0)
            valueNode.setAttribute("naming","true");
        }
      }
    }
    catch(Exception e)
    {
      throw new VRDException(e);
    }
  }

  /**
  * Creates a simple filter
  * @param filterInfo values to search for
   * @param attrStrings attributes to read
   * @param scope search scope
  * @param assoc set to true if the attribute list already held DirXML-Associations
   * @return JCSearchFilter
  * @exception JCException any NDS error  
  */
  public static JCSearchFilter createSimpleFilter(
    JCValue [ ] filterInfo, String [ ] attrStrings,int scope,boolean[] assoc)
    throws JCException
  {
    // forceAssociationAttribute returns the same array when nothing is added, and for null. So
    // assoc[0] is true only if the caller's list already named DirXML-Associations, or was null.
    String[] tmpAttrStrings=attrStrings;
    attrStrings=forceAssociationAttribute(attrStrings);
    assoc[0]=(tmpAttrStrings==attrStrings);

    // After forcing, only a null list reads all attributes. An empty array has already become a
    // one-element association list.
    JCReadFilter attrInfo=(attrStrings==null || attrStrings.length==0)?
        JCReadFilter.allAttributes():new JCReadFilter(false,null,attrStrings);

    JCSearchExp filterExp=null;

    // With no filter values, every entry matches, because Object Class equals "*".
    if (filterInfo==null || filterInfo.length==0)
      filterExp=new JCSearchExp(
        new JCClassnameValue("Object Class",17,0L,new JCTimestamp(),"*"));
    else
    {
      ArrayList notOrList = new ArrayList();
      ArrayList orList =new ArrayList();
        for(int iIDX=0; iIDX < filterInfo.length; iIDX ++)
        {
      // Values with operation 17 are OR'ed together and the rest are AND'ed. Both groups are then
      // AND'ed. For example, a, b (other) and c, d (17) gives (a AND b) AND (c OR d).
      if (filterInfo[iIDX].operation==17)
        orList.add(new JCSearchExp(filterInfo[iIDX]));
      else
        notOrList.add(new JCSearchExp(filterInfo[iIDX]));
    }

    JCSearchExp [] searchExps = new JCSearchExp [2];

    JCSearchExp [] notOrListARR=((JCSearchExp[])notOrList.toArray(
         new JCSearchExp[notOrList.size()]));
      JCSearchExp [] orListARR=((JCSearchExp[])orList.toArray(
         new JCSearchExp[orList.size()]));

    // 2 joins with AND, 1 joins with OR
    if (notOrListARR.length==1)
    {
      // A group with one expression is used directly rather than wrapped in a one-item
      // sub-expression.
      searchExps[0]=notOrListARR[0];
    }
    else if (notOrListARR.length>1)
      searchExps[0]=new JCSearchExp(2,new JCSearchSubExp(notOrListARR));

    if (orListARR.length==1)
      searchExps[1]=orListARR[0];
    else if (orListARR.length>1)
      searchExps[1]=new JCSearchExp(1,new JCSearchSubExp(orListARR));

    // If one group is empty, the other group alone is the filter.
    if (searchExps[0]==null)
      filterExp=searchExps[1];
    else if (searchExps[1]==null)
      filterExp=searchExps[0];
    else
      filterExp=new JCSearchExp(2,new JCSearchSubExp(searchExps));
    }

    return new JCSearchFilter(
        scope, 6L,
        1L,-1L,
        10246L,
        3L,
        attrInfo,filterExp);
  }
  
  /**
  * Returns a list that forces the DirXML-Associations attribute to be read
  * @param attributeList attribute list
  * @return String [] 
  */
  protected static String[] forceAssociationAttribute(String[] attributeList)
  {
    if (attributeList!=null)
    {
      // A single "" entry means no attributes were named, so only the associations are read.
      if (attributeList.length==1 && attributeList[0].equals(""))
        attributeList=new String[]{"DirXML-Associations"};
      else
      {
        int i=0;
        // The name is matched case-insensitively. If found, the original array is returned
        // unchanged, and createSimpleFilter relies on that reference to set assoc.
        for(;i<attributeList.length && 
          !attributeList[i].equalsIgnoreCase("DirXML-Associations");i++);

        if (i==attributeList.length)
        {
          String[] newList=new String[attributeList.length+1];

          // Prepended so the associations are read first. For example, ["cn","sn"] becomes
          // ["DirXML-Associations","cn","sn"].
          newList[0]="DirXML-Associations";
          System.arraycopy(attributeList,0,newList,1,attributeList.length);

          attributeList=newList;
        }
      }
    }

    return attributeList;
  }

  /**
  *  determines the base class for an entry it changes aliases to "Alias"
  * @param eInfo directory entry information 
  * @return String "Alias" for aliases
  * @exception JCEntryInfoEmptyFieldException if entry was no fully read
  */
  public static String getBaseClass(JCEntryInfo eInfo)
    throws JCEntryInfoEmptyFieldException
  {
    if ((eInfo.getEntryFlags() & 1)!=0)
      return "Alias";

    return eInfo.getBaseClass();
  }
  
  /**
   * Adds the matching instances to the passed in container
   * @param context directory context
  * @param currentObject current object
   * @param filter search filter 
   * @param container container to add instances to
  * @param eventId message event id
  * @param encryptType map of attribute names to value types
  * @param driver associated with the entry
  * @param returnAssociations true to also return the DirXML-Associations attribute
   * @throws VRDException any vrd error
   */
  public static void readObjects(
    JCContext context,
    Entry currentObject,
    JCSearchFilter filter,
    Node container,
    String eventId,
    Map encryptType,
    Driver driver,
    boolean returnAssociations)
    throws VRDException
  {
    // work context positioned on the current object with a fixed base DN
    JCContext workContext = null;


    JCContext instanceContext = null;

    try
    {
      // Works on duplicates so the caller's context is never repositioned. Both duplicates are
      // freed in finally.
      workContext = context.duplicate();

      if (currentObject!=null)
        currentObject.goTo(workContext);

      workContext.setBaseDN(null,"00.\\+=*'");
      // Duplicated after the base DN is set, so addInstance standardizes DNs against the same
      // base.
      instanceContext = workContext.duplicate();

      // scope 0 reads only the entry itself
      if (filter.scope == 0)
      {
        JCEntryInfo eInfo = JClient.getEntryInfo(workContext,(int)filter.entryFlags);

        JCValue [] attrData=null;

        try
        {
          // A failed read is ignored. The instance is still emitted, with no attributes.
          attrData = JClient.readEntry(workContext,filter.valueInfoType,filter.rfilter);
        }
        catch(JCException e) {}

        addInstance(instanceContext,eInfo,attrData,container,eventId,encryptType,driver,returnAssociations);
      }
      else
      {
        JCEntryIterator iterator = workContext.createIterator(filter);

        try
        {
          for (JCEntryData edata = iterator.current(); edata != null; edata = iterator.next(0))
            addInstance(instanceContext,edata.entryInfo,edata.attributeValues,container,eventId,encryptType,driver,returnAssociations);
        }
        finally
        {
          // Closed even if addInstance throws partway through the results.
          iterator.close();
        }
      }
    }
    catch (JCException e)
    {
      // Only JCException is wrapped here. A VRDException from addInstance passes through
      // unchanged.
      throw new VRDException(e);
    }
    finally
    {
      if (workContext!=null)
       workContext.free();

      if (instanceContext!=null)
         instanceContext.free();
    }
  }

  /**
   * Adds the matching instances to the passed in container
   * @param context directory context
  * @param currentObject current object
   * @param searchInfo search information 
   * @param attrStrings attributes to read
   * @param readFlag search scope
   * @param container container to add instances to
  * @param eventId message event id
  * @param encryptType map of attribute names to value types
  * @param driver associated with the entry
   * @throws VRDException any vrd error
   */
  public static void readObjects(
    JCContext context,
    Entry currentObject,
    JCValue [ ] searchInfo,
    String [ ] attrStrings,
    int readFlag,
    Node container,
    String eventId,
    Map encryptType,
    Driver driver)
    throws VRDException
  {
    try
    {
      // A one-element array serves as an out parameter for the association flag. It is passed on
      // as returnAssociations, so associations come back as attr only if the caller listed them.
      boolean[]isAssoc=new boolean[1];

        readObjects(context, currentObject,createSimpleFilter(searchInfo, attrStrings, readFlag,isAssoc),
                    container, eventId, encryptType,driver,isAssoc[0]);
    }
    catch(JCException e)
    {
      throw new VRDException(e);
    }
  }

  /**
   * Adds the matching instances to the passed in container
   * @param context directory context
  * @param currentDN current object's DN
   * @param filter search filter 
   * @param container container to add instances to
  * @param eventId message event id
  * @param encryptType map of attribute names to value types
  * @param driver associated with the entry
  * @param returnAssociations true to also return the DirXML-Associations attribute
   * @throws VRDException any vrd error
   */
  public static void readObjects(
    JCContext context,
    String currentDN,
    JCSearchFilter filter,
    Node container,
    String eventId,
    Map encryptType,
    Driver driver,
    boolean returnAssociations)
    throws VRDException
  {
    Entry currentEntry=null;

    // A null or empty DN leaves the context where it is.
    if (currentDN!=null && currentDN.length()!=0)
      currentEntry=new Entry(currentDN);

    readObjects(context, currentEntry, filter, container, eventId, encryptType, driver,returnAssociations);
  }

  /**
   * Adds the matching instances to the passed in container
   * @param context directory context
  * @param currentDN current object's DN
   * @param searchInfo search information 
   * @param attrStrings attributes to read
   * @param readFlag search scope
   * @param container container to add instances to
  * @param eventId message event id
  * @param encryptType map of attribute names to value types
  * @param driver associated with the entry
   * @throws VRDException any vrd error
   */
  public static void readObjects(
    JCContext context,
    String currentDN,
    JCValue [ ] searchInfo,
    String [ ] attrStrings,
    int readFlag,
    Node container,
    String eventId,
    Map encryptType,
    Driver driver)
    throws VRDException
  {
    try
    {
      // A one-element array serves as an out parameter for the association flag, passed on as
      // returnAssociations.
      boolean[]isAssoc=new boolean[1];

      readObjects(context,currentDN,createSimpleFilter (searchInfo,attrStrings,readFlag,isAssoc),
        container, eventId, encryptType,driver,isAssoc[0]);
    }
    catch(JCException e)
    {
      throw new VRDException(e);
    }
  }
  
  /**
   * Reads the schema
   * @param context directory context
   * @param schemaNode node to store schema records
   * @throws VRDException any vrd error
   */
  public static void readSchema(JCContext context,Node schemaNode)
    throws VRDException
  {
    try
    {
      Document schemaDoc=schemaNode.getOwnerDocument();
      Element schemaElement=schemaDoc.createElement("schema-def");

      schemaElement.setAttribute("hierarchical","true");

      JCClassDef classes[]=SchemaCache.getClassDefs();

      for( int i = 0; i < classes.length; i++ )
      {
        long flags = classes[i].getCharacteristics();

        // Only return object classes
        if ((flags & 2L) != 0)
        {
          Element childElement=schemaDoc.createElement("class-def");

          schemaElement.appendChild(childElement);

          childElement.setAttribute("class-name",classes[i].getName());

          if ((flags & 1L)!=0)
            childElement.setAttribute("container","true");

          String []naming=classes[i].getNamingAttributes();

          // add these into a set
          HashSet namingMap = new HashSet();
          int namingIdx;
          for (namingIdx=0;namingIdx<naming.length;namingIdx++)
            namingMap.add(naming[namingIdx]);

          // The mandatory list comes first, which is what listi==0 relies on to mark attributes as
          // required.
          String [][] attrListArray={classes[i].getMandatoryAttributes(),classes[i].getOptionalAttributes()};
          int index,listi;

          for(listi=0;listi<attrListArray.length;listi++)
          for( index = 0; index < attrListArray[listi].length; index++ )
          {
            JCAttributeDef attr=SchemaCache.getAttributeDef(attrListArray[listi][index]);

            long cons=attr.getConstraints();

            Element attrElement=schemaDoc.createElement("attr-def");
            childElement.appendChild(attrElement);

            attrElement.setAttribute("attr-name",attr.getName());

            String stype = DSEAttributeValueFactory.getTypeName(attr.getSyntax());

            if (stype != "string")
              attrElement.setAttribute("type", stype);

            if (attr.getSyntax()==2)
              attrElement.setAttribute("case-sensitive","true");

            if (listi==0) // first list is mandatory
              attrElement.setAttribute("required","true");

            if (namingMap.contains(attr.getName()))
              attrElement.setAttribute("naming","true");

            // Constraint bit 1 means a single-valued attribute.
            if ((cons & 1L)!=0)
              attrElement.setAttribute("multi-valued","false");

            if ((cons & 8L) != 0)
              attrElement.setAttribute("read-only","true");
          }
        }
      }

      // The schema is attached only after every class is built, so a failure adds nothing to
      // schemaNode.
      schemaNode.appendChild(schemaElement);
    }
    catch(Exception e)
    {
      throw new VRDException(e);
    }
  }
}
