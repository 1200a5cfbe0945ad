/*
 * Static helpers that open A4 portrait or landscape iText documents with a writer already
 * attached, and that build headings, body text, styled table cells and a page footer. Headings in
 * three sizes and all body text use the shared Times Roman fonts. Cells share the same border
 * colour and side padding, and the two cell builders differ only in their default fill.
 */
package com.welvitro.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.welvitro.html.table.IDataColumn;

import java.awt.Color;
import java.io.OutputStream;
import java.util.Date;

public class PDFUtility {
	/**
	 * Public mutable statics shared by every caller; the heading sizes are 14, 12 and 10 bold, and
	 * body text is 10 normal.
	 */
	public static Font FONT_BOLD_14 = FontFactory.getFont(FontFactory.TIMES_ROMAN, 14, Font.BOLD);
	public static Font FONT_BOLD_12 = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.BOLD);
	public static Font FONT_BOLD_10 = FontFactory.getFont(FontFactory.TIMES_ROMAN, 10, Font.BOLD);
	public static Font FONT_NORMAL_10 = FontFactory.getFont(FontFactory.TIMES_ROMAN, 10, Font.NORMAL);
	
	/**
	 * The first colour is the default fill for header cells; the second is the border colour of
	 * every cell built here.
	 */
	public static Color LIGHT_BLUE_COLOR = new Color(216, 232, 255, 0);
	public static Color LIGHT_BLUE_1_COLOR = new Color(192, 216, 255, 0);
	
	//A4 Portrait with 0.55" margin on top and left and 0.5" on bottom and right
	public static Document openPortraitDocument(OutputStream outputStream) throws Exception {
		// Same as the two-argument form with no page background.
		return openPortraitDocument(outputStream, null);
	}
	
	//A4 Portrait with 0.55" margin on top and left and 0.5" on bottom and right
	public static Document openPortraitDocument(OutputStream outputStream, Color backgroundColor) throws DocumentException {
		Rectangle layout = new Rectangle(PageSize.A4);
		if (backgroundColor!=null)
			layout.setBackgroundColor(backgroundColor);
		// The margins are given in points in the order left, right, top, bottom, at 72 points per
		// inch.
		Document document = new Document(layout, 40F, 36F, 40F, 36F);

		PdfWriter.getInstance(document, outputStream);
		// Opened before returning so callers can add content right away.
		document.open();
		return document;
	}	
	
	//A4 Landscape with 0.28" margin on top and left and 0.25" on bottom and right
	public static Document openLandscapeDocument(OutputStream outputStream) throws Exception {
		return openLandscapeDocument(outputStream, null);
	}

	//A4 Landscape with 0.28" margin on top and left and 0.25" on bottom and right
	public static Document openLandscapeDocument(OutputStream outputStream, Color backgroundColor) throws DocumentException {
		Rectangle layout = new Rectangle(PageSize.A4.rotate());
		if (backgroundColor!=null)
			layout.setBackgroundColor(backgroundColor);
		// Same layout steps as the portrait form, on a rotated A4 with smaller margins.
		Document document = new Document(layout, 20, 18, 20, 18);

		PdfWriter.getInstance(document, outputStream);
		document.open();
		return document;
	}	
	
	public static void closeDocument(Document document, OutputStream outputStream) throws Exception {
		// Closing the document completes the PDF through the writer that was attached when it was
		// opened.
		document.close();		
	}
	
	/**
	 * x is the current page and y the page count, giving for example "Page 3 of 10". Both cells
	 * are borderless and 15 points high. The right alignment is set after the date cell is added,
	 * so only the page cell is right-aligned.
	 */
	public static PdfPTable getFooterTable(int x, int y) {
        PdfPTable table = new PdfPTable(2);
        table.setTotalWidth(527);
        table.setLockedWidth(true);
        table.getDefaultCell().setFixedHeight(15f);
        table.getDefaultCell().setBorder(PdfPCell.NO_BORDER);
        table.addCell("Date printed: " + new Date());
        table.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
        table.addCell(String.format("Page %d of %d", x, y));
        return table;
	}
	
	
	public static Paragraph createH1Text(String text) {
		// Headings of level 1 are centred by default; levels 2 and 3 are left-aligned.
		return createH1Text(text, Element.ALIGN_CENTER);
	}
	
	public static Paragraph createH1Text(String text, int align) {
		Paragraph p = new Paragraph(text, PDFUtility.FONT_BOLD_14);
		p.setAlignment(align);
		p.setSpacingAfter(6);
		p.setSpacingBefore(6);
		return p;
	}
	
	public static Paragraph createH2Text(String text) {
		return createH2Text(text, Element.ALIGN_LEFT);
	}
	
	public static Paragraph createH2Text(String text, int align) {
		Paragraph p = new Paragraph(text, PDFUtility.FONT_BOLD_12);
		p.setAlignment(align);
		p.setSpacingAfter(4);
		p.setSpacingBefore(4);
		return p;
	}
	
	public static Paragraph createH3Text(String text) {
		return createH3Text(text, Element.ALIGN_LEFT);
	}
	
	public static Paragraph createH3Text(String text, int align) {
		Paragraph p = new Paragraph(text, FONT_BOLD_10);
		p.setAlignment(align);
		p.setSpacingAfter(2);
		p.setSpacingBefore(2);
		return p;
	}
	
	public static Paragraph createText(String text) {
		return createText(text, Element.ALIGN_LEFT);
	}
	
	public static Paragraph createText(String text, int align) {
		Paragraph p = new Paragraph(text, FONT_NORMAL_10);
		p.setAlignment(align);
		return p;
	}
		
	public static PdfPCell createHeaderCell(String text) {
		// Header cells are right-aligned by default.
		return createHeaderCell(text, Element.ALIGN_RIGHT);
	}
		
	public static PdfPCell createHeaderCell(String text, int align) {
		return createHeaderCell(createH3Text(text, align), null);
	}

	public static PdfPCell createHeaderCell(String text, int align, Color backgroundColor) {
		return createHeaderCell(createH3Text(text, align), backgroundColor);
	}

	/**
	 * A null colour falls back to the light blue header fill.
	 */
	public static PdfPCell createHeaderCell(Paragraph p, Color bgColor) {
		PdfPCell cell = new PdfPCell();
		cell.addElement(p);
		cell.setBackgroundColor(bgColor==null? LIGHT_BLUE_COLOR : bgColor);
		cell.setBorderColor(LIGHT_BLUE_1_COLOR);
		cell.setPaddingLeft(5);
		cell.setPaddingRight(5);
		return cell;	
	}
	
	public static PdfPCell createCell(String text) {
		return createCell(text, Element.ALIGN_LEFT, null);
	}

	public static PdfPCell createCell(String text, int align) {
		return createCell(createText(text, align), null);
	}

	public static PdfPCell createCell(String text, int align, Color backgroundColor) {
		return createCell(createText(text, align), backgroundColor);
	}

	public static PdfPCell createCell(Paragraph p) {
		return createCell(p, null);
	}
	
	/**
	 * A null colour falls back to white.
	 */
	public static PdfPCell createCell(Paragraph p, Color bgColor) {
		PdfPCell cell = new PdfPCell();
		cell.addElement(p);
		cell.setBackgroundColor(bgColor==null? Color.WHITE : bgColor);
		cell.setBorderColor(LIGHT_BLUE_1_COLOR);
		cell.setPaddingLeft(5);
		cell.setPaddingRight(5);
		return cell;
	}
	
	/**
	 * Adds a title header cell followed by its content cell, which fills one row of a two-column
	 * table.
	 */
	public static void addKeyValueCell(PdfPTable table, IDataColumn dataColumn, Object value) {
		table.addCell(createHeaderCell(dataColumn.getTitle()));
		table.addCell(createCell(dataColumn.getContent(value)));
	}
}
