/*
 * Passes query documents to native code, sending with each call the native query handle given at
 * construction.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;

public class NativeQuery implements XmlQueryProcessor
{
  long nativeQuery;

  public NativeQuery(long nativeQuery)
  {
    this.nativeQuery = nativeQuery;
  }
  
  public native XmlDocument query(long nativeQuery, XmlDocument xdsOut);
  
  public XmlDocument query(XmlDocument xdsOut)
  {
    return query(nativeQuery, xdsOut);
  }
}
