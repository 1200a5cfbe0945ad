/*
 * Groups user-interface text as constants on an interface, so each field is implicitly public
 * static final and can be used unqualified in any class that implements the interface. Some values
 * are plain text, some carry HTML fragments meant for widgets that render markup, and one is built
 * from another constant.
 */
package com.welvitro.ccollab.datamodel.client;

/**
 * Text constants used by the user interface.
 */
public interface UiConstants
{
	//***** Other Strings **********/
	public static final String HTML_TEXT_NEW_LINE = "<br>";
	/**
	 * The open and close tags are kept as a pair, and text placed between them is shown with
	 * strong emphasis.
	 */
	public static final String HTML_STRONG_TAG_OPEN = "<strong>";
	public static final String HTML_STRONG_TAG_CLOSED = "</strong>";
	/**
	 * Literal markup for a table cell with no content.
	 */
	public static final String HTML_EMPTY_TABLE_CELL = "<td></td>";
	/**
	 * Despite the ERROR prefix, the value is simply the digit zero as text.
	 */
	public static final String ERROR_ZERO_VALUE = "0";
	public static final String HASH = "#";
	public static final String EMPTY_STRING = "";	
	public static final String SINGLE_SPACE = " ";
	public static final String ID = "ID";
	//for the product initialization wizard.
	public static final String ERROR_COLLAB_PRODUCT_ALREADY_INITIALIZED = "Collaborator has already been initialized";
	/**
	 * The wording asks the user to select a command link, so it belongs on a clickable element
	 * rather than on a plain label.
	 */
	public static final String MESSAGE_COLLAB_COMANDLINK_INITIALISED_ALREADY = "Collaborator has already been initialized. Please select this command link to proceed to the main screen";
	public static final String ERROR_COLLAB_INIT_NO_PRODUCT_SELECTED = "You must select which product you intend to use in order to complete initialization.";
	public static final String ERROR_COLLAB_INVALID_LICENSE_CODE = "Unfortunately, that does not appear to be a valid license code.";
	public static final String ERROR_COLLAB_SET_TRIAL_LICENSE_AUTO = "Unfortunately, we were unable to automatically acquire a trial license."; 
	public static final String MESSAGE_COLLAB_SET_TRIAL_LICENSE_AUTO_DIALOG_TITLE = "Trial License Code (manual entry)";
	public static final String ERROR_COLLAB_GET_PRODUCT_LIST = "Unable to retrieve product type information from the server. Please try again later or contact support";
	public static final String ERROR_COLLAB_ACTIVATE_PRODUCT = "Unable to activate product. Server is unavailable. Please try again later or contact support";
	public static final String ERROR_COLLAB_TRIAL_LICENSE_CONTACT_SUPPORT = "Please contact sales support for a trial license code at";
	public static final String ERROR_COLLAB_TRIAL_LICENSE_CONTACT_SUPPORT_NODE_ID = "They will need your Node ID: ";
	public static final String ERROR_CALC_PRODUCT_LICENCE = "Incorrect product token";
	public static final String ERROR_DIALOG_TITLE  = "Product Initialization Error";
	public static final String MESSAGE_INPUT_LICENSE_CODE_CAPTION = "Trial License Code: ";
	public static final String MESSAGE_STARTER_PAGE_TEXT  = "Product Initialization";
	public static final String MESSAGE_STARTER_PAGE_TITLE = "First-Run Initialization";
	public static final String MESSAGE_INIT_SERVER_VISIT_INITIALIZE_PAGE_TITLE = "Database Initialization Required";
	public static final String MESSAGE_INIT_SERVER_VISIT_UPGRADE_PAGE_TITLE = "Database Upgrade Required";
	public static final String MESSAGE_INIT_SERVER_NEED_UPGRADE_NOT_LICENSED_PAGE_TITLE = "Your license does not work with this version of the product";
	public static final String MESSAGE_INIT_SERVER_OTHER_PAGE_TITLE = "Server Not Initialized";
	public static final String MESSAGE_INIT_USER_OTHER_PAGE_TITLE = "User Not Initialized";
	public static final String MESSAGE_INIT_SERVER_VISIT_INITIALIZE_HEADER = "Thanks for installing Collaborator";
	public static final String MESSAGE_INIT_SERVER_VISIT_INITIALIZE_NOTES = "You are now ready to start using the best team code review tool on the planet!";
	public static final String MESSAGE_INIT_SERVER_VISIT_UPGRADE_HEADER = "You must upgrade your database to continue.";
	/**
	 * Contains a literal break tag, so it only reads correctly in a component that renders HTML.
	 * Shown as plain text, the tag would appear verbatim.
	 */
	public static final String MESSAGE_INIT_SERVER_VISIT_UPGRADE_NOTES = "Before proceeding you should backup your current database. If you are an administrator and are ready to proceed, click this button to set up the database.<br>This process may take some time; please be patient.";
	public static final String MESSAGE_INIT_SERVER_UPGRADE_NOT_LICENSE_HEADER = "Your license does not work with this version of the server.";
	/**
	 * Also embeds HTML tags, including bold markup, so it needs an HTML-rendering component.
	 */
	public static final String MESSAGE_INIT_SERVER_UPGRADE_NOT_LICENSE_NOTES = "Please contact <b>sales@vendor.example</b> with your NodeID for a current license and enter it below.</p>";
	/**
	 * Wraps its text in paragraph tags and, like the notes above, is meant for HTML rendering.
	 */
	public static final String MESSAGE_INIT_SERVER_VISIT_OTHER_HEADER = "<p>This server is not available.</p><p>Please contact your administrator for assistance. (Check the server logs.)";
	public static final String MESSAGE_INIT_SERVER_VISIT_INITIALIZE_BUTTON_TEXT = "Get Started!";
	public static final String MESSAGE_INIT_SERVER_UPGRADE_DATABASE_BUTTON_TEXT = "Upgrade Database";
	public static final String MESSAGE_INIT_SERVER_VISIT_INITIALIZE_PROGRESS_TEXT = "Upgrade Database";
	/**
	 * Ends with an ellipsis to mark an operation that is still running.
	 */
	public static final String MESSAGE_INIT_SERVER_UPGRADE_DATABASE_PROGRESS_TEXT = "Upgrading...";
	public static final String MESSAGE_INIT_USER_CROWD_GROUP = "Please wait while Collaborator syncs group memberships and review access";
	/**
	 * Display value for the command link once a product is active.
	 */
	public static final String PRODUCT_ACTIVATED_CMDLINK_VALUE = "Activated";
	public static final String PRODUCT_ENTERPRISE = "Enterprise";
	/**
	 * Each of the three product descriptions lists its features separated by semicolons, so
	 * splitting on ';' gives one feature per item.
	 */
	public static final String PRODUCT_ENTERPRISE_DESCRIPTION = "All supported authentication and databases; Supports teams throughout the enterprise; Full support. Trial license";
	public static final String PRODUCT_TEAM = "Team";
	public static final String PRODUCT_PRODUCT_TEAM_DESCRIPTION = "Integrated or LDAP/AD authentication with integrated database or MySQL; Supports teams of 25 or fewer; Full support. Trial license";
	public static final String PRODUCT_COMMUNITY = "Community";
	public static final String PRODUCT_COMMUNITY_DESCRIPTION = "Integrated authentication and database; Supports teams of 10 or fewer; Community support; Free license";
	
	//Link to text used for Regex and search in page
	public static final String JAVA_API_PATTERN_URL = "https://docs.oracle.com/javase/8/docs/api/java/util/regex/Pattern.html#sum";
	/**
	 * Concatenates JAVA_API_PATTERN_URL into an anchor tag. Both operands are constants, so the
	 * result is itself a compile-time constant and is inlined into the classes that use it; a
	 * change here means recompiling those classes. target=_blank asks the browser to open the page
	 * in a new window or tab.
	 */
	public static final String JAVA_API_PATTERN_CLASS_HTML_A_TAG = "<a href=\""+JAVA_API_PATTERN_URL+"\" target=_blank>Java-style</a>";
	
	//Terms of use and privacy policy texts and links
	public  static final String TERMS_OF_USE_SIGNING = "By signing in, you are agreeing to the ExampleCorp Terms of Use and Privacy Policy";
	/**
	 * Both agreement sentences contain the TEXT_TO_LINK phrases below word for word. Rewording a
	 * phrase in one place means changing it in the other too, or the phrase will no longer be
	 * found.
	 */
	public  static final String TERMS_OF_USE_CREATING_ACCOUNT = "By creating an account, you are agreeing to the ExampleCorp Terms of Use and Privacy Policy";
	/**
	 * Phrases to locate inside the agreement sentences. Each one pairs with the URL constant for
	 * the same topic further down.
	 */
	public  static final String PRIVACY_POLICY_TEXT_TO_LINK = "Privacy Policy";
	public  static final String TERMS_OF_USE_TEXT_TO_LINK = "Terms of Use";
	public  static final String TERMS_OF_USE_URL = "https://vendor.example/terms-of-use/";
	public  static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy/";
	
	/**
	 * Each of these three keys holds its own constant name as its value, so comparing by value or
	 * by name gives the same result.
	 */
	public  static final String LOGIN_LOGO = "LOGIN_LOGO";
	public  static final String CUSTOM_LOGO = "CUSTOM_LOGO";
	public  static final String NO_LOGO = "NO_LOGO";
	
	/**
	 * Label for the support link whose URL follows.
	 */
	public  static final String CUSTOMER_CARE = "Customer Care";
	public  static final String CUSTOMER_CARE_URL = "https://support.vendor.example/message/?prod=Collaborator";
	/**
	 * Ends with a space, so a label such as CUSTOMER_CARE can be appended directly.
	 */
	public  static final String CUSTOMER_CARE_MESSAGE_PREFIX = "For support, please create a case with ";
	
	
	//Error shown when a regular expression value was left empty
	public static final String REGEX_EMPTY_VALUE_ERROR = "Regular expression value cannot be empty"; 

}
