package com.novell.nds.dirxml.engine;

import novell.jclient.JCContext;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCException;
import novell.jclient.JClient;

// Class Entry
//
// A simple class to identify an entry that can
// be initialized either by name or by ID.  Once
// goTo() has resolved it, getEntryID() returns
// the eDir entry ID.
//
public class Entry
{


   /**
    * The value of an invalid Entry-ID
    */
   public static final long INVALID_ID = -1;

   private String dn;
   /**
    * INVALID_ID marks an entry not yet resolved to an ID.
    */
   private long entryID = INVALID_ID; // Default to invalid

   private String associationValue;
   private int associationState = NdsConstants.ASSOCIATION_ANY;


   public Entry(long eID)
   {
      this.entryID = eID;
   }


   public Entry(String eDN)
   {
      this.dn = eDN;
   }


   public Entry(String eDN, long eID)
   {
      this.dn = eDN;
      this.entryID = eID;
   }


   public int getAssociationState() { return this.associationState; }
   public String getAssociationValue() { return this.associationValue; }
   public String getDN() { return this.dn; }
   public long getEntryID() { return this.entryID; }
   public void goTo(JCContext nctx)
   throws JCException
   {
      // A known ID takes precedence over the DN when both are set.
      if (this.entryID != INVALID_ID)
      {
         nctx.setEntryID(this.entryID);
      }
      else if (this.dn != null)
      {
         nctx.nameToID(1, this.dn);
         // The resolved ID is cached, so later goTo calls skip the name lookup.
         this.entryID = nctx.getEntryID();
      }
      else
      {
         // An entry with neither an ID nor a DN cannot be located.
         throw new JCException(-252);
      }
   }

   public void initDN(JCContext nctx)
      throws JCException
   {

      // Overwrites any DN given at construction with the one the directory reports.
      goTo(nctx);

      JCEntryInfo nei = JClient.getEntryInfo( nctx,
         8192);
      try
      {
         this.dn = nei.getEntryDN().toString();
      }
      catch ( JCEntryInfoEmptyFieldException x)
      {
         // An empty DN field is reported as a JCException with code -601.
         throw new JCException ( -601);
      }
   }

   public void setAssociationState(int state) { associationState = state; }

   public void setAssociationValue(String value) { associationValue = value; }


}
