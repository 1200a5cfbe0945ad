package com.welvitro.index;

import com.google.common.base.Function;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LazyPagedDocTextMap implements IPagedDocTextMap {
  private static final Log LOG = LogFactory.getLog(LazyPagedDocTextMap.class);

  private final String md5;

  //hold reference for page provider in init method
  private IPageProvider pp;

  private int numPages;

  private int[] lengths;
  private int[] offsets;

  // Cache which using to speed up "lookupPosition" and "lookupTextRect" methods
  private Map<Integer, Pair<TextRectArray, RectangleIndex>> cachePageMap = new ConcurrentHashMap<Integer, Pair<TextRectArray, RectangleIndex>>();

  public static final String EMPTY_STRING_MD5 = "d41d8cd98f00b204e9800998ecf8427e";


  /**
   * @param md5      md5 of the document
   * @param pp       must provide all pages after this call returns
   * @param numPages number of pages of the doc
   * @return initialized text map
   * @throws java.io.IOException
   * @throws BinaryFileConversionException
   * @see com.welvitro.index.IPagedDocTextMap#init(IPageProvider pp, int numPages)
   */
  public static IPagedDocTextMap newPagedDocTextMap(String md5, IPageProvider pp, int numPages)
      throws IOException, BinaryFileConversionException {
    IPagedDocTextMap pdtm = new LazyPagedDocTextMap(md5);
    pdtm.init(pp, numPages);
    return pdtm;
  }

  LazyPagedDocTextMap(String md5) {
    this.md5 = md5;
  }


  @Override
  public void init(IPageProvider pp, int numPages) throws IOException, BinaryFileConversionException {
    this.pp = pp;
    this.numPages = numPages;
    // Each init allocates new arrays, so offsets from an earlier init do not add into the new
    // ones.
    this.lengths = new int[numPages];
    this.offsets = new int[numPages];
    // pages become numbered starting with 1.
    for (int page = 1; page <= numPages; ++page) {
      addPage(page);
    }
  }

  /**
   * Update page provider. This can be used to update a loader that did not have access to DB
   * during construction.
   *
   * @param pp - new page provider
   */
  @Override
  public void updatePageProvider(IPageProvider pp) {
    // Offsets and lengths are not recomputed, so the new provider must return pages of the same
    // lengths.
    this.pp = pp;
  }

  // Records the length of the page and its offset from the previous pages.
  void addPage(int page) throws IOException, BinaryFileConversionException {
    TextRectArray trects = pp.loadPage(page);
    lengths[page - 1] = trects.length();
    if (page == 1) {
      offsets[0] = 0;
    } else {
      // The array is freshly zeroed by init, so this works as a plain assignment. It needs page -
      // 1 already recorded, so pages must be added in order 1..n. Lengths 3, 0, 5 give offsets 0,
      // 3, 3.
      offsets[page - 1] += offsets[page - 2] + lengths[page - 2];
    }
  }

  @Override
  public int size() {
    if (numPages == 0) {
      return 0;
    }
    return offsets[numPages - 1] + lengths[numPages - 1];
  }

  @Override
  public void clearCache() {
      // Later access reloads and re-sorts pages from the current page provider.
      cachePageMap.clear();
  }

  @Override
  public int numPages() {
    return numPages;
  }

  @Override
  public Iterator<Pair<Integer, TextRect>> iterPageRects() {
    return pagedTextRectIterator(0);
  }

  @Override
  public Iterator<TextRect> iterPageRects(int page) throws IllegalArgumentException {
    checkPage(page);
    //we do not want to create dumb textRects for empty string, that not be calculated at all, we need to limit
    //rects output.
    if (EMPTY_STRING_MD5.equalsIgnoreCase(md5)) {
      // For EMPTY_STRING_MD5 the iterator yields nothing, whatever lengths the pages report.
      return Iterators.limit(textRectIterator(0), 0);
    }
    return Iterators.limit(textRectIterator(offsets[page - 1]), lengths[page - 1]);
  }

  @Override
  public Pair<Integer, Integer> getTextRectBounds(int page) throws IllegalArgumentException {
    checkPage(page);
    if (EMPTY_STRING_MD5.equalsIgnoreCase(md5)) {
      return Pair.of(0, 0);
    }
    return Pair.of(offsets[page - 1], lengths[page - 1]);
  }

  private void checkPage(int page) {
    // When numPages is 0, any page of 1 or more passes this check.
    if (page < 1 || (page > numPages && numPages != 0)) {
      throw new IllegalArgumentException("This page doesn't exist in the document: " + page);
    }
  }

  private Iterator<TextRect> textRectIterator(int frompos) {
    return Iterators.transform(pagedTextRectIterator(frompos),
        new Function<Pair<Integer, TextRect>, TextRect>() {
          @Override
          public TextRect apply(Pair<Integer, TextRect> input) {
            return input.getB();
          }
        });
  }

  /**
   * Iterates over the TextRects of the document starting at the given position. Note: when page
   * number changes, this method loads the new page, so will be optimized only if elements of
   * TextRect are being fetched one by one.
   * <p/>
   * The structure of Pair returned is: <page_number(Integer), TextRect>.
   *
   * @param frompos position to start from
   * @return iterator of page numbers and TextRects
   */
  private Iterator<Pair<Integer, TextRect>> pagedTextRectIterator(int frompos) {
    return new AbstractIterator<Pair<Integer, TextRect>>() {
      // Starts one before frompos because computeNext increments before it reads. A negative
      // frompos makes pageForPosition throw.
      private int pos = frompos - 1;
      // 0 is not a page number, so the first call always loads a page.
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
        if (currentPage < 1 || pos >= nextPageOffset) {
          // pageForPosition skips pages without text rects
          currentPage = pageForPosition(pos);
          nextPageOffset = currentPage == numPages ? LazyPagedDocTextMap.this.size()
              : LazyPagedDocTextMap.this.offsets[currentPage];
          // This is set one short of the index within the page because it is incremented before
          // use. With page offset 10 and pos 12 it becomes 1, then 2.
          internalArrayIndex = pos - offsets[currentPage - 1] - 1;
          TextRectArray textRectArray = loadPage(currentPage);
          textRects = new TextRect[textRectArray.length()];
          for (int i = 0; i < textRectArray.length(); i++) {
            textRects[i] = textRectArray.at(i);
          }
        }
        internalArrayIndex++;
        return Pair.of(currentPage, textRects[internalArrayIndex]);
      }
    };
  }

  @Override
  public String getMD5() {
    return md5;
  }

  @Override
  public int indexOfIgnoreCase(String needle, int frompos) {
    Iterator<TextRect> rects = textRectIterator(frompos);
    int index = frompos;
    while (rects.hasNext()) {
      TextRect tr = rects.next();
      String trtext = tr.getText();
      if (Strings.startsWithIgnoreCase(trtext, needle)) {
        return index;
      } else if (Strings.startsWithIgnoreCase(needle, trtext)) {
        if (startsWithIgnoreCase(needle, index)) {
          return index;
        }
      }
      index++;
    }
    return -1;
  }

  /**
   * This function does an index lookup to find matches (case-insensitive) to the given text at the
   * given starting location in the document text.  It does this by walking forward to the first
   * word that doesn't match the text starting at the location requested and collecting references
   * to each word encountered along the way.  All words are collected, regardless of whether they
   * appear to match or not.
   *
   * @param needle    text to match
   * @param fromindex where to start
   * @return list where first element points to the first word from fromindex, second points to the
   * second word, etc; will return an empty list if the match fails
   */
  @Override
  public List<TextRect> matchesAtIgnoreCase(String needle, int fromindex) {
    Iterator<TextRect> rects = textRectIterator(fromindex);
    ArrayList<TextRect> found = new ArrayList<TextRect>(needle.length());
    StringBuilder haystack = new StringBuilder(needle.length() * 2);

    // Stops once the collected text reaches the needle's length or stops being its prefix.
    while (rects.hasNext() && haystack.length() < needle.length() &&
        Strings.startsWithIgnoreCase(needle, haystack.toString())) {
      TextRect tr = rects.next();
      haystack.append(tr.getText());
      found.add(tr);
    }
    // The joined rect texts must equal the needle exactly. Needle "foobar" matches rects
    // "foo","bar", but "foo","barx" gives an empty list. An empty needle also gives an empty list.
    if (haystack.toString().equalsIgnoreCase(needle)) {
      return found;
    } else {
      return new ArrayList<TextRect>(0);
    }
  }

  @Override
  public boolean startsWithIgnoreCase(String needle, int frompos) {
    return !matchesAtIgnoreCase(needle, frompos).isEmpty();
  }

  @Override
  public int pageForPosition(int pos) throws IndexOutOfBoundsException {

    if (pos < 0 || pos >= size()) {
      throw new IndexOutOfBoundsException("Index out of bounds: " + pos);
    }

    // Empty pages repeat an offset, and binarySearch may hit any of the equal entries; the loop
    // below moves forward past empty pages.
    int page = Arrays.binarySearch(offsets, pos);
    if (page < 0) {
      assert page != -1;
      // A miss gives -(insertion point)-1, so this is the last page whose offset is below pos.
      // With offsets 0,3,3, pos 4 gives -4, then 2, which is page 3. -1 cannot occur because
      // offsets[0] is 0 and pos is at least 0.
      page = -page - 2;
    }
    while (lengths[page] == 0) {
      ++page;
    }
    return page + 1;
  }


  private TextRectArray loadPage(int page) {
    // Rects are sorted by coordinates before caching, so positions within a page follow that
    // sorted order. The index slot stays null until lookupPosition fills it.
    Pair<TextRectArray, RectangleIndex> pair = cachePageMap.computeIfAbsent(page, n -> {
          TextRectArray textRectArray = null;
          try {
            textRectArray = pp.loadPage(page);
            textRectArray.sortElementsByCoordinates();
          } catch (BinaryFileConversionException | IOException e) {
            // Wrapped because the mapping function cannot throw checked exceptions.
            throw new RuntimeException(e);
          }
          return new Pair<>(textRectArray, null);
        }
    );
    return pair.getA();
  }

  /**
   * {@inheritDoc}
   *
   * @param page Page number
   * @param x    position relative to the page
   * @param y    position relative to the page
   */
  @Override
  public int lookupPosition(int page, float x, float y) {
    TextRectArray rects = loadPage(page);
    RectangleIndex positionIndex = null;
    // Stores the index built for this page so later lookups reuse it. Returns null if clearCache
    // removed the entry after loadPage.
    Pair<TextRectArray, RectangleIndex> cachePair = cachePageMap.computeIfPresent(page, (key, value) -> {
      RectangleIndex cacheIndex;
      if (value.getB() != null) {
        cacheIndex = value.getB();
      } else {
        cacheIndex = calculateIndex(rects);
      }
      return new Pair<>(value.getA(), cacheIndex);
    });
    if (cachePair != null && cachePair.getB() != null) {
      positionIndex = cachePair.getB();
    } else {
      LOG.debug("File with md5 " + this.getMD5() + " on page " + page + " have " +
          "empty cache and must be recalculate");
      // Built without being cached, so the same page is rebuilt on each call until an entry
      // exists.
      positionIndex = calculateIndex(rects);
    }
    int pos = positionIndex.lookup(new Point2D.Float(x, y));
    if (pos >= 0) {
      // Index IDs match array positions because calculateIndex adds the rects in array order.
      return pos + offsets[page - 1];
    }
    return -1;
  }

  private RectangleIndex calculateIndex(TextRectArray rects) {
    RectangleIndex index = new RectangleIndex();
    for (int i = 0; i < rects.length(); i++) {
      Rectangle2D rect = rects.at(i).toRectangle2D();
      index.add(rect);
    }
    return index;
  }

  @Override
  public TextRect lookupTextRect(int page, float x, float y) {
    int pos = lookupPosition(page, x, y);
    TextRectArray rects = loadPage(page);
    if (pos >= 0) {
      return rects.at(pos - offsets[page - 1]);
    }
    return null;
  }


  @Override
  public TextRect textRectForPosition(int pos) {
    int page = pageForPosition(pos);
    TextRectArray rects = loadPage(page);
    return rects.at(pos - offsets[page - 1]);
  }

  private final LazyList.ISegmentProvider<Integer> createSegmentProvider(final ContentAccum<String> ca) {
    return new LazyList.ISegmentProvider<Integer>() {

      @Override
      public Pair<Integer, List<Integer>> getSegmentFor(int index) {
        int page = pageForPosition(index);
        TextRectArray rects = loadPage(page);

        int[] posContentArray = new int[rects.length()];
        for (int i = 0; i < rects.length(); i++) {
          posContentArray[i] = ca.dedup(rects.at(i).getText());
        }
        // The segment always covers the whole page that holds index, starting at that page's
        // offset. Dedup IDs are handed out in the order pages are loaded.
        return Pair.of(offsets[page - 1], Ints.asList(posContentArray));
      }
    };
  }

  @Override
  public List<Integer> toPosContentArray(final ContentAccum<String> ca) {
    return new LazyList<Integer>(size(), createSegmentProvider(ca));
  }

  @Override
  public String getTextRectsText() {
    StringBuilder result = new StringBuilder();
    for (Iterator<TextRect> iterator = textRectIterator(0); iterator.hasNext(); ) {
      // Rect texts are joined with no separators, in sorted order within each page.
      result.append(iterator.next().text);
    }
    return result.toString();
  }

  @Override
  public String toString() {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("md5", this.md5);
    builder.append("numPages", this.numPages);
    builder.append("lengths", this.lengths);
    builder.append("offsets", this.offsets);
    return builder.toString();
  }
}
