/*
 * String constants naming the elements, attributes and fixed values of the XML documents the
 * engine reads and writes, shared so every class matches the same spelling.
 */
package com.novell.nds.dirxml.engine;

public class XdsTags {

	// Misc tag names

	public static final String TAG_NDS = "nds";

	/**
	 * The placement processor reads only the first add element of a query document.
	 */
	public static final String TAG_ADD = "add";

	public static final String TAG_ASSOCIATION = "association";

	public static final String TAG_INPUT = "input";

	public static final String TAG_OUTPUT = "output";

	public static final String TAG_QUERY = "query";

	public static final String TAG_READ_ATTR = "read-attr";

	public static final String TAG_SEARCH_CLASS = "search-class";

	public static final String TAG_SEARCH_ATTR = "search-attr";

	/**
	 * For copy-attr, the add-attr is found by its attr-name, ignoring case.
	 */
	public static final String TAG_ADD_ATTR = "add-attr";

	public static final String TAG_VALUE = "value";

	public static final String TAG_INSTANCE = "instance";

	public static final String TAG_COMPONENT = "component";

	public static final String TAG_PASSWORD = "password";

	// Standard attribute names

	public static final String ATTR_SRC_DN = "src-dn";

	/**
	 * Written onto the add element when a placement rule produces a DN.
	 */
	public static final String ATTR_DEST_DN = "dest-dn";

	public static final String ATTR_CLASS_NAME = "class-name";

	public static final String ATTR_ATTR_NAME = "attr-name";

	public static final String ATTR_NDS_VERSION = "ndsversion";

	public static final String ATTR_DTD_VERSION = "dtdversion";

	public static final String VALUE_NDS_VERSION = "8.5";

	public static final String VALUE_DTD_VERSION = "1.0";

	// Values associated with DN formats

	public static final String VALUE_SLASH = "slash";

	public static final String VALUE_DOT = "dot";

	public static final String VALUE_LDAP = "ldap";

	/**
	 * Qualified-slash, qualified-dot and ldap map to delimiter sets starting with '1'. On the
	 * destination side, for events from NDS, that makes the placement processor resolve src-dn
	 * through a directory context.
	 */
	public static final String VALUE_QSLASH = "qualified-slash";

	public static final String VALUE_QDOT = "qualified-dot";

	// Matching rules tags

	public static final String TAG_MATCHING_RULES = "matching-rules";

	public static final String TAG_MATCHING_RULE = "matching-rule";

	// Placement rules tags

	public static final String TAG_PLACEMENT_RULES = "placement-rules";

	/**
	 * Placement rules are read as direct children of the rule document's root and tried in
	 * document order.
	 */
	public static final String TAG_PLACEMENT_RULE = "placement-rule";

	/**
	 * The three match tags are the conditions a placement rule tests; any other child element is
	 * ignored by the matcher.
	 */
	public static final String TAG_MATCH_CLASS = "match-class";

	public static final String TAG_MATCH_ATTR = "match-attr";

	public static final String TAG_MATCH_PATH = "match-path";

	/**
	 * The four copy tags are the element children allowed inside placement; any other element
	 * child makes the rule invalid.
	 */
	public static final String TAG_COPY_NAME = "copy-name";

	public static final String TAG_COPY_PATH = "copy-path";

	public static final String TAG_COPY_PATH_SUFFIX = "copy-path-suffix";

	public static final String TAG_COPY_ATTR = "copy-attr";

	public static final String TAG_PLACEMENT = "placement";

	// Placement rules attribute names

	public static final String ATTR_PREFIX = "prefix";

	public static final String ATTR_SRC_DN_FORMAT = "src-dn-format";

	public static final String ATTR_DEST_DN_FORMAT = "dest-dn-format";

	/**
	 * The delims attributes are read only when the matching format attribute is empty.
	 */
	public static final String ATTR_SRC_DN_DELIMS = "src-dn-delims";

	public static final String ATTR_DEST_DN_DELIMS = "dest-dn-delims";

	// Class definition tags

	public static final String TAG_ATTR_NAME_MAP = "attr-name-map";

	public static final String TAG_CLASS_NAME = "class-name";

	public static final String TAG_ATTR_NAME = "attr-name";

	public static final String TAG_NDS_NAME = "nds-name";

	public static final String TAG_APP_NAME = "app-name";

	// Create rules tags

	public static final String TAG_CREATE_RULES = "create-rules";

	public static final String TAG_CREATE_RULE = "create-rule";

	// Required matching attributes tags

	public static final String TAG_REQUIRED_ATTR = "required-attr";

	public static final String ATTR_WRITE_BACK = "write-back";

	public static final String TAG_TEMPLATE = "template";

	public static final String ATTR_TEMPLATE_DN = "template-dn";

	// Driver config tags

	public static final String TAG_DRIVER_CONFIG = "driver-config";

	public static final String TAG_DRIVER_OPTIONS = "driver-options";

	public static final String TAG_SUBSCRIBER_OPTIONS = "subscriber-options";

	public static final String TAG_PUBLISHER_OPTIONS = "publisher-options";

	public static final String TAG_DRIVER_STATE = "driver-state";

	public static final String TAG_SUBSCRIBER_STATE = "subscriber-state";

	public static final String TAG_PUBLISHER_STATE = "publisher-state";

	public static final String TAG_CONFIG_OBJECT = "config-object";

}
