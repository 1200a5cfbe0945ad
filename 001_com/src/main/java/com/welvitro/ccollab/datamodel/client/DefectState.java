/*
 * Holds the three states a defect can be in, each with a display name and a one-letter code, and
 * lets callers branch on a state through IDefectStateVisitor.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.convert.ConvertDefault;

public enum DefectState implements IHasId {
	OPEN ( "Open", 'O' ) {
		@Override
		public <T> T accept( IDefectStateVisitor<T> visitor ) {
			return visitor.visitOpen();
		}
	},
	@ConvertDefault
	FIXED ( "Fixed", 'F' ) {
		@Override
		public <T> T accept( IDefectStateVisitor<T> visitor ) {
			return visitor.visitFixed();
		}
	},
	EXTERNAL ( "External", 'X' ) {
		@Override
		public <T> T accept( IDefectStateVisitor<T> visitor ) {
			return visitor.visitExternal();
		}
	};

	/**
	 * getName returns this display name, such as "Open", while Enum.name() still returns "OPEN".
	 */
	private final String name;
	private final Character code;

	DefectState ( String name, Character code ) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}
	
	public Character getCode(){
		return code;
	}

	/**
	 * The id is the code's character value: 79 for OPEN, 70 for FIXED and 88 for EXTERNAL.
	 */
	@Override
	public Integer getId(){
		return (int) code.charValue();
	}

	public abstract <T> T accept( IDefectStateVisitor<T> visitor );

	public interface IDefectStateVisitor<T>{
		T visitOpen();
		T visitFixed();
		T visitExternal();
	}
}
