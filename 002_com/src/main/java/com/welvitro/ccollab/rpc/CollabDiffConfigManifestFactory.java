/*
 * Builds the key/value properties of a diff configuration manifest from a review and either two
 * file versions or two sets of versions. The two public factories work out which SCM and which
 * changelists the versions share, then pass them to the private init. init writes review, version,
 * SCM and changelist entries into the manifest's Properties. Changelist-derived SCM versions are
 * written after version-derived ones, so changelist values win, and any SCM version still missing
 * at the end gets a local-changes placeholder. toStream writes the filled manifest with a fixed
 * header comment built from the current product.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.collab.filetypes.CollabDiffConfigManifest;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmSystem;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A class for initializing instances of {@link CollabDiffConfigManifest} with all relevant information
 * taken from a review and one or multiple source files revisions.
 */
public class CollabDiffConfigManifestFactory
{
	/**
	 * A private method used by the more specialized static factory methods
	 *  to initialize the manifest instance for a particular case.
	 */
	private static void init(	CollabDiffConfigManifest manifest,
	                         	Review review,
								Scm scm,
								Changelist beforeChangelist,
								Changelist afterChangelist,
								Version beforeVersion,
								Version afterVersion )
	{
		Properties props = manifest.getProperties();

		props.setProperty( "collab.diff.config.file.version", CollabDiffConfigManifest.COLLAB_DIFF_CONFIG_FILE_VERSION_VALUE.toString() );
		// The review and its id are dereferenced, so neither may be null.
		props.setProperty( CollabDiffConfigManifest.REVIEW_ID.key, review.getId().toString() );
		props.setProperty( CollabDiffConfigManifest.REVIEW_TITLE.key, review.getTitle() );
		
		// A null version, which the multiple-versions factory always passes, leaves every
		// BEFORE_VERSION_* key absent.
		if ( beforeVersion != null )
		{
			// ObjectUtils.toString turns a null id into an empty string, and that is what fixID
			// then receives.
			props.setProperty( CollabDiffConfigManifest.BEFORE_VERSION_ID.key, CollabDiffConfigManifest.fixID(ObjectUtils.toString( beforeVersion.getId() )));
			props.setProperty( CollabDiffConfigManifest.BEFORE_VERSION_CHANGE_TYPE.key, ObjectUtils.toString( beforeVersion.getChangeType() ) );
			props.setProperty( CollabDiffConfigManifest.BEFORE_VERSION_FILE_PATH.key, beforeVersion.getFilePath() );
			// defaultString maps a null local path to an empty string, since Properties, being a
			// Hashtable, cannot store null values.
			props.setProperty( CollabDiffConfigManifest.BEFORE_VERSION_LOCAL_FILE_PATH.key, StringUtils.defaultString( beforeVersion.getLocalFilePath() ) );
			// FilenameUtils.getName keeps only the last path segment after either slash style,
			// e.g. "src/app/Main.java" gives "Main.java".
			props.setProperty( CollabDiffConfigManifest.BEFORE_VERSION_FILE_NAME.key, FilenameUtils.getName( beforeVersion.getFilePath() ) );
			if ( beforeVersion.getChangelist() != null )
			{
				// SCM versions are taken from the version only when its changelist is not local;
				// for a local changelist they stay unset here and come either from the changelist
				// block below or from the placeholder fallback.
				if ( !beforeVersion.getChangelist().isLocal() )
				{
					props.setProperty( CollabDiffConfigManifest.BEFORE_SCM_VERSION.key, CollabDiffConfigManifest.fixID(beforeVersion.getScmVersion() ) );
					props.setProperty( CollabDiffConfigManifest.BEFORE_FORMATTED_SCM_VERSION.key, CollabDiffConfigManifest.fixID(beforeVersion.getFormattedScmVersion()));
				}
			}
		}

		// Mirrors the before-version block key for key, writing the AFTER_* entries.
		if ( afterVersion != null )
		{
			props.setProperty( CollabDiffConfigManifest.AFTER_VERSION_ID.key, CollabDiffConfigManifest.fixID( ObjectUtils.toString( afterVersion.getId() )) );
			props.setProperty( CollabDiffConfigManifest.AFTER_VERSION_CHANGE_TYPE.key, ObjectUtils.toString( afterVersion.getChangeType() ) );
			props.setProperty( CollabDiffConfigManifest.AFTER_VERSION_FILE_PATH.key, afterVersion.getFilePath() );
			props.setProperty( CollabDiffConfigManifest.AFTER_VERSION_LOCAL_FILE_PATH.key, StringUtils.defaultString( afterVersion.getLocalFilePath() ) );
			props.setProperty( CollabDiffConfigManifest.AFTER_VERSION_FILE_NAME.key, FilenameUtils.getName( afterVersion.getFilePath() ) );
			if ( afterVersion.getChangelist() != null )
			{
				if ( !afterVersion.getChangelist().isLocal() )
				{
					props.setProperty( CollabDiffConfigManifest.AFTER_SCM_VERSION.key, CollabDiffConfigManifest.fixID(afterVersion.getScmVersion() ));
					props.setProperty( CollabDiffConfigManifest.AFTER_FORMATTED_SCM_VERSION.key, CollabDiffConfigManifest.fixID(afterVersion.getFormattedScmVersion()) );
				}
			}
		}

		// With no shared SCM, neither SCM keys nor changelist keys are written, so SCM versions
		// come only from the versions themselves or from the fallback.
		if ( scm != null )
		{
			props.setProperty( CollabDiffConfigManifest.SCM_ID.key, ObjectUtils.toString( scm.getId() ) );
			props.setProperty( CollabDiffConfigManifest.SCM_TITLE.key, scm.getTitle() );
			// The SCM system may be null; then its name and token keys are skipped, and both
			// changelist blocks below are skipped too, since they require a system.
			IScmSystem scmSystem = scm.getScmSystem();
			if ( scmSystem != null )
			{
				props.setProperty( CollabDiffConfigManifest.SCM_SCMSYSTEM_NAME.key, scmSystem.getName() );
				props.setProperty( CollabDiffConfigManifest.SCM_SCMSYSTEM_TOKEN.key, scmSystem.getToken() );
			}

			IScmConnectionParameters connectionParams = scm.getConnectionParams();
			// All five connection config values are written, with null ones stored as empty
			// strings.
			props.setProperty( CollabDiffConfigManifest.SCM_CONFIG_A.key, StringUtils.defaultString( connectionParams.getConfigA() ) );
			props.setProperty( CollabDiffConfigManifest.SCM_CONFIG_B.key, StringUtils.defaultString( connectionParams.getConfigB() ) );
			props.setProperty( CollabDiffConfigManifest.SCM_CONFIG_C.key, StringUtils.defaultString( connectionParams.getConfigC() ) );
			props.setProperty( CollabDiffConfigManifest.SCM_CONFIG_D.key, StringUtils.defaultString( connectionParams.getConfigD() ) );
			props.setProperty( CollabDiffConfigManifest.SCM_CONFIG_E.key, StringUtils.defaultString( connectionParams.getConfigE() ) );

			// A changelist is recorded only if the SCM system supports atomic changelists of its
			// kind: local ones need supportsLocalAtomicChangelists, submitted ones need
			// supportsSubmittedAtomicChangelists.
			if ( beforeChangelist != null && scmSystem != null &&
					( ( beforeChangelist.isLocal() && scmSystem.supportsLocalAtomicChangelists() ) ||
					  ( !beforeChangelist.isLocal() && scmSystem.supportsSubmittedAtomicChangelists() ) ) )
			{
				props.setProperty( CollabDiffConfigManifest.BEFORE_CHANGELIST_ID.key, CollabDiffConfigManifest.fixID(ObjectUtils.toString( beforeChangelist.getId() )) );
				props.setProperty( CollabDiffConfigManifest.BEFORE_CHANGELIST_AUTHOR.key, beforeChangelist.getAuthor() );
				props.setProperty( CollabDiffConfigManifest.BEFORE_CHANGELIST_COMMENT.key, beforeChangelist.getComment() );
				props.setProperty( CollabDiffConfigManifest.BEFORE_CHANGELIST_DATE.key, ObjectUtils.toString( beforeChangelist.getDate() ) );
				// These overwrite any BEFORE SCM version already set from beforeVersion above, so
				// changelist identifiers take precedence over per-version ones.
				props.setProperty( CollabDiffConfigManifest.BEFORE_FORMATTED_SCM_VERSION.key, CollabDiffConfigManifest.fixID(beforeChangelist.getFormattedIdentifier()) );
				props.setProperty( CollabDiffConfigManifest.BEFORE_SCM_VERSION.key, CollabDiffConfigManifest.fixID(beforeChangelist.getScmIdentifier()) );

			}

			// Same rule as for the before changelist, applied to the after side.
			if ( afterChangelist != null && scmSystem != null &&
					( ( afterChangelist.isLocal() && scmSystem.supportsLocalAtomicChangelists() ) ||
					  ( !afterChangelist.isLocal() && scmSystem.supportsSubmittedAtomicChangelists() ) ) )
			{
				props.setProperty( CollabDiffConfigManifest.AFTER_CHANGELIST_ID.key, CollabDiffConfigManifest.fixID( ObjectUtils.toString( afterChangelist.getId() )) );
				props.setProperty( CollabDiffConfigManifest.AFTER_CHANGELIST_AUTHOR.key, afterChangelist.getAuthor() );
				props.setProperty( CollabDiffConfigManifest.AFTER_CHANGELIST_COMMENT.key, afterChangelist.getComment() );
				props.setProperty( CollabDiffConfigManifest.AFTER_CHANGELIST_DATE.key, ObjectUtils.toString( afterChangelist.getDate() ) );
				props.setProperty( CollabDiffConfigManifest.AFTER_FORMATTED_SCM_VERSION.key, CollabDiffConfigManifest.fixID(afterChangelist.getFormattedIdentifier()) );
				props.setProperty( CollabDiffConfigManifest.AFTER_SCM_VERSION.key, CollabDiffConfigManifest.fixID( afterChangelist.getScmIdentifier()) );
			}
		}

		// When no SCM version has been set, fall back to values meaning the base local
		//  changes and the local changes respectively, with readable formatted versions.
		if ( !props.containsKey(CollabDiffConfigManifest.BEFORE_SCM_VERSION.key) )
		{
			props.setProperty( CollabDiffConfigManifest.BEFORE_SCM_VERSION.key, "baselocalchanges" );
			props.setProperty( CollabDiffConfigManifest.BEFORE_FORMATTED_SCM_VERSION.key, "Base Local Changes" );
		}
		
		// Checked independently of the before side, so one side can carry a real version while the
		// other gets a placeholder. E.g. a submitted before changelist plus a local after
		// changelist, on a system without local atomic changelist support, yields a real before
		// version and "localchanges" after.
		if ( !props.containsKey(CollabDiffConfigManifest.AFTER_SCM_VERSION.key) )
		{
			props.setProperty( CollabDiffConfigManifest.AFTER_SCM_VERSION.key, "localchanges" );
			props.setProperty( CollabDiffConfigManifest.AFTER_FORMATTED_SCM_VERSION.key, "Local Changes" );
		}
	}

	/**
	 * Creates an instance of {@link CollabDiffConfigManifest} for a review and multiple revisions.
	 *  The setup of the manifest object (as well as the config file content) will be different
	 *  than for the two-file diff scenario.
	 */
	public static CollabDiffConfigManifest createFromMultipleVersions( Review review,
	                                                                   Set<Version> beforeVersions,
	                                                                   Set<Version> afterVersions )
	{
		CollabDiffConfigManifest manifest = new CollabDiffConfigManifest();
		Properties props = manifest.getProperties();

		// Marks the manifest as a multi-file diff; for2Versions writes "single file" under the
		// same key.
		props.setProperty( "external.diff.type", "multiple files" );

		// there are no individual versions set in this case

		Scm scm = null;
		boolean first = true;
		// Finds the one SCM shared by every before and after version; a version present in both
		// sets is visited once. E.g. with SCMs X, X, Y, the third version mismatches, scm becomes
		// null and the loop stops. A version without a changelist counts as a null SCM, and empty
		// sets leave scm null.
		for ( Version version : Sets.union( beforeVersions, afterVersions ) )
		{
			Changelist versionChangelist = version.getChangelist();
			Scm versionScm = versionChangelist == null ? null : versionChangelist.getScm();

			// The first version only seeds scm; comparisons start from the second.
			if ( !first )
			{
				// The versions do not share a single SCM.
				if ( !ObjectUtils.equals( scm, versionScm ) )
				{
					scm =null;
					break;
				}
			}

			scm = versionScm;
			first = false;
		}

		Changelist beforeChangelist = null;
		Changelist afterChangelist = null;
		// A shared non-null SCM implies every version has a changelist, so the loops below never
		// see a null one.
		if ( scm != null )
		{
			// Keeps a changelist only if every after version belongs to the same one: C1, C1 gives
			// C1, while C1, C2 gives null and stops. The outcome does not depend on iteration
			// order.
			for ( Version version : afterVersions )
			{
				Changelist changelist = version.getChangelist();

				if ( afterChangelist != null )
				{
					if ( !afterChangelist.equals( changelist ) )
					{
						afterChangelist = null;
						break;
					}
				}
				afterChangelist = changelist;
			}

			// Same reduction, applied to the before versions.
			for ( Version version : beforeVersions )
			{
				Changelist changelist = version.getChangelist();

				if ( beforeChangelist != null )
				{
					if ( !beforeChangelist.equals( changelist ) )
					{
						beforeChangelist = null;
						break;
					}
				}
				beforeChangelist = changelist;
			}
		}

		// Either changelist may still be null here; init then skips that side's changelist keys,
		// and the fallback supplies its SCM version.
		init( manifest, review, scm, beforeChangelist, afterChangelist, null, null );

		return manifest;
	}

	/**
	 * Creates an instance of {@link CollabDiffConfigManifest} for a review and two specific revisions
	 *  of a source file.
	 */
	public static CollabDiffConfigManifest for2Versions( Review review,
	                                                     Version before,
	                                                     Version after )
	{
		CollabDiffConfigManifest manifest = new CollabDiffConfigManifest();
		Properties props = manifest.getProperties();

		props.setProperty( "external.diff.type", "single file" );

		// Both versions are dereferenced, so neither may be null; either changelist may be.
		Changelist beforeChangelist = before.getChangelist();
		Changelist afterChangelist = after.getChangelist();

		Scm beforeScm = beforeChangelist == null ? null : beforeChangelist.getScm();
		Scm afterScm = afterChangelist == null ? null : afterChangelist.getScm();

		// ObjectUtils.equals treats two nulls as equal, so two versions without changelists give a
		// null common SCM. Differing SCMs, or only one present, also give null, and init then
		// writes no SCM or changelist keys.
		Scm commonScm = ObjectUtils.equals( beforeScm, afterScm ) ? beforeScm : null;

		// Unlike the multi-version case, both versions are passed, so init also fills the per-file
		// keys from them.
		init( manifest, review, commonScm, beforeChangelist, afterChangelist, before, after );

		return manifest;
	}

	/**
	 * Built once when the class loads, from the current product's name and URL, and written as the
	 * header comment of every saved manifest.
	 */
	private static final String COLLAB_DIFF_FILE_COMMENT= Product.current.getProductName() + " External Diff Configuration file - "
															   +"This file is meant to be read with the " + Product.current.getProductName() + " Client "
															   + "which can be downloaded for free from " + Product.current.getProductUrl();

	/**
	 * Saves the diff configuration properties to the output stream.  It is up to the caller to
	 *  format and/or compress the output stream appropriately.
	 */
	public static void toStream( CollabDiffConfigManifest manifest, OutputStream stream ) throws IOException
	{
		// Delegates the write to the manifest, adding the fixed header comment.
		manifest.toStream(stream, COLLAB_DIFF_FILE_COMMENT);
	}

}
