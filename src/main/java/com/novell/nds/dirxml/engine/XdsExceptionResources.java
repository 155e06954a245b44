package com.novell.nds.dirxml.engine;

import java.util.ListResourceBundle;

/**
 * A resource string class containing exception messages used 
 * throughout DirXML Server.
 */
	
public class XdsExceptionResources extends ListResourceBundle {

  /**
   *  Array of name/value pairs <i>key</i> and the expanded message.
   *
   */

  static final Object [] [] contents = {
    
   { "CANT_DO_LDAP_FORMAT",           "Unable to convert to LDAP format" },
   { "INVALID_DN",                    "Invalid DN"                       },
   { "PLACEMENT_ERROR",               "Invalid syntax in placement rule" },
   { "UNKNOWN_DN_FORMAT",             "Unknown DN format"                },
   { "ZZZ_THE_END", "The End." }
  };

  /**
   * The usual <code>getContents</code> method.
   *
   *@return <code>Object[][]</code> contents
   */

  public Object[][] getContents() {
    // Each key is a message passed to XdsException and maps to its display text. The array itself
    // is returned and is not copied.
    return contents;
  }

}
