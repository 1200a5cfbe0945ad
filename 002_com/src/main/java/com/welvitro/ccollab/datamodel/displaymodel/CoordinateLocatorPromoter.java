/*
 * Moves a pin placed at page coordinates in one document version to the matching spot in another
 * version. promote hands off to mapCoordinateLocator, which loads each version's paged text map
 * and turns the page and x/y into a text position. It maps that position through a diff of the two
 * texts and returns a locator at the centre of the text rectangle found there. Two static
 * soft-valued caches, shared by all instances, hold the document diffs and the mapped positions,
 * both keyed by content MD5s. If a version cannot be converted, the original locator comes back,
 * with one warning per failing version id for each promoter instance.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.ccollab.binary.NonDocumentException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.PageNotFoundException;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.collections.Pair;
import com.welvitro.diffs.ContextualDifferencer;
import com.welvitro.diffs.Diff;
import com.welvitro.diffs.IDifferencer;
import com.welvitro.index.ContentAccum;
import com.welvitro.index.IPagedDocTextMap;
import com.welvitro.index.TextRect;
import com.welvitro.util.DeepObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class CoordinateLocatorPromoter {
	private static final Log LOG = LogFactory.getLog(CoordinateLocatorPromoter.class);

    /**
     * Ids of versions whose conversion failure was already logged; the set belongs to one
     * instance, so a new promoter warns again.
     */
    private Set<Integer> caughtExceptions = new HashSet<Integer>();
    
	/**
	 * Soft values let the garbage collector drop diffs under memory pressure; a dropped diff is
	 * recomputed the next time it is needed.
	 */
	private static final Cache<Pair<String, String>, Diff[]> DOCUMENT_DIFF_CACHE = CacheBuilder.newBuilder().softValues().build();
    /**
     * Keys use content hashes rather than version objects, so versions with identical content
     * share entries.
     */
    private static final Cache<PositionMappingCacheKey, Integer> POSITION_MAPPING_CACHE = CacheBuilder.newBuilder().softValues().build();
    
    /**
     * A conversion failure for either version yields the input locator unchanged, while any other
     * IOException reaches the caller.
     */
    public ILocator promote(LogicalVersion fromVersion, LogicalVersion toVersion, CoordinateLocator locator) throws IOException {
        try {
            return mapCoordinateLocator(locator, fromVersion, toVersion);
        } catch (CacheableBinaryConversionException e) {
            if (!caughtExceptions.contains(e.source.getId())) {
                LOG.warn("failed to map locator: " + locator, e);
                caughtExceptions.add(e.source.getId());
            }

            return locator;
        }
    }

	/**
	 * The locator is returned unchanged when either version is not a document, when the point maps
	 * to no text (-1), or when the target has no text at all.
	 */
	private ILocator mapCoordinateLocator(CoordinateLocator locator, LogicalVersion fromVersion, LogicalVersion toVersion) throws IOException, NonDocumentException, CacheableBinaryConversionException {
        if (!fromVersion.getRealVersion().isDocument()) {
            return locator;
        }
        Engine e = fromVersion.getRealVersion().getEngine();
        IPagedDocTextMap origin;
        int originPos;
        try {
            origin = e.getDocumentProvider().loadPDTM(fromVersion.getRealVersion());
            originPos = -1;
        } catch (BinaryFileConversionException be) {
            // Rethrown with the failing version so the warning is logged only once per version
            throw new CacheableBinaryConversionException(be.getMessage(), be, fromVersion.getRealVersion());
        }

    
        try {
            originPos = origin.lookupPosition(locator.getPage(), locator.getX(), locator.getY());
        } catch (PageNotFoundException pnfe) {
            // A page the origin does not have is retried at coordinates (0,0) on page number
            // numPages() instead of failing.
            originPos = origin.lookupPosition(origin.numPages(), 0.0F, 0.0F);
        }
        if (originPos == -1)
            return locator;
        if (!toVersion.getRealVersion().isDocument()) {
            return locator;
        }
        IPagedDocTextMap target; 
        try {
            target = e.getDocumentProvider().loadPDTM(toVersion.getRealVersion());
        } catch (BinaryFileConversionException be) {
            // Rethrown with the failing version so the warning is logged only once per version
            throw new CacheableBinaryConversionException(be.getMessage(), be, toVersion.getRealVersion());
        }
        int targetPos =
            getCachedPositionMapping(origin, originPos, target);
        // Out-of-range results are clamped to the target's text: with size 50, a mapped 57 becomes
        // 49 and a mapped -3 becomes 0.
        if (targetPos < 0 || targetPos >= target.size()) {
            if (target.size() == 0)
                return locator;
            else if (targetPos < 0)
                targetPos = 0;
            else
                targetPos = target.size() - 1;
        }
        TextRect targetRect = target.textRectForPosition(targetPos);
        int page = target.pageForPosition(targetPos);
        // The new point is the rectangle's centre, with each term truncated to int before adding:
        // x 10.7 and w 5.0 give 10 + 2 = 12. The pin number is carried over.
        return new CoordinateLocator(page, (int)targetRect.getX() + (int)targetRect.getW()/2, (int)targetRect.getY() + (int)targetRect.getH()/2, locator.getPinNumber());
	}

	/**
	 * The position is computed only on a cache miss; the loader fetches the diff, itself cached,
	 * and runs Diff.calculateMappedPosition on it.
	 */
	private int getCachedPositionMapping(
			final IPagedDocTextMap origin, final int originPos,
			final IPagedDocTextMap target) {
		final PositionMappingCacheKey mappingKey = new PositionMappingCacheKey(origin, originPos, target);
        try {
			return POSITION_MAPPING_CACHE.get(mappingKey, new Callable<Integer>(){

				@Override
				public Integer call() throws Exception {
					Diff[] diffs = getCachedDocumentDiff(origin, target);
					return Diff.calculateMappedPosition(diffs, originPos);
				}});
		} catch (ExecutionException e) {
			// Guava wraps loader failures, so the cause is unwrapped; propagate rethrows runtime
			// exceptions and errors as they are and wraps checked ones in RuntimeException.
			throw Throwables.propagate(e.getCause());
		} catch (UncheckedExecutionException e) {
			throw Throwables.propagate(e.getCause());
		} catch (ExecutionError e) {
			throw Throwables.propagate(e.getCause());
		}
	}

	private Diff[] getCachedDocumentDiff(final IPagedDocTextMap origin, final IPagedDocTextMap target) {
		// The pair is ordered, so (A,B) and (B,A) are separate entries, each holding a diff in its
		// own direction.
		final Pair<String, String> diffKey = Pair.of(origin.getMD5(), target.getMD5());
		try {
			return DOCUMENT_DIFF_CACHE.get(diffKey, new Callable<Diff[]>() {
				@Override
				public Diff[] call() throws Exception {
					// Both arrays are built through this one ContentAccum before the integer lists
					// are diffed.
					ContentAccum<String> ca = new ContentAccum<String>();
					IDifferencer<Integer> diff = new ContextualDifferencer();
					List<Integer> originArray =
					    origin.toPosContentArray(ca);
					List<Integer> targetArray = target.toPosContentArray(ca);
					return diff.computeDifferences(originArray, targetArray);
				}});
		} catch (ExecutionException e) {
			throw Throwables.propagate(e.getCause());
		} catch (UncheckedExecutionException e) {
			throw Throwables.propagate(e.getCause());
		} catch (ExecutionError e) {
			throw Throwables.propagate(e.getCause());
		}
	}

	/**
	 * Identifies one mapping by the two document MD5s and the origin position, not by the map
	 * objects themselves.
	 */
	private static class PositionMappingCacheKey extends DeepObject {
		public final String originMd5;
		public final String targetMd5;
		public final int originPos;
		
		private PositionMappingCacheKey(IPagedDocTextMap origin, int originPos, IPagedDocTextMap target) {
			originMd5 = origin.getMD5();
			targetMd5 = target.getMD5();
			this.originPos = originPos;
		}
	}

    /**
     * Carries the version whose conversion failed, so promote can log only once per version id.
     */
    private class CacheableBinaryConversionException extends BinaryFileConversionException {

        private static final long serialVersionUID = 1L;
        private Version source;

        public CacheableBinaryConversionException(String message,
                Version source) {
            super(message);
            this.source = source;
        }
        public CacheableBinaryConversionException(String message,
                Throwable cause, Version source) {
            super(message, cause);
            this.source = source;
        }
    }
}
