package com.welvitro.collections;

import com.welvitro.annotations.NotThreadSafe;

import java.util.Iterator;

/**
 * <p>{@link Zip} is a simple list utility that combines to lists/iterators into an
 * {@link Iterable} or {@link Iterator} respectively.</p>
 * 
 */
@NotThreadSafe
public class Zip {
  
  /**
   * <p>Zips two {@link Iterable}s into an {@link Iterable}.</p>
   * 
   * @param aItems an underlying list of {@link A}s
   * @param bItems an underlying list of {@link B}s
   * 
   * @return a {@link Iterable{Pair{A, B}}}
   */
  public static <A,B> Iterable<Pair<A, B>> iterable(final Iterable<A> aItems, final Iterable<B> bItems) {
    return new Iterable<Pair<A, B>>() {
      @Override
      public Iterator<Pair<A, B>> iterator() {
        // Each call opens fresh iterators on both inputs, so this can be traversed again if the
        // inputs can be.
        return Zip.iterator(aItems, bItems);
      }
    };
  }

  /**
   * <p>Zips to {@link Iterable}s into a single {@link Iterator}.</p>
   * 
   * @param aItems an underlying list of {@link A}s
   * @param bItems an underlying list of {@link B}
   * 
   * @return a {@link Iterator{Pair{A, B}}}
   */
  public static <A,B> Iterator<Pair<A, B>> iterator(Iterable<A> aItems, Iterable<B> bItems) {
    return new ZipIterator<A, B>(aItems, bItems);
  }
    
  
  /**
   * Actual implementation of an Iterator that combines (zips) two other
   * Iterators. 
   *
   * @param <A> left type 
   * @param <B> right type
   */
  private static class ZipIterator<A,B> implements Iterator<Pair<A,B>> {

    private Iterator<A> aIterator;
    private Iterator<B> bIterator;

    private ZipIterator(Iterable<A> aItems, Iterable<B> bItems) {
      this.aIterator = aItems.iterator();
      this.bIterator = bItems.iterator();
    }
    
    @Override
    public boolean hasNext() {
      // Iteration stops at the shorter input, and the rest of the longer one is never reached.
      // Zipping 3 elements with 5 yields 3 pairs.
      return aIterator.hasNext() && bIterator.hasNext();
    }

    @Override
    public Pair<A, B> next() {
      // The left element is taken before the right. If only the right side is exhausted, one left
      // element is consumed before the right iterator throws.
      return Pair.of(aIterator.next(), bIterator.next());
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
    
  }
}
