package com.novell.nds.dirxml.engine;

import com.sun.java.util.collections.HashMap;

import org.w3c.dom.Element;

/**
 * Application-specific (and API-specific) schema definitions.
 * Constructed from an XML DOM representation of the schema.
 */
class AppSchema
{
   /**
    * Flag bit defined only for the schema definition itself. 
    */
   static final int HIERARCHICAL = 0x1;

   // ClassDef flags

   /**
    * Flag bit defined only for class definitions.
    */
   static final int CONTAINER = 0x1;

   // AttrDef flags

   /**
    * Flag bit defined only for attribute definitions.
    */
   static final int CASE_SENSITIVE = 0x1;
   /** Flag bit defined only for attribute definitions. */
   static final int MULTI_VALUED = 0x2;
   /** Flag bit defined only for attribute definitions. */
   static final int NAMING = 0x4;
   /** Flag bit defined only for attribute definitions. */
   static final int READ_ONLY = 0x8;
   /** Flag bit defined only for attribute definitions. */
   static final int REQUIRED = 0x10;

   /**
    * Data type for an attribute definition. 
    */
   static final int STRING = 0;
   /** Attribute data type. */
   static final int TELENUMBER = 1;
   /** Attribute data type. */
   static final int INT = 2;
   /** Attribute data type. */
   static final int STATE = 3;
   /** Attribute data type. */
   static final int COUNTER = 4;
   /** Attribute data type. */
   static final int DN = 5;
   /** Attribute data type. */
   static final int INTERVAL = 6;
   /** Attribute data type. */
   static final int OCTET = 7;
   /** Attribute data type. */
   static final int TIME = 8;
   /** Attribute data type. */
   static final int STRUCTURED = 9;

   /** Indexed using types above. */
   static final String[] typeTable =
   {
      "string",
      "teleNumber",
      "int",
      "state",
      "counter",
      "dn",
      "interval",
      "octet",
      "time",
      "structured",
   };

   private int flags;
   private String applicationName;
   private HashMap classMap;

   /**
    * Construct from a DOM tree of a dirxml:schema element. 
    */
   AppSchema(Element e)
   {
      // Hierarchical is the default. A missing attribute leaves the flag set, and only the exact
      // lower-case text "false" clears it.
      flags = e.getAttribute("hierarchical").equals("false") ? 0 : HIERARCHICAL;
      applicationName = e.getAttribute("application-name");
      Element[] classElems = XdsUtil.getChildElementsByTagName(e, "class-def");
      classMap = new HashMap(classElems.length);
      for (int i = 0; i < classElems.length; i++)
      {
         ClassDef cd = new ClassDef(classElems[i]);
         // Keys ignore case. Two class-defs whose names differ only in case leave the later one in
         // the map.
         classMap.put(new CaseIgnoreStringKey(cd.className), cd);
      }
   }

   static class ClassDef
   {
      String className;
      String asn1id;
      int flags;
      HashMap attrMap;

      /**
       * Construct from a DOM tree of a dirxml:class-def element. 
       */
      ClassDef(Element e)
      {
         className = e.getAttribute("class-name");
         asn1id = e.getAttribute("asn1id");
         // Unlike hierarchical, container is off unless the attribute is exactly "true".
         flags = e.getAttribute("container").equals("true") ? CONTAINER : 0;
         Element[] attrElems = XdsUtil.getChildElementsByTagName(e, "attr-def");
         attrMap = new HashMap(attrElems.length);
         for (int i = 0; i < attrElems.length; i++)
         {
            AttrDef ad = new AttrDef(attrElems[i]);
            // Attribute names that differ only in case overwrite each other, so the last one wins.
            attrMap.put(new CaseIgnoreStringKey(ad.attrName), ad);
         }
      }
   }

   static class AttrDef
   {
      String attrName;
      String asn1id;
      int type;
      int flags;

      /**
       * Construct from a DOM tree of a dirxml:attr-def element. 
       */
      AttrDef(Element e)
      {
         attrName = e.getAttribute("attr-name");
         asn1id = e.getAttribute("asn1id");
         // An unknown or missing type name maps to STRING.
         type = mapType(e.getAttribute("type"));
         // The comparisons are case-sensitive. For example, "False" does not clear multi-valued,
         // and "TRUE" does not set any of the other flags.
         flags = e.getAttribute("case-sensitive").equals("true") ? CASE_SENSITIVE : 0;
         // Multi-valued is the only attribute flag that is on by default; it is cleared only by
         // "false".
         flags |= e.getAttribute("multi-valued").equals("false") ? 0 : MULTI_VALUED;
         flags |= e.getAttribute("naming").equals("true") ? NAMING : 0;
         flags |= e.getAttribute("read-only").equals("true") ? READ_ONLY : 0;
         flags |= e.getAttribute("required").equals("true") ? REQUIRED : 0;
      }
   }

   /**
    * Returns null if either the class or the attribute is unknown.
    */
   AttrDef getAttrDef(String className, String attrName)
   {
      ClassDef cd = getClassDef(className);
      if (cd == null)
      {
         return null;
      }

      return (AttrDef)cd.attrMap.get(new CaseIgnoreStringKey(attrName));
   }

   ClassDef getClassDef(String className)
   {
      return (ClassDef)classMap.get(new CaseIgnoreStringKey(className));
   }

   // Get the string type name corresponding to an integer attribute type.
   static String mapType(int t)
   {
      // Out-of-range codes fall back to "string", matching the STRING fallback of mapType(String).
      if (t < 0 || t >= typeTable.length)
      {
         return "string";
      }

      // The order of typeTable must match the STRING..STRUCTURED constants. For example, code 5
      // yields "dn".
      return typeTable[t];
   }

   /**
    * Map a string type name to an integer type.
    * Case insensitive.
    */
   static int mapType(String s)
   {
      // The caller must pass a non-null string; a null s throws NullPointerException.
      for (int i = 0; i < typeTable.length; i++)
      {
         if (s.equalsIgnoreCase(typeTable[i]))
         {
            return i;
         }
      }

      return STRING;
   }

}
