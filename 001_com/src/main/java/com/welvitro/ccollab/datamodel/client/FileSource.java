/*
 * Records where a file came from, each source with a one-character code that fromCharCode maps
 * back through an index built once when the class loads. Callers branch on a source through
 * Visitor, which has no separate method for SIMULINK.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.welvitro.convert.ConvertDefault;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nonnull;

public enum FileSource {
	@ConvertDefault
	UNKNOWN('?') {
		@Override
		public <T> T accept(Visitor<T> visitor) {
			return visitor.visitUnknown();
		}
	},
	LOCAL('L') {
		@Override
		public <T> T accept(Visitor<T> visitor) {
			return visitor.visitLocal();
		}
	}, 
	URL('U') {
		@Override
		public <T> T accept(Visitor<T> visitor) {
			return visitor.visitUrl();
		}
	},
	CHECKEDIN('C') {
		@Override
		public <T> T accept(Visitor<T> visitor) {
			return visitor.visitCheckedIn();
		}
	},
	PRINTED('P') {
		@Override
		public <T> T accept(Visitor<T> visitor) {
			return visitor.visitPrinted();
		}
	},
	SIMULINK('S') {
		@Override
		public <T> T accept(Visitor<T> visitor) {
			// Visitor offers no Simulink method, so this constant calls visitUrl.
			return visitor.visitUrl();		
		}
	};

	public interface Visitor<T> {
		T visitLocal();
		T visitUrl();
		T visitCheckedIn();
		T visitPrinted();
		T visitUnknown();
	}
	
	public abstract <T> T accept(Visitor<T> visitor); 
	
	private final Character charCode;
	
	FileSource( Character charCode ){
		this.charCode = charCode;
	}
	public Character getCharCode(){
		return charCode;
	}
	/**
	 * uniqueIndex returns an immutable map and throws during class initialization if two constants
	 * share a code. It is built after the constants, so all of them are indexed.
	 */
	private static final Map<Character, FileSource> BY_CHAR_CODE = Maps.uniqueIndex( Arrays.asList( FileSource.values() ), new Function<FileSource,  Character>(){
		@Override
		public Character apply( @Nonnull FileSource fileSource ){
			return fileSource.getCharCode();
		}
	} );
	/**
	 * Returns null for a code with no constant, such as 'Z', rather than UNKNOWN.
	 */
	public static FileSource fromCharCode( Character charCode ){
		return BY_CHAR_CODE.get( charCode );
	}
}
