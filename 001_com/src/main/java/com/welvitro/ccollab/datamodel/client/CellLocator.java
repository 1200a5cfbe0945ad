package com.welvitro.ccollab.datamodel.client;

import com.google.common.collect.ComparisonChain;

/**
 * Locator of a spreadsheet cell: the sheet name and the zero-based row and column. Its reference
 * is written the spreadsheet way, e.g. "Sheet1!B3" for row 2, column 1 of Sheet1.
 */
public final class CellLocator extends AbstractLocator<CellLocator> {
	private String sheet;
	private int row;
	private int column;

	private CellLocator() {
	}

	public CellLocator( String sheet, int row, int column ) {
		this.sheet = sheet;
		this.row = row;
		this.column = column;
	}

	public String getSheet() {
		return sheet;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	/**
	 * @return the column letters of a zero-based column: 0 is "A", 25 is "Z", 26 is "AA"
	 */
	public static String toColumn( int column ) {
		StringBuilder letters = new StringBuilder();
		for ( int n = column + 1; n > 0; n = ( n - 1 ) / 26 )
			letters.insert( 0, (char) ( 'A' + ( n - 1 ) % 26 ) );
		return letters.toString();
	}

	/**
	 * @return the reference of this cell, e.g. "Sheet1!B3"
	 */
	public String toReference() {
		return sheet + '!' + toColumn( column ) + ( row + 1 );
	}

	/**
	 * Reads a reference written by toReference.
	 * @throws IllegalArgumentException if the text is no cell reference
	 */
	public static CellLocator parse( String reference ) throws IllegalArgumentException {
		int bang = reference.lastIndexOf( '!' );
		String cell = reference.substring( bang + 1 );
		int digits = 0;
		while ( digits < cell.length() && Character.isLetter( cell.charAt( digits ) ) )
			digits++;
		if ( bang < 0 || digits == 0 || digits == cell.length() )
			throw new IllegalArgumentException( "Not a cell reference: " + reference );
		int column = 0;
		for ( int i = 0; i < digits; i++ )
			column = column * 26 + ( Character.toUpperCase( cell.charAt( i ) ) - 'A' + 1 );
		int row;
		try {
			row = Integer.parseInt( cell.substring( digits ) );
		} catch ( NumberFormatException e ) {
			throw new IllegalArgumentException( "Not a cell reference: " + reference, e );
		}
		return new CellLocator( reference.substring( 0, bang ), row - 1, column - 1 );
	}

	@Override
	public LocatorType getType() {
		return LocatorType.CELL;
	}

	@Override
	public <T> T accept( ILocator.ILocatorVisitor<T> visitor ) {
		return visitor.visit( this );
	}

	@Override
	protected int compareToSame( CellLocator that ) {
		return ComparisonChain.start()
			.compare( sheet, that.sheet )
			.compare( row, that.row )
			.compare( column, that.column )
			.result();
	}

	@Override
	protected boolean equalsSame( CellLocator that ) {
		return sheet.equals( that.sheet ) && row == that.row && column == that.column;
	}

	@Override
	public int hashCode() {
		return ( sheet.hashCode() * 31 + row ) * 31 + column;
	}

	@Override
	public String toString() {
		return toReference();
	}
}
