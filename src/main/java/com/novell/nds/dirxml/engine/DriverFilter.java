/*
 * Holds a class-to-attribute allow list read from a driver object's binary filter stream, and uses
 * it, together with eDirectory effective rights, to prune operation elements from XDS documents.
 * The constructor loads the list through initFilterList into a table that maps each
 * case-insensitive class name to a set of attribute names. checkClassFilter, checkAttrFilter and
 * getClassAttrs query that table, and filterDocument walks a document removing the operations and
 * attributes it rejects. filterByDriverRights is static and does not use the table: it checks the
 * driver's rights on each source entry through a duplicated context. toXML writes the table back
 * out, and when no filter was read the table stays null, so every class and attribute check
 * returns false.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.io.EndianInputStream;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;

import java.util.Enumeration;
import java.util.Hashtable;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
*           @internal Driver Object Filter
*/
class DriverFilter
{

   /**
    * Maps a CaseIgnoreStringKey class name to a HashSet of CaseIgnoreStringKey attribute names; it
    * stays null when no filter was read or the stream listed no classes.
    */
   private Hashtable classes;
   /**
    * Set during loading once any class name equals the wildcard ignoring case; it triggers the
    * merge step after all classes have been read.
    */
   private boolean wildCardFlag = false;
   /**
    * Class name compared ignoring case while loading; its presence sets wildCardFlag.
    */
   static String wildCard = "*";

   /**
    *           Constructor
    *
    *           @param nctx eDirectory context
    *           @param fltr Driver object entry for reading the filter
    *           @exception VRDException
    */
   DriverFilter(JCContext nctx, Entry fltr) throws VRDException
   {
      // A null entry leaves classes null, so filterDocument will then remove every operation it
      // examines.
      if ( fltr != null) {
         initFilterList( nctx, fltr);
      }
   }

   /**
    *           Check attribute name filter
    *           @param cn Class name
    *           @param an Attribute name
    *           @return Flag indicating if the attribute is allowd thru the filter
    */
   boolean checkAttrFilter( String cn, String an)
   {
      boolean attrFound = false;

      if ( classes != null)
      {
         // Both lookups wrap the names in CaseIgnoreStringKey, so "User" and "user" reach the same
         // set; an unknown class yields false for every attribute.
         HashSet c = (HashSet)classes.get( new CaseIgnoreStringKey( cn));
         if ( c != null)
         {
            attrFound = c.contains( new CaseIgnoreStringKey( an));
         }
      }

      return(attrFound);
   }

   /**
    *           Check class name filter
    *           @param cn Class name
    *           @return Flag indicating if the object is allowd thru the filter
    */
   boolean checkClassFilter( String cn)
   {
      if ( classes != null)
      {
         // Only the class key matters here; a class listed with an empty attribute set passes,
         // though none of its attributes will.
         return(classes.containsKey( new CaseIgnoreStringKey( cn)));
      }

      return(false);
   }

   /**
    * Filter XDS operations based on the rights of the driver object.
    *
    * @param nctx JCContext to use
    * @param driver Driver for current session
    * @param root Area of document to which filtering will be applied
    * @exception VRDException
    */
   static void filterByDriverRights(
      JCContext nctx,
      String driver,
      Node root)
   throws VRDException
   {
      Element input = null;
      Element[] operations;
      Entry srcEntry = null;
      String attrName;
      JCContext workCtx = null;

      try
      {
         // Duplicate the context to get value rights
         workCtx = nctx.duplicate();

         // Walks only root's direct children; next is captured first so that removing cur does not
         // end the loop.
         for ( Node cur = root.getFirstChild(), next; cur != null; cur = next)
         {
            // Get next first as we may remove this one
            next = cur.getNextSibling();

            // Text and other non-element children are left in place untouched.
            if ( !(cur instanceof Element)) {
               continue;
            }

            operations = null;
            input = (Element)cur;

            // Delete operations pass through with no rights check.
            if ( input.getNodeName().equals( "delete"))
            {
               continue;
            }

            // Check the entry rights
            srcEntry = XdsUtil.getSrcEntry(input);

            // Operations with no resolvable source entry are kept as they are.
            if ( srcEntry == null) {
               continue;
            }
            try
            {
               srcEntry.goTo( workCtx);

               long mask;

               // Entry rights are read for the entry that goTo placed in the work context; for
               // example, a mask with 0x10 skips all checks, a mask of 0 removes the operation,
               // and a mask of 1 goes on to the per-attribute checks.
               mask = workCtx.getEffectivePrivileges( driver, "[Entry Rights]");
               // With entry right 0x10 set no further checks are done
               if ( (mask & 0x10) == 0)
               {
                  if ( (mask & 1) == 0)
                  {
                     if (Trace.traceLevel > 0)
                     {
                        String txt = new StringBuffer( "Driver object has insufficient rights to read ").
                           append( srcEntry.getDN()).toString();

                        if (Trace.traceLevel >= 1)
                        {
                           System.out.println(new StringBuffer( "TRACE:  ").append( txt).toString());
                        }
                     }

                     root.removeChild( input);
                     continue;
                  }

                  // Check the value rights
                  operations = XdsUtil.getElementsByTagNameWithAttr( input, "*", "attr-name");
                  // Records whether at least one attr-name element passed; it starts false, so a
                  // modify with no attr-name elements is also removed below.
                  boolean rights = false;

                  for ( int i = 0; i < operations.length; i++)
                  {
                     attrName = operations[i].getAttribute( "attr-name");

                     // Each attribute is checked separately; an element whose mask lacks bit 2 is
                     // detached from its own parent, which may sit deeper than input.
                     mask = workCtx.getEffectivePrivileges( driver, attrName);
                     if ( (mask & 2) == 0)
                     {
                        if (Trace.traceLevel > 0)
                        {
                           String txt = new StringBuffer( "Driver object has insufficient rights to read ").
                              append( srcEntry.getDN()).
                              append( "#").
                              append( attrName).toString();

                           if (Trace.traceLevel >= 1)
                           {
                              System.out.println(new StringBuffer( "TRACE:  ").append( txt).toString());
                           }
                        }

                        operations[i].getParentNode().removeChild( operations[i]);
                     }
                     else {
                        rights = true;
                     }

                  }

                  // Only a modify is dropped when no attribute survived; other operations stay
                  // even if they lost every attribute.
                  if ( !rights)
                  {
                     if ( input.getNodeName().equals( "modify"))
                     {
                        // Remove the whole event
                        root.removeChild( input);
                     }
                  }
               }

            }
            catch ( JCException e)
            {
               // The exception is wrapped to read its severity; "retry" aborts the whole pass,
               // while any other severity drops just this operation and the loop continues.
               VRDException ex = new VRDException( e);

               if ( ex.getSeverity().equals( "retry"))
               {
                  throw ex;
               }

               // If we get an error, the source entry is not valid
               // Remove the input from the document
               root.removeChild( input);
            }

         }
      }
      catch ( JCException e)
      {
         // Catches failures outside the per-entry try, such as duplicate() itself failing.
         throw new VRDException( e);
      }
      finally
      {
         // Runs on every exit, including a rethrown retry, so the duplicated context is always
         // released once created.
         if ( workCtx != null)
         {
            workCtx.free();
         }
      }
   }

   /**
    * Apply filtering
    * @param doc XDS document
    * @return XDS document
    */
   Document filterDocument( Document doc)
   throws VRDException
   {
      Element[] operations;
      String className;
      String nodeName;
      int i;

      // Collects every element carrying class-name in the whole document up front; because the
      // result is a fixed array, removals inside the loop do not disturb the iteration.
      operations = XdsUtil.getElementsByTagNameWithAttr( doc, "*", "class-name");

      for ( i = 0; i < operations.length; i++)
      {
         Element instance = operations[i];

         className = instance.getAttribute( "class-name");

         nodeName = instance.getNodeName();
         // Query and instance elements, and any element whose parent is not named input, are left
         // unfiltered.
         if ( nodeName.equals( "query") ||
              nodeName.equals( "instance") ||
              !instance.getParentNode().getNodeName().equals( "input"))
         {
            continue;
         }

         // If we have a filter then filter the class name if it is not in
         // the filter then there is no need to filter the attributes.
         if ( checkClassFilter( className))
         {
            int keep;
            Element[] attrs = XdsUtil.getElementsByTagNameWithAttr( instance, "*", "attr-name");
            Element attr;

            // keep counts the attributes still present; an operation with no attr-name elements is
            // kept as is.
            keep = attrs.length;
            if ( keep == 0) {
               // no attributes to check
               continue;
            }

            for ( int j = 0; j < attrs.length; j++)
            {
               attr = attrs[j];
               // For example, with User allowing only CN, an add of User carrying CN and Surname
               // loses Surname, keep goes from 2 to 1, and the add stays.
               if ( !checkAttrFilter( className, attr.getAttribute( "attr-name")))
               {
                  attr.getParentNode().removeChild( attr);
                  keep -= 1;
               }
            }

            if ( keep == 0)
            {
               // Only a modify is removed once every attribute is gone; an add with no allowed
               // attributes remains.
               if ( (instance.getNodeName().equals( "modify")))
               {
                  instance.getParentNode().removeChild( instance);
               }
            }
         }
         else
         {
            // Reached when the class is not in the table or no filter was loaded; the whole
            // operation is removed.
            instance.getParentNode().removeChild( instance);
            continue;
         }
      }

      // The document is modified in place and the same object is returned.
      return doc;
   }

   /**
    * Return the list of attributes for a given class
    * @param cn Class name
    * @return String[] list of attribute name
    */
   String[] getClassAttrs( String cn)
   {
      String[] retVal = null;

      if ( classes != null)
      {
         HashSet c = (HashSet)classes.get( new CaseIgnoreStringKey( cn));
         if ( c != null && c.size() > 0)
         {
            retVal = new String[c.size()];
            int i = 0;
            for ( Iterator it = c.iterator(); it.hasNext();)
            {
               CaseIgnoreStringKey at = (CaseIgnoreStringKey)it.next();
               // The order follows HashSet iteration, so callers must not rely on it.
               retVal[i++] = at.toString();
            }
         }
      }

      if ( retVal == null)
      {
         // An unknown class, or one with no attributes, yields a one-element array holding an
         // empty string rather than null.
         retVal = new String[] {""};
      }

      return( retVal);
   }

   private void initFilterList( JCContext nctx, Entry driver)
      throws VRDException
   {
      JCContext wctx = null;

      try
      {
         int classCnt;
         int attrCnt;
         String value;

         // Scratch buffer for skipping pad bytes; padLen is at most 3, so it is large enough.
         byte paddingBuf[] = new byte[8];

         if (Trace.traceLevel > 0)
         {
            String txt = new StringBuffer( "Reading filter from ").
               append( driver.getDN()).toString();

            if (Trace.traceLevel >= 1)
            {
               System.out.println(new StringBuffer( "TRACE:  ").append( txt).toString());
            }
         }

         // Works on a duplicate so the caller's context position is not moved; the finally block
         // frees it.
         wctx = nctx.duplicate();
         driver.goTo( wctx);

         // The returned length sizes the buffer, the whole stream is read in one call, and the
         // stream is closed before any parsing.
         long fh = JClient.openStream( wctx, "DirXML-DriverFilter",
            1);

         byte[] bytes = new byte[(int)fh];
         JClient.readStream( wctx, 0, fh, bytes);
         JClient.closeStream( wctx);

         // Every integer below is read low byte first from the in-memory buffer.
         EndianInputStream stream = new EndianInputStream( bytes);

         // Skip the two leading header values
         stream.readLoHiInt();
         stream.readLoHiInt();

         // The class count drives the loop; zero or a negative value leaves classes null.
         classCnt = (int)stream.readLoHiInt();

         if (Trace.traceLevel > 0)
         {
            String txt = new StringBuffer( " Class Count ").
               append(classCnt).toString();

            if (Trace.traceLevel >= 1)
            {
               System.out.println(new StringBuffer( "TRACE:  ").append( txt).toString());
            }
         }

         if ( classCnt > 0)
         {
            this.classes = new Hashtable( classCnt);
            CaseIgnoreStringKey className;
            HashSet attrs;

            while ( classCnt-- > 0)
            {
               // strLen is used here only to size the padding skip; for example, strLen 10 gives
               // padLen 2 bytes skipped, while strLen 8 skips none.
               int strLen = (int)stream.readLoHiInt();

               value = stream.readLoHiChars();
               int padLen = strLen % 4;

               if ( padLen != 0)
               {
                  stream.read( paddingBuf, 0, padLen);
               }

               if (Trace.traceLevel > 0)
               {
                  String txt = new StringBuffer( "  Class Name ").
                     append(value).toString();

                  if (Trace.traceLevel >= 1)
                  {
                     System.out.println(new StringBuffer( "TRACE:  ").append( txt).toString());
                  }
               }

               className = new CaseIgnoreStringKey( value);
               // A class name that appears twice adds to the existing set instead of replacing it.
               attrs = (HashSet)classes.get( className);
               if ( attrs == null)
               {
                  attrs = new HashSet();
                  classes.put( className, attrs);
               }

               if ( !wildCardFlag) {

                  if ( value.equalsIgnoreCase( wildCard))
                  {
                     wildCardFlag = true;
                  }
               }

               // The attribute count follows each class name; zero or a negative value allows the
               // class with an empty attribute set.
               attrCnt = (int)stream.readLoHiInt();

               if (Trace.traceLevel > 0)
               {
                  String txt = new StringBuffer( "   Attr Count ").
                     append(attrCnt).toString();

                  if (Trace.traceLevel >= 1)
                  {
                     System.out.println(new StringBuffer( "TRACE:  ").append( txt).toString());
                  }
               }

               if (attrCnt > 0)
               {
                  while ( attrCnt-- > 0)
                  {
                     strLen = (int)stream.readLoHiInt();

                     value = stream.readLoHiChars();
                     padLen = strLen % 4;
                     if ( padLen != 0)
                     {
                        stream.read( paddingBuf, 0, padLen);
                     }

                     attrs.add( new CaseIgnoreStringKey( value));

                     if (Trace.traceLevel > 0)
                     {
                        String txt = new StringBuffer( "    Attr Name ").
                           append(value).toString();

                        if (Trace.traceLevel >= 1)
                        {
                           System.out.println(new StringBuffer( "TRACE:  ").append( txt).toString());
                        }
                     }

                  }
               }
            }

            // compress, if needed
            if ( wildCardFlag)
            {
               // If the lookup finds a set, its attributes are added to every class's set,
               // including its own, before the wildcard key is removed so it no longer acts as a
               // class.
               HashSet ca = (HashSet)this.classes.get( wildCard);
               if ( ca != null)
               {
                  for ( Enumeration e = this.classes.keys(); e.hasMoreElements();)
                  {
                     Iterator it = ca.iterator();
                     CaseIgnoreStringKey cl = (CaseIgnoreStringKey)e.nextElement();

                     HashSet ch = (HashSet)this.classes.get( cl);

                     while ( it.hasNext())
                     {
                        ch.add( it.next());
                     }
                  }
               }
               this.classes.remove( wildCard);
            }
         }
      }
      catch ( JCException t)
      {
         // Codes -601, -602 and -603 are treated as having no filter: classes stays null and only
         // a trace line is printed, while any other code raises a VRDException carrying the code
         // and text.
         switch ( t.getErrorCode())
         {
            case -601:
            case -602:
            case -603:
               if (Trace.traceLevel > 0)
               {
                  String txt = new StringBuffer( "No filter for ").
                     append( driver.getDN()).toString();

                  if (Trace.traceLevel >= 1)
                  {
                     System.out.println(new StringBuffer( "TRACE:  ").append( txt).toString());
                  }
               }
               break;
            default:
               throw new VRDException( new StringBuffer( "Error reading filter for ").
                  append( driver.getDN()).
                  append(": ").
                  append(t.getErrorCode()).
                  append(" ").append(t.getErrorText()).toString());
         }
      }
      catch ( Exception t)
      {
         // Any other exception, such as one raised while parsing the bytes, is wrapped with the
         // driver's DN.
         throw new VRDException( new StringBuffer( "Error reading filter for ").
            append( driver.getDN()).
            append( ": ").
            append(t.toString()).toString());
      }
      finally
      {
         if ( wctx != null)
         {
            wctx.free();
         }
      }
   }

   /**
    * Always appends one driver-filter element; it is empty when no filter was loaded.
    */
   void toXML( Element root)
   {
      Document doc = root.getOwnerDocument();
      Node el = doc.createElement( "driver-filter");
      Element attrElem, classElem;
      root.appendChild( el);

      if ( this.classes != null)
      {
         for ( Enumeration e = this.classes.keys(); e.hasMoreElements();)
         {
            CaseIgnoreStringKey key = (CaseIgnoreStringKey)e.nextElement();
            // Emits one allow-class per class key with a nested allow-attr per attribute, in the
            // unspecified order of Hashtable and HashSet iteration.
            classElem = doc.createElement( "allow-class");
            el.appendChild( classElem);
            classElem.setAttribute( "class-name", key.toString());

            HashSet c = (HashSet)this.classes.get( key);

            if ( c != null)
            {
               for ( Iterator it = c.iterator(); it.hasNext();)
               {
                  CaseIgnoreStringKey at = (CaseIgnoreStringKey)it.next();
                  attrElem = doc.createElement( "allow-attr");
                  classElem.appendChild( attrElem);
                  attrElem.setAttribute( "attr-name", at.toString());
               }
            }
         }
      }
   }

}
