/*
 * Maps a paged document's text rects onto one global position space, where each page's rects
 * follow the previous page's. init asks the provider for every page once to record per-page counts
 * and start offsets. After that, lookups load pages on demand and keep just one page, and that
 * page's point index, in a single-entry cache. Position lookups go through pageForPosition, which
 * skips empty pages, then subtract the page offset to index within the page. Iteration, substring
 * matching and the content-id list all build on the same offset arrays and page cache.
 */
package com.welvitro.index;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;
import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.collections.LazyList;
import com.welvitro.collections.Pair;
import com.welvitro.util.Strings;
import com.welvitro.util.ToStringBuilder;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class LazyPagedDocTextMap implements IPagedDocTextMap {
    private final String md5;
    private IPageProvider pp;
    private int numPages;
    /**
     * Number of rects on each page, indexed by page number minus one.
     */
    private int[] lengths;
    /**
     * Global position of each page's first rect; an empty page shares its offset with the next
     * page.
     */
    private int[] offsets;
    /**
     * Single-page cache: the page number last loaded through loadPage, its rects, and a point
     * index built lazily for that same page; -1 means nothing is cached.
     */
    private int cachedPage = -1;
    private TextRectArray cachedRectArray = null;
    private RectangleIndex cachedRectangleIndex = null;
 
    public static String EMPTY_STRING_MD5 = "d41d8cd98f00b204e9800998ecf8427e";

    /**
     * init must run before any access method, so the factory runs it before handing out the map.
     */
    public static IPagedDocTextMap newPagedDocTextMap(String md5, IPageProvider pp) throws IOException, BinaryFileConversionException {
    	IPagedDocTextMap pdtm = new LazyPagedDocTextMap(md5);
    	pdtm.init(pp);
      return pdtm;
    }

    LazyPagedDocTextMap(final String md5) {
      this.md5 = md5;
    }

    public void init(IPageProvider pp) throws IOException, BinaryFileConversionException {
      this.pp = pp;
      numPages = pp.numPages();
      lengths = new int[numPages];
      offsets = new int[numPages];
      // Pages are added in order 1..numPages because each offset is derived from the page before
      // it; these loads go straight to the provider and do not fill the page cache.
      for (int page = 1; page <= numPages; page++) {
        addPage(page);
      }
    }

    void addPage(int page) throws IOException, BinaryFileConversionException 
    {
      final TextRectArray trects = pp.loadPage(page);
      lengths[page-1] = trects.length();
      if (page == 1) {
        offsets[0] = 0;
      } else {
        // offsets starts zero-filled, so += acts as assignment here; lengths 5,0,4 give offsets
        // 0,5,5.
        offsets[page-1] += offsets[page-2] + lengths[page-2];
      }
    }

    public int size() {
      if (numPages == 0) return 0;
      // End of the last page; with offsets 0,5,5 and lengths 5,0,4 this is 9.
      return offsets[numPages-1] + lengths[numPages-1];
    }
    
    public int numPages() {
      return numPages;
    }

    public Iterator<Pair<Integer,TextRect>> iterPageRects() {
        return pagedTextRectIterator(0);
    }
    
    public Iterator<TextRect> iterPageRects(final int page) throws IllegalArgumentException {
      checkPage(page);
      // A document whose md5 equals EMPTY_STRING_MD5, ignoring case, yields no rects for any page
      // that checkPage accepts.
      if (EMPTY_STRING_MD5.equalsIgnoreCase(this.md5)) {
        return Iterators.limit(textRectIterator(0), 0);
      }
      return Iterators.limit(textRectIterator(offsets[page-1]), lengths[page-1]);
    }

    public Pair<Integer, Integer> getTextRectBounds(final int page) throws IllegalArgumentException {
        checkPage(page);
        if (EMPTY_STRING_MD5.equalsIgnoreCase(this.md5)) {
            return Pair.of(0, 0);
          }
        // Returns the page's start offset and its rect count, not an end position.
        return Pair.of(offsets[page-1], lengths[page-1]);
      }

    private void checkPage(int page) {
      // When the document has no pages, any page number from 1 upward passes.
      if (page < 1 || (page > numPages  && numPages != 0)) {
        throw new IllegalArgumentException("This page doesn't exist in the document: "+page);
      }
    }

    private Iterator<TextRect> textRectIterator(int frompos) {
        return Iterators.transform(pagedTextRectIterator(frompos), new Function<Pair<Integer, TextRect>, TextRect>() {
            @Override
            public TextRect apply(Pair<Integer, TextRect> input) {
                return input.getB();
            }
        });
    }

    private Iterator<Pair<Integer, TextRect>> pagedTextRectIterator(int frompos) {
        return new AbstractIterator<Pair<Integer, TextRect>>() {

            // pos starts one before frompos because computeNext increments it before use.
            private int pos = frompos - 1;
            private int currentPage = 0;
            private int nextPageOffset = 0;
            private TextRect[] textRects = null;
            private int internalArrayIndex = -1;


            @Override
            protected Pair<Integer, TextRect> computeNext() {
                pos++;
                if (pos >= size()) {
                    return endOfData();
                }
                // Pages switch on the first element and whenever pos reaches the next page's
                // offset; the first page is found by binary search, later ones by stepping forward
                // past empty pages.
                if(currentPage < 1 || pos >= nextPageOffset) {
                    /**
                     * We have reached the boundary of the current page, so go to next page
                     * or calculate current page by index if not calculated yet.
                     */

                    currentPage = currentPage < 1 ? pageForPosition(pos) : currentPage + 1;
                    while (lengths[currentPage - 1] == 0) currentPage++;
                    nextPageOffset = (currentPage == numPages) ? size() : offsets[currentPage];
                    // Set one short because the increment below runs before each read. With
                    // offsets 0,5,5,9, lengths 5,0,4,3 and frompos 7, this gives page 3,
                    // nextPageOffset 9 and internalArrayIndex 1, so the first element is that
                    // page's third rect.
                    internalArrayIndex = pos - offsets[currentPage - 1] - 1;
                    // for the first page internalArrayIndex will be "pos" minus 0, thats why offset index is currentPage - 1
                    final TextRectArray textRectArray = loadPage(currentPage);
                    // materialize original array into regular java array
                    textRects = new TextRect[textRectArray.length()];
                    // The whole page is copied into a plain array once per page switch; later
                    // elements of the page are read from that array.
                    for (int i = 0; i < textRectArray.length(); i++) {
                        textRects[i] = textRectArray.at(i);
                    }
                }
                internalArrayIndex++;
                return Pair.of(currentPage, textRects[internalArrayIndex]);
            }
        };
    }

    public String getMD5() {
      return md5;
    }

    /**
     * Returns the global position of the first rect whose text starts with needle, or where needle
     * starts with the rect's text and the following rects complete it; -1 when nothing matches.
     */
    public int indexOfIgnoreCase(String needle, int frompos) {
      Iterator<TextRect> rects = textRectIterator(frompos);
      int index = frompos;
      while (rects.hasNext()) {
        final TextRect tr = rects.next();
        final String trtext = tr.getText();
        // first case:  string fits into the position
        if( Strings.startsWithIgnoreCase(trtext, needle)){
            return index;
        // second case: should check for multiline tokens
        } else if (Strings.startsWithIgnoreCase(needle, trtext) && startsWithIgnoreCase(needle, index)) {
            return index;
        }
        index++;
      }
      return -1;
    }

    /**
     * Collects rects while their joined text is shorter than needle and still a prefix of it, then
     * keeps the list only on an exact case-insensitive match. Rects he, llo with needle hello
     * return both rects; he, lp return an empty list. An empty needle also gives an empty list.
     */
    public List<TextRect> matchesAtIgnoreCase(String needle, int fromindex) {
      final Iterator<TextRect> rects = textRectIterator(fromindex);
      final ArrayList<TextRect> found = new ArrayList<TextRect>(needle.length());
      final StringBuilder haystack = new StringBuilder(needle.length()*2);
      while (rects.hasNext() && haystack.length() < needle.length() &&
             Strings.startsWithIgnoreCase(needle, haystack.toString())) {
        final TextRect tr = rects.next();
        haystack.append(tr.getText());
        found.add(tr);
      }
      if (haystack.toString().equalsIgnoreCase(needle)) {
        return found;
      }
      return new ArrayList<TextRect>(0);
    }

    public boolean startsWithIgnoreCase(String needle, int frompos) {
        // True only when matchesAtIgnoreCase found rects, so an empty needle gives false.
        return !matchesAtIgnoreCase(needle, frompos).isEmpty();
    }


  public int pageForPosition(int pos) throws IndexOutOfBoundsException {
    if (pos < 0 || pos >= size()) {
      throw new IndexOutOfBoundsException("Index out of bounds: "+pos);
    }
    // Empty pages share an offset with the next page, so the search may land on one; the loop
    // below moves to the first page that has rects. With offsets 0,5,5,9, lengths 5,0,4,3 and pos
    // 7, the insertion point is 3, giving index 2, returned as page 3.
    int page = Arrays.binarySearch(offsets, pos);
    if (page < 0) {
        // Insertion point 0 would need pos below offsets[0], which is 0, and the range check
        // already rules that out.
        assert page != -1;
        page = -page-2;
    }
    // advance to the next valid page if no text rects on this one
    while (lengths[page] == 0) {
      page++;
    }
    return page+1; //pages are indexed from 1
  }

  private TextRectArray loadPage(int page) {
      TextRectArray result = null;
      // Only one page is cached; loading another replaces it and drops the point index built for
      // the old page.
      if (cachedPage != -1 && page == cachedPage) {
          result = cachedRectArray;
      } else {
          // load new page
          try {
              result = pp.loadPage(page);
              this.cachedPage = page;
              this.cachedRectArray = result;
              this.cachedRectangleIndex = null;
          } catch (IOException e) {
              // Checked load failures are rethrown unchecked.
              Throwables.propagate(e);
          } catch (BinaryFileConversionException e) {
              Throwables.propagate(e);
          }
      }
      return result;
  }

  public int lookupPosition(int page, float x, float y) {
    // Loading first matters: switching pages clears cachedRectangleIndex, so any cached index
    // found below belongs to this page.
    final TextRectArray rects = loadPage(page);
      RectangleIndex index = null;
      if (cachedRectangleIndex != null) {
          index = cachedRectangleIndex;
      } else {
          // recreate new index
          index = new RectangleIndex();
          for (int i = 0; i < rects.length(); i++) {
              Rectangle2D rect = rects.at(i).toRectangle2D();
              // Index entries follow rect order on the page, so a lookup hit is a page-relative
              // position.
              index.add(rect);
          }
          cachedRectangleIndex = index;
      }

    int pos = index.lookup(new Point2D.Float(x, y));
    // Converts the page-relative hit to a global position; -1 when the index finds nothing.
    return pos >= 0 ? (pos+offsets[page-1]) : -1;
  }

  public TextRect lookupTextRect(int page, float x, float y) {
    final int pos = lookupPosition(page, x, y);
    final TextRectArray rects = loadPage(page);
    // Subtracting the offset turns the global position back into an index within the page, which
    // is still cached from the lookup.
    return pos >= 0 ? rects.at(pos-offsets[page-1]) : null;
  }

  public TextRect textRectForPosition(int pos) {
    final int page = pageForPosition(pos);
    final TextRectArray rects = loadPage(page);
    return rects.at(pos-offsets[page-1]);
  }

    private final LazyList.ISegmentProvider<Integer> createSegmentProvider(final ContentAccum<String> ca) {
        return new LazyList.ISegmentProvider<Integer>() {
            @Override
            public Pair<Integer, List<Integer>> getSegmentFor(int index) {
                // Each segment covers one whole page: the content ids from ca.dedup of each rect's
                // text, paired with the page's global start offset.
                final int page = pageForPosition(index);
                final TextRectArray rects = loadPage(page);
                int[] posContentArray = new int[rects.length()];
                for (int i = 0; i < rects.length(); i++) {
                    posContentArray[i] = ca.dedup(rects.at(i).getText());
                }
                return Pair.of(offsets[page - 1], Ints.asList(posContentArray));
            }
        };
    }


  public List<Integer> toPosContentArray(final ContentAccum<String> ca){
        // The list reports size() entries, and its values come page by page from the segment
        // provider.
        return new LazyList<Integer>(size(), createSegmentProvider(ca));
  }

    public String getTextRectsText() {
        final StringBuilder result = new StringBuilder();
        // Walks every rect from position 0, so each page that has rects is loaded in turn.
        final Iterator<TextRect> iterator = textRectIterator(0);
        while (iterator.hasNext()) {
            result.append(iterator.next().text);
        }
        return result.toString();
    }

    @Override
    public String toString(){
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("md5", this.md5);
        builder.append("numPages", this.numPages);
        builder.append("lengths", this.lengths);
        builder.append("offsets", this.offsets);

        return builder.toString();
    }

}
