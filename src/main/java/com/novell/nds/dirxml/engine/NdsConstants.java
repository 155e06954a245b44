/*
 * Shared integer and string constants for the engine: request codes, value-modification codes,
 * negative internal operation codes, attribute names, delimiter specifications, console color
 * markers, association states, replica types and a class characteristic flag. `StatusLog`,
 * `SchemaCache` and `Submitter` read several of them.
 */
package com.novell.nds.dirxml.engine;

/**
	@exclude
 */
public final class NdsConstants
{
    /**
     * Request codes; the modification codes below reuse 0 to 7, so a number's meaning depends on
     * which group the caller uses.
     */
    public static final int DSV_READ_ENTRY_INFO =2;
    public static final int DSV_READ =3;
    public static final int DSV_LIST =5;
    public static final int DSV_SEARCH =6;
    public static final int DSV_ADD_ENTRY =7;
    public static final int DSV_REMOVE_ENTRY =8;
    public static final int DSV_MODIFY_ENTRY =9;
    public static final int DSV_MODIFY_RDN =10;

    public static final int DSV_CHANGE_PASSWORD =55;

    public static final int DSV_ADD_ATTRIBUTE =0;
    public static final int DSV_REMOVE_ATTRIBUTE =1;
    public static final int DSV_ADD_VALUE =2;
    public static final int DSV_REMOVE_VALUE =3;
    public static final int DSV_ADDITIONAL_VALUE =4;
    public static final int DSV_OVERWRITE_VALUE =5;
    public static final int DSV_CLEAR_ATTRIBUTE =6;
    public static final int DSV_CLEAR_VALUE =7;


    /**
     * These codes are negative, so they never collide with the positive request or modification
     * codes.
     */
    public static final int DSV_ADD_ASSOCIATION =-1;
    public static final int DSV_REMOVE_ASSOCIATION =-2;
    public static final int DSV_MODIFY_ASSOCIATION =-3;
    public static final int DSV_STATUS =-4;
    public static final int DSV_MOVE =-5;
    public static final int DSV_RENAME =-6;
    public static final int DSV_QUERY_SCHEMA =-7;
    public static final int DSV_CHECK_PASSWORD =-8;
    public static final int DSV_CHECK_OBJECT_PASSWORD =-9;

    /**
     * -100 lies outside every other code range here.
     */
    public static final int IGNORE_ELEMENT =-100;
    

    /**
     * Attribute names, kept as the literal strings the directory uses.
     */
    public static final String OBJECT_CLASS = "Object Class";
    public static final String ENTRY_RIGHTS = "[Entry Rights]";

    /**
     * Delimiter specification strings passed to `JCContext` and `setBaseDN`; each has a matching
     * separator character.
     */
    public static final String DCLIENT_FSLASH_DELIM = "00./+=*\\";
    public static final char FSLASH_DELIM_CHAR = '/';
    public static final String DCLIENT_SLASH_DELIM = "00.\\+=*'";
    public static final char SLASH_DELIM_CHAR = '\\';
    public static final String DCLIENT_QSLASH_DELIM = "10.\\+=*'";
    public static final String DCLIENT_DOT_DELIM = "00..+=*\\";
    public static final String DCLIENT_QDOT_DELIM = "10..+=*\\";
    public static final String DCLIENT_LDAP_DELIM = "10,,+=*\\\r<>#;\"";

    public static final String ALIAS = "Alias";

    /**
     * The default is the slash form, and `Submitter` splits the user name at a backslash, so
     * changing this default also requires changing that split.
     */
    public static final String DCLIENT_DEFAULT_DELIM = DCLIENT_SLASH_DELIM;
    public static final char DEFAULT_DELIM_CHAR = SLASH_DELIM_CHAR;

    /**
     * States 0 to 4; the mask 7 (binary 111) spans the low three bits, which can hold each of
     * these states.
     */
    public static final int ASSOCIATION_DISABLED = 0;
    public static final int ASSOCIATION_PROCESSED = 1;
    public static final int ASSOCIATION_PENDING = 2;
    public static final int ASSOCIATION_MANUAL = 3;
    public static final int ASSOCIATION_MIGRATE = 4;
    public static final int ASSOCIATION_MASK = 7;
    public static final int ASSOCIATION_ANY = 0xFF000006;

    /**
     * Markers that `StatusLog` prepends to console messages: `BRRED` for error or fatal, `YELLOW`
     * for retry or warning, and `BRGREEN` for any other non-null level.
     */
    public static final String BLACK = "%0C";
    public static final String BLUE = "%1C";
    public static final String GREEN = "%2C";
    public static final String CYAN = "%3C";
    public static final String RED = "%4C";
    public static final String PURPLE = "%5C";
    public static final String BROWN = "%6C";
    public static final String GREY = "%7C";
    public static final String DRGREY = "%8C";
    public static final String BRBLUE = "%9C";
    public static final String BRGREEN = "%10C";
    public static final String BRCYAN = "%11C";
    public static final String BRRED = "%12C";
    public static final String BRPURPLE = "%13C";
    public static final String YELLOW = "%14C";
    public static final String WHITE = "%15C";
    public static final String PUSHCOLOR = "%+C";
    public static final String POPCOLOR = "%-C";

    public static final int REPLICA_TYPE_SPARSE_WRITE = 4;
    public static final int REPLICA_TYPE_SPARSE_READ = 5;

    /**
     * A bit flag; `SchemaCache` ANDs it with a class's characteristics and treats any nonzero
     * result as auxiliary.
     */
    public static final int CLASS_CHARACTERISTICS_AUXILIARY = 0x20;

}
