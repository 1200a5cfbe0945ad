package com.welvitro.progress;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A decorator for {@link Iterator} which reports the iteration progress to an {@link IProgressMonitor}.
 * <p>
 * All of the monitor's work is reserved for the iteration and reported incrementally. Each item in the
 * list iterated will cause 100 of the total progress to be reported, granting sub-item granularity
 * of up to 100 units through {@link #getIterationProgressMonitor()}.
 */
public class IteratorWithProgress<E> implements Iterator<E>, Iterable<E> {
   private final Iterator<E> inner;
   private final IProgressMonitor progress;
   private final int subProgressStyle;
   private SubProgressMonitor iterProgress;
   private boolean started;

   /**
    * Construct a new {@link IteratorWithProgress}
    *
    * @param iter             The inner iterator
    * @param numItems         The number of items in this iterator. This is necessary
    *                         for setting the correct amount of work to the progress monitor.
    * @param progressTaskName The name of the task to work on the progress monitor
    * @param progress         The progress monitor itself
    */
   public IteratorWithProgress(Iterator<E> iter, int numItems, String progressTaskName, IProgressMonitor progress) {
      this(iter, numItems, progressTaskName, progress, 0);
   }

   /**
    * Construct a new {@link IteratorWithProgress}
    *
    * @param iter             The inner iterator
    * @param numItems         The number of items in this iterator. This is necessary
    *                         for setting the correct amount of work to the progress monitor.
    * @param progressTaskName The name of the task to work on the progress monitor
    * @param progress         The progress monitor itself
    * @param subProgressStyle The style of the sub-progress around each iteration
    */
   public IteratorWithProgress(Iterator<E> iter, int numItems, String progressTaskName, IProgressMonitor progress, int subProgressStyle) {
      this.inner = iter;
      this.progress = progress;
      this.subProgressStyle = subProgressStyle;
      iterProgress = null;

      // For example, 3 items give 300 units. The task begins when the iterator is constructed,
      // whether or not it is ever iterated. If numItems does not match the real count, the
      // reported progress will not reach or will exceed the total.
      progress.beginTask(progressTaskName, numItems * 100);
   }

   /**
    * Construct a new {@link IteratorWithProgress} from a given collection
    *
    * @param c                The collection to iterate on
    * @param progressTaskName The name of the task to work on the progress monitor
    * @param progress         The progress monitor itself
    * @return an iterator which counts its work on the {@code progress} monitor.
    */
   public static <I> IteratorWithProgress<I> getIterator(Collection<I> c, String progressTaskName, IProgressMonitor progress) {
      return getIterator(c, progressTaskName, progress, 0);
   }

   /**
    * Construct a new {@link IteratorWithProgress} from a given collection
    *
    * @param c                The collection to iterate on
    * @param progressTaskName The name of the task to work on the progress monitor
    * @param progress         The progress monitor itself
    * @param subProgressStyle The style of the sub-progress around each iteration
    * @return an iterator which counts its work on the {@code progress} monitor.
    */
   public static <I> IteratorWithProgress<I> getIterator(Collection<I> c, String progressTaskName, IProgressMonitor progress, int subProgressStyle) {
      return new IteratorWithProgress<I>(c.iterator(), c.size(), progressTaskName, progress, subProgressStyle);
   }

   /**
    * Gets a progress monitor that can specially be used inside the iteration loop
    */
   public IProgressMonitor getIterationProgressMonitor() {
      if( iterProgress == null ) {
         // Created lazily and claims 100 units of the parent. It is reused for every call during
         // the same item.
         iterProgress = new SubProgressMonitor(progress, 100, subProgressStyle);
      }

      return iterProgress;
   }

   /**
    * Delegate method to {@link #inner}
    */
   @Override
   public void remove() {
      inner.remove();
   }

   /**
    * Delegate method to {@link #inner}. Notifies {@link #progress} if
    * and only if {@link Iterator#hasNext} would return false (the only firm place
    * we can know if iteration has 'finished'). In such case
    * {@link IProgressMonitor#done} would be also called.
    */
   @Override
   public boolean hasNext() {
      boolean result = inner.hasNext();

      // done() runs every time hasNext returns false, including on repeated calls.
      if( !result ) {
         finishedIterating();
      }

      return result;
   }

   @Override
   public E next() {
      try {
         // Each call after the first accounts for the previous item's 100 units. Either the
         // sub-monitor opened during the previous item is completed, or 100 units are reported directly.
         if( iterProgress != null ) {
            iterProgress.done();
            iterProgress = null;
         } else if( started ) {
            progress.worked(100);
         }
         started = true;

         return inner.next();
      } catch (NoSuchElementException e) {
         finishedIterating();
         throw e;
      }
   }

   /**
    * @return this, to comply with {@link Iterable}. This isn't recommended.
    */
   @Override
   public Iterator<E> iterator() {
      // Because this returns the same object, only one traversal is possible; a second for-each
      // sees no elements.
      return this;
   }

   private void finishedIterating() {
      progress.done();
      // Dropping the sub-monitor makes a later next() report its work directly.
      iterProgress = null;
   }
}
