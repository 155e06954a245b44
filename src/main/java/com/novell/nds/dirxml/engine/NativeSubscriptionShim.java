/*
 * Forwards subscription init and execute calls to native code. Each call passes the native handle
 * stored by the constructor, which this class never changes.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;

public class NativeSubscriptionShim implements SubscriptionShim
{
  long nativeShim;

  public NativeSubscriptionShim(long subHandle)
  {
    this.nativeShim = subHandle;
  }

  public native XmlDocument execute(long subHandle, XmlDocument xdsOut, XmlQueryProcessor xqpInfo);
  
  /**
   * The query processor is handed unchanged to native code along with the document.
   */
  public XmlDocument execute(XmlDocument xdsOut, XmlQueryProcessor xqpInfo)
  {
    return execute(nativeShim, xdsOut, xqpInfo);
  }
  
  public native XmlDocument init (long subHandle, XmlDocument xdsInitParams);
  
  public XmlDocument init (XmlDocument xdsInitParams)
  {
    return init(nativeShim, xdsInitParams);
  }
}
