/*
 * Enumerates zoom levels, each with a text label used in page names and lookups and a rule scaling
 * a base DPI. getByLabel maps a label back to its constant through a map built once from values(),
 * falling back to 100% for labels not in the map.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.collections.UnmodifiableFastFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum is used to make the identifier for the zoom levels obvious.
 */
public enum ZoomScale
{
  TEN_PERCENT( "10" )
  {
    @Override
    public int scaleDPI( final int baseDPI )
    {
      // Integer division truncates, e.g. a base of 72 DPI gives 7 at 10%.
      return baseDPI / 10;
    }
  },
  TWENTYFIVE_PERCENT( "25" )
  {
    @Override
    public int scaleDPI( final int baseDPI )
    {
      // E.g. 72 / 4 = 18.
      return baseDPI / 4;
    }
  },
  FIFTY_PERCENT( "50" )
  {
    @Override
    public int scaleDPI( final int baseDPI )
    {
      return baseDPI / 2;
    }
  },
  ONEHUNDRED_PERCENT( "100" )
  {
    @Override
    public int scaleDPI( final int baseDPI )
    {
      return baseDPI;
    }
  },
  TWOHUNDRED_PERCENT( "200" )
  {
    @Override
    public int scaleDPI( final int baseDPI )
    {
      return baseDPI * 2;
    }
  },
  FIVEHUNDRED_PERCENT( "500" )
  {
    @Override
    public int scaleDPI( final int baseDPI )
    {
      // E.g. a base of 72 DPI gives 360.
      return baseDPI * 5;
    }
  },
  ONETHOUSAND_PERCENT( "1000" )
  {
    @Override
    public int scaleDPI( final int baseDPI )
    {
      return baseDPI * 10;
    }
  };

  private ZoomScale( String label )
  {
    this.label = label;
  }

  public String getLabel()
  {
    return label;
  }

  abstract int scaleDPI( int baseDPI );

  public static ZoomScale getByLabel( String label )
  {
    ZoomScale result = SCALES_BY_LABEL.get( label );
    if( result == null )
    {
      result = ONEHUNDRED_PERCENT;
    }
    return result;
  }

  private String label;

  /**
   * Initialized after the constants, so values() is complete when the map is built.
   */
  private static final Map<String, ZoomScale> SCALES_BY_LABEL = initializeTypesByCodeMap();

  private static Map<String, ZoomScale> initializeTypesByCodeMap()
  {
    HashMap<String, ZoomScale> result = new HashMap<String, ZoomScale>();

    for( ZoomScale type : values() )
    {
      result.put( type.getLabel(), type );
    }

    return UnmodifiableFastFactory.unmodifiableMap( result );
  }

}
