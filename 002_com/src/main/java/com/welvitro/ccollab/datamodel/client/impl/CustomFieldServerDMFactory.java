/*
 * Builds client-side custom field models and value sets from server MetaDataDescription objects,
 * shaping them for a given client build. toDMCustomFieldType maps each server type to a
 * DMCustomFieldType and downgrades tree selections for builds below 7006. Visitors on that type
 * then drive both getValues, which reads the current values of fields, and create, which builds
 * the field definitions. Selection-type fields collect item titles, resolve the default title from
 * its numeric key, and sort the titles by the field's ordering setting. Tree selections also split
 * each title on '|' into a node tree through toTree and toDMNode.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataSelectItem;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.ReviewCustomFieldProperties;
import com.welvitro.ccollab.datamodel.SelectCustomFieldProperties;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.CustomFieldOrderingType;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.util.HashSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class CustomFieldServerDMFactory
{
    /**
     * Only read in toDMCustomFieldType, but every value read and field creation goes through that
     * method, so the build affects them all.
     */
    private final int clientBuild;

    public CustomFieldServerDMFactory( int clientBuild )
    {
        this.clientBuild = clientBuild;
    }

    /**
     * For example, TREE_SELECTION becomes SELECTION at build 7005 and stays TREE_SELECTION at
     * 7006. Any type outside the five listed cases throws IllegalArgumentException.
     */
    private DMCustomFieldType toDMCustomFieldType( MetaDataDescription.Type type ) throws IllegalArgumentException
    {
        // older clients do not know tree selections and get plain selections instead
        if( clientBuild < 7006 && MetaDataDescription.Type.TREE_SELECTION.equals( type ) )
        {
            type = MetaDataDescription.Type.SELECTION;
        }

        // A null type makes the enum switch throw NullPointerException.
        switch( type )
        {
        case STRING:
            return DMCustomFieldType.STRING;
        case STRINGBIG:
            return DMCustomFieldType.STRINGBIG;
        case SELECTION:
            return DMCustomFieldType.SELECTION;
        case TREE_SELECTION:
            return DMCustomFieldType.TREE_SELECTION;
        case MULTI_SELECTION:
            return DMCustomFieldType.MULTI_SELECTION;
        default:
            throw new IllegalArgumentException( "No corresponding type: " + type );
        }
    }

    /**
     *
     * @param fields custom field descriptions
     * @return map where key is the field title and value a set containing its values
     */
    public HashMap<String, HashSet<String>> getValues( Iterable<MetaDataDescription> fields, final MetaDataObject metaData, final User user )
    {
        HashMap<String, HashSet<String>> values = Maps.newHashMap();

        // Values are keyed by title, so a later field with the same title replaces an earlier
        // one's entry.
        for( final MetaDataDescription field : fields )
        {
            values.put( field.getTitle(), getValues( field, metaData, user ) );
        }

        return values;
    }

    /**
     * A null user reads object-level values; otherwise the user-specific getters are used. Both
     * string kinds turn a null value into an empty string, so their set always has exactly one
     * element. Single and tree selections give an empty set when nothing is selected, otherwise
     * the item's display name. Multi selections give one entry per selected item title, with
     * duplicates merged by the set.
     */
    private HashSet<String> getValues( final MetaDataDescription field, final MetaDataObject metaData, final User user )
    {
        return toDMCustomFieldType( field.getType() ).accept(
            new DMCustomFieldType.IDMCustomFieldTypeVisitor<HashSet<String>>()
            {
                public HashSet<String> visitString()
                {
                    return HashSets.singletonHashSet( StringUtils.defaultString(
                        ( user == null ) ? metaData.getString( field.getTitle() ) : metaData.getString( user, field.getTitle() ) ) );
                }

                public HashSet<String> visitStringBig()
                {
                    return HashSets.singletonHashSet( StringUtils.defaultString(
                        ( user == null ) ? metaData.getString( field.getTitle() ) : metaData.getString( user, field.getTitle() ) ) );
                }

                public HashSet<String> visitSelection()
                {
                    IDropDownItem selectItem = ( user == null ) ? metaData.getSelectItem( field.getTitle() )
                        : metaData.getSelectItem( user, field.getTitle() );
                    return ( selectItem == null ? HashSets.<String>emptyHashSet() : HashSets.singletonHashSet( selectItem.getDisplayName() ) );
                }

                public HashSet<String> visitTreeSelection()
                {
                    IDropDownItem selectItem = ( user == null ) ? metaData.getSelectItem( field.getTitle() )
                        : metaData.getSelectItem( user, field.getTitle() );
                    return ( selectItem == null ? HashSets.<String>emptyHashSet() : HashSets.singletonHashSet( selectItem.getDisplayName() ) );
                }

                public HashSet<String> visitMultiSelection()
                {
                    return Sets.newHashSet( MetaDataUtilities.convertDropDownItemsToTitles(
                        ( user == null ) ? metaData.getMultiSelectItems( field.getTitle() ) : metaData.getMultiSelectItems( user, field.getTitle() ) ) );
                }
            } );
    }

    /**
     * Dispatch uses the same build-adjusted type as getValues, so an old client gets a
     * DMCustomFieldSelection for a tree field.
     */
    DMCustomField create( final User currentUser, final MetaDataDescription mdd )
    {
        return toDMCustomFieldType( mdd.getType() ).accept(
            new DMCustomFieldType.IDMCustomFieldTypeVisitor<DMCustomField>()
            {
                // Re-derives the type from the description and checks it against the visitor's
                // expected type; Validate.isTrue throws IllegalArgumentException on a mismatch.
                // The visible phases are copied into a new HashSet before they go into InitData.
                private DMCustomField.InitData getCommonInitData( MetaDataDescription mdd,
                                                                  DMCustomFieldType expectedType )
                {
                    DMCustomFieldType type = toDMCustomFieldType( ( mdd.getType() ) );
                    Validate.isTrue( type.equals( expectedType ), "Invalid custom field type" );

                    String title = mdd.getTitle();
                    String description = mdd.getDescription();

                    ReviewCustomFieldProperties properties = new ReviewCustomFieldProperties( mdd );
                    Set<Phase> visiblePhases = properties.getVisiblePhases();

                    Phase dueByPhase = properties.getDueByPhase();
                    Boolean required = mdd.isRequired();
                    return new DMCustomField.InitData( type, title, description, Sets.newHashSet( visiblePhases ),
                        dueByPhase, required );
                }

                // Sorts the given list in place. With no ordering, the server's item order is
                // kept. Callers sort before building a tree, so sibling order in the tree follows
                // the sorted list.
                private void sortItems( MetaDataDescription mdd, final List<String> items )
                {
                    CustomFieldOrderingType.CustomFieldOrderingVisitor<Void> visitor =
                        new CustomFieldOrderingType.CustomFieldOrderingVisitor<Void>()
                        {
                            public Void visitNoOrder()
                            {
                                return null;
                            }

                            public Void visitAscending()
                            {
                                Collections.sort( items, Ordering.natural() );
                                return null;
                            }

                            public Void visitDescending()
                            {
                                Collections.sort( items, Ordering.natural().reverse() );
                                return null;
                            }
                        };
                    SelectCustomFieldProperties selectProperties = new SelectCustomFieldProperties( mdd );
                    selectProperties.getOrdering().accept( visitor );
                }

                // The default is read from a MetaDataObject built from this single description.
                // Blank validator text yields no pattern; other text is compiled here, so an
                // invalid expression throws PatternSyntaxException when the field is created.
                public DMCustomField visitString()
                {
                    MetaDataObject defaultMetaData = MetaDataObject.createFromFields(
                        mdd.getEngine(), Collections.singletonList( mdd ), null );
                    return new DMCustomFieldString(
                        getCommonInitData( mdd, DMCustomFieldString.TYPE ),
                        defaultMetaData.getObjectAsString( mdd.getTitle() ),
                        mdd.getMinimum(), mdd.getMaximum(),
                        StringUtils.isBlank( mdd.getValidatorText() )
                            ? null
                            : Pattern.compile( mdd.getValidatorText() ) );
                }

                public DMCustomField visitStringBig()
                {
                    MetaDataObject defaultMetaData = MetaDataObject.createFromFields(
                        mdd.getEngine(), Collections.singletonList( mdd ), null );
                    return new DMCustomFieldStringBig(
                        getCommonInitData( mdd, DMCustomFieldStringBig.TYPE ),
                        defaultMetaData.getObjectAsString( mdd.getTitle() ),
                        mdd.getMinimum(), mdd.getMaximum() );
                }

                // The default is stored as an int key and is matched against each item's value
                // string. For example, key 3 matches the item whose value is "3", and that item's
                // title becomes the default. A key of 0 or less means there is no default. If
                // several items match, the last one wins.
                public DMCustomField visitSelection()
                {
                    MetaDataObject defaultMetaData = MetaDataObject.createFromFields(
                        mdd.getEngine(), Collections.singletonList( mdd ), null );
                    int defaultValueKey = defaultMetaData.getInt( mdd.getTitle() );
                    String defaultValueTitle = null;
                    List<MetaDataSelectItem> mddItems = mdd.getDropDownMetaItems( true );
                    ArrayList<String> items = new ArrayList<String>( mddItems.size() );

                    for( MetaDataSelectItem mddItem : mddItems )
                    {
                        items.add( mddItem.getTitle() );
                        if( defaultValueKey > 0 && mddItem.getValue().equals( Integer.toString( defaultValueKey ) ) )
                        {
                            defaultValueTitle = mddItem.getTitle();
                        }
                    }
                    sortItems( mdd, items );

                    // Throws IllegalStateException when a positive default key matches no item.
                    Preconditions.checkState( defaultValueKey <= 0 || defaultValueTitle != null,
                        "Could not find default value for %s", mdd.getTitle() );

                    return new DMCustomFieldSelection(
                        getCommonInitData( mdd, DMCustomFieldSelection.TYPE ),
                        defaultValueTitle,
                        items );
                }

                // Same default resolution and sorting as a plain selection. The sorted flat titles
                // are also turned into a tree, and both the titles and the tree are passed to the
                // model.
                public DMCustomField visitTreeSelection()
                {
                    MetaDataObject defaultMetaData = MetaDataObject.createFromFields(
                        mdd.getEngine(), Collections.singletonList( mdd ), null );
                    int defaultValueKey = defaultMetaData.getInt( mdd.getTitle() );
                    String defaultValueTitle = null;
                    List<MetaDataSelectItem> mddItems = mdd.getDropDownMetaItems( true );
                    ArrayList<String> items = new ArrayList<String>( mddItems.size() );

                    for( MetaDataSelectItem mddItem : mddItems )
                    {
                        items.add( mddItem.getTitle() );
                        if( defaultValueKey > 0 && mddItem.getValue().equals( Integer.toString( defaultValueKey ) ) )
                        {
                            defaultValueTitle = mddItem.getTitle();
                        }
                    }
                    sortItems( mdd, items );

                    Preconditions.checkState( defaultValueKey <= 0 || defaultValueTitle != null,
                        "Could not find default value for %s", mdd.getTitle() );

                    DMCustomFieldTreeSelection.DMCustomFieldTreeSelectionNode root = toTree( items );

                    return new DMCustomFieldTreeSelection( getCommonInitData( mdd, DMCustomFieldTreeSelection.TYPE ),
                        defaultValueTitle, items, root );
                }

                // Multi selections carry no default value, only the sorted item titles.
                public DMCustomField visitMultiSelection()
                {
                    List<MetaDataSelectItem> mddItems = mdd.getDropDownMetaItems( true );
                    ArrayList<String> items = new ArrayList<String>( mddItems.size() );
                    for( MetaDataSelectItem mddItem : mddItems )
                    {
                        items.add( mddItem.getTitle() );
                    }
                    sortItems( mdd, items );
                    return new DMCustomFieldMultiSelection(
                        getCommonInitData( mdd, DMCustomFieldMultiSelection.TYPE ),
                        items );
                }
            } );
    }

    /**
     * Iterables.size walks descs once and the loop walks it again, so descs must support being
     * iterated twice.
     */
    ArrayList<DMCustomField> create( User currentUser, Iterable<MetaDataDescription> descs )
    {
        ArrayList<DMCustomField> defectCustomFields = Lists.newArrayListWithCapacity( Iterables.size( descs ) );
        for( MetaDataDescription desc : descs )
        {
            defectCustomFields.add( create( currentUser, desc ) );
        }
        return defectCustomFields;
    }

    /**
     * Each title is a '|'-separated path. Shared prefixes merge into one node, and LinkedHashMap
     * keeps first-seen order. For example, ["A|B", "A|C", "D"] gives a root with value null and
     * children A (with children B and C) and D. The titles "A" and "A|B" together produce a single
     * node A with child B. Empty segments are kept, so "" becomes a child with the value "".
     */
    static DMCustomFieldTreeSelection.DMCustomFieldTreeSelectionNode toTree( List<String> treeSelectionItems )
    {
        Splitter splitter = Splitter.on( '|' );
        LinkedHashMap<String, Object> rootMap = Maps.newLinkedHashMap();

        for( String item : treeSelectionItems )
        {
            Map<String, Object> node = rootMap;
            Iterable<String> levelItems = splitter.split( item );
            for( String levelItem : levelItems )
            {
                @SuppressWarnings( "unchecked" )
                Map<String, Object> childNode = ( Map<String, Object> )node.get( levelItem );
                if( childNode == null )
                {
                    childNode = Maps.newLinkedHashMap();
                    node.put( levelItem, childNode );
                }
                node = childNode;
            }
        }
        return toDMNode( null, rootMap );
    }

    /**
     * Recursion depth equals the longest path. Each map key becomes a node's value, and nodes with
     * no entries become leaves with an empty child list.
     */
    private static DMCustomFieldTreeSelection.DMCustomFieldTreeSelectionNode toDMNode( String value,
                                                                                      LinkedHashMap<String, Object> nodeMap )
    {
        ArrayList<DMCustomFieldTreeSelection.DMCustomFieldTreeSelectionNode> children = Lists.newArrayList();
        if( !nodeMap.isEmpty() )
        {
            for( Map.Entry<String, Object> entry : nodeMap.entrySet() )

            {
                @SuppressWarnings( "unchecked" )
                LinkedHashMap<String, Object> childMap = ( LinkedHashMap<String, Object> )entry.getValue();
                children.add( toDMNode( entry.getKey(), childMap ) );
            }
        }
        return new DMCustomFieldTreeSelection.DMCustomFieldTreeSelectionNode( value, children );
    }
}
