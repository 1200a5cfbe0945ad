package com.welvitro.ccollab.html;

import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.text.SgmlStringReplacerRecipe;

/**
 * Turns one line of a file into HTML for the code views: encoded, coloured, with tabs expanded
 * and, if asked, a break opportunity every few columns so long lines can wrap.
 */
public final class CodeMarkupUtils
{
	private CodeMarkupUtils()
	{
	}

	/**
	 * @param colorer the colouring markup of the whole content; it is not changed
	 * @param line the line, its ends inclusive
	 * @param tabWidth the columns a tab stands for
	 * @param wrapStops the number of columns after which wrapLineInsert is inserted, or 0 for none
	 * @param wrapLineInsert the markup that lets the browser break the line
	 */
	public static String getFullMarkup( SgmlStringReplacerRecipe colorer, ParsePoint line, IContentSource source,
		int tabWidth, int wrapStops, String wrapLineInsert )
	{
		if ( line.end < line.start )
		{
			return "";
		}
		String text = source.getContent( line.start, line.end );
		SgmlStringReplacerRecipe recipe = colorer.getSubRecipe( line.start, line.end + 1 );
		int column = 0;
		int sinceWrap = 0;
		for ( int k = 0; k < text.length(); k++ )
		{
			int width = 1;
			if ( text.charAt( k ) == '\t' && tabWidth > 0 )
			{
				width = tabWidth - column % tabWidth;
				StringBuilder spaces = new StringBuilder( width );
				for ( int s = 0; s < width; s++ )
				{
					spaces.append( ' ' );
				}
				recipe.addReplacement( k, k + 1, spaces.toString() );
			}
			if ( wrapStops > 0 && sinceWrap >= wrapStops )
			{
				recipe.addInsertion( k, wrapLineInsert );
				sinceWrap = 0;
			}
			column += width;
			sinceWrap += width;
		}
		return recipe.doReplacement( text, HtmlContentEncoder.INSTANCE );
	}
}
