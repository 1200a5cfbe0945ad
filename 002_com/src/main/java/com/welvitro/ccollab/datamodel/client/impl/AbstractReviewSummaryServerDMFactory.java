/*
 * Extends the review server factory so that a client holding an update token is told only what
 * changed since its last request. The constructor decodes the token into an UpdateMemento holding
 * the last comment creation date, the last review event timestamp and consolidation methods by
 * key. With no token, a client build below 7023, or a token that fails to decode, the memento is
 * null and every category counts as new. The analyze methods, also run lazily by the isNew
 * getters, set four cached flags for new overall comments, new materials comments, and redactions
 * of each kind.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.gwt.user.server.Base64Utils;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.EventType;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ReviewEvent;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbstractReviewSummaryServerDMFactory extends ReviewServerDMFactory {

	private static final Log LOG = LogFactory.getLog(AbstractReviewSummaryServerDMFactory.class);

	/**
	 * Null means a full, non-incremental response; isUpdate and the timestamp getters all key off
	 * this.
	 */
	protected final UpdateMemento updateMemento;

	// Cached local values:
	private Boolean newOverallComment;
	private Boolean newMaterialsComment;
	private Boolean newOverallCommentRedact;
	private Boolean newFileCommentRedact;

	public AbstractReviewSummaryServerDMFactory(final Review review, final User currentUser,
			final String clientGuid,
			final int clientBuild,
			final String updateToken) {
		super(review, currentUser, clientGuid, clientBuild);
		// A decode failure also yields null, because fromMementoString catches every Throwable.
		if (updateToken == null || clientBuild < 7023) {
			updateMemento = null;
		} else {
			updateMemento = UpdateMemento.fromMementoString(updateToken);
		}
	}

	@Override
	protected boolean isUpdate() {
		return updateMemento != null;
	}

	@Override
	protected Date getLastCommentCreationDate() {
		return updateMemento == null ? null : updateMemento.lastCommentCreationDate;
	}

	@Override
	protected Date getLastReviewEventTimestamp() {
		return updateMemento == null ? null : updateMemento.lastReviewEventTimestamp;
	}

	@Override
	protected void analyzeNewComments() {
		super.analyzeNewComments();
		final List<Comment> newComments = getNewComments();
		// With a memento, each new comment sets exactly one flag: overall review comments set the
		// overall flag, all others set the materials flag; an empty list leaves both false.
		if (updateMemento != null) {
			newOverallComment = false;
			newMaterialsComment = false;
			for (final Comment comment : newComments) {
				newOverallComment |= comment.isOverallReview();
				newMaterialsComment |= !comment.isOverallReview();
			}
		} else {
			newOverallComment = true;
			newMaterialsComment = true;
		}
	}

	protected boolean isNewOverallComment() {
		if (newOverallComment == null) {
			analyzeNewComments();
		}
		return newOverallComment;
	}

	protected boolean isNewMaterialsComment() {
		if (newMaterialsComment == null) {
			analyzeNewComments();
		}
		return newMaterialsComment;
	}

	protected boolean isNewOverallCommentRedact() {
		if (newOverallCommentRedact == null) {
			analyzeReviewEvents();
		}
		return newOverallCommentRedact;
	}

	protected boolean isNewFileCommentRedact() {
		if (newFileCommentRedact == null) {
			analyzeReviewEvents();
		}
		return newFileCommentRedact;
	}

	@Override
	protected void analyzeReviewEvents() {
		super.analyzeReviewEvents();

		if (updateMemento != null) {
			newOverallCommentRedact = false;
			newFileCommentRedact = false;
			for (final ReviewEvent event : getNewReviewEvents()) {
				final EventType eventType = event.getEventType();
				if (eventType == EventType.REDACT) {
					// For a REDACT event the first reference id is the id of the redacted comment,
					// which is loaded to learn whether it was an overall or a file comment.
					final Integer commentId = event.getRef1Id();
					final Comment redactedComment = review.getEngine().loadEngineObjectById(Comment.class,
							commentId);
					newOverallCommentRedact |= redactedComment.isOverallReview();
					newFileCommentRedact |= !redactedComment.isOverallReview();
				}
			}
		} else {
			newOverallCommentRedact = true;
			newFileCommentRedact = true;
		}
	}

	/**
	 * Round-trips through a Base64 string of standard Java serialization, so every field type must
	 * be serializable and must pass the class check in readMemento.
	 */
	protected final static class UpdateMemento implements Serializable {
		public final Date lastCommentCreationDate;
		public final Date lastReviewEventTimestamp;
		final Map<String, ScmConsolidationMethod> consolidationMethods;

		public UpdateMemento(final Date lastCommentCreationDate,
				final Date lastReviewEventTimestamp,
				final Map<String, ScmConsolidationMethod> consolidationMethods) {
			this.lastCommentCreationDate = lastCommentCreationDate;
			this.lastReviewEventTimestamp = lastReviewEventTimestamp;
			this.consolidationMethods = consolidationMethods;
		}

		/**
		 * Callers get a read-only view; the map passed to the constructor is stored as given, not
		 * copied.
		 */
		public Map<String, ScmConsolidationMethod> getConsolidationMethods() {
			return Collections.unmodifiableMap(consolidationMethods);
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
		}

		public String toMementoString() {
			return Base64Utils.toBase64(SerializationUtils.serialize(this));
		}

		/**
		 * Returns null on any failure, including bad Base64, a rejected class or a wrong cast, so
		 * the factory falls back to a full response.
		 */
		public static UpdateMemento fromMementoString(final String mementoString) {
			try {
				return (UpdateMemento) readMemento(Base64Utils
						.fromBase64(mementoString));
			} catch (final Throwable tbl) {
				LOG.warn("Error decoding update token", tbl);
			}
			return null;
		}

		private static Object readMemento(final byte[] bytes) throws IOException, ClassNotFoundException {
			// Every class named in the stream must pass isAllowedMementoClass before it is
			// resolved, and dynamic proxies are refused outright.
			final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException,
						ClassNotFoundException {
					if (!isAllowedMementoClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in update token");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(final String[] interfaces) throws IOException,
						ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy in update token");
				}
			};
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		}

		/**
		 * Accepts the memento itself, the consolidation enum and its constant bodies (names with a
		 * '$' suffix), and java.util and java.lang types except the java.lang.reflect and
		 * java.lang.invoke packages.
		 */
		private static boolean isAllowedMementoClass(final String name) {
			final String scmName = ScmConsolidationMethod.class.getName();
			return name.equals(UpdateMemento.class.getName())
					|| name.equals(scmName) || name.startsWith(scmName + "$")
					|| name.startsWith("java.util.")
					|| (name.startsWith("java.lang.") && !name.startsWith("java.lang.reflect.")
							&& !name.startsWith("java.lang.invoke."));
		}
	}
}
