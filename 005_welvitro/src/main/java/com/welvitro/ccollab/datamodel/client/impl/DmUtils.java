/*
 * Brings a live collection of data-model elements in line with a freshly fetched one and returns
 * the resulting events as IUpdate objects instead of firing them. update merges keyed IUpdateable
 * elements in place, updateIndelible only merges into and appends to a list, and updateImmutable
 * only removes or adds whole entries by key. Helpers copy collections element by element and group
 * changelists by SCM configuration or SCM.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

enum DmUtils {
  ; // utility class

  /**
   * Keys only in elements are dropped, keys only in otherElements are added as copies, and shared
   * keys are merged with updateFrom. Example: elements {a,b} and otherElements {b,c} give existing
   * {b}, old {a} and new {c}, so elements ends as {b, copy of c} and the result holds b's updates,
   * then add([c]), then remove([a]).
   */
  static <I, E extends IUpdateable<E>> ArrayList<IUpdate> update( Map<I, E> elements, Map<I, E> otherElements, Function<ArrayList<E>, IUpdate> addHandler, Function<ArrayList<E>, IUpdate> removeHandler )
  {
    // All three partitions are built before elements is changed, because newElements depends on
    // the original keys of elements.
    Map<I, E> existingElements = new LinkedHashMap<I, E>( elements );
    existingElements.keySet().retainAll( otherElements.keySet() );

    Map<I, E> oldElements = new LinkedHashMap<I, E>( elements );
    oldElements.keySet().removeAll( otherElements.keySet() );

    Map<I, E> newElements = new LinkedHashMap<I, E>( otherElements );
    newElements.keySet().removeAll( elements.keySet() );

    elements.keySet().removeAll( oldElements.keySet() );

    // Copies are stored, but the add handler below receives the instances from otherElements.
    for ( Map.Entry<I, E> newElementEntry : newElements.entrySet() )
      elements.put( newElementEntry.getKey(), newElementEntry.getValue().copy() );

    ArrayList<IUpdate> updates = Lists.newArrayList();

    // existingElements holds the same instances as elements, so updateFrom changes the live
    // elements in place.
    for ( Map.Entry<I, E> existingElementEntry : existingElements.entrySet() )
    {
      E element = existingElementEntry.getValue();
      E otherElement = otherElements.get( existingElementEntry.getKey() );
      if ( otherElement != null )
        updates.addAll( element.updateFrom( otherElement ) );
    }

    if ( addHandler != null && newElements.size() > 0 )
      updates.add( addHandler.apply( new ArrayList<E>( newElements.values() ) ) );

    if ( removeHandler != null && oldElements.size() > 0 )
      updates.add( removeHandler.apply( new ArrayList<E>( oldElements.values() ) ) );
    return updates;
  }

  /**
   * Matches are found with equals and merged only when both sides are IUpdateable; all other
   * elements are appended as copies, and nothing is ever removed.
   */
  static <E> ArrayList<IUpdate> updateIndelible( List<E> elements, List<E> otherElements, Function<ArrayList<E>, IUpdate> addHandler, Comparator<? super E> comparator )
  {
    // Returning here also skips the sort, so the list keeps its order even when a comparator is
    // given.
    if ( otherElements.isEmpty() )
      return Lists.newArrayList();

    ArrayList<IUpdate> updates = Lists.newArrayList();

    ArrayList<E> newElements = Lists.newArrayListWithCapacity( otherElements.size() );
    for ( E otherElement : otherElements )
    {
      int index = elements.indexOf( otherElement );
      if ( index >= 0 )
      {
        E element = elements.get( index );
        if ( element instanceof IUpdateable && otherElement instanceof IUpdateable )
          updates.addAll( ((IUpdateable) element).updateFrom( (IUpdateable) otherElement ) );
      }
      else
        newElements.add( otherElement );
    }

    for ( E newElement : newElements )
      elements.add( copyOf( newElement ) );

    // Sorting after the append lets new elements land among the old ones; without a comparator
    // they stay at the end.
    if ( comparator != null )
      Collections.sort( elements, comparator );

    if ( addHandler != null && newElements.size() > 0 )
      updates.add( addHandler.apply( newElements ) );

    return updates;
  }

  /**
   * Entries are never merged, and values that are added are the same instances as in
   * otherElements. A key found in both maps keeps its old value even when otherElements maps it to
   * a different one.
   */
  static <I, E> ArrayList<IUpdate> updateImmutable( Map<I, E> elements, Map<I, E> otherElements, Function<ArrayList<E>, IUpdate> addHandler, Function<ArrayList<E>, IUpdate> removeHandler )
  {
    Map<I, E> oldElements = new LinkedHashMap<I, E>( elements );
    oldElements.keySet().removeAll( otherElements.keySet() );

    Map<I, E> newElements = new LinkedHashMap<I, E>( otherElements );
    newElements.keySet().removeAll( elements.keySet() );

    elements.keySet().removeAll( oldElements.keySet() );

    elements.putAll( newElements );

    ArrayList<IUpdate> updates;
    // Two is the most events this method can add: one add and one remove.
    if ( newElements.isEmpty() && oldElements.isEmpty() )
      updates = Lists.newArrayList();
    else
      updates = Lists.newArrayListWithExpectedSize( 2 );

    if ( addHandler != null && newElements.size() > 0 )
      updates.add( addHandler.apply( new ArrayList<E>( newElements.values() ) ) );

    if ( removeHandler != null && oldElements.size() > 0 )
      updates.add( removeHandler.apply( new ArrayList<E>( oldElements.values() ) ) );
    return updates;
  }

  /**
   * Elements that are IUpdateable are copied, the others (ICloneable) cloned.
   */
  @SuppressWarnings( "unchecked" )
  private static <E> E copyOf( E element )
  {
    if ( element instanceof IUpdateable )
      return (E) ( (IUpdateable) element ).copy();
    // An element that implements neither interface fails this cast with a ClassCastException.
    return ( (ICloneable<E>) element ).clone();
  }

  static <U extends IUpdateable<U>> ArrayList<U> copy( Collection<U> elements )
  {
    ArrayList<U> clonedElements = new ArrayList<U>( elements.size() );
    for ( U element : elements )
      clonedElements.add( element.copy() );
    return clonedElements;
  }

  /**
   * The result is a HashMap, so the iteration order of the source map is lost.
   */
  static <I, U extends IUpdateable<U>> HashMap<I, U> copy( Map<I, U> elements )
  {
    HashMap<I, U> clonedElements = new HashMap<I, U>( elements.size() );
    for ( Map.Entry<I, U> elementEntry : elements.entrySet() )
      clonedElements.put( elementEntry.getKey(), elementEntry.getValue().copy() );
    return clonedElements;
  }

  /**
   * The Scm and ScmConfig prefixes keep the two id spaces apart, so an Scm with id 5 and a config
   * with id 5 give the separate keys Scm5 and ScmConfig5; an empty input gives an empty map.
   */
  static Map<String, List<Changelist>> groupChangelists( List<Changelist> changelists )
  {
    Map<String, List<Changelist>> byId = Maps.newHashMap();
    for ( Changelist changelist : changelists )
    {
      Scm scm = changelist.getScm();
      ScmConfig scmConfig = scm.getScmConfig();
      String id;
      if ( scmConfig == null )
        id = "Scm" + scm.getId();
      else
        id = "ScmConfig" + scmConfig.getId();

      // The first changelist for a key starts a new list and later ones are appended in input
      // order.
      if ( !byId.containsKey( id ) )
        byId.put( id, Lists.newArrayList( changelist ) );
      else
        byId.get( id ).add( changelist );
    }
    return byId;
  }
}
