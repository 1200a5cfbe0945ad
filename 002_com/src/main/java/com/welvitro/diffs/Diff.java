package com.welvitro.diffs;

import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.collections.SortedLists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One hunk: prevCount lines at prevStartIdx in the previous text became currCount lines at
 * currStartIdx in the current text. A zero count is a pure insertion or deletion.
 */
public final class Diff implements Comparable<Diff>, IsSerializable {
    public static final Diff[] EMPTY_DIFF_ARRAY = new Diff[0];

    public int prevStartIdx, currStartIdx;
    public int prevCount, currCount;

    public Diff(int prevStartIdx, int prevCount, int currStartIdx, int currCount) {
        this.prevStartIdx = prevStartIdx;
        this.currStartIdx = currStartIdx;
        this.prevCount = prevCount;
        this.currCount = currCount;
    }

    @Deprecated
    public Diff() {}

    /**
     * A diff with both counts zero is both an insertion and a deletion.
     */
    public boolean isInsertion() { return prevCount == 0; }

    public boolean isDeletion() { return currCount == 0; }
    
    public boolean isModification() { return (currCount != 0) && (prevCount != 0); }
    
    public int getLinesInserted() {
        // just for readability
        return currCount;
    }
    
    public int getLinesDeleted() {
        // just for readability
        return prevCount;
    }
    
    public boolean containsCurrentIndex(int currentIdx){
        // Half-open range, so a deletion (currCount 0) contains no index.
        return currStartIdx <= currentIdx && currentIdx < currStartIdx + currCount;
    }
    
    public Diff getReverse() {
        return new Diff(currStartIdx, currCount, prevStartIdx, prevCount);
    }

    public boolean equals(Object _that) {
        if (!(_that instanceof Diff)) { return false; }
        Diff that = (Diff)_that;
        return that.prevStartIdx == this.prevStartIdx
            && that.currStartIdx == this.currStartIdx
            && that.prevCount == this.prevCount
            && that.currCount == this.currCount;
    }

    public int hashCode() {
        // Each field takes roughly 8 bits, e.g. prev 2:1, curr 3:4 gives 0x04010203. Larger values
        // overlap, which only affects spread; equal diffs still hash alike.
        return (((currCount << 8 ^ prevCount) << 8 ^ prevStartIdx) << 8 ^ currStartIdx);
    }

    public String toString() {
        return "["+'@'+prevStartIdx+':'+prevCount+"]"
             +"/"
             +"["+'@'+currStartIdx+':'+currCount+"]";
    }

    /**
     * Counts are ignored, so two diffs with the same starts compare as 0 even when equals is
     * false.
     */
    public int compareTo(Diff o) {
        int currCompare = compare(this.currStartIdx, o.currStartIdx);
        if (currCompare != 0) { return currCompare; }
        return compare(this.prevStartIdx, o.prevStartIdx);
    }

    private int compare(int a, int b) {
        return (a < b) ? -1 : (a > b) ? 1 : 0;
    }
    
    /**
     * @param diffs
     * @param prevPosition
     * @return the current position for the supplied previous position after taking diffs into account
     */
    public static int calculateMappedPosition(Diff[] diffs, int prevPosition) {
	   // A null diff list means no changes, so the position maps to itself.
	   if (diffs == null) {
	        return prevPosition;
	    }

	    return calculateMappedPosition(Arrays.asList(diffs), prevPosition);
    }
    
    /**
     * @param diffs
     * @param prevPosition
     * @return the current position for the supplied previous position after taking diffs into account
     */
    public static int calculateMappedPosition(Iterable<Diff> diffs, int prevPosition) {
        if (diffs == null) {
            return prevPosition;
        }

        // Wraps the single position in a list and unwraps the single result.
        return Iterables.getOnlyElement(mapPositions(diffs, Lists.newArrayList(prevPosition)));
    }

    /**
     * Map an Iterable of previous line positions to the new positions.
     * 
     * @param diffs - the diffs to apply.
     * @param prevPositions - Iterable of positions to map
     * @return the current Iterable of positions for the supplied Iterable of previous position after taking diffs into account
     * NOTE: this method assumes prevPositions is SORTED!!!
     */
    public static Iterable<Integer> mapPositions(final Iterable<Diff> diffs, final Iterable<Integer> prevPositions) {
        // The function keeps its offset and diff cursor between calls, so the result must be read
        // once, in order. Positions must ascend and diffs must ascend by prevStartIdx.
        final Iterator<Diff> diffIterator = diffs.iterator();
        return Iterables.transform(prevPositions, new Function<Integer, Integer>() {
            int lineNumberOffset = 0;
            int innerOffsetDelta = 0;
            Diff currentDiff = diffIterator.hasNext() ? diffIterator.next() : null;

            @Override
            public Integer apply(Integer prevPosition) {
                // Consume every diff starting at or before this position; each one can only move
                // later positions.
                while (currentDiff != null && currentDiff.prevStartIdx <= prevPosition) {
                    // Let's check if current line is inside of the Diff
                    int additionalLines = prevPosition - currentDiff.prevStartIdx;
                    // The position lies past the old block, so the diff's whole net change
                    // applies. E.g. prev 10:2 becoming 10:5 maps 15 to 18.
                    if (additionalLines >= currentDiff.prevCount){
                        // current lines is bellow the diff, so we can apply offset and go to the next diff
                        lineNumberOffset += currentDiff.currCount - currentDiff.prevCount + innerOffsetDelta;
                        // Stays in the loop without moving: later positions may still fall inside
                        // this diff.
                        innerOffsetDelta = 0;
                        if (diffIterator.hasNext()){
                            currentDiff = diffIterator.next();
                        } else {
                            // if no more diffs just break the loop
                            currentDiff = null;
                            // we don't need to change innerOffsetDelta here since it's already 0
                        }
                    } else if (additionalLines < currentDiff.currCount) {
                        // ok, additional lines have not yet gone above prevCount set, so we can't just apply offset and have to check
                        // it the other entries as well
                        //
                        // current case looks like this:
                        // |          
                        // |          
                        // |          
                        // |...........
                        // |           
                        // |           
                        // |           
                        // |     *   
                        // |  
                        // |
                        // +
                        break;
                    } else {
                        // ok we are inside of the box, let's shift the number, based on the position of the line within the block
                        //
                        // current case looks like this:
                        // |          
                        // |          
                        // |          
                        // |...........
                        // |     *       
                        // |           
                        // |           
                        // |      
                        // |  
                        // |
                        // +
                        int tempInnerOffsetDelta = additionalLines - currentDiff.currCount;
                        // Only the change since the previous position in this block is subtracted.
                        // That lands every such line on currStartIdx + currCount, the first line
                        // after the new block.
                        lineNumberOffset -= tempInnerOffsetDelta - innerOffsetDelta;
                        innerOffsetDelta = tempInnerOffsetDelta;
                        break;
                    }
                }
                // our original position + offset;
                return prevPosition + lineNumberOffset;
            }
        });
    }

    /**
     * Find the portion of the diffs whose current positions are spanned by
     * the supplied line numbers.
     *
     * @param startPosition the current position to start the diffs from.
     * @param endPosition the current position to end the diffs at.
     */
    public static List<Diff> span(List<Diff> diffs,
                                  int startPosition,
                                  int endPosition) {
        // The probe's key is 0 + startPosition, so this compares each diff's current end against
        // startPosition. The diffs must be sorted so both keys ascend.
        diffs = SortedLists.subListGreaterThan(diffs,
                    new Diff(0,0,0,startPosition),
                    Ordering.natural().onResultOf(new Function<Diff,Integer>() {
                        public Integer apply(Diff d) {
                            return d.currStartIdx + d.currCount;
                        }
                    }));
        // The probe's key is endPosition, compared with each diff's currStartIdx.
        diffs = SortedLists.subListLessThan(diffs,
                    new Diff(0,0,endPosition,0),
                    Ordering.natural().onResultOf(new Function<Diff,Integer>() {
                        public Integer apply(Diff d) {
                            return d.currStartIdx;
                        }
                    }));
        return diffs;
    }

    /**
     * Create an iterator that goes through each of the lines in the current document. Deleted
     * diffs result in only the previous lines and no entries in the current document.
     *
     * @param diffs
     * @return an iterator that goes through the current document lines
     */
    public static Iterator<Diff> iterator(final Iterable<Diff> diffs) {
        // Yields one element per current line from 0: the covering diff, or null for an unchanged
        // line. Once no diff remains, each call yields null and hasNext stays true, so bound the
        // loop by the line count.
        return new AbstractIterator<Diff>() {
            int index = 0;
            Iterator<Diff> diffItr = diffs.iterator();
            Diff diff = getNextNonDeletionDiff();

            @Override
            protected Diff computeNext() {
                if (diff == null) {
                    return null;
                }
                
                Diff elementDiff = null;
                if (diff.containsCurrentIndex(index)) {
                    elementDiff = diff;
                }
                
                // Moves on after the diff's last current line. Diffs must ascend by currStartIdx
                // and must not overlap in the current text.
                if (diff.currStartIdx + diff.currCount - 1 == index) {
                    diff = getNextNonDeletionDiff();
                }
                
                index++;

                return elementDiff;
            }

            // Deletions cover no current line, so they are skipped.
            private Diff getNextNonDeletionDiff() {
                Diff diff;
                do {
                    diff = Iterators.getNext(diffItr, null);
                } while (diff != null && diff.isDeletion());

                return diff;
            }
        };
    }
}
