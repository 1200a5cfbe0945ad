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

import javax.annotation.Nonnull;

/**
 * <p>A simple class that represents a change between two sequences of data.</p>
 *
 *
 * <p>A diff is structured into two ranges. One of relevance to the 'previous'
 * sequence and the other to the 'current' sequence. In this case, previous ->
 * current. Each range is given by a start index and a count.</p>
 *
 * <br/>
 *
 * <p><b>Note:</b> The GWT compiler requires objects implementing IsSerializable to
 * have a default constructor. Please be careful about this, otherwise you will not
 * be able to use this class in an RPC call.</p>
 *
 * String representation: [@prevStartIdx:prevCount]/[@currStartIdx:currCount]
 *
 */
public final class Diff implements Comparable<Diff>, IsSerializable
{
   /** Index within previous sequence where the change occurred */
   public int prevStartIdx;

   public int currStartIdx;

   /** The number of elements in the old sequence */
   public int prevCount;

   /** The number of elements in the new sequence */
   public int currCount;

   /** Column number in which Cell By Cell change occur */
   public int colColumn;

   public int rowColumn;

   public static String CONTEXTUAL_DIFF = "ContextualDifferencer";
   public static String CELL_BY_CELL_DIFF = "CellByCellDifferencer";

   public Diff( int prevStartIdx, int prevCount,
                int currStartIdx, int currCount )
   {
      this.prevStartIdx = prevStartIdx;
      this.currStartIdx = currStartIdx;
      this.prevCount = prevCount;
      this.currCount = currCount;
   }

   /**
    * @param rowColumn Row column
    */
   public Diff( int rowColumn, int colColumn )
   {
      this.rowColumn = rowColumn;
      this.colColumn = colColumn;
   }

   /**
    * Used by GWT during RPC calls. not for general use.
    */
   @Deprecated
   public Diff()
   {
   }

   /**
    * A diff with both counts 0 counts as both an insertion and a deletion.
    */
   public boolean isInsertion()
   {
      return prevCount == 0;
   }

   public boolean isDeletion()
   {
      return currCount == 0;
   }

   public boolean isModification()
   {
      return currCount != 0 && prevCount != 0;
   }

   public int getLinesInserted()
   {
      return currCount;
   }

   public int getLinesDeleted()
   {
      return prevCount;
   }

   public boolean containsCurrentIndex( int currentIdx )
   {
      // The range is half-open, so a diff with currCount 0 contains no index.
      return ( currStartIdx <= currentIdx && currentIdx < currStartIdx
            + currCount );
   }

   /**
    * Returns a diff with the previous and current sides swapped.
    *
    * @return   A new reversed diff.
    */
   public Diff getReverse()
   {
      // rowColumn and colColumn are not carried over.
      return new Diff( currStartIdx, currCount, prevStartIdx, prevCount );
   }

   public Diff getCellReverse()
   {
      // This keeps the cell position and swaps the counts, while the start indices stay 0.
      Diff newDiff = new Diff( rowColumn, colColumn );
      int tempCount = prevCount;
      newDiff.prevCount = currCount;
      newDiff.currCount = tempCount;
      return newDiff;
   }

   @Override
   public boolean equals( Object x )
   {
      if ( ! ( x instanceof Diff ) )
      {
         return false;
      }
      Diff d = ( Diff ) x;
      return d.prevStartIdx == this.prevStartIdx
            && d.currStartIdx == this.currStartIdx
            && d.prevCount == this.prevCount
            && d.currCount == this.currCount;
   }

   @Override
   public int hashCode()
   {
      // This uses the same four fields as equals(), and rowColumn and colColumn take no part in
      // either. Values above 255 overlap after the 8-bit shifts.
      return ( ( ( ( ( this.currCount << 8 ) ^ this.prevCount ) << 8 )
            ^ this.prevStartIdx ) << 8 ) ^ this.currStartIdx;
   }

   @Override
   public String toString()
   {
      return "[@" + prevStartIdx + ":" + prevCount + "]/[@" + currStartIdx
            + ":" + currCount + "]";
   }
   
   /** {@inheritDoc} */
   @Override
   public int compareTo(Diff o)
   {
      // order by current start index first
      final int currCompare = compare( currStartIdx, o.currStartIdx );
      if( currCompare != 0 )
      {
         return currCompare;
      }
      
      // otherwise fall back to the previous start index
      return compare(prevStartIdx, o.prevStartIdx);
   }   
   
   /**
    * Helper method to compare ints.
    * @param a the first value
    * @param b the second value
    * @return -1, 0, or 1 for {@code a < b}, {@code a == b}, and {@code a > b}
    *   respectively
    */
   private int compare(int a, int b)
   {
     // Explicit comparisons avoid the overflow that a - b would hit for far-apart values.
     if( a < b )
     {
       return -1;
     }
     if( a > b )
     {
       return 1;
     }
     return 0;
   }
     
   
   /**
    * Calculate the mapped current position from a previous position and an array
    * of Diffs. Convenience wrapper to calculateMappedPosition(Iterable,int)
    * @param diffs The array of Diffs to find the offset of the previous position
    * @param prevPosition The line number within the prev/left side
    * @return The line number in the curr/right side that is offset and corresponds
    *         to a previous position.
    */
   public static int calculateMappedPosition( Diff[] diffs, int prevPosition )
   {
      // Null diffs mean no change, so the position is returned as is. mapPositions itself does not
      // accept null.
      if( diffs == null )
      {
         return prevPosition;
      }

      return calculateMappedPosition( Arrays.asList( diffs ), prevPosition );
   }

   /**
    * Calculate the mapped current position from a previous position and a sorted
    * list of Diffs.
    *
    * @param diffs The list of Diffs to find the offset of the previous position
    * @param prevPosition The line number within the prev/left side
    * @return The line number in the curr/right side that is offset and corresponds
    *         to a previous position.
    */
   public static int calculateMappedPosition( Iterable<Diff> diffs, int prevPosition )
   {
      if( diffs == null )
      {
         return prevPosition;
      }

      // Exactly one position goes in, so exactly one comes out.
      return Iterables.getOnlyElement( mapPositions( diffs, Lists.newArrayList( prevPosition ) ) );
   }

   /**
    * Given a list of Diffs, compute the positions of the previous positions in the new
    * list. This is a bulk version of
    * {@link #calculateMappedPosition(Iterable, int)}, which delegates to it.
    *
    * @param diffs The list of Diffs to find the offsets of the previous positions
    * @param prevPositions The previous positions to be found the positions of in the new list
    * @return The line numbers in the current/right side corresponding to the
    *         previous line numbers in the left side.
    */
   public static Iterable<Integer> mapPositions( Iterable<Diff> diffs,
                                                     Iterable<Integer> prevPositions )
   {
      // The iterator and the function's state are created once, and Iterables.transform is lazy. A
      // second traversal of the result therefore resumes from the state the first one left.
      final Iterator<Diff> diffIterator = diffs.iterator();

      return Iterables.transform( prevPositions, new Function<Integer, Integer>()
      {
         // accumulated # of lines by which the line number is shifted
         int lineNumberOffset = 0;

         // # of lines of the current diff which have been
         // accounted for in completed diffs
         int innerOffsetDelta = 0;

         Diff currentDiff = null;
         
         {
            if ( diffIterator.hasNext() )
            {
               currentDiff = diffIterator.next();
            }
         }

         @Override
         public Integer apply( @Nonnull Integer prevPosition )
         {
            // Positions must arrive in non-decreasing order, with diffs sorted by prevStartIdx.
            // The shared diff iterator only moves forward, and a passed diff's shift stays in the
            // offset.
            while( currentDiff != null && currentDiff.prevStartIdx <= prevPosition )
            {
               // if the line number is outside of the diff,
               // just account for in the offset and get the next diff
               final int additionalLines = prevPosition - currentDiff.prevStartIdx;
               // The position is past the end of this diff, so its net shift is added and any
               // clamp applied while inside it is undone.
               if( additionalLines >= currentDiff.prevCount )
               {
                  // put in the offset
                  lineNumberOffset += ( currentDiff.currCount - currentDiff.prevCount )
                        + innerOffsetDelta;

                  // the line offset will only apply to
                  // the lines *after* completed diffs
                  innerOffsetDelta = 0;

                  if( diffIterator.hasNext() )
                  {
                     // next diff
                     currentDiff = diffIterator.next();
                  }
                  else
                  {
                     // nulled so we know we are done
                     currentDiff = null;
                  }

                  // keep going with same prev position and next diff
                  continue;
               }

               // if we made it this far, then that means we are 'inside'
               // the current diff.
               // Start racking up the additional offset from within a diff.

               // this offset will only be used to account for the current diff,
               // not others.
               if( additionalLines >= currentDiff.currCount )
               {
                  // The position falls in a part of the previous range that has no current
                  // counterpart, so it is clamped to the line after the current range. For
                  // example, with prev 10..14, currCount 2 and offset 0, both 13 and 14 map to 12,
                  // and a later 20 maps to 17 (offset -3).
                  final int tempInnerOffsetDelta = additionalLines - currentDiff.currCount;

                  // subtract so that only the amount of the diff accounted for
                  // is reflected
                  lineNumberOffset -= tempInnerOffsetDelta - innerOffsetDelta;

                  // save for next cycle
                  innerOffsetDelta = tempInnerOffsetDelta;
               }

               break;
            }

            // offset the prev line by the current accumulation of the offset
            return prevPosition + lineNumberOffset;
         }
      } );
   }

   /**
    * Returns a 'span' of Diffs in between positional indices. These are not array
    * indices they are based on the 'curr' side of the diff. Diffs whose current
    * range ends after the start position and starts before the end position are
    * kept.
    *
    * @param diffs The sorted list of Diffs
    * @param startPosition The start position on the current side
    * @param endPosition The end position on the current side
    *
    * @return A sublist of the Diffs
    */
   public static List<Diff> span( List<Diff> diffs, int startPosition, int endPosition )
   {
      // The probes matter only through their keys. The first probe's current end is 0 +
      // startPosition, and the second probe's current start is endPosition. Both keys must ascend
      // along the list.
      diffs = SortedLists.subListGreaterThan( diffs, new Diff( 0, 0, 0, startPosition ), Ordering
            .natural().onResultOf( new Function<Diff, Integer>()
      {
         @Override
         public Integer apply( @Nonnull Diff diff )
         {
            return diff.currStartIdx + diff.currCount;
         }
      } ) );

      diffs = SortedLists.subListLessThan( diffs, new Diff( 0, 0, endPosition, 0 ), Ordering
            .natural().onResultOf( new Function<Diff, Integer>()
      {
         @Override
         public Integer apply( @Nonnull Diff diff )
         {
            return diff.currStartIdx;
         }
      } ) );
      
      return diffs;
   }


   
   /**
    * Represents a single iteration over a Iterable of Diffs. Useful for when Diffs
    * represent changes & you need a list of elements where the the deletions are in
    * place and the current ranges act as a filter.
    * 
    * @param diffs An iterable list of Diffs
    * @return An iterator yielding, for each current index, the Diff covering it or
    *         null; deletions are skipped.
    */
   public static Iterator<Diff> iterator( final Iterable<Diff> diffs ) {
      // Returning null from computeNext() does not end a Guava AbstractIterator; only endOfData()
      // does. After the last diff this yields null indefinitely and hasNext() stays true, so
      // callers must bound the loop themselves.
      return new AbstractIterator<Diff>() {
         int index = 0;
         Iterator<Diff> diffItr = diffs.iterator();
         // diffItr is declared above and so is initialized before this call. Swapping the two
         // fields would make the call hit a null iterator.
         Diff diff = this.getNextNonDeletionDiff();
         
         @Override
         protected Diff computeNext() {
            if( diff == null ) {
               return null;   
            }
            
            Diff elementDiff = null;

            if ( diff.containsCurrentIndex(index) ) {
               elementDiff = diff;
            }

            // The iterator advances once index reaches the diff's last current line. Diffs must be
            // sorted by currStartIdx without overlap, because a diff whose range ends before index
            // is never left.
            if ( (diff.currStartIdx + diff.currCount - 1) == index ) {
               diff = getNextNonDeletionDiff();
            }
            
            index++;
            
            return elementDiff;
         }
         
         private Diff getNextNonDeletionDiff() {
            Diff diff;
            
            do {
              // Deletions cover no current index, so they are skipped.
              diff = Iterators.getNext(diffItr, null); 
            } while ( diff != null && diff.isDeletion() );
            
            return diff;
         }
      };
   }

   /**
    * An empty Diff array.
    */
   public static final Diff[] EMPTY_DIFF_ARRAY = new Diff[0];

}
