/*
 * Holds the names of directory schema attributes and classes as string constants, so code can
 * refer to them without spelling out the literals. It also holds a table that pairs each
 * cross-reference attribute with its counterpart. The class has no methods and no instance state.
 */
package com.novell.nds.dirxml.engine;

public final class VRSchema {

    /**
     * Each name keeps its exact spelling, including the "DirXML-" prefix where present, because
     * the value is compared as a string.
     */
    public static final String ASSOCIATIONS = "DirXML-Associations";


    /**
     * These attributes hold driver authentication, configuration and module settings.
     */
    public static final String SHIM_AUTH_ID = "DirXML-ShimAuthID";
    public static final String SHIM_AUTH_PASSWORD = "DirXML-ShimAuthPassword";
    public static final String SHIM_AUTH_SERVER = "DirXML-ShimAuthServer";
    public static final String SHIM_CONFIG_INFO = "DirXML-ShimConfigInfo";
    public static final String NATIVE_MODULE = "DirXML-NativeModule";
    public static final String JAVA_MODULE = "DirXML-JavaModule";
    public static final String DRIVER_CACHE = "DirXML-DriverCache";
    public static final String DRIVER_FILTER = "DirXML-DriverFilter";
    public static final String DRIVER_SET_DN = "DirXML-DriverSetDN";
    public static final String DRIVER_START_OPTION = "DirXML-DriverStartOption";
    public static final String STATE = "DirXML-State";
    public static final String SERVER_LIST = "DirXML-ServerList";
    public static final String TIMESTAMP = "DirXML-Timestamp";

    /**
     * These name the input and output transform attributes.
     */
    public static final String INPUT_TRANSFORM = "DirXML-InputTransform";
    public static final String OUTPUT_TRANSFORM = "DirXML-OutputTransform";

    /**
     * This one has no "DirXML-" prefix, unlike most names here.
     */
    public static final String XML_DATA = "XmlData";

    /**
     * These name the rule attributes.
     */
    public static final String MAPPING_RULE = "DirXML-MappingRule";
    public static final String PLACEMENT_RULE = "DirXML-PlacementRule";
    public static final String MATCHING_RULE = "DirXML-MatchingRule";
    public static final String CREATE_RULE = "DirXML-CreateRule";
    public static final String EVENT_TRANSFORMATION_RULE = "DirXML-EventTransformationRule";
    public static final String COMMAND_TRANSFORMATION_RULE = "DirXML-CommandTransformationRule";

    /**
     * Trace-level and trace-file setting names; Trace itself only holds the values once they are
     * set.
     */
    public static final String DRIVER_TRACE_LEVEL = "DirXML-DriverTraceLevel";
    public static final String XSL_TRACE_LEVEL = "DirXML-XSLTraceLevel";
    public static final String JAVA_TRACE_FILE = "DirXML-JavaTraceFile";

    public static final String APPLICATION_SCHEMA = "DirXML-ApplicationSchema";
    public static final String DRIVER_STORAGE = "DirXML-DriverStorage";

    public static final String NEXT_TRANSFORMATION = "DirXML-NextTransformation";

    /**
     * Note that the constant names add "DRIVER_" while the values do not.
     */
    public static final String DRIVER_LOG_LIMIT =  "DirXML-LogLimit";
    public static final String DRIVER_STATUS_LOG =  "DirXML-StatusLog";
    public static final String DRIVER_LAST_LOG_TIME =  "DirXML-LastLogTime";

    /**
     * These name the driver id and version attributes.
     */
    public static final String DRIVER_ID = "DirXML-DriverId";
    public static final String DRIVER_VERSION = "DirXML-DriverVersion";

    /**
     * The class names of the driver set and the driver.
     */
    public static final String DRIVER_SET = "DirXML-DriverSet";
    public static final String DRIVER = "DirXML-Driver";

    /**
     * The channel class names, alongside the style sheet names.
     */
    public static final String PUBLISHER = "DirXML-Publisher";
    public static final String SUBSCRIBER = "DirXML-Subscriber";
    /**
     * There are two spellings: VR_STYLE_SHEET carries the prefix and STYLE_SHEET does not.
     */
    public static final String VR_STYLE_SHEET = "DirXML-StyleSheet";
    public static final String STYLE_SHEET = "StyleSheet";

    public static final String RULE = "DirXML-Rule";

    /**
     * These private names are not used by the table that follows, which spells the same strings
     * literally, so editing them leaves the table unchanged. Each table row is a {from, to} pair,
     * and each pair also appears reversed: "Member" maps to "Group Membership" and "Group
     * Membership" maps back to "Member".
     */
    private static final String SECURITY_EQUALS = "Security Equals";
    private static final String EQUIVALENT_TO_ME = "Equivalent To Me";
    private static final String GROUP_MEMBERSHIP = "Group Membership";
    private static final String MEMBER = "Member";

    /** Cross reference attributes...fixup from/to */
    public static final String[][] CROSS_REFERENCE_ATTRIBUTES = { 
         { "Security Equals",      "Equivalent To Me" },
         { "Equivalent To Me",     "Security Equals"  },
         { "Member",               "Group Membership" },
         { "Group Membership",     "Member"           } 
    };
}
