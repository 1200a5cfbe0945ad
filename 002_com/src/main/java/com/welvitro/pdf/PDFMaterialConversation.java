/*
 * Builds a PDF of a review version's content followed by its conversation threads, then stamps
 * numbered pushpin images onto pages where threads are pinned to coordinates. computePdfFile picks
 * one renderer by content kind (document pages, single image, spreadsheet or text lines) and
 * writes into one portrait document. The document and image renderers return scale factors keyed
 * by page number, and computeVersionConversation uses them to choose which coordinate locators get
 * pins. A second pass reads the first temp PDF through PdfStamper, draws the pins and deletes the
 * first file. The version and thread list are fields set once in the constructor and read by every
 * step.
 */
package com.welvitro.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.binary.DocumentProvider;
import com.welvitro.ccollab.binary.SpreadsheetProvider;
import com.welvitro.ccollab.binary.ZoomScale;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.CoordinateLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICell;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.ICells;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorkbook;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.IWorksheet;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnNumeric;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.util.PathUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PDFMaterialConversation {
	private static final Log LOG = LogFactory.getLog(PDFMaterialConversation.class);
	/**
	 * Resolved against the context path on disk; the green pin is used for threads that have
	 * defects, the blue one otherwise.
	 */
	private final String PUSHPIN_BLUE_PATH = "/images/pushpin_blue.png";
	private final String PUSHPIN_GREEN_PATH = "/images/pushpin_green.png";
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
	
	private Version version;
	private List<ChatThread> chatThreads;
	/**
	 * Fill for thread location cells and line-number cells; its alpha component is 0.
	 */
	private Color backgroundColor = new Color(114, 194, 236, 0);
	
	public PDFMaterialConversation(Version version, List<ChatThread> chatThreads) {
		this.chatThreads = chatThreads;
		this.version = version;
	}
	
	//value object for a locator's scale factor and defect flag
	private class LocatorInfo {
		/**
		 * Multiplier applied to the locator's x and y to map them onto the scaled page image.
		 */
		float scaleFactor;
		/**
		 * True when the thread has at least one defect, which selects the green pushpin.
		 */
		boolean defect;
		
		public LocatorInfo(float scaleFactor, boolean defect) {
			this.scaleFactor = scaleFactor;
			this.defect = defect;
		}

		public float getScaleFactor() {
			return scaleFactor;
		}

		public boolean isDefect() {
			return defect;
		}
	};
	
	/**
	 * Returns either the pinned copy or, when no pin applies, the first temp file itself; the
	 * caller receives the file that remains on disk.
	 */
	public File computePdfFile() throws Exception {
		
		if(version == null) {
			throw new Exception("Review is null");
		}
		
		//Create temporary file that we'll later delete after being rewritten
		File materialConversationFile = PathUtils.createTempFile("review-material-conversation-pushpin",version.getId().toString());
		
		// Stays null only if the try block throws, in which case the method never reaches its use.
		Map<CoordinateLocator,LocatorInfo> locatorInfoMap = null;
		
		
		try (FileOutputStream fos = new FileOutputStream(materialConversationFile);) {
			Document document = PDFUtility.openPortraitDocument(fos);
			// Spreadsheet and text versions keep this empty map, so none of their threads can
			// receive a pin.
			Map<Integer, Float> scalingMap = Collections.emptyMap();
			
			
			if(version.isDocument()) {
				scalingMap = computeDocumentVersion(document);
			} else if(version.isImage()){
				scalingMap = computeImageVersion(document);
			} 
			else if(version.isSpreadsheet()){
				computeSpreadsheetVersion(document);
			} else {
				computeTextVersion(document);
			}
			
			// Must run before close because it appends the conversation pages to the same open
			// document.
			locatorInfoMap = computeVersionConversation(document, scalingMap);	
	
			document.close();
		}
		
		// Empty when there are no threads or no coordinate locator falls on a page with a recorded
		// scale.
		if (!locatorInfoMap.isEmpty()) {
			File materialConversationWithPushpinsFile = PathUtils.createTempFile("review-material-conversation", version.getId().toString());
			
			try {
				try(FileInputStream materialConversationFileStream = new FileInputStream(materialConversationFile);
					FileOutputStream materialConversationPushpinFileStream = new FileOutputStream(materialConversationWithPushpinsFile)) {
					
					PdfReader pdfReader = new PdfReader(materialConversationFileStream);
					PdfStamper pdfStamper = new PdfStamper(pdfReader, materialConversationPushpinFileStream);
					
					Font font = new Font("TimesNewRoman", Font.BOLD, 11);
			
					for (CoordinateLocator coordLocator : locatorInfoMap.keySet()) {
						LocatorInfo locatorInfo = locatorInfoMap.get(coordLocator);
						float scale = locatorInfo.getScaleFactor();
						boolean isDefect = locatorInfo.isDefect();
						PdfContentByte pageContent = pdfStamper.getOverContent(coordLocator.getPage());
						
						// The image is read fresh for every pin because drawing the number changes
						// its pixels.
						BufferedImage pushpinImage = ImageIO.read(new File(CollabReusable.getPathOnDisk(CollabReusable.getContextPath() + (isDefect ? PUSHPIN_GREEN_PATH : PUSHPIN_BLUE_PATH))));
						
						Graphics g = pushpinImage.getGraphics();
						g.setFont(font);
						g.setColor(Color.WHITE);
						String pushpinNumber = String.valueOf(coordLocator.getPinNumber());
						// Centres the number around x 15 at about 7 px per digit: "12" starts at
						// 15 - round(7) = 8, "5" at 15 - round(3.5) = 11; y 9 is the text
						// baseline.
						g.drawString(pushpinNumber, 15 - Math.round(pushpinNumber.length() / 2f * 7), 9);
						g.dispose();
						
						ByteArrayOutputStream baosPushpin = new ByteArrayOutputStream();
						ImageIO.write(pushpinImage, "png", baosPushpin);
						
						
						Image pushpin = Image.getInstance(baosPushpin.toByteArray());
						baosPushpin.close();
						//-16 x offset for the pushpin image
						pushpin.setAbsolutePosition(coordLocator.getX() * scale - 16, PageSize.A4.getHeight() - coordLocator.getY() * scale);
						pageContent.addImage(pushpin);
					}
					
					pdfReader.close();
					// Closing the stamper writes the stamped PDF to the output stream.
					pdfStamper.close();
					
					return materialConversationWithPushpinsFile;
				}
			} finally {
				// Runs whether stamping succeeds or throws, so only the pinned copy is left
				// behind.
				materialConversationFile.delete();
			}
		} else {
			return materialConversationFile;
		}
	}
	
	
	/**
	 * Appends a "Conversation" section and returns the locators that should get pins, each with
	 * its page scale and defect flag.
	 */
	private Map<CoordinateLocator, LocatorInfo> computeVersionConversation(
			Document document, Map<Integer, Float> scalingMap) throws DocumentException {
		
		if(chatThreads.size() == 0) {
			return Collections.emptyMap();
		}
		
		//Set margins
		document.setMargins(40F, 36F, 40F, 36F);
		//Switch to new page for the material conversation section
		document.newPage();
		
		Map<CoordinateLocator, LocatorInfo> locatorInfoMap = new HashMap<>(chatThreads.size());
		
		document.add(PDFUtility.createH2Text("Conversation"));
		
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		
		for(ChatThread thread : chatThreads) {
			ILocator locator = thread.getLocator();

			if(locator instanceof CoordinateLocator) {
				CoordinateLocator cLocator = (CoordinateLocator) locator;
				Float scaleFactor = scalingMap.get(cLocator.getPage());
				// Null when the locator's page was never rendered as an image, so that thread gets
				// a table entry but no pin.
				if (scaleFactor != null) {
					locatorInfoMap.put(cLocator, new LocatorInfo(scaleFactor, !thread.getDefects().isEmpty()));
				}
			}
			
			List<Comment> serverComments = thread == null ? Collections.<Comment> emptyList() : thread.getComments();
			
			// The location row reads "Overall" for file-level threads and shows the locator text
			// otherwise.
			if(thread.isFileOverall()) {
				table.addCell(PDFUtility.createCell(PDFUtility.createText("Overall"), backgroundColor));	
			} else {
				table.addCell(PDFUtility.createCell(PDFUtility.createText(locator.toString()), backgroundColor));
			}

			// Each comment becomes two cells: the author row has no bottom border and the text row
			// has no top border, so together they look like one box.
			for(Comment comment : serverComments) {
				Paragraph authorTimeParagraph = new Paragraph();
				Chunk authorChunk = new Chunk(comment.getCreator().getDisplayName(), PDFUtility.FONT_BOLD_10);
				Chunk timeChunk = new Chunk(" on " + dateFormat.format(comment.getCreationDate()) + " at " + timeFormat.format(comment.getCreationDate()), PDFUtility.FONT_NORMAL_10);
				authorTimeParagraph.add(authorChunk);
				authorTimeParagraph.add(timeChunk);
				authorTimeParagraph.setAlignment(Element.ALIGN_LEFT);
				
				PdfPCell authorCell = PDFUtility.createCell(authorTimeParagraph);
				authorCell.setBorder(PdfPCell.TOP | PdfPCell.LEFT | PdfPCell.RIGHT);
				table.addCell(authorCell);
				
				PdfPCell textCell = PDFUtility.createCell(comment.getText());
				textCell.setPaddingLeft(10);
				textCell.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT);
				table.addCell(textCell);
			}
		}
		
		document.add(table);
		
		return locatorInfoMap;
	}

	/**
	 * Renders each worksheet as a heading followed by a grid of its cell strings; cells that
	 * checkCell returns as null print as empty text.
	 */
	private void computeSpreadsheetVersion(Document document) throws Exception {
		SpreadsheetProvider spreadsheetProvider = CodeCollaborator.getInstance().getSpreadsheetProvider();

		IWorkbook workbook = spreadsheetProvider.loadWorkbook(version);
		for (IWorksheet worksheet : workbook.getSheets()) {
			document.add(PDFUtility.createH3Text(worksheet.getName()));
			ICells cells = worksheet.getCells();
			int columnCount = cells.getMaxDataColumn();
			int rowCount = cells.getMaxDataRow();
			// A sheet with no data columns keeps its heading but gets no table.
			if (columnCount <= 0) {
				continue;
			}
			PdfPTable table = new PdfPTable(columnCount);
			table.setWidthPercentage(100);

			for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
				for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
					ICell cell = cells.checkCell(rowIndex, columnIndex);
					String cellValue = "";
					if (cell != null)
						cellValue = cell.getStringValue();
					table.addCell(PDFUtility.createCell(PDFUtility.createText(cellValue)));
				}
			}
			document.add(table);
		}
	}
	
	/**
	 * Adds each page of the document, rendered at 100% zoom, as an image on its own PDF page, and
	 * records that page's scale by page number.
	 */
	private Map<Integer, Float> computeDocumentVersion(Document document) throws Exception {
		DocumentProvider documentProvider = CodeCollaborator.getInstance().getDocumentProvider();
		
		int pageCount = documentProvider.getPageCount(version);
		//Set margins
		document.setMargins(0F, 0F, 0F, 0F);
		
		Map<Integer, Float> scalingMap = new HashMap<>();
		
		// Page numbers start at 1, matching getPageData and the keys of the scaling map.
		for(int pageNumber = 1; pageNumber < pageCount + 1; pageNumber++) {
			InputStream pageStream = documentProvider.getPageData(version, ZoomScale.ONEHUNDRED_PERCENT, pageNumber);		
				// A page with no data is skipped and gets no scaling entry, so no pin can be
				// placed on it.
				if(pageStream != null) {
					byte[] imageBytes;
					try {
						imageBytes = IOUtils.toByteArray(pageStream);
					} finally {
						pageStream.close();
					}
					Image image = Image.getInstance(imageBytes);
					
					//Computes image properties such as scaling and positioning
					computeImageProps(image, scalingMap, pageNumber);
					
					// The first page uses the page that is already open; every later page starts a
					// new one.
					if(pageNumber != 1) {
						document.newPage();
					}
					document.add(image);
				}	
			}
		
		return scalingMap;
	}
	
	/**
	 * Places the version's content as one image on page 1 and records its scale under key 1.
	 */
	private Map<Integer, Float> computeImageVersion(Document document) throws Exception{
		//Set margins
		document.setMargins(0F, 0F, 0F, 0F);
		
		Map<Integer, Float> scalingMap = new HashMap<>();
		
		Image image = Image.getInstance(version.getContent());

		//Computes image properties such as scaling and positioning
		computeImageProps(image, scalingMap, 1);
		
		document.add(image);
		
		return scalingMap;
	}
	
	/**
	 * Scales down only images wider than A4. Width 1190 by height 1000 gives 595/1190 = 0.5, and
	 * the height of 500 fits. Width 1000 by height 3000 first gives 0.595, but 1785 exceeds 842,
	 * so the scale becomes 842/3000 ≈ 0.281. A tall image narrower than A4 stays at 1.0.
	 */
	private void computeImageProps(Image image, Map<Integer, Float> scalingMap, int pageNumber) {
		float scale = 1.0F;
		if (image.getWidth() > PageSize.A4.getWidth()) {
			scale = PageSize.A4.getWidth() / image.getWidth();
			if ((image.getHeight() * scale) > PageSize.A4.getHeight()) {
				scale = PageSize.A4.getHeight() / image.getHeight();
			}
		}
		image.scalePercent(scale * 100);
		// Puts the image's bottom edge at the page height minus its scaled height, so its top sits
		// at the top of the page.
		image.setAbsolutePosition(0, PageSize.A4.getHeight() - image.getHeight() * scale);

		scalingMap.put(pageNumber, scale);		
	}
	
	/**
	 * Two columns, narrow line numbers and wide text, whose borders form one box: the first line
	 * adds a top border and the last adds a bottom one. A single-line file takes the first-line
	 * branch only. An IOException is logged and whatever rows were built are still added.
	 */
	private void computeTextVersion(Document document) throws DocumentException {
		PdfPTable table = new PdfPTable(2);
		
		table.setWidthPercentage(100);
		table.setWidths(new int[]{4, 95});
		
		try {
			IDataColumn numberColumn = new DataColumnNumeric();
			IDataColumn textColumn = new DataColumnFormatted();
			
			String[] lines = version.getContentAsLines();
			for (int index = 0; index < lines.length; index++) {
				String lineText = lines[index];
				
				PdfPCell lineNumberCell = PDFUtility.createCell(numberColumn.getContent(index + 1), Element.ALIGN_RIGHT, backgroundColor);
				lineNumberCell.setPaddingLeft(2);
				lineNumberCell.setPaddingRight(2);
				lineNumberCell.setBorder(PdfPCell.NO_BORDER);
				PdfPCell lineTextCell = PDFUtility.createCell(textColumn.getContent(lineText));
				if (index == 0) {
					lineTextCell.setBorder(PdfPCell.RIGHT | PdfPCell.TOP);
				} else if (index == lines.length - 1) {
					lineTextCell.setBorder(PdfPCell.RIGHT | PdfPCell.BOTTOM);
				} else {
					lineTextCell.setBorder(PdfPCell.RIGHT);
				}
				
				table.addCell(lineNumberCell);
				table.addCell(lineTextCell);
			}
		} catch (IOException e) {
			LOG.error(e);
		}
		document.add(table);
	}
}
