package com.novell.nds.dirxml.engine;

import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;

import novell.jclient.JCAttributeDef;
import novell.jclient.JCClassDef;
import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCReferral;
import novell.jclient.JClient;

/**
	@exclude
 */
public abstract class SchemaCache
{
	//==========================================================
	// Class Variables
	//------------------------------------------------------

	/**
		Mapping of class names (CaseIgnoreStringKeys -> ClassEntry).
	*/
	private static HashMap classMap = null;

	/**
		Mapping of attribute names (CaseIgnoreStringKeys -> AttrEntry).
	*/
	private static HashMap attrMap = null;

	//==========================================================
	// Class Methods
	//------------------------------------------------------

	/**
		Acquires all mandatory and optional attributes of <code>classDef</code> and
		adds them to <code>set</code> (public attributes only)	
	*/
	private static void addClassAttributesToSet( HashSet set, JCClassDef classDef )
	{
		// Mandatory and optional names go into one set, so a name listed in both is kept once.
		String[][] attrNames =
		{
			classDef.getMandatoryAttributes(),
			classDef.getOptionalAttributes()
		};

		for ( int i=0; i< attrNames.length; i++ )
		{
			for ( int j=0; j< attrNames[i].length; j++ )
			{
				String attrName = attrNames[i][j];
				// Needs attrMap filled first, which is why init reads attributes before classes.
				JCAttributeDef attrDef = SchemaCache.getAttributeDef( attrName );
				long constraint = attrDef.getConstraints();
				// Only attributes with neither of the 0x18 constraint bits set are added.
				if ( (constraint & 0x18L) == 0 )
				{
					set.add( new CaseIgnoreStringKey(attrName) );
				}
			}
		}
	}

	//------------------------------------------------------

	/**
		Returns the auxiliary class set for attribute <code>name</code>
		or null if there is none.
	*/
	public static synchronized HashSet getAttrAuxClasses( String name )
	{
		// Returns the cached set itself, so changes made by the caller alter the cache.
		AttrEntry attrEntry = (AttrEntry) attrMap.get( new CaseIgnoreStringKey(name));
		if ( attrEntry != null )
		{
			return attrEntry.auxClasses;
		}

		return null;
	}

	//------------------------------------------------------

	/**
		Returns a read-only copy of the global attribute definitions.
	*/
	public static synchronized JCAttributeDef[] getAttrDefs( )
	{
		// The array is new, but its elements are the cached definitions, in map iteration order.
		JCAttributeDef attrDefs[] = new JCAttributeDef[attrMap.size()];

		int i = 0;
		Iterator iter = attrMap.values().iterator();
		while ( iter.hasNext() )
		{
			AttrEntry attrEntry = (AttrEntry) iter.next();
			attrDefs[i++] = attrEntry.attrDef;
		}

		return attrDefs;
	}

	//------------------------------------------------------

	/**
		Returns the attribute definition for the given attrType
	*/
	public static synchronized JCAttributeDef getAttributeDef( String name )
	{
		JCAttributeDef attrDef = null;
		AttrEntry attrEntry = (AttrEntry) attrMap.get( new CaseIgnoreStringKey(name) );
		if ( attrEntry != null )
		{
			attrDef = attrEntry.attrDef;
		}

		return attrDef;
	}

	//------------------------------------------------------

	/**
		Returns the cached HashSet of all publicly readable class attributes for <code>name</code>.
	*/
	public static synchronized HashSet getClassAttrs( String name )
	{
		// Returns the cached set itself, not a copy.
		ClassEntry classEntry = (ClassEntry) classMap.get( new CaseIgnoreStringKey(name) );
		if (classEntry != null )
		{
			return classEntry.attrs;
		}

		return null;
	}

	//------------------------------------------------------

	/**
		Returns a class definition
	*/
	public static synchronized JCClassDef getClassDef( String name )
	{
		JCClassDef classDef = null;
		ClassEntry classEntry = (ClassEntry) classMap.get( new CaseIgnoreStringKey(name) );
		if (classEntry != null )
		{
			classDef = classEntry.classDef;
		}

		return classDef;
	}

	//------------------------------------------------------

	/**
		Returns a read-only copy of the global class definitions.
	*/
	public static synchronized JCClassDef[] getClassDefs( )
	{
		JCClassDef classDefs[] = new JCClassDef[classMap.size()];
		
		int i = 0;
		Iterator iter = classMap.values().iterator();
		while ( iter.hasNext() )
		{
			ClassEntry classEntry = (ClassEntry) iter.next();
			classDefs[i++] = classEntry.classDef;
		}

		return classDefs;
	}

	//------------------------------------------------------

	/**
		Populates the class/attribute maps.
		If <code>dcl</code> is null, a local JCContext is used.
	*/
	public static synchronized void init( JCContext dcl ) throws VRDException
	{
		JCContext openedDcl = null;
		try
		{
			// Both maps are replaced on every call, so init rebuilds the cache from scratch. The
			// getters assume init has already run.
			classMap = new HashMap();
			attrMap = new HashMap();

			// Only a context opened here is freed in the finally block; a context passed in by the
			// caller stays open.
			if ( dcl == null )
			{
				openedDcl = new JCContext();
				dcl = openedDcl;
				dcl.connect( 0L, (JCReferral) null );
			}
	
			//------------------------------------------
			// Attributes
			//------------------------------------------
	
			JCAttributeDef[] attrDefs = JClient.readAttributeDef( dcl, 1L, null );
			// Attribute names that differ only in case share one key, so a later definition
			// replaces an earlier one.
			for ( int i=0; i< attrDefs.length; i++ )
			{
				JCAttributeDef attrDef = attrDefs[i];
				CaseIgnoreStringKey attrKey = new CaseIgnoreStringKey( attrDef.getName() );
	
				AttrEntry attrEntry = new AttrEntry();
				attrEntry.attrDef = attrDef;

				attrMap.put( attrKey, attrEntry );
			}
	
			//------------------------------------------
			// Classes
			//------------------------------------------

			JCClassDef[] classDefs = JClient.readClassDef( dcl, 2L, null );
			// Must run after the attribute loop, because addClassAttributesToSet looks up each
			// attribute definition.
			for ( int i=0; i< classDefs.length; i++ )
			{
				JCClassDef classDef = classDefs[i];
				CaseIgnoreStringKey classKey = new CaseIgnoreStringKey( classDef.getName() );
	
				ClassEntry classEntry = new ClassEntry();
				classEntry.classDef = classDef;
				classEntry.attrs = new HashSet();
				addClassAttributesToSet( classEntry.attrs, classDef );

				classMap.put( classKey, classEntry );

				// If this class is an auxiliary class
				// map each of its attributes to a list of corresponding auxiliary classes
				if ( (classDef.getCharacteristics() & NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0 )
				{
					// The auxClasses set is created lazily, so null means no auxiliary class lists
					// the attribute.
					Iterator iter = classEntry.attrs.iterator();
					while( iter.hasNext() )
					{
						// the class attrs is a set of CaseIgnoreStringKey
						Object attrKey = iter.next();
						AttrEntry attrEntry = (AttrEntry) attrMap.get(attrKey);
						if ( attrEntry != null )
						{
							if ( attrEntry.auxClasses == null )
							{
								attrEntry.auxClasses = new HashSet();
							}
							attrEntry.auxClasses.add(classKey);
						}
					}
				}
			}
		}
		catch( JCException e )
		{
			// Only JCException is wrapped; other exceptions pass through unchanged.
			throw new VRDException( e );
		}
		finally
		{
			if ( openedDcl != null )
			{
				openedDcl.free();
			}
		}
	}

	//==========================================================
	// Class Definitions
	//------------------------------------------------------

	private static class ClassEntry
	{
		JCClassDef classDef;
		HashSet attrs;
	}

	private static class AttrEntry
	{
		JCAttributeDef attrDef;
		HashSet auxClasses;
	}

	//==========================================================
}
