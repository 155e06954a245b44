/*
 * Wraps a driver shim that is implemented in a native library, keeping the native shim handle and
 * the library handle returned when the library is loaded. Each public operation passes the stored
 * handle to a matching native method. destroy() releases the native side only while init has not
 * succeeded and the publication shim is not inside start(). Both getSchema() and shutdown() call
 * destroy() afterwards, and shutdown() clears nativeInit first so that release can go ahead.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.DriverShim;
import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class NativeDriverShim implements DriverShim
{
  long nativeShim;
  long hLibrary;
  
  boolean nativeInit = false;
  NativePublicationShim publicationShim;
  
  NativeDriverShim(String libName) throws VRDException
  {
    try
    {
      // One-element array used as an out parameter, through which the native constructor returns
      // the library handle.
      long [] library = new long [1];
      nativeShim = nativeConstructor(libName, library);
      hLibrary = library[0];
    }
    catch (VRDException e)
    {
      // A VRDException is rethrown as is, so it is not wrapped twice; any other Throwable, Errors
      // included, is wrapped.
      throw e;
    }
    catch (Throwable t)
    {
      throw new VRDException(t);
    }
        
    // A zero handle means the native side created no shim without throwing, so it is turned into
    // an exception here.
    if (nativeShim == 0)
      throw new VRDException("Unable to load native driver: " + libName);
  }
    
  protected native long nativeConstructor(String name, long [] library) throws VRDException;

  public synchronized void destroy()
  {
    // Release is skipped when the handle is already zero, after a successful init(), or while the
    // publication shim is running start().
    if (nativeShim != 0  && !nativeInit  && (publicationShim==null ||
      !publicationShim.inStart()))
    {
      if (Trace.traceLevel>0 && Trace.traceLevel >= 1)
        System.out.println("TRACE:  calling native shim destroy()");

      destroy(nativeShim, hLibrary);
      // Zeroing the handle makes later destroy() calls, such as the one from finalize(), do
      // nothing.
      nativeShim = 0;
    }
  }

  protected native void destroy(long nativeShim, long hLibrary);

  protected void finalize()
  {
    // Clearing nativeInit lets garbage collection free the native shim, unless publication start
    // is still running.
    nativeInit = false;
    destroy();
  }
  public PublicationShim getPublicationShim()
  {
    // The reference is kept so that destroy() can check inStart() on it.
    publicationShim=(NativePublicationShim) getPublicationShim(nativeShim);
    
    return publicationShim;
  }
    
  protected native PublicationShim getPublicationShim(long nativeShim);
    
  public XmlDocument getSchema(XmlDocument xdsOut)
  {
    XmlDocument xdsIn = getSchema(nativeShim, xdsOut);

    if (Trace.traceLevel>0 && Trace.traceLevel >= 1)
      System.out.println("TRACE:  Calling NativeDriverShim.destroy() from NativeDriverShim.getSchema()");
      
    // This frees the native shim only if init() has not yet succeeded. After a successful init it
    // does nothing.
    destroy();

    return xdsIn;
  }
  
  protected native XmlDocument getSchema(long nativeShim, XmlDocument xdsOut);
  
  public SubscriptionShim getSubscriptionShim()
  {
    return getSubscriptionShim(nativeShim);
  }
  
  protected native SubscriptionShim getSubscriptionShim(long nativeShim);
  
  public XmlDocument init(XmlDocument xdsOut)
  {
    XmlDocument xdsIn = init(nativeShim, xdsOut);
    
    // Only set nativeInit = true (which keeps destroy() from working)
    // if no fatal error occurs.
    try
    {
      // If reading the status elements throws, the empty catch swallows the error and nativeInit
      // stays false.
      boolean error = false;
      
      if (xdsIn != null)
      {
        NodeList nlStatus = xdsIn.getDocument().getElementsByTagName("status");
        
        // The loop stops at the first null item, which comes after the last status element, or at
        // the first fatal level.
        for (int i = 0; ; ++i)
        {
          Element status = (Element) nlStatus.item(i);
          
          if (status == null)
            break;
            
          if (status.getAttribute("level").equals("fatal"))
          {
            error = true;
            break;
          }
        }
      }
      
      if (!error)
      {
        synchronized (this)
        {
          nativeInit = true;
        }
      }
    }
    catch (Throwable t)
    { }
    
    return xdsIn;
  }
  
  protected native XmlDocument init(long nativeShim, XmlDocument xdsDriverParams);
    
  public XmlDocument shutdown(XmlDocument xdsOut)
  {
    XmlDocument xdsIn;
    
    try
    {
      xdsIn = shutdown(nativeShim, xdsOut);
    }
    finally
    {
      // This runs in finally, so nativeInit is cleared even if the native shutdown throws, and the
      // destroy() below can release the shim.
      synchronized (this)
      {
      nativeInit = false;
      }
      
      if (Trace.traceLevel>0 && Trace.traceLevel >= 1)
        System.out.println("TRACE:  Calling NativeDriverShim.destroy() from NativeDriverShim.shutdown()");
        
      destroy();
    }
    
    return xdsIn;
  }

  protected native XmlDocument shutdown(long nativeShim, XmlDocument xdsShutdown);

}
