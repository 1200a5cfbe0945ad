/*
 * Holds the stored record of a conversation: its review id, the version it started on, a hash of
 * the locator where it was opened, and a last-modified time. initialize copies these ids from live
 * objects. It then runs the static visitor, which turns each kind of locator into a string: the
 * locator's type code, followed by an MD5 hex digest of the locator's position text when there is
 * any.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.CellLocator;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.DeletedLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.LabelLocator;
import com.welvitro.ccollab.datamodel.client.LineLocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.UtcDateUtils;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class ConversationData extends DataObjectBase<Conversation, ConversationData> {

	private static final Log LOG = LogFactory.getLog( ConversationData.class );

	public Integer reviewId = 0;
	public Integer originVersionId = 0;
	public String originLocatorHash;
	/**
	 * Set to the current UTC time when the object is constructed.
	 */
	public Date lastModifiedDate = UtcDateUtils.UTC();

	public ConversationData()
	{
	}

	@Override
	public void getValidators(Map<String,DataValidator> validators)
	{
		super.getValidators(validators);
		validators.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class,false));
		validators.put("originVersionId", DataValidator.getObjectId().setForeignKey(VersionData.class,true));
		validators.put("originLocatorHash", new DataValidator(1,40));
	}

	public void initialize(Review review, Version version, ILocator originLocator)
	{
		reviewId = review.getId();
		// With no version, originVersionId keeps its default of 0.
		if ( version != null )
			originVersionId = version.getId();
		// originLocator must be non-null. Locators of the same type with the same position text
		// yield the same hash.
		originLocatorHash = originLocator.accept(LOCATOR_HASH_GENERATOR);
	}

	static ILocator.ILocatorVisitor<String> LOCATOR_HASH_GENERATOR = new ILocator.ILocatorVisitor<String>()
	{
		private String hash( ILocator locator, String hashed )
		{
			// Null or empty text adds nothing, so the result is the bare type code. Otherwise the
			// 32-character hex MD5 of the text, encoded in the platform default charset, is
			// appended.
			if ( Strings.isNullOrEmpty(hashed) )
				hashed = "";
			else
				hashed = Hashing.md5().hashString(hashed, Charset.defaultCharset()).toString();

			return String.valueOf(locator.getType().getCode()) + hashed;
		}

		@Override
		public String visit(CellLocator locator)
		{
			return hash( locator, locator.toString() );
		}

		@Override
		public String visit(CoordinateLocator locator)
		{
			return hash( locator, locator.toString() );
		}

		@Override
		public String visit(LineLocator locator)
		{
			return hash( locator, String.valueOf(locator.getLineNumber()) );
		}

		@Override
		public String visit(DeletedLocator locator)
		{
			assert !true;
			LOG.error("Storing a hash for a deleted locator.");
			return hash( locator, "" );
		}

		@Override
		public String visit(OverallLocator locator)
		{
			// These locators carry no position, so every one of a given type yields the same bare
			// type code.
			return hash( locator, "" );
		}

		@Override
		public String visit(AnnotationLocator locator)
		{
			return hash( locator, "" );
		}
		@Override
		public String visit(LabelLocator locator)
		{
			return hash( locator, locator.getLabel() );
		}
	};
}
