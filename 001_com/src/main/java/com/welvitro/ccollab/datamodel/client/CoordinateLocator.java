/*
 * Locates a point on a document page by page, x and y, plus a pin number and an id set after
 * construction. Ordering sorts by page, then y, then x, then pin number and id, so points on one
 * page order by y before x. Equality and hash use page, x, y and id.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.welvitro.annotations.Immutable;

@Immutable
public class CoordinateLocator extends AbstractLocator<CoordinateLocator> {

	private int page;
	private int x;
	private int y;
	private int id;
	private int pinNumber;

	/**
	 * The no-argument constructor leaves every field at zero.
	 */
	private CoordinateLocator() {
	}

	public CoordinateLocator( int page, int x, int y, int pinNumber ) {
		this.page = page;
		this.x = x;
		this.y = y;
		this.pinNumber = pinNumber;
	}

	public int getPage() {
		return page;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
	
	public int getPinNumber(){
		return pinNumber;
	}
	
	public void setPinNumber( int pinNumber ){
		this.pinNumber = pinNumber;
	}

	@Override
	public LocatorType getType() {
		return LocatorType.COORDINATE;
	}

	@Override
	public <T> T accept( ILocator.ILocatorVisitor<T> visitor ) {
		return visitor.visit( this );
	}
	
	public void setId( int id ){
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	protected int compareToSame(CoordinateLocator that) {
		return ComparisonChain.start()
			.compare( page, that.page )
			.compare( y, that.y )
			.compare( x, that.x )
			.compare( pinNumber, that.pinNumber)
			.compare( id, that.id )
			.result();
	}
	
	@Override
	protected boolean equalsSame( CoordinateLocator that ){
		return page == that.page
			&&  y == that.y
			&&  x == that.x
			&&  id == that.id;
	}

	@Override
	public int hashCode(){
		return Objects.hashCode( LocatorType.COORDINATE, page, x, y, id );
	}

	@Override
	public String toString(){
		// A pin number of zero prints as empty, so page 2 at (10, 40) gives "Page 2 - Pin
		// [10,40]".
		return "Page " + page + " - Pin " + ( pinNumber == 0 ? "" : pinNumber ) + " [" + x + "," + y + "]" ;
	}
}
