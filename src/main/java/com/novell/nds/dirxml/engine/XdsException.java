package com.novell.nds.dirxml.engine;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * An <code>XdsException</code> indicates a serious problem has occurred in
 * a driver. The message should be localized. The LocalizedMessage contains
 * the localized message. This is obtained from a resource bundle using
 * <code>key</code> String (the original passed message) and the
 * <code>locale</code> attribute (if set). The <code>locale</code> attribute
 * is allowed to be null. In this case it will not attempt to look up the
 * resource but just output the message that was passed.
 */
	
public class XdsException extends Exception {

  /** <b><i>locale</i></b> an attribute (if used, allowed to be null) that 
      indicates the locale for this exception and should be used when 
      generating localized messages.*/
 
   protected Locale locale;
 
   /** <b><i>cause</i></b> the exception that caused <i>this</i> exception.*/

   protected Exception   cause;

  /**
   * Creates an <tt>XdsException</tt> object to signal an exception.
   * 
   * @param msg        The reason for throwing the exception.
   */

  public XdsException(String msg) {
    super(msg);
    locale = null;
    cause = null;
  }
  
  
  /**
   * Creates an <tt>XdsException</tt> object to signal an exception.
   * 
   * @param msg        The reason for throwing the exception.
   * @param locale     The locale to use for localization
   */

  public XdsException(String msg, Locale locale) {
    super(msg);
    this.locale = locale;
    cause = null;
  }

  /**
   * Creates an <tt>XdsException</tt> object to signal an exception.
   * 
   * @param msg        The reason for throwing the exception.
   * @param locale     The locale to use for localization
   * @param cause      The exception that caused this to be thrown.
   */

  public XdsException(String msg, Locale locale, Exception cause) {
    super(msg);
    this.locale = locale;
    this.cause = cause;
  }
  
  /**
   * Compares the exception message with a string, ignoring case.
   * 
   * @param msg        The string to compare against the message.
   */

  public boolean equals(String msg) {
    // Compares with the unlocalized message, which is also the resource key. This overloads
    // equals(String) and does not override equals(Object). A null argument throws
    // NullPointerException.
    if (msg.equalsIgnoreCase(getMessage())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Gets the localized exception message.
   * 
   * @return The localized exception message.
   */

  public String getLocalizedMessage() {
   
    // If no locale set, just do the default.

    if (null == locale) {
      // With no locale the plain message is returned.
      return super.getLocalizedMessage();
    }
    
    // Otherwise, lookup the resource.

    ResourceBundle b = 
          ResourceBundle.getBundle("com.novell.nds.dirxml.engine.XdsExceptionResources", locale);
    // The message is the lookup key. A missing bundle or key makes ResourceBundle throw
    // MissingResourceException.
    return b.getString(getMessage());
    
  }
}
