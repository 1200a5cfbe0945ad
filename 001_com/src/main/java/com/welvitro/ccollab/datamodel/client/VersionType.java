/*
 * Lists four kinds of file version in a review, with DEFAULT marked @ConvertDefault. The constants
 * carry no data, and callers branch on them through accept, which calls the visitor method that
 * matches each constant.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

/**
 * Represents the kinds of file versions found in a Review.
 */
public enum VersionType
{
	/**
	 * The default version type.
	 */
	@ConvertDefault DEFAULT
	{
		@Override
		public <T> T accept(IVersionTypeVisitor<T> vis)
		{
			return vis.visitDefault();
		}
    },
    
    LOCAL { 
		@Override
		public <T> T accept(IVersionTypeVisitor<T> vis) 
		{
			return vis.visitLocal();
		}
    },
    
     ACCEPTED_LOCAL {
 		@Override
 		public <T> T accept(IVersionTypeVisitor<T> vis) 
 		{
 			return vis.visitAcceptedLocal();
 		}
     },
     
     ACCEPTED {
  		@Override
  		public <T> T accept(IVersionTypeVisitor<T> vis) 
  		{
  			return vis.visitAccepted();
  		}
      };

	/**
	 * Implementing this interface makes the compiler require a case for all four kinds.
	 */
	public static interface IVersionTypeVisitor<T>
	{
		public T visitDefault();
		public T visitLocal();
		public T visitAcceptedLocal();
		public T visitAccepted();
	}
	
	public abstract <T> T accept(IVersionTypeVisitor<T> vis);
}
