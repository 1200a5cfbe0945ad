/*
 * Records which review a conversation belongs to, the version it started on (if any) and a short
 * key for where it started. initialize fills these fields from domain objects. It builds the key
 * with a locator visitor that joins the locator's type code with an MD5 hex digest of a position
 * string. getValidators adds constraints for the three fields to those the base class registers.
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

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class ConversationData extends DataObjectBase<Conversation,ConversationData> {
    private static final Log LOG = LogFactory.getLog(ConversationData.class);
    public Integer reviewId = 0; // [logical fk, indexed]
    /**
     * Stays 0 when initialize is given a null version.
     */
    public Integer originVersionId = 0; // [logical fk]
    public String originLocatorHash;

    public ConversationData() {
    }

    public void getValidators(Map<String, DataValidator> validators) {
        super.getValidators(validators);
        validators.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class, false));
        validators.put("originVersionId", DataValidator.getObjectId().setForeignKey(VersionData.class, true));
        // An MD5 hex digest is 32 characters, so the 40-character limit leaves room for the type
        // code prefix.
        validators.put("originLocatorHash", new DataValidator(1, 40));
    }

    public void initialize(Review review, Version version, ILocator originLocator) {
        reviewId = review.getId();
        if (version != null){
            originVersionId = version.getId();
        }
        // The locator picks the matching visit overload, so each locator kind decides which
        // position text is hashed.
        originLocatorHash = originLocator.accept(LOCATOR_HASH_GENERATOR);
    }

    // Hash is the locator type code followed by the MD5 of the locator's position, if any
    static ILocator.ILocatorVisitor<String> LOCATOR_HASH_GENERATOR = new ILocator.ILocatorVisitor<String>() {
        private String hash(ILocator locator, String value) {
            String hash = Strings.isNullOrEmpty(value) ? "" : Hashing.md5().hashUnencodedChars(value).toString();
            return locator.getType().getCode() + hash;
        }

        public String visit(CellLocator locator) {
            return hash(locator, locator.toString());
        }

        public String visit(CoordinateLocator locator) {
            return hash(locator, locator.toString());
        }

        public String visit(LineLocator locator) {
            return hash(locator, String.valueOf(locator.getLineNumber()));
        }

        public String visit(DeletedLocator locator) {
            // With assertions disabled, this logs and still returns the bare type code.
            assert false;
            LOG.error("Storing a hash for a deleted locator.");
            return hash(locator, "");
        }

        public String visit(OverallLocator locator) {
            return hash(locator, "");
        }

        public String visit(AnnotationLocator locator) {
            return hash(locator, "");
        }

        public String visit(LabelLocator locator) {
            // A null or empty label also reduces to the bare type code.
            return hash(locator, locator.getLabel());
        }
    };
}
