package com.welvitro.index;

import com.welvitro.ccollab.binary.BinaryFileConversionException;
import com.welvitro.collections.Pair;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public interface IPagedDocTextMap {

  // Page numbers start counting at 1.

  String getMD5();

  /**
   * Number of text positions in the whole document, one per TextRect across all pages.
   */
  int size();

  /**
   * Page numbers run from 1 to this value; 0 means the document has no pages.
   */
  int numPages();

  /**
   * Please see the specific implementation class for details.
   */
  void clearCache();

  /**
   * Each Pair holds the page number and the TextRect at the next document position, starting at
   * position 0.
   */
  Iterator<Pair<Integer, TextRect>> iterPageRects();

  Iterator<TextRect> iterPageRects(int pageNum) throws IllegalArgumentException;

  /**
   * Get bounds (offset and length) of the page.
   *
   * @param pageNum Page number
   * @return Pair<bounds.getA() -- offset, bounds.getB() -- length>
   * @throws IllegalArgumentException if the page doesn't exist
   */
  Pair<Integer, Integer> getTextRectBounds(int pageNum) throws IllegalArgumentException;

  /**
   * @param pp              must provide all pages after this call returns
   * @param initialNumPages number of pages of the doc
   * @throws IOException
   * @throws BinaryFileConversionException
   */
  void init(IPageProvider pp, int initialNumPages) throws IOException,
      BinaryFileConversionException;

  /**
   * Update page provider. This can be used to update a loader that did not have access to DB
   * during construction.
   *
   * @param pp new page provider
   */
  void updatePageProvider(IPageProvider pp);

  /**
   * Get the position.
   *
   * @param pageNum Page number
   * @param x       position relative to the page
   * @param y       position relative to the page
   * @return position in the document text of the text rect at (or nearest to) the given point;
   * -1 if the page has no text rects
   */
  int lookupPosition(int pageNum, float x, float y);

  /**
   * The position is document-wide; the page is found first and the position is then made relative
   * to that page.
   */
  TextRect textRectForPosition(int pos);

  /**
   * Returns the page number for a given position.
   *
   * Returns values from 1 to numPages.
   * @throws IndexOutOfBoundsException if given position is out of bounds (doesn't map to any page)
   */
  int pageForPosition(int pos) throws IndexOutOfBoundsException;

  /**
   * Returns a TextRect that corresponds to the position in the given page which is specified
   *
   * @param pageNum Page number
   * @param x       position relative to the page
   * @param y       position relative to the page
   * @return the TextRect for a given position on the page, or null if there isn't a TextRect
   * corresponding to the given position
   */
  TextRect lookupTextRect(int pageNum, float x, float y);

  /**
   * Returns the first position at or after frompos where the needle starts, possibly spanning
   * several rects, or -1.
   */
  int indexOfIgnoreCase(String needle, int frompos);

  boolean startsWithIgnoreCase(String needle, int frompos);

  List<TextRect> matchesAtIgnoreCase(String needle, int fromindex);

  /**
   * One ID from ca per document position, so equal rect texts share an ID.
   */
  List<Integer> toPosContentArray(ContentAccum<String> ca);

  /**
   * Return text of all text rects.
   *
   * @return full document text as though this object were a simple string
   */
  String getTextRectsText();
}
