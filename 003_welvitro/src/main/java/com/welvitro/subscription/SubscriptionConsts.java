/*
 * Collects fixed texts, form tokens and two numeric limits for subscriptions based on review
 * author, file pattern or review template; the class has no methods. Shared messages and input
 * titles come first. Then come result texts for single users and for groups, the group quantity
 * limits, and the role and quantity inputs, followed by one block per group tab. Each tab block
 * has the same nine constants: tab token, title and tooltip, the token and tooltip of its main
 * input, role, quantity and delete-button tokens, and a tutorial array of paragraphs.
 */
package com.welvitro.subscription;

public class SubscriptionConsts {
	/**
	 * Error text for an unknown user name; its group counterpart,
	 * SUBSCRIPTION_UNKNOWN_GROUP_MESSAGE, follows the result messages.
	 */
	public final static String SUBSCRIPTION_UNKNOWN_USER_MESSAGE            = "Unknown Collaborator username was specified.";
	
	/**
	 * Two separate notices: one says subscriptions have no effect, the other that they cannot be
	 * edited.
	 */
	public final static String SUBSCRIPTIONS_ARE_DISABLED                 = "Subscriptions are currently disabled and won't take effect";
	public final static String SUBSCRIPTIONS_ARE_READONLY                 = "Subscriptions are currently read-only and cannot be edited";
	
        /**
         * Captions for the create, update and delete buttons; each group tab also declares its own
         * delete-button token.
         */
        public final static String SUBSCRIPTION_BUTTON_CREATE_TITLE           = "Create New";
	public final static String SUBSCRIPTION_BUTTON_UPDATE_TITLE           = "Update";
        public final static String SUBSCRIPTION_BUTTON_DELETE_TITLE           = "Delete";
        
        /**
         * Validation texts for a file pattern that is not a valid Ant-style expression and for an
         * unknown template.
         */
        public final static String SUBSCRIPTION_INVALID_PATTERN_MESSAGE           = "You must specify a valid Ant-style expression as files pattern.";
        public final static String SUBSCRIPTION_UNKNOWN_TEMPLATE_MESSAGE          = "Unknown template was specified.";
        
	/**
	 * Titles for the author, file-pattern and template inputs; the tooltips for those inputs sit
	 * in the tab blocks further down.
	 */
	public final static String REVIEW_SUBSCRIPTION_INPUT_AUTHOR_TITLE     = "Review Author";
	public final static String FILE_SUBSCRIPTION_INPUT_FILE_TITLE         = "File Pattern";
	public final static String TEMPLATE_SUBSCRIPTION_INPUT_TEMPLATE_TITLE = "Review Template";
        
	/**
	 * One error for each pairing of author or added-files subscriptions with a single user or a
	 * review pool.
	 */
	public final static String CANNOT_RETRIEVE_USER_AUTHOR_SUBSCRIPTION_FROM_CLIENT = "Cannot retrieve author subscriptions from a client";
	public final static String CANNOT_RETRIEVE_GROUP_AUTHOR_SUBSCRIPTION_FROM_CLIENT = "Cannot retrieve review pool author subscriptions from a client";
	public final static String CANNOT_RETRIEVE_USER_FILE_SUBSCRIPTION_FROM_CLIENT = "Cannot retrieve added files subscriptions from a client";
	public final static String CANNOT_RETRIEVE_GROUP_FILE_SUBSCRIPTION_FROM_CLIENT = "Cannot retrieve review pool added files subscriptions from a client";

	/**
	 * Failure texts carry no user or group wording and are shared, while success texts come in a
	 * user form here and a group form below.
	 */
	public final static String SUBSCRIPTION_CREATED_FAIL = "Subscription was not created.";
	public final static String SUBSCRIPTION_EDITED_FAIL = "Subscription was not updated.";
	public final static String SUBSCRIPTION_DELETED_FAIL = "Subscription was not deleted.";
	public final static String USER_SUBSCRIPTION_CREATED_MESSAGE = "Your subscription was created.";
	public final static String USER_SUBSCRIPTION_UPDATED_MESSAGE = "Your subscription was updated.";
	public final static String USER_SUBSCRIPTION_DELETED_MESSAGE = "Your subscription was deleted.";
        public final static String SUBSCRIPTION_UNKNOWN_GROUP_MESSAGE = "Unknown group was specified.";
        
        /**
         * Lower and upper limits for a group subscription's quantity, which the quantity tooltip
         * describes as the number of participants with the chosen role.
         */
        public final static int GROUP_SUBSCRIPTION_MIN_QUANTITY = 1;
        public final static int GROUP_SUBSCRIPTION_MAX_QUANTITY = 999;         
	public final static String GROUP_SUBSCRIPTION_CREATED_MESSAGE = "Group subscription was created.";
        public final static String GROUP_SUBSCRIPTION_UPDATED_MESSAGE = "Group subscription was updated.";
        public final static String GROUP_SUBSCRIPTION_DELETED_MESSAGE = "Group subscription was deleted.";
        public final static String GROUP_SUBSCRIPTION_MULTIPLE_MESSAGE = "This group already has a subscription.";        
        /**
         * No tab block declares its own role or quantity title or tooltip; these are the only
         * ones.
         */
        public final static String GROUP_SUBSCRIPTION_INPUT_ROLE_TITLE = "Group Role";
        public final static String GROUP_SUBSCRIPTION_INPUT_ROLE_TOOLTIP = "Select the role to be added as when the review is created";
        public final static String GROUP_SUBSCRIPTION_INPUT_QUANTITY_TITLE = "Number of assignments";
        public final static String GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOOLTIP = "Specify how many participants with this role to add.";
        
	/**
	 * Author-based tab. Every token constant's value repeats its own name, so tokens are unique
	 * and never equal to any display text.
	 */
	public final static String REVIEW_GROUP_SUBSCRIPTION_TAB_TOKEN                   = "REVIEW_GROUP_SUBSCRIPTION_TAB_TOKEN";
	public final static String REVIEW_GROUP_SUBSCRIPTION_TAB_TITLE                   = "Review Subscriptions";
	public final static String REVIEW_GROUP_SUBSCRIPTION_TAB_TOOLTIP                 = "Allows to subscribe groups to the reviews of particular authors.";
	public final static String REVIEW_GROUP_SUBSCRIPTION_INPUT_AUTHOR_TOKEN          = "REVIEW_GROUP_SUBSCRIPTION_INPUT_AUTHOR_TOKEN";
	public final static String REVIEW_GROUP_SUBSCRIPTION_INPUT_AUTHOR_TOOLTIP        = "Enter the login name of the user to whose reviews you want to subscribe";
	public final static String REVIEW_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN             = "REVIEW_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN";	
	public final static String REVIEW_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN        = "REVIEW_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN";
	public final static String REVIEW_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN         = "REVIEW_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN";	
	/**
	 * Four paragraphs; the last says that a review without authors falls back to the name of its
	 * creator.
	 */
	public final static String [] REVIEW_GROUP_SUBSCRIPTION_TUTORIAL   = new String [] {
		"Author-based review pool subscriptions allow group to be automatically included in reviews where a given user is an author.",
		"Select the login name of the user to whose reviews group would be subscribed.",
		"Select the role type to be added as when the review is created and specify how many participants with this role type to add. Keep in mind that actual role names may vary depending on role configuration.",
		"If no authors are selected for a given review, the subscription will use the name of the review creator instead."
	};
	
	/**
	 * File-based tab, built like the author tab, with the file-pattern input in place of the
	 * author input.
	 */
	public final static String FILE_GROUP_SUBSCRIPTION_TAB_TOKEN                   = "FILE_GROUP_SUBSCRIPTION_TAB_TOKEN";
	public final static String FILE_GROUP_SUBSCRIPTION_TAB_TITLE                   = "File Subscriptions";
	public final static String FILE_GROUP_SUBSCRIPTION_TAB_TOOLTIP                 = "Allows to subscribe groups to the reviews where particular files are under review.";
	public final static String FILE_GROUP_SUBSCRIPTION_INPUT_FILE_TOKEN          = "FILE_GROUP_SUBSCRIPTION_INPUT_FILE_TOKEN";
	public final static String FILE_GROUP_SUBSCRIPTION_INPUT_FILE_TOOLTIP        = "Enter a pattern to match the file(s) of interest within the review.";
	public final static String FILE_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN             = "FILE_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN";	
        public final static String FILE_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN        = "FILE_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN";
	public final static String FILE_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN         = "FILE_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN";	
	/**
	 * The second paragraph embeds an HTML anchor element, so this array holds markup and not only
	 * plain text; the third warns that leading wildcards slow matching.
	 */
	public final static String [] FILE_GROUP_SUBSCRIPTION_TUTORIAL   = new String [] {
		"File-based review pool subscriptions allow group to be automatically included in reviews where particular files are under review.",
		"Select an <a href='http://ant.apache.org/manual/dirtasks.html#patterns'>Ant-style expression</a> as the pattern to match the file(s) of interest. Ant-style expressions can include \"*\" to match any substring within a given directory, or \"**\" to match any substring of any length, ignoring directory separators.",
		"If possible, avoid beginning the pattern with wildcard characters as it can significantly decrease the performance of subscription processing.",
		"Select the role type to be added as when the review is created and specify how many participants with this role type to add. Keep in mind that actual role names may vary depending on role configuration."
	};
        
	/**
	 * Template-based tab, the third block in the same layout, with the template input as its main
	 * input.
	 */
	public final static String TEMPLATE_GROUP_SUBSCRIPTION_TAB_TOKEN                   = "TEMPLATE_GROUP_SUBSCRIPTION_TAB_TOKEN";
	public final static String TEMPLATE_GROUP_SUBSCRIPTION_TAB_TITLE                   = "Template Subscriptions";
	public final static String TEMPLATE_GROUP_SUBSCRIPTION_TAB_TOOLTIP                 = "Allows to subscribe groups to the reviews having a particular template.";
	public final static String TEMPLATE_GROUP_SUBSCRIPTION_INPUT_TEMPLATE_TOKEN          = "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_TEMPLATE_TOKEN";
	public final static String TEMPLATE_GROUP_SUBSCRIPTION_INPUT_TEMPLATE_TOOLTIP        = "Select the name of review template to which a group will be subscribed.";
	public final static String TEMPLATE_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN         = "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_ROLE_TOKEN";        
	public final static String TEMPLATE_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN     = "TEMPLATE_GROUP_SUBSCRIPTION_INPUT_QUANTITY_TOKEN";
	public final static String TEMPLATE_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN     = "TEMPLATE_GROUP_SUBSCRIPTION_BUTTON_DELETE_TOKEN";	
	/**
	 * Its third paragraph is the same string as the last file paragraph and the third author
	 * paragraph.
	 */
	public final static String [] TEMPLATE_GROUP_SUBSCRIPTION_TUTORIAL   = new String [] {
		"Template-based review pool subscriptions allow group to be automatically included in reviews having a particular template.",
		"Select the name of review template to which a group will be subscribed.",
		"Select the role type to be added as when the review is created and specify how many participants with this role type to add. Keep in mind that actual role names may vary depending on role configuration."
	};        
}
