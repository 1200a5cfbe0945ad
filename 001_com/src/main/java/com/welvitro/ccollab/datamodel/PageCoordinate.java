/*
 * Engine object for a numbered pin placed at x and y on a page of a version. The version is stored
 * only as its id and is loaded from the engine on each getVersion call.
 */
package com.welvitro.ccollab.datamodel;

public class PageCoordinate extends EngineObjectBase<PageCoordinate,PageCoordinateData>
{

	public PageCoordinate(Engine engine, PageCoordinateData data)
	{
		super(engine, data);
	}

	/** Gets the version this pin belongs to. */
    public Version getVersion() {
        return getEngine().loadEngineObjectById(Version.class,data.versionId);
    }

    public int getPage() {
        return data.page;
    }

    public int getX() {
        return data.xPos;
    }

    public int getY() {
        return data.yPos;
    }

    public int getPinNumber() {
        return data.pinNumber;
    }

    /**
     * Both setters store just the version's id; a null version throws NullPointerException.
     */
    public void setVersion( Version version ) {
        data.versionId = version.getId();
    }


    public void setInitialVersion( Version initialVersion ) {
        data.versionId = initialVersion.getId();
    }



}
