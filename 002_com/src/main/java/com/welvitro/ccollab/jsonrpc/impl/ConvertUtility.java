/*
 * Converts client data-model objects (the DM types and interfaces such as IGroup, ILocator and
 * IContributor) into JSON-RPC transfer objects. Each transfer object starts empty from
 * JsonRpcUtils.create and is then filled field by field through its setters. The public entry
 * points getReviewSummary, getReviewFile, getReviewTemplate, getClientScmMaterials and
 * getGroupDescriptionList call down through the private helpers, so one call builds a whole tree:
 * a review summary pulls in conversations, comments, defects, locators, participants and SCM
 * materials. Enums cross the boundary by constant name, either as plain strings or through valueOf
 * on a same-named constant. The class holds no state, and most single-object converters answer a
 * null input with an empty transfer object rather than null.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.IContributor;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.impl.DMAutomaticLink;
import com.welvitro.ccollab.datamodel.client.impl.DMClientAtomicChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMClientFile;
import com.welvitro.ccollab.datamodel.client.impl.DMClientFileDefect;
import com.welvitro.ccollab.datamodel.client.impl.DMClientScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMComment;
import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.impl.DMConversation;
import com.welvitro.ccollab.datamodel.client.impl.DMConversationSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomField;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldMultiSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldString;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldStringBig;
import com.welvitro.ccollab.datamodel.client.impl.DMCustomFieldTreeSelection;
import com.welvitro.ccollab.datamodel.client.impl.DMDefect;
import com.welvitro.ccollab.datamodel.client.impl.DMDefectLogEntry;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewGeneralInfo;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewMovingOn;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewParticipant;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummary;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryChangelist;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewSummaryFile;
import com.welvitro.ccollab.datamodel.client.impl.DMReviewTemplate;
import com.welvitro.ccollab.datamodel.client.impl.DMRole;
import com.welvitro.ccollab.datamodel.client.impl.DMScm;
import com.welvitro.ccollab.datamodel.client.impl.DMScmMaterials;
import com.welvitro.ccollab.datamodel.client.impl.DMVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.jsonrpc.group.GroupDescription;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.review.AutomaticLink;
import com.welvitro.jsonrpc.review.CommentSummary;
import com.welvitro.jsonrpc.review.Conversation;
import com.welvitro.jsonrpc.review.ConversationSummary;
import com.welvitro.jsonrpc.review.DefectLogEntry;
import com.welvitro.jsonrpc.review.DefectSummary;
import com.welvitro.jsonrpc.review.Locator;
import com.welvitro.jsonrpc.review.LocatorByVersion;
import com.welvitro.jsonrpc.review.ParticipantState;
import com.welvitro.jsonrpc.review.ReviewFile;
import com.welvitro.jsonrpc.review.ReviewGeneralInfo;
import com.welvitro.jsonrpc.review.ReviewMovingOn;
import com.welvitro.jsonrpc.review.ReviewParticipant;
import com.welvitro.jsonrpc.review.ReviewPhase;
import com.welvitro.jsonrpc.review.ReviewSummary;
import com.welvitro.jsonrpc.review.ReviewSummaryChangelist;
import com.welvitro.jsonrpc.review.ReviewSummaryFile;
import com.welvitro.jsonrpc.review.ReviewTemplate;
import com.welvitro.jsonrpc.review.ReviewVersion;
import com.welvitro.jsonrpc.review.Scm;
import com.welvitro.jsonrpc.review.ScmMaterials;
import com.welvitro.jsonrpc.review.Source;
import com.welvitro.jsonrpc.review.Version;
import com.welvitro.jsonrpc.systemadmin.CustomFieldSettings;
import com.welvitro.jsonrpc.systemadmin.CustomFieldSettingsTarget;
import com.welvitro.jsonrpc.systemadmin.CustomFieldType;
import com.welvitro.jsonrpc.systemadmin.RoleSettings;
import com.welvitro.jsonrpc.user.ClientAtomicChangelist;
import com.welvitro.jsonrpc.user.ClientFile;
import com.welvitro.jsonrpc.user.ClientFileDefect;
import com.welvitro.jsonrpc.user.ClientScmMaterials;
import com.welvitro.jsonrpc.user.Contributor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ConvertUtility {

	/**
	 * Formats a date with the shared JsonRpcUtils.DATE_FORMAT. A null date becomes the empty
	 * string rather than null, so every date field filled through this helper is non-null.
	 */
	private static String dateToString(Date date) {
		if (date == null)
			return "";
		
		return JsonRpcUtils.DATE_FORMAT.format(date);
	}

	/**
	 * Copies a group's flags, text and GUID into a GroupDescription. Unlike most converters here,
	 * it returns null for a null group, so getReviewGeneralInfo and getReviewParticipant end up
	 * with a null group field when there is no group. The level is not set here;
	 * getGroupDescriptionList adds it.
	 */
	private static GroupDescription getGroupDescription(IGroup group) {
		if (group == null) {
			return null;
		}

		GroupDescription gd = JsonRpcUtils.create(GroupDescription.class);
		gd.setAllowAssociateWithReviews(group.isAssociableWithReviews());
		gd.setDescription(group.getDescription());
		gd.setEnabled(group.isActive());
		gd.setTitle(group.getTitle());
		gd.setGuid(group.getGuid());
		gd.setReviewPool(group.isReviewPool());

		return gd;
	}

	/**
	 * Flattens a GroupsList into descriptions in the order getNodes yields them, tagging each with
	 * the level the list reports for that node. A null list gives an empty list, never null. For
	 * example, nodes A and B at levels 0 and 1 give two descriptions, the first with level 0 and
	 * the second with level 1.
	 */
	public static List<GroupDescription> getGroupDescriptionList(GroupsList groupsList) {
		ArrayList<GroupDescription> returnList = new ArrayList<GroupDescription>();

		if (groupsList != null) {
			for (IGroup node : groupsList.getNodes()) {
				GroupDescription gd = getGroupDescription(node);
				// The level comes from the containing list rather than from the group itself,
				// which is why it is set here after conversion.
				gd.setLevel(groupsList.getLevel(node));
				returnList.add(gd);
			}
		}

		return returnList;
	}

	/**
	 * Returns a lazy Guava view over the source list. Each element is converted only when read,
	 * and converted again on every read, so repeated access builds fresh ClientFileDefect objects,
	 * and later changes to the source list show through. A null list gives a new empty ArrayList,
	 * and a null element gives an empty ClientFileDefect.
	 */
	private static List<ClientFileDefect> getClientFileDefect(ArrayList<DMClientFileDefect> dmClientFileDefects, final ClientFile clientFile) {
		if (dmClientFileDefects == null) {
			return new ArrayList<ClientFileDefect>();
		}
		return Lists.transform(dmClientFileDefects, new Function<DMClientFileDefect, ClientFileDefect>() {
			public ClientFileDefect apply(DMClientFileDefect dmClientFileDefect) {
				ClientFileDefect clientFileDefect = JsonRpcUtils.create(ClientFileDefect.class);
				if (dmClientFileDefect != null) {
					clientFileDefect.setDefectId(dmClientFileDefect.getDefectId());
					clientFileDefect.setText(dmClientFileDefect.getText());
					// The defect state crosses as its enum constant name.
					clientFileDefect.setState(dmClientFileDefect.getState().name());
					clientFileDefect.setOriginVersionId(dmClientFileDefect.getOriginVersionId());
					// A null origin locator becomes a locator of type "Overall" through
					// getLocator.
					clientFileDefect.setOriginLocator(getLocator(dmClientFileDefect.getOriginLocator()));
					clientFileDefect.setOriginVersionContentMD5(dmClientFileDefect.getOriginVersionContentMD5());
				}
				return clientFileDefect;
			}
		});
	}

	/**
	 * Builds a ClientFile from the local file's path plus its defects; a null input yields an
	 * empty ClientFile. getLocalFile is dereferenced without a check, so a non-null DMClientFile
	 * must carry a local file.
	 */
	private static ClientFile getClientFile(DMClientFile dmClientFile) {
		ClientFile clientFile = JsonRpcUtils.create(ClientFile.class);
		if (dmClientFile != null) {
			clientFile.setLocalFile(dmClientFile.getLocalFile().getPath());
			clientFile.setDefects(getClientFileDefect(dmClientFile.getDefects(), clientFile));
		}
		return clientFile;
	}

	/**
	 * Eagerly converts each client file, in order, into a new list sized to the input. The list
	 * itself is not null-checked, so callers must pass a non-null list; null elements become empty
	 * ClientFiles.
	 */
	private static List<ClientFile> getClientFiles(ArrayList<DMClientFile> dmClientFiles) {
		List<ClientFile> clientFiles = Lists.newArrayListWithCapacity(dmClientFiles.size());
		for (DMClientFile dmClientFile : dmClientFiles) {
			ClientFile clientFile = getClientFile(dmClientFile);
			clientFiles.add(clientFile);
		}

		return clientFiles;
	}

	/**
	 * A lazy view like the one in getClientFileDefect. Each read converts the changelist again,
	 * including its full client-file list through getClientFiles. A null list gives an empty list.
	 */
	private static List<ClientAtomicChangelist> getClientAtomicChangelists(List<DMClientAtomicChangelist> dmClientAtomicChangelists) {
		if (dmClientAtomicChangelists == null) {
			return new ArrayList<ClientAtomicChangelist>();
		}
		return Lists.transform(dmClientAtomicChangelists, new Function<DMClientAtomicChangelist, ClientAtomicChangelist>() {
			public ClientAtomicChangelist apply(DMClientAtomicChangelist dmClientAtomicChangelist) {
				ClientAtomicChangelist clientAtomicChangelist = JsonRpcUtils.create(ClientAtomicChangelist.class);
				if (dmClientAtomicChangelist != null) {
					clientAtomicChangelist.setScmId(dmClientAtomicChangelist.getScmId());
					clientAtomicChangelist.setClientFiles(ConvertUtility.getClientFiles(dmClientAtomicChangelist.getClientFiles()));
				}
				return clientAtomicChangelist;
			}
		});
	}

	/**
	 * Public entry for client SCM materials. The result is a lazy Guava view, so every element
	 * access rebuilds the ClientScmMaterials together with its nested client files and atomic
	 * changelists. A caller that reads elements many times, or serializes more than once, pays for
	 * the conversion each time. A null input gives an empty ArrayList.
	 */
	public static List<ClientScmMaterials> getClientScmMaterials(ArrayList<DMClientScmMaterials> dmClientScmMaterials) {
		if (dmClientScmMaterials == null) {
			return new ArrayList<ClientScmMaterials>();
		}
		return Lists.transform(dmClientScmMaterials, new Function<DMClientScmMaterials, ClientScmMaterials>() {
			public ClientScmMaterials apply(DMClientScmMaterials dmClientScmMaterial) {
				ClientScmMaterials clientScmMaterialsObject = JsonRpcUtils.create(ClientScmMaterials.class);
				if (dmClientScmMaterial != null) {
					clientScmMaterialsObject.setReviewId(dmClientScmMaterial.getReviewId());
					clientScmMaterialsObject.setToken(dmClientScmMaterial.getToken());
					clientScmMaterialsObject.setClientFiles(ConvertUtility.getClientFiles(dmClientScmMaterial.getClientFiles()));
					clientScmMaterialsObject.setClientAtomicChangelists(ConvertUtility.getClientAtomicChangelists(dmClientScmMaterial.getClientAtomicChangelists()));
				}
				return clientScmMaterialsObject;
			}
		});
	}

	/**
	 * Copies a role's id, names, description, signing flag and minimum and maximum participant
	 * counts. A null role gives an empty RoleSettings.
	 */
	private static RoleSettings getRoleSettings(DMRole dmRole) {
		RoleSettings roleSettings = JsonRpcUtils.create(RoleSettings.class);
		if (dmRole != null) {
			roleSettings.setId(dmRole.getId());
			roleSettings.setDescription(dmRole.getDescription());
			roleSettings.setMaximumAllowedInReview(dmRole.getMaximumAllowedInReview());
			roleSettings.setMinimumRequiredInReview(dmRole.getMinimumRequiredInReview());
			roleSettings.setName(dmRole.getName());
			roleSettings.setRequiredToSign(dmRole.isRequiredToSign());
			roleSettings.setSystemName(dmRole.getSystemName());
		}
		return roleSettings;
	}

	/**
	 * A lazy transform view over the roles, where each read delegates to getRoleSettings. A null
	 * list gives an empty list.
	 */
	private static List<RoleSettings> getRoles(List<DMRole> dmRoles) {
		if (dmRoles == null) {
			return new ArrayList<RoleSettings>();
		}
		return Lists.transform(dmRoles, new Function<DMRole, RoleSettings>() {
			public RoleSettings apply(DMRole dmRole) {
				return getRoleSettings(dmRole);
			}
		});
	}

	/**
	 * Copies the link's title, regex, case-sensitivity flag, tooltip and URL format. A null link
	 * gives an empty AutomaticLink.
	 */
	private static AutomaticLink getAutomaticLink(DMAutomaticLink dmAutomaticLink) {
		AutomaticLink automaticLink = JsonRpcUtils.create(AutomaticLink.class);
		if (dmAutomaticLink != null) {
			automaticLink.setTitle(dmAutomaticLink.getTitle());
			automaticLink.setCaseSensitive(dmAutomaticLink.isCaseSensitive());
			automaticLink.setRegex(dmAutomaticLink.getRegex());
			automaticLink.setTooltip(dmAutomaticLink.getTooltip());
			automaticLink.setUrlFormat(dmAutomaticLink.getUrlFormat());
		}
		return automaticLink;
	}

	/**
	 * A lazy view over getAutomaticLink, used by both getReviewTemplate and getReviewFile. A null
	 * list gives an empty list.
	 */
	private static List<AutomaticLink> getAutomaticLinks(List<DMAutomaticLink> dmAutomaticLinks) {
		if (dmAutomaticLinks == null) {
			return new ArrayList<AutomaticLink>();
		}
		return Lists.transform(dmAutomaticLinks, new Function<DMAutomaticLink, AutomaticLink>() {
			public AutomaticLink apply(DMAutomaticLink dmAutomaticLink) {
				return getAutomaticLink(dmAutomaticLink);
			}
		});
	}

	/**
	 * Maps a ReviewPhase to the Phase constant of the same name; null stays null. valueOf throws
	 * IllegalArgumentException when Phase has no constant spelled the same way, so the two enums
	 * must keep matching names.
	 */
	public static Phase fromReviewPhase(ReviewPhase reviewPhase) {
		if (reviewPhase == null) {
			return null;
		}
		return Phase.valueOf(reviewPhase.name());
	}

	/**
	 * The inverse of fromReviewPhase, again matching by constant name, with the same
	 * IllegalArgumentException if the names diverge.
	 */
	public static ReviewPhase fromPhase(Phase phase) {
		if (phase == null) {
			return null;
		}
		return ReviewPhase.valueOf(phase.name());
	}

	/**
	 * Converts a set of phases into a list in the set's iteration order, which a HashSet does not
	 * define. The list holds no duplicates because the source is a set. The set itself is not
	 * null-checked.
	 */
	private static List<ReviewPhase> getReviewPhases(HashSet<Phase> phases) {
		List<ReviewPhase> reviewPhases = Lists.newArrayListWithCapacity(phases.size());
		for (Phase phase : phases) {
			reviewPhases.add(fromPhase(phase));
		}
		return reviewPhases;
	}

	/**
	 * Fills the fields that every custom-field type shares, then appends the settings to the list.
	 * The append happens even for a null field, so the output list keeps one entry per input
	 * entry. The due-by phase may be null, and fromPhase passes null through.
	 */
	private static void setCustomFieldSettings(List<CustomFieldSettings> listOfCustomFieldSettings, CustomFieldSettings customFieldSettings, DMCustomField dmCustomField) {
		if (dmCustomField != null) {
			customFieldSettings.setDescription(dmCustomField.getDescription());
			customFieldSettings.setTitle(dmCustomField.getTitle());
			customFieldSettings.setVisiblePhases(getReviewPhases(dmCustomField.getVisiblePhases()));
			customFieldSettings.setDueByPhase(fromPhase(dmCustomField.getDueByPhase()));
			customFieldSettings.setRequired(dmCustomField.isRequired());
		}
		listOfCustomFieldSettings.add(customFieldSettings);
	}

	/**
	 * Converts each custom field in two steps. The switch first copies the type-specific data,
	 * casting to the subclass that matches getType, and sets the matching CustomFieldType.
	 * setCustomFieldSettings then adds the common fields and appends the entry. Both the list and
	 * each element are dereferenced here, so neither may be null.
	 */
	private static List<CustomFieldSettings> getCustomFieldSettings(List<DMCustomField> dmCustomFields) {
		List<CustomFieldSettings> listOfCustomFieldSettings = Lists.newArrayListWithCapacity(dmCustomFields.size());
		for (DMCustomField dmCustomField : dmCustomFields) {
			CustomFieldSettings customFieldSettings = JsonRpcUtils.create(CustomFieldSettings.class);
			// Each cast assumes the concrete class agrees with getType, and a mismatch throws
			// ClassCastException. For example, a field whose type is STRING must be a
			// DMCustomFieldString.
			switch(dmCustomField.getType()) {
				case STRING:
					DMCustomFieldString dmCustomFieldString = (DMCustomFieldString) dmCustomField;
					customFieldSettings.setDefaultValue(dmCustomFieldString.getDefaultValue());
					customFieldSettings.setMaximumLength(dmCustomFieldString.getMaximumLength());
					customFieldSettings.setMinimumLength(dmCustomFieldString.getMinimumLength());
					customFieldSettings.setCustomFieldType(CustomFieldType.STRING);
					break;
				case STRINGBIG:
					DMCustomFieldStringBig dmCustomFieldStringBig = (DMCustomFieldStringBig) dmCustomField;
					customFieldSettings.setDefaultValue(dmCustomFieldStringBig.getDefaultValue());
					customFieldSettings.setMaximumLength(dmCustomFieldStringBig.getMaximumLength());
					customFieldSettings.setMinimumLength(dmCustomFieldStringBig.getMinimumLength());
					customFieldSettings.setCustomFieldType(CustomFieldType.STRINGBIG);
					break;
				case TREE_SELECTION:
					DMCustomFieldTreeSelection dmCustomFieldTreeSelection = (DMCustomFieldTreeSelection) dmCustomField;
					customFieldSettings.setDefaultValue(dmCustomFieldTreeSelection.getDefaultValue());
					customFieldSettings.setItems(dmCustomFieldTreeSelection.getItems());
					customFieldSettings.setCustomFieldType(CustomFieldType.TREE_SELECTION);
					break;
				case SELECTION:
					DMCustomFieldSelection dmCustomFieldSelection = (DMCustomFieldSelection) dmCustomField;
					customFieldSettings.setDefaultValue(dmCustomFieldSelection.getDefaultValue());
					customFieldSettings.setItems(dmCustomFieldSelection.getItems());
					customFieldSettings.setCustomFieldType(CustomFieldType.SELECTION);
					break;
				// In this conversion, multi-selection fields carry their items but no default
				// value.
				case MULTI_SELECTION:
					customFieldSettings.setItems(((DMCustomFieldMultiSelection)dmCustomField).getItems());
					customFieldSettings.setCustomFieldType(CustomFieldType.MULTI_SELECTION);
					break;
				// Any other type gets only the common fields and no CustomFieldType.
				default:
					break;
			}
			setCustomFieldSettings(listOfCustomFieldSettings, customFieldSettings, dmCustomField);
		}
		return listOfCustomFieldSettings;
	}

	/**
	 * Public entry for templates. It copies the id, name and description, then the roles, the
	 * automatic links and the three custom-field lists for defects, participants and reviews. A
	 * null template gives an empty ReviewTemplate. The roles and links are lazy views, while the
	 * custom-field lists are eager copies whose getters must return non-null lists.
	 */
	public static ReviewTemplate getReviewTemplate(DMReviewTemplate dmReviewTemplate) {
		ReviewTemplate reviewTemplate = JsonRpcUtils.create(ReviewTemplate.class);

		if (dmReviewTemplate != null) {
			reviewTemplate.setId(dmReviewTemplate.getId());
			reviewTemplate.setDescription(dmReviewTemplate.getDescription());
			reviewTemplate.setName(dmReviewTemplate.getName());
			reviewTemplate.setRoles(getRoles(dmReviewTemplate.getRoles()));
			reviewTemplate.setAutomaticLinks(getAutomaticLinks(dmReviewTemplate.getAutomaticLinks()));
			reviewTemplate.setDefectCustomFields(getCustomFieldSettings(dmReviewTemplate.getDefectCustomFields()));
			reviewTemplate.setParticipantCustomFields(getCustomFieldSettings(dmReviewTemplate.getParticipantCustomFields()));
			reviewTemplate.setReviewCustomFields(getCustomFieldSettings(dmReviewTemplate.getReviewCustomFields()));
		}
		return reviewTemplate;
	}

	/**
	 * Maps a contributor's initials, display name (stored as fullName) and id. A null contributor
	 * gives an empty Contributor.
	 */
	private static Contributor getContributor(IContributor dmContributor) {
		Contributor contributor = JsonRpcUtils.create(Contributor.class);
		if (dmContributor != null) {
			contributor.setInitials(dmContributor.getInitials());
			contributor.setFullName(dmContributor.getDisplayName());
			contributor.setId(dmContributor.getId());
		}
		return contributor;
	}

	/**
	 * Eagerly converts contributors in order. Unlike the other list converters, it returns null
	 * rather than an empty list for a null input, so the contributors field of a ReviewFile or
	 * ReviewSummary can be null.
	 */
	private static List<Contributor> getContributors(ArrayList<DMContributor> dmContributors) {
		if (dmContributors == null) {
			return null;
		}
		List<Contributor> contributors = Lists.newArrayListWithCapacity(dmContributors.size());
		for (IContributor dmContributor : dmContributors) {
			Contributor contributor = getContributor(dmContributor);
			contributors.add(contributor);
		}
		return contributors;
	}

	/**
	 * Turns a map from custom-field title to its set of values into one target per title, copying
	 * each value set into a new ArrayList. Entry order and value order follow HashMap and HashSet
	 * iteration and are therefore unspecified. For example, {"T" → {"v"}} gives one target titled
	 * T with the value list [v].
	 */
	private static List<CustomFieldSettingsTarget> getCustomFieldSettingsTargets(HashMap<String, HashSet<String>> customFieldValues) {
		List<CustomFieldSettingsTarget> customFieldSettingsTargets = Lists.newArrayListWithCapacity(customFieldValues.size());
		for (String key : customFieldValues.keySet()) {
			CustomFieldSettingsTarget customFieldSettingsTarget = JsonRpcUtils.create(CustomFieldSettingsTarget.class);
			HashSet<String> values = customFieldValues.get(key);
			customFieldSettingsTarget.setCustomFieldTitle(key);
			customFieldSettingsTarget.setCustomFieldValue(new ArrayList<String>(values));
			customFieldSettingsTargets.add(customFieldSettingsTarget);
		}
		return customFieldSettingsTargets;
	}

	/**
	 * Builds a defect summary; a null defect gives an empty one. The creator is read twice, once
	 * as a nested Contributor and once as creatorId, and getCreator().getId() is not null-checked,
	 * so a non-null defect must have a creator. The state is sent as its enum name, and the
	 * custom-field values go through getCustomFieldSettingsTargets.
	 */
	private static DefectSummary getDefectSummary(DMDefect dmDefect) {
		DefectSummary defectSummary = JsonRpcUtils.create(DefectSummary.class);

		if (dmDefect != null) {
			defectSummary.setCreator(getContributor(dmDefect.getCreator()));
			defectSummary.setCreationDate(dateToString(dmDefect.getCreationDate()));
			defectSummary.setCreatorId(dmDefect.getCreator().getId());
			defectSummary.setDefectId(dmDefect.getId());
			defectSummary.setText(dmDefect.getText());
			defectSummary.setState(dmDefect.getState().name());
			defectSummary.setExternalName(dmDefect.getExternalName());
			defectSummary.setWhyNotAllowedToModify(dmDefect.getWhyNotAllowedToModify());
			defectSummary.setWhyNotAllowedToDelete(dmDefect.getWhyNotAllowedToDelete());
			defectSummary.setCustomFieldValue(getCustomFieldSettingsTargets(dmDefect.getCustomFieldValue()));
		}

		return defectSummary;
	}

	/**
	 * Eager and order-preserving. The list must be non-null; null elements become empty summaries
	 * through getDefectSummary.
	 */
	private static List<DefectSummary> getDefectSummarys(List<DMDefect> dmDefects) {
		List<DefectSummary> defectSummarys = Lists.newArrayListWithCapacity(dmDefects.size());
		for (DMDefect dmDefect : dmDefects) {
			DefectSummary defectSummary = getDefectSummary(dmDefect);
			defectSummarys.add(defectSummary);
		}
		return defectSummarys;
	}

	/**
	 * Builds each comment summary inline rather than through a single-item helper. Neither the
	 * list nor its elements are null-checked, and the call to getCreator().getId() means every
	 * comment must have a creator. Type and publish state are sent as enum names.
	 */
	private static List<CommentSummary> getCommentSummarys(List<DMComment> dmComments) {
		List<CommentSummary> commentSummarys = Lists.newArrayListWithCapacity(dmComments.size());
		for (DMComment dmComment : dmComments) {
			CommentSummary commentSummary = JsonRpcUtils.create(CommentSummary.class);
			commentSummary.setCommentId(dmComment.getId());
			commentSummary.setCreator(getContributor(dmComment.getCreator()));
			commentSummary.setCreationDate(dateToString(dmComment.getCreationDate()));
			commentSummary.setText(dmComment.getText());
			commentSummary.setCreatorId(dmComment.getCreator().getId());
			commentSummary.setType(dmComment.getType().name());
			commentSummary.setPublishState(dmComment.getPublishState().name());
			commentSummary.setMarkedRead(dmComment.isRead());
			commentSummary.setWhyNotAllowedToRedact(dmComment.getWhyNotAllowedToRedact());
			commentSummarys.add(commentSummary);
		}
		return commentSummarys;
	}

	/**
	 * Copies a file version's metadata; a null version gives an empty Version. The local path is
	 * the only field guarded against absence, becoming null when there is no local file. Enum
	 * fields are sent by name, and the file source maps onto the same-named Source constant,
	 * throwing IllegalArgumentException if none exists.
	 */
	private static Version getVersion(DMVersion dmVersion) {
		Version version = JsonRpcUtils.create(Version.class);

		if (dmVersion != null) {
			version.setId(dmVersion.getId());
			version.setComment(dmVersion.getComment());
			version.setDate(dateToString(dmVersion.getDate()));
			version.setLocalPath(dmVersion.getLocalFile() != null ? dmVersion.getLocalFile().getPath() : null);
			version.setName(dmVersion.getName());
			version.setFileType(dmVersion.getFileType().name());
			version.setChangeType(dmVersion.getChangeType().name());
			version.setTitle(dmVersion.getTitle());
			version.setNumPages(dmVersion.getNumPages());
			version.setVersionType(dmVersion.getVersionType().name());
			version.setMd5(dmVersion.getContentMd5());
			version.setScmVersionName(dmVersion.getScmVersion());
			version.setPath(dmVersion.getPath());
			version.setSource(Source.valueOf(dmVersion.getFileSource().name()));
			version.setAuthor(dmVersion.getAuthor());
		}
		return version;
	}

	/**
	 * Eager and order-preserving over a non-null list; null elements become empty Versions.
	 */
	private static List<Version> getVersions(List<DMVersion> dmVersions) {
		List<Version> versions = Lists.newArrayListWithCapacity(dmVersions.size());
		for (DMVersion dmVersion : dmVersions) {
			Version version = getVersion(dmVersion);
			versions.add(version);
		}
		return versions;
	}

	private static Locator getLocator(ILocator iLocator) {
		Locator locator = JsonRpcUtils.create(Locator.class);
		if (iLocator == null) {
			locator.setType("Overall");
			return locator;
		}
		locator.setType(iLocator.getType().name());
		// Each cast relies on the concrete class matching getType, as in getCustomFieldSettings.
		switch (iLocator.getType()) {
			case LABEL:
				locator.setLabel(((LabelLocator) iLocator).getLabel());
				break;
			case LINE:
				locator.setLineNumber(((LineLocator) iLocator).getLineNumber());
				break;
			case COORDINATE:
				locator.setPage(((CoordinateLocator) iLocator).getPage());
				locator.setX(((CoordinateLocator) iLocator).getX());
				locator.setY(((CoordinateLocator) iLocator).getY());
				locator.setPinNumber(((CoordinateLocator) iLocator).getPinNumber());
				break;
			// Any other type keeps only its type name.
			default:
				break;
		}

		return locator;
	}

	/**
	 * Turns a map from version id to locator into a list of pairs, in HashMap iteration order. A
	 * null locator value becomes an "Overall" locator; for example, {3 → null} gives one entry
	 * with versionId 3 and type "Overall".
	 */
	private static List<LocatorByVersion> getLocatorByVersions(HashMap<Integer, ILocator> locators) {
		List<LocatorByVersion> locatorByVersions = Lists.newArrayListWithCapacity(locators.size());
		for (Integer key : locators.keySet()) {
			ILocator iLocator = locators.get(key);
			Locator locator = getLocator(iLocator);
			LocatorByVersion locatorByVersion = JsonRpcUtils.create(LocatorByVersion.class);
			locatorByVersion.setVersionId(key);
			locatorByVersion.setLocator(locator);
			locatorByVersions.add(locatorByVersion);
		}
		return locatorByVersions;
	}

	/**
	 * Builds a full conversation: comments, defects, the user thread state, origin data and the
	 * locator for each version. A null conversation gives an empty one. Otherwise the comment,
	 * defect and locator collections and the thread state must be non-null, because they are
	 * dereferenced without checks.
	 */
	private static Conversation getConversation(DMConversation dmConversation) {
		Conversation conversation = JsonRpcUtils.create(Conversation.class);
		if (dmConversation != null) {
			conversation.setConversationId(dmConversation.getConversationId());
			conversation.setComments(getCommentSummarys(dmConversation.getComments()));
			conversation.setDefects(getDefectSummarys(dmConversation.getDefects()));
			conversation.setUserThreadState(dmConversation.getUserThreadState().name());
			conversation.setWhyNotAllowedToAccept(dmConversation.getWhyNotAllowedToAccept());
			conversation.setOriginVersionContentMD5(dmConversation.getOriginVersionContentMD5());
			conversation.setOriginVersionId(dmConversation.getOriginVersionId());
			conversation.setOriginLocator(getLocator(dmConversation.getOriginLocator()));
			conversation.setLocators(getLocatorByVersions(dmConversation.getLocators()));
		}
		return conversation;
	}

	/**
	 * Eager and order-preserving over a non-null list; null elements become empty Conversations.
	 */
	private static List<Conversation> getConversations(List<DMConversation> dmConversations) {
		List<Conversation> conversations = Lists.newArrayListWithCapacity(dmConversations.size());
		for (DMConversation dmConversation : dmConversations) {
			Conversation conversation = getConversation(dmConversation);
			conversations.add(conversation);
		}
		return conversations;
	}

	/**
	 * Has no null check, so the general info must be present. It nests the full template through
	 * getReviewTemplate and the group through getGroupDescription, which yields null when there is
	 * no group. Missing creation or completion dates become empty strings, and review access is
	 * sent by enum name.
	 */
	private static ReviewGeneralInfo getReviewGeneralInfo(DMReviewGeneralInfo dmReviewGeneralInfo) {
		ReviewGeneralInfo reviewGeneralInfo = JsonRpcUtils.create(ReviewGeneralInfo.class);
		reviewGeneralInfo.setTitle(dmReviewGeneralInfo.getTitle());
		reviewGeneralInfo.setReviewTemplate(getReviewTemplate(dmReviewGeneralInfo.getTemplate()));
		reviewGeneralInfo.setGroup(getGroupDescription(dmReviewGeneralInfo.getGroup()));
		reviewGeneralInfo.setCreationDate(dateToString(dmReviewGeneralInfo.getCreationDate()));
		reviewGeneralInfo.setCompletionDate(dateToString(dmReviewGeneralInfo.getCompletionDate()));
		reviewGeneralInfo.setRejectReason(dmReviewGeneralInfo.getRejectReason());
		reviewGeneralInfo.setReviewAccess(dmReviewGeneralInfo.getReviewAccess().name());
		reviewGeneralInfo.setWhyNotAllowedToCancel(dmReviewGeneralInfo.getWhyNotAllowedToCancel());
		reviewGeneralInfo.setWhyNotAllowedToModify(dmReviewGeneralInfo.getWhyNotAllowedToModify());
		reviewGeneralInfo.setWhyNotAllowedToModifyParticipants(dmReviewGeneralInfo.getWhyNotAllowedToModifyParticipants());
		reviewGeneralInfo.setWhyNotAllowedToAddReviewPoolParticipant(dmReviewGeneralInfo.getWhyNotAllowedToAddReviewPoolParticipant());
		reviewGeneralInfo.setWhyNotAllowedToReject(dmReviewGeneralInfo.getWhyNotAllowedToReject());
		reviewGeneralInfo.setCustomFieldValue(getCustomFieldSettingsTargets(dmReviewGeneralInfo.getCustomFieldValue()));
		return reviewGeneralInfo;
	}

	/**
	 * Converts a participant's user, pool group, role, assignment state, signature status and
	 * custom-field values. A null participant gives an empty one. A null pool group gives a null
	 * group field, while a null user or role gives an empty object.
	 */
	private static ReviewParticipant getReviewParticipant(DMReviewParticipant dmReviewParticipant) {
		ReviewParticipant reviewParticipant = JsonRpcUtils.create(ReviewParticipant.class);
		if (dmReviewParticipant != null) {
			reviewParticipant.setUser(getContributor(dmReviewParticipant.getUser()));
			reviewParticipant.setPoolGroup(getGroupDescription(dmReviewParticipant.getPoolGroup()));
			reviewParticipant.setRole(getRoleSettings(dmReviewParticipant.getRole()));
			reviewParticipant.setAssignmentState(dmReviewParticipant.getState().name());
			reviewParticipant.setDisplayName(dmReviewParticipant.getDisplayName());
			reviewParticipant.setWhyNotAllowedToPoke(dmReviewParticipant.getWhyNotAllowedToPoke());
			reviewParticipant.setSignatureStatus(dmReviewParticipant.getSignatureStatus().name());
			reviewParticipant.setCustomFieldValue(getCustomFieldSettingsTargets(dmReviewParticipant.getCustomFieldValue()));
		}
		return reviewParticipant;
	}

	/**
	 * Converts the participant set into a list in the set's iteration order, which a HashSet does
	 * not define.
	 */
	private static List<ReviewParticipant> getReviewParticipants(HashSet<DMReviewParticipant> dmReviewParticipants) {
		List<ReviewParticipant> reviewParticipants = Lists.newArrayListWithCapacity(dmReviewParticipants.size());
		for (DMReviewParticipant dmReviewParticipant : dmReviewParticipants) {
			ReviewParticipant reviewParticipant = getReviewParticipant(dmReviewParticipant);
			reviewParticipants.add(reviewParticipant);
		}
		return reviewParticipants;
	}

	/**
	 * Pairs a defect summary with its position: file path and version, the current locator, and
	 * the origin locator and version. Null locators become "Overall", and a null entry gives an
	 * empty DefectLogEntry.
	 */
	private static DefectLogEntry getDefectLogEntry(DMDefectLogEntry dmDefectLogEntry) {
		DefectLogEntry defectLogEntry = JsonRpcUtils.create(DefectLogEntry.class);
		if (dmDefectLogEntry != null) {
			defectLogEntry.setDefectSummary(getDefectSummary(dmDefectLogEntry.getDefect()));
			defectLogEntry.setFileVersionId(dmDefectLogEntry.getFileVersionId());
			defectLogEntry.setFilePath(dmDefectLogEntry.getFilePath());
			defectLogEntry.setLocator(getLocator(dmDefectLogEntry.getLocator()));
			defectLogEntry.setOriginLocator(getLocator(dmDefectLogEntry.getOrigin()));
			defectLogEntry.setOriginalFileVersionId(dmDefectLogEntry.getOriginFileVersionId());
		}
		return defectLogEntry;
	}

	/**
	 * Eager and order-preserving over a non-null list.
	 */
	private static List<DefectLogEntry> getDefectLogEntrys(List<DMDefectLogEntry> dmDefectLogEntrys) {
		List<DefectLogEntry> defectLogEntrys = Lists.newArrayListWithCapacity(dmDefectLogEntrys.size());
		for (DMDefectLogEntry dmDefectLogEntry : dmDefectLogEntrys) {
			DefectLogEntry defectLogEntry = getDefectLogEntry(dmDefectLogEntry);
			defectLogEntrys.add(defectLogEntry);
		}
		return defectLogEntrys;
	}

	/**
	 * Turns a map from review participant id to thread state into a list, sending each state by
	 * enum name, in HashMap iteration order. For example, an entry mapping 12 to a state gives
	 * reviewParticipantId 12 and that state's constant name.
	 */
	private static List<ParticipantState> getParticipantStates(HashMap<Integer, UserThreadState> states) {
		List<ParticipantState> participantStates = Lists.newArrayListWithCapacity(states.size());
		for (Integer key : states.keySet()) {
			UserThreadState userThreadState = states.get(key);
			ParticipantState participantState = JsonRpcUtils.create(ParticipantState.class);
			participantState.setReviewParticipantId(key);
			participantState.setState(userThreadState.name());
			participantStates.add(participantState);
		}
		return participantStates;
	}

	/**
	 * Builds the lighter summary of a conversation used inside file summaries: flags, first entry
	 * id, current and origin locators, overall state and per-participant states. A null summary
	 * gives an empty one; otherwise the states map must be non-null.
	 */
	private static ConversationSummary getConversationSummary(DMConversationSummary dmConversationSummary) {
		ConversationSummary conversationSummary = JsonRpcUtils.create(ConversationSummary.class);
		if (dmConversationSummary != null) {
			conversationSummary.setContainsUserComment(dmConversationSummary.containsUserComment());
			conversationSummary.setFirstEntryId(dmConversationSummary.getFirstEntryId());
			conversationSummary.setLocator(getLocator(dmConversationSummary.getLocator()));
			conversationSummary.setOriginLocator(getLocator(dmConversationSummary.getOriginLocator()));
			conversationSummary.setOriginVersionId(dmConversationSummary.getOriginVersionId());
			conversationSummary.setUnread(dmConversationSummary.isUnread());
			conversationSummary.setState(dmConversationSummary.getState().name());
			conversationSummary.setParticipantStates(getParticipantStates(dmConversationSummary.getStates()));
		}
		return conversationSummary;
	}

	/**
	 * Eager and order-preserving over a non-null list.
	 */
	private static List<ConversationSummary> getConversationSummarys(List<DMConversationSummary> dmConversationSummarys) {
		List<ConversationSummary> conversationSummarys = Lists.newArrayListWithCapacity(dmConversationSummarys.size());
		for (DMConversationSummary dmConversationSummary : dmConversationSummarys) {
			ConversationSummary conversationSummary = getConversationSummary(dmConversationSummary);
			conversationSummarys.add(conversationSummary);
		}
		return conversationSummarys;
	}

	/**
	 * Converts one file of a changelist summary, including its conversation summaries. Unlike
	 * getVersion, a missing local file means the local-path setter is never called. Change type
	 * and file source are sent by enum name.
	 */
	private static ReviewSummaryFile getReviewSummaryFile(DMReviewSummaryFile dmReviewSummaryFile) {
		ReviewSummaryFile reviewSummaryFile = JsonRpcUtils.create(ReviewSummaryFile.class);
		if (dmReviewSummaryFile != null) {
			reviewSummaryFile.setLatestVersionId(dmReviewSummaryFile.getLatestVersionId());
			reviewSummaryFile.setPath(dmReviewSummaryFile.getPath());
			if (dmReviewSummaryFile.getLocalFile() != null) {
				reviewSummaryFile.setLocalFilePath(dmReviewSummaryFile.getLocalFile().getPath());
			}
			reviewSummaryFile.setChangeType(dmReviewSummaryFile.getChangeType().name());
			reviewSummaryFile.setFileSource(dmReviewSummaryFile.getFileSource().name());
			reviewSummaryFile.setAnnotation(dmReviewSummaryFile.getAnnotation());
			reviewSummaryFile.setLinesAdded(dmReviewSummaryFile.getLinesAdded());
			reviewSummaryFile.setLinesModified(dmReviewSummaryFile.getLinesModified());
			reviewSummaryFile.setLinesDeleted(dmReviewSummaryFile.getLinesDeleted());
			reviewSummaryFile.setStatusText(dmReviewSummaryFile.getStatusText());
			reviewSummaryFile.setNumReworks(dmReviewSummaryFile.getNumReworks());
			reviewSummaryFile.setConversationSummarys(getConversationSummarys(dmReviewSummaryFile.getConversations()));
		}
		return reviewSummaryFile;
	}

	/**
	 * Eager and order-preserving over a non-null list.
	 */
	private static List<ReviewSummaryFile> getReviewSummaryFiles(List<DMReviewSummaryFile> dmDMReviewSummaryFiles) {
		List<ReviewSummaryFile> reviewSummaryFiles =  Lists.newArrayListWithCapacity(dmDMReviewSummaryFiles.size());
		for (DMReviewSummaryFile dmReviewSummaryFile : dmDMReviewSummaryFiles) {
			ReviewSummaryFile reviewSummaryFile = getReviewSummaryFile(dmReviewSummaryFile);
			reviewSummaryFiles.add(reviewSummaryFile);
		}

		return reviewSummaryFiles;
	}

	/**
	 * Converts a changelist's SCM id, authors, name, description, date and files. The changelist
	 * id is not known here; getReviewSummaryChangelists adds it from the map key. A changelist
	 * converted directly, as the consolidated one is in getScmMaterials, therefore gets no id.
	 */
	private static ReviewSummaryChangelist getReviewSummaryChangelist(DMReviewSummaryChangelist dmReviewSummaryChangelist) {
		ReviewSummaryChangelist reviewSummaryChangelist = JsonRpcUtils.create(ReviewSummaryChangelist.class);
		if (dmReviewSummaryChangelist != null) {
			reviewSummaryChangelist.setScmId(dmReviewSummaryChangelist.getScmId());
			reviewSummaryChangelist.setAuthors(dmReviewSummaryChangelist.getAuthors());
			reviewSummaryChangelist.setName(dmReviewSummaryChangelist.getName());
			reviewSummaryChangelist.setDescription(dmReviewSummaryChangelist.getDescription());
			reviewSummaryChangelist.setDate(dateToString(dmReviewSummaryChangelist.getDate()));
			reviewSummaryChangelist.setReviewSummaryFiles(getReviewSummaryFiles(dmReviewSummaryChangelist.getFiles()));
		}
		return reviewSummaryChangelist;
	}

	/**
	 * Turns a map from changelist id to changelist into a list, stamping each converted changelist
	 * with its key. The order follows HashMap iteration, not key order. For example, {7 → cl}
	 * gives one changelist whose changlistId is 7.
	 */
	private static List<ReviewSummaryChangelist> getReviewSummaryChangelists(HashMap<Integer, DMReviewSummaryChangelist> dmReviewSummaryChangelists) {
		List<ReviewSummaryChangelist> reviewSummaryChangelists = Lists.newArrayListWithCapacity(dmReviewSummaryChangelists.size());
		for (Integer key : dmReviewSummaryChangelists.keySet()) {
			DMReviewSummaryChangelist dmReviewSummaryChangelist = dmReviewSummaryChangelists.get(key);
			ReviewSummaryChangelist reviewSummaryChangelist = getReviewSummaryChangelist(dmReviewSummaryChangelist);
			reviewSummaryChangelist.setChanglistId(key);
			reviewSummaryChangelists.add(reviewSummaryChangelist);
		}
		return reviewSummaryChangelists;
	}

	/**
	 * Copies only the token and display name. There is no null check, so getReviewFile needs its
	 * SCM to be present.
	 */
	private static Scm getSCM(DMScm dmScm) {
		Scm scm = JsonRpcUtils.create(Scm.class);
		scm.setToken(dmScm.getToken());
		scm.setDisplayName(dmScm.getDisplayName());
		return scm;
	}

	/**
	 * Builds one SCM's materials: the consolidation method by enum name, every changelist with its
	 * id, the consolidated changelist ids copied into a new list, and the consolidated changelist
	 * itself. A null input gives an empty object.
	 */
	private static ScmMaterials getScmMaterials(DMScmMaterials dmMaterials) {
		ScmMaterials scmMaterials = JsonRpcUtils.create(ScmMaterials.class);
		if (dmMaterials != null) {
			scmMaterials.setToken(dmMaterials.getToken());
			scmMaterials.setDisplayName(dmMaterials.getDisplayName());
			scmMaterials.setDefaultConsolidationMethod(dmMaterials.getDefaultConsolidationMethod().name());
			scmMaterials.setReviewSummaryChangelists(getReviewSummaryChangelists(dmMaterials.getChangelistsMap()));
			// Copying into a new ArrayList gives the transfer object its own list, holding the ids
			// in whatever iteration order the source collection had.
			scmMaterials.setConsolidatedChangelistIds(new ArrayList<Integer>(dmMaterials.getConsolidatedChangelistIds()));
			scmMaterials.setConsolidatedChangelist(getReviewSummaryChangelist(dmMaterials.getconsolidatedChangelist()));
		}
		return scmMaterials;
	}

	/**
	 * Eager and order-preserving over a non-null list; null elements become empty ScmMaterials.
	 */
	private static List<ScmMaterials> getListOfScmMaterials(List<DMScmMaterials> listOfdmMaterials) {
		List<ScmMaterials> listOfScmMaterials = Lists.newArrayListWithCapacity(listOfdmMaterials.size());
		for(DMScmMaterials dmScmMaterials : listOfdmMaterials) {
			ScmMaterials scmMaterials = getScmMaterials(dmScmMaterials);
			listOfScmMaterials.add(scmMaterials);
		}
		return listOfScmMaterials;
	}

	/**
	 * Rekeys a map by each ActivityType's constant name so it carries string keys, copying the
	 * values as they are. The input must be non-null.
	 */
	private static Map<String, String> getJsonMap(HashMap<ActivityType, String> maps) {
		Map<String, String> jsonMap = new HashMap<String, String>();
		for(ActivityType activityType : maps.keySet()) {
			jsonMap.put(activityType.name(), maps.get(activityType)); 
		}
		return jsonMap;
	}

	/**
	 * Converts the state needed to move a review on: phase, explanation, per-activity reasons why
	 * waiting or finishing is blocked, the annotation reason, author-role data and signature
	 * status. A null input gives an empty object; otherwise both reason maps must be non-null.
	 */
	private static ReviewMovingOn getReviewMovingOn(DMReviewMovingOn dmReviewMovingOn) {
		ReviewMovingOn reviewMovingOn = JsonRpcUtils.create(ReviewMovingOn.class);
		if (dmReviewMovingOn != null) {
			reviewMovingOn.setExplanation(dmReviewMovingOn.getExplanation());
			reviewMovingOn.setPhase(fromPhase(dmReviewMovingOn.getPhase()));
			reviewMovingOn.setWhyNotAllowedToWait(getJsonMap(dmReviewMovingOn.getWhyNotAllowedToWait()));
			reviewMovingOn.setWhyNotAllowedToFinish(getJsonMap(dmReviewMovingOn.getWhyNotAllowedToFinish()));
			reviewMovingOn.setWhyNotAllowedToAnnotate(dmReviewMovingOn.getWhyNotAllowedToAnnotate());
			reviewMovingOn.setAuthorRole(dmReviewMovingOn.isAuthorRole());
			reviewMovingOn.setAuthorRoleName(dmReviewMovingOn.getAuthorRoleName());
			reviewMovingOn.setSignatureStatus(dmReviewMovingOn.getSignatureStatus().name());
			reviewMovingOn.setNeedsSignatures(dmReviewMovingOn.isNeedsSignatures());
		}
		return reviewMovingOn;
	}

	/**
	 * Turns a map from local path to version id into a list of ReviewVersion entries, in HashMap
	 * iteration order.
	 */
	private static List<ReviewVersion> getReviewPathVersionIds(HashMap<String, Integer> reviewPathVersionIds) {
		List<ReviewVersion> listOfReviewVersion= Lists.newArrayListWithCapacity(reviewPathVersionIds.size());
		for (String key : reviewPathVersionIds.keySet()) {
			ReviewVersion reviewVersion = JsonRpcUtils.create(ReviewVersion.class);
			reviewVersion.setLocalPath(key);
			reviewVersion.setId(reviewPathVersionIds.get(key));
			listOfReviewVersion.add(reviewVersion);
		}
		return listOfReviewVersion;
	}

	/**
	 * Public entry for one file in a review. It nests the overall conversation, contributors,
	 * every conversation, path-to-version ids, all versions, automatic links, defect custom fields
	 * and the SCM, and reduces the default and default-previous versions to their ids. A null
	 * input gives an empty ReviewFile. For a non-null input, the default version, default previous
	 * version, SCM and change type are dereferenced without checks and must be present.
	 */
	public static ReviewFile getReviewFile(DMReviewFile dmReviewFile) {
		ReviewFile reviewFile = JsonRpcUtils.create(ReviewFile.class);
		if (dmReviewFile != null) {
			reviewFile.setReviewId(dmReviewFile.getReviewId());
			reviewFile.setOverallConversation(getConversation(dmReviewFile.getDMOverallConversation()));
			reviewFile.setWhyNotAllowedToCreateComment(dmReviewFile.getWhyNotAllowedToCreateComment());
			reviewFile.setWhyNotAllowedToCreateDefect(dmReviewFile.getWhyNotAllowedToCreateDefect());
			reviewFile.setContributors(getContributors(dmReviewFile.getDMContributors()));
			reviewFile.setAllowsNewConversations(dmReviewFile.allowsNewConversations());
			reviewFile.setName(dmReviewFile.getName());
			reviewFile.setConversations(getConversations(dmReviewFile.getConversations()));
			reviewFile.setReviewPathVersionIds(getReviewPathVersionIds(dmReviewFile.getReviewPathVersionIds()));
			reviewFile.setVersions(getVersions(dmReviewFile.getVersions()));
			// The automatic links are a lazy view and are converted again on each read.
			reviewFile.setAutomaticLinks(getAutomaticLinks(dmReviewFile.getAutomaticLinks()));
			reviewFile.setDefaultPrevVersionId(dmReviewFile.getDefaultPrevVersion().getId());
			reviewFile.setDefectCustomFields(getCustomFieldSettings(dmReviewFile.getDefectCustomFields()));
			reviewFile.setScm(getSCM(dmReviewFile.getDMScm()));
			reviewFile.setChangeType(dmReviewFile.getChangeType().name());
			reviewFile.setDefaultVersionId(dmReviewFile.getDefaultVersion().getId());
			reviewFile.setRefreshInterval(dmReviewFile.getRefreshInterval());
			reviewFile.setWhyNotAllowedToMarkRead(dmReviewFile.getWhyNotAllowedToMarkRead());
			reviewFile.setWhyNotAllowedToUploadContent(dmReviewFile.getWhyNotAllowedToUploadContent());
		}
		return reviewFile;
	}

	/**
	 * Public entry for a whole review. It nests the overall conversation, contributors, general
	 * info, participants, moving-on state, defect log and each SCM's materials, so one call
	 * converts most of the review's model. A null input gives an empty ReviewSummary. The general
	 * info is not null-checked and must be present, and the participants, defect log and materials
	 * collections must be non-null.
	 */
	public static ReviewSummary getReviewSummary(DMReviewSummary dmReviewSummary) {
		ReviewSummary reviewSummary = JsonRpcUtils.create(ReviewSummary.class);
		if (dmReviewSummary != null) {
			reviewSummary.setReviewId(dmReviewSummary.getReviewId());
			reviewSummary.setOverallConversation(getConversation(dmReviewSummary.getOverallConversation()));
			reviewSummary.setContributors(getContributors(dmReviewSummary.getDMContributors()));
			reviewSummary.setWhyNotAllowedToCreateComment(dmReviewSummary.getWhyNotAllowedToCreateComment());
			reviewSummary.setWhyNotAllowedToCreateDefect(dmReviewSummary.getWhyNotAllowedToCreateDefect());
			reviewSummary.setAllowsNewConversations(dmReviewSummary.allowsNewConversations());
			reviewSummary.setName(dmReviewSummary.getName());
			reviewSummary.setGeneralInfo(getReviewGeneralInfo(dmReviewSummary.getGeneralInfo()));
			reviewSummary.setReviewParticipants(getReviewParticipants(dmReviewSummary.getParticipants()));
			reviewSummary.setWhyNotAllowedToMarkRead(dmReviewSummary.getWhyNotAllowedToMarkRead());
			reviewSummary.setWhyNotAllowedToUploadContent(dmReviewSummary.getWhyNotAllowedToUploadContent());
			reviewSummary.setCommitTodo(dmReviewSummary.isCommitTodo());
			reviewSummary.setReviewMovingOn(getReviewMovingOn(dmReviewSummary.getMovingOn()));
			reviewSummary.setRefreshInterval(dmReviewSummary.getRefreshInterval());
			reviewSummary.setDefectLogEntrys(getDefectLogEntrys(dmReviewSummary.getDefectLog()));
			reviewSummary.setReviewParticipants(getReviewParticipants(dmReviewSummary.getParticipants()));
			reviewSummary.setScmMaterials(getListOfScmMaterials(dmReviewSummary.getMaterials()));
		}
		return reviewSummary;
	}
}
