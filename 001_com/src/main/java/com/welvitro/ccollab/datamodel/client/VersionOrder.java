package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

/**
 * Represents a scheme for sorting versions.
 */
public enum VersionOrder
{
    /**
     * Sorts by version name.
     */
	ALPHABETICAL('A')
	{
		@Override
		public <T> T accept(IVersionOrderVisitor<T> vis)
		{
			return vis.visitAlphabetical();
		}
	},
	/**
	 * The default value. Sorts by upload order.
	 */
	@ConvertDefault UPLOAD('U') 
	{
		@Override
		public <T> T accept(IVersionOrderVisitor<T> vis)
		{
			return vis.visitUpload();
		}
    };

	/**
	 * Every constant passes a non-null literal, so equals in getEnumeration never runs on a null
	 * field.
	 */
	private final Character preference; 
	
	private VersionOrder(Character preference)
	{
		this.preference = preference;
	}
	
	public Character getValue()
	{
		return this.preference;
	}

	/**
	 * A null preference matches no constant and falls through to UPLOAD.
	 */
	public static VersionOrder getEnumeration(Character preference){
		for (VersionOrder order : VersionOrder.values()){
			if (order.preference.equals(preference)){
				return order;
			}
		}
		
		// return default value if preference cannot be determined.
		return VersionOrder.UPLOAD;
	}
	
	public static interface IVersionOrderVisitor<T>
	{
		public T visitAlphabetical();
		public T visitUpload();
	}
	
	public abstract <T> T accept(IVersionOrderVisitor<T> vis);
}
