/*
 * Forwards publication init and start calls to native code through a stored handle. While start()
 * runs, inStart is true, and NativeDriverShim.destroy() checks it so it will not release the
 * native shim during the call. When start() returns or throws, the flag is cleared and the owning
 * driver shim is asked to destroy itself.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;

public class NativePublicationShim implements PublicationShim
{
  long nativeShim;
  boolean inStart = false;
  final NativeDriverShim driverShim;
  
  public NativePublicationShim(long pubHandle, NativeDriverShim driverShim)
  {
    this.driverShim = driverShim;
    this.nativeShim = pubHandle;
  }

  protected synchronized boolean inStart()
  {
    return this.inStart;
  }
    
  protected native XmlDocument init(long pubHandle, XmlDocument xdsOut);

  public XmlDocument init(XmlDocument xdsOut) 
  {
    return init(nativeShim, xdsOut);
  }
  
  protected native XmlDocument start(long pubHandle, XmlCommandProcessor xcpOut);
            
  public XmlDocument start(XmlCommandProcessor xcpOut) 
  {
    XmlDocument xdsIn;

    try
    {
      synchronized (this)
      {
        // Set under this object's lock, the same lock that inStart() reads under.
        inStart = true;
      }
      xdsIn = start(nativeShim, xcpOut);
    }
    finally
    {
      synchronized (this)
      {
        inStart = false;
      }
      
      if (Trace.traceLevel>0 && Trace.traceLevel >= 1)
        System.out.println("TRACE:  Calling NativeDriverShim.destroy() from NativePublicationShim.start()");
        
      // This only releases the native driver when its nativeInit is false.
      driverShim.destroy();
    }
    
    return xdsIn;
  
  }
}
