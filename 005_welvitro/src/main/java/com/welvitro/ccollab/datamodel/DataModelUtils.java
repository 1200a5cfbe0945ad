/*
 * Static helpers for the data model: bulk deletes and disconnected copies of engine objects, build
 * checks between this product and the server, review links and local paths, changelist access, and
 * default choices of the previous version to diff. A second group turns an IFeatures object into a
 * Hashtable of XML-RPC-friendly values and wraps such a table back into an IFeatures proxy. A
 * third group swaps {label} placeholders in text for the system's custom labels. The static tables
 * are immutable once the class is initialised, and some of them depend on the order in which they
 * are declared.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalVersion;
import com.welvitro.util.URIUtils;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import com.google.common.collect.Lists;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.WordUtils;

public class DataModelUtils
{
   /**
    * Deletes in iteration order; if one delete throws, the remaining objects are not deleted.
    */
   public static <D extends DataObjectBase, T extends IEngineObject<D>> void delete( Iterable<T> objs )
   {
      for ( T obj : objs )
      {
         obj.delete();
      }
   }

   public static <E extends EngineObjectBase<E, D>, D extends DataObjectBase<E, D>> E createDisconnectedCopy( E obj )
   {
      if ( obj == null )
      {
         return null;
      }
      // The engine returns an array of copies; the assert holds only when assertions are enabled,
      // so the code relies on the engine returning exactly one copy.
      E[] copies = obj.getEngine().createDisconnectedCopy( obj );
      assert copies.length == 1;
      return copies[ 0 ];
   }

   /**
    * Adds up each role's minimum, e.g. roles needing 1 and 2 give 3; an empty list gives 0.
    */
   public static int getMinimumNumberOfParticipants( List<Role> roles )
   {
      int total = 0;
      for ( Role role : roles )
      {
         total += role.getMinimumRequiredInReview();
      }

      return total;
   }

   public static boolean isServerBuildHighEnough( Engine engine )
   {
      return isServerBuildHighEnough( engine.getServerBuild() );
   }

   public static boolean isServerBuildHighEnough( int serverBuild )
   {
      return serverBuild >= Product.current.getMinimumJavaServerBuild();
   }

   /**
    * This client's build must be at least the server's minimum client build and at most the
    * server's own build.
    */
   public static boolean isClientCompatibleWithServer( int minClientBuild, int serverBuild )
   {
      // Example: with a minimum client build of 100 and a server build of 120, client build 110
      // passes, while 95 or 125 fails.
      int clientBuild = Product.current.getProductBuild();
      return clientBuild >= minClientBuild && clientBuild <= serverBuild;
   }

   public static boolean isClientBuildHighEnough( Engine engine )
   {
      // The comparison is the reverse of isServerBuildHighEnough: this product's build is checked
      // against the engine's minimum client build.
      return Product.current.getProductBuild() >= engine.getMinimumJavaClientBuild();
   }

   public static String getUrlToReviewRelative( Review review )
   {
      if ( review == null )
         return null;

      // A review in the planning phase links to the NewReview page instead of ReviewDisplay.
      return getUrlToReviewRelative( review.getId().intValue(), review.getPhase() == Phase.PLANNING );
   }

   /**
    * Example: reviewId 42 with planning false gives "go?page=ReviewDisplay&reviewid=42".
    */
   public static String getUrlToReviewRelative( int reviewId, boolean planning )
   {
      if ( planning )
      {
         return "go?page=NewReview&reviewid=" + reviewId;
      }
      else
      {
         return "go?page=ReviewDisplay&reviewid=" + reviewId;
      }
   }

   public static String getUrlToReviewFull( Review review )
   {
      if ( review == null )
         return null;

      try
      {
         return getUrlToReviewFull( review.getEngine().getSystemGlobals().getUrlExternalObject( false ),
                                    review.getId().intValue(), review.getPhase() == Phase.PLANNING );
      }
      catch ( MalformedURLException e )
      {
         // A malformed server URL also gives null, so callers cannot tell it apart from a null
         // review.
         return null;
      }
   }

   public static String getUrlToReviewFull( URL serverUrl, int reviewId, boolean planning ) throws MalformedURLException
   {
      return URIUtils.appendUrl( serverUrl.toExternalForm(), getUrlToReviewRelative( reviewId, planning ) ).toExternalForm();
   }

   public static List<File> getReviewLocalPaths( Review review )
   {
      // Asks for the paths recorded for this client's GUID.
      List<String> currentFilePaths = review.getEngine().reviewLocalFilePaths( review, ConfigUtils.getClientGuid() );
      List<File> currentFilesList = new ArrayList<>( currentFilePaths.size() );
      //Malformed URLs are treated as plain paths; URLs that cannot be converted to Files are skipped.
      for ( String currentFilePath : currentFilePaths )
      {
         File currentFile;
         try
         {
            URL url = new URL( currentFilePath );
            currentFile = FileUtils.toFile( url );
         }
         catch ( MalformedURLException e )
         {
            // A plain path such as /tmp/a.txt has no protocol, so new URL throws and the string is
            // used directly as a File.
            currentFile = new File( currentFilePath );
         }
         if ( currentFile != null )
         {
            currentFilesList.add( currentFile );
         }
      }
      return currentFilesList;
   }

   public static boolean canAccessChangelist( User user, Changelist changelist )
   {
      Engine engine = changelist.getEngine();
      Collection<Review> reviews = engine.reviewsFind( 50, changelist );

      for ( Review review : reviews )
      {
         // Access is granted as soon as any review found for the changelist lets the user see its
         // content.
         if ( review.canAccessContent( user ) )
         {
            return true;
         }
      }

      //Not attached to any review?  Allow access
      if ( reviews.isEmpty() )
      {
         return true;
      }

      // Reached only when reviews exist but none of them grants the user access.
      return false;
   }

   /**
    * Must be declared before XMLRPC_FRIENDLY_CLASSES, because static fields initialise in textual
    * order and calculateFriendlyClasses reads this map; swapping the two would throw a
    * NullPointerException during class initialisation.
    */
   private static final Map<Class<?>, Class<?>> WRAPPER_MAP = calculateWrapperMap();

   private static final Set<Class<?>> XMLRPC_FRIENDLY_CLASSES = calculateFriendlyClasses();

   /**
    * Holds both the primitive and wrapper forms of int, double and boolean, plus the listed
    * reference types; subtypes are accepted through isXmlRpcFriendly.
    */
   private static Set<Class<?>> calculateFriendlyClasses()
   {
      Set<Class<?>> xmlRpcFriendlyClasses = new HashSet<Class<?>>();
      xmlRpcFriendlyClasses.addAll( WRAPPER_MAP.values() );
      xmlRpcFriendlyClasses.addAll( WRAPPER_MAP.keySet() );
      xmlRpcFriendlyClasses.add( String.class );
      xmlRpcFriendlyClasses.add( Date.class );
      xmlRpcFriendlyClasses.add( byte[].class );
      xmlRpcFriendlyClasses.add( Map.class );
      xmlRpcFriendlyClasses.add( Object[].class );
      xmlRpcFriendlyClasses.add( List.class );
      return Collections.unmodifiableSet( xmlRpcFriendlyClasses );
   }

   /**
    * Only int, double and boolean are mapped, so other primitives such as long are not XML-RPC
    * friendly.
    */
   private static Map<Class<?>, Class<?>> calculateWrapperMap()
   {
      Map<Class<?>, Class<?>> wrapperMap = new HashMap<Class<?>, Class<?>>();
      wrapperMap.put( Integer.TYPE, Integer.class );
      wrapperMap.put( Double.TYPE, Double.class );
      wrapperMap.put( Boolean.TYPE, Boolean.class );
      return Collections.unmodifiableMap( wrapperMap );
   }

   /**
    * Examples: int[] recurses to int and passes; ArrayList passes because List is assignable from
    * it; Object fails because none of the listed types is assignable from it.
    */
   static boolean isXmlRpcFriendly( Class<?> clazz )
   {
      if ( XMLRPC_FRIENDLY_CLASSES.contains( clazz ) )
      {
         return true;
      }
      else if ( clazz.isArray() )
      {
         // Arrays are judged by their component type, so nested arrays such as String[][] recurse
         // until they reach String.
         return isXmlRpcFriendly( clazz.getComponentType() );
      }
      else
      {
         for ( Class<?> friendlyClass : XMLRPC_FRIENDLY_CLASSES )
         {
            if ( friendlyClass.isAssignableFrom( clazz ) )
            {
               return true;
            }
         }
         return false;
      }
   }

   public static Hashtable<String, Object> getFeatureDictionary( IFeatures features )
   {
      // A Hashtable rejects null values, which is why null results are skipped below.
      Hashtable<String, Object> result = new Hashtable<String, Object>(  );
      for ( Method method : IFeatures.class.getMethods() )
      {
         // Only zero-argument methods can be invoked without inputs, and only XML-RPC-friendly
         // return types are kept, so the table carries feature values that XML-RPC can send.
         if ( method.getParameterTypes().length == 0 && isXmlRpcFriendly( method.getReturnType() ) )
         {
            try
            {
               Object value = method.invoke( features );
               if ( value != null )
               {
                  result.put( method.getName(), value );
               }
            }
            catch ( IllegalAccessException e )
            {
               throw new DataModelException( "Unexpected Exception while mapping features", e );
            }
            catch ( InvocationTargetException e )
            {
               throw new DataModelException( "Unexpected Exception while mapping features", e );
            }
         }
      }
      return result;
   }

   public static IFeatures getDictionaryBackedFeatures( Hashtable<String, Object> dictionary, IFeatures concreteFeatures )
   {
      // The proxy answers zero-argument calls from the dictionary where the stored value fits the
      // return type, and otherwise calls concreteFeatures.
      return (IFeatures)Proxy.newProxyInstance( IFeatures.class.getClassLoader(), new Class<?>[]{IFeatures.class}, new FeaturesInvocationHandler( concreteFeatures, dictionary ) );
   }

   private static final class FeaturesInvocationHandler implements InvocationHandler
   {
      private final IFeatures concreteFeatures;
      private final Hashtable<String, Object> dictionary;

      private FeaturesInvocationHandler( IFeatures concreteFeatures, Hashtable<String, Object> dictionary )
      {
         this.concreteFeatures = concreteFeatures;
         this.dictionary = dictionary;
      }

      public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
      {
         // Calls that take arguments are never answered from the dictionary.
         if ( args != null && args.length != 0 )
         {
            return method.invoke( concreteFeatures, args );
         }
         Object hashResult = dictionary.get( method.getName() );
         Class<?> returnType = method.getReturnType();
         // A missing key, or a return type that could never have been stored, falls back to the
         // concrete object.
         if ( hashResult == null || !isXmlRpcFriendly( returnType ) )
         {
            return method.invoke( concreteFeatures, args );
         }
         if ( returnType.isPrimitive() )
         {
            // Primitive return types are swapped for their wrapper so that isInstance can match
            // the boxed value, e.g. boolean becomes Boolean and a stored Boolean.TRUE is returned.
            returnType = WRAPPER_MAP.get( returnType );
         }
         if ( returnType == null )
         {
            return method.invoke( concreteFeatures, args );
         }
         if ( returnType.isInstance( hashResult ) )
         {
            return hashResult;
         }
         // An array stored in the dictionary answers a method returning List or a supertype of
         // List; Arrays.asList wraps it as a fixed-size list backed by that array.
         if ( hashResult instanceof Object[] && returnType.isAssignableFrom( List.class ) )
         {
            return Arrays.asList( (Object[])hashResult );
         }

         // Any other mismatch, such as a String stored for an int method, is answered by the
         // concrete object.
         return method.invoke( concreteFeatures, args );
      }
   }

   /**
    * The phase's name as this system labels it (the defects label may be customized).
    */
   public static String getCustomName( Phase phase, SystemGlobals globals )
   {
      // StringUtils.capitalize uppercases only the first character of the plural defects label
      // before it is passed to the phase.
      return phase.getCustomName( org.apache.commons.lang.StringUtils.capitalize( globals.getDefectsLabelPlural() ) );
   }

   public static String getCustomName( Phase phase, Engine engine )
   {
      return getCustomName( phase, engine.getSystemGlobals() );
   }

   public static String toParameterString( ILocator locator )
   {
      return com.welvitro.ccollab.datamodel.client.impl.LocatorParamCodec.encodeParam( locator );
   }

   public static LogicalVersion getDefaultPrevVersionToDiff( User user, Review review, Version version )
   {
      return getDefaultPrevVersionToDiff( user, review, version, null );
   }

   /**
    * As above, with the versions the user accepted already at hand (null: looked up here).
    */
   public static LogicalVersion getDefaultPrevVersionToDiff( User user, Review review, Version version, Set<Version> acceptedVersions )
   {
      // A deleted version has no previous version to diff against.
      if ( version.getChangeType().equals( ChangeType.DELETED ) )
      {
         return null;
      }

      LogicalFileHistory lfh = review.getCanonicalLogicalFileHistory( version );
      LogicalVersion lv = lfh.getLogicalVersion( version );
      LogicalVersion logicalPrevious = lfh.getPrevious( lv );
      // Consolidated reviews always diff against the base version and ignore the user's
      // preference.
      User.DiffVersionCompare which = review.isConsolidated() ? User.DiffVersionCompare.BASE : user.getDefaultVersionPreference();
      switch ( which )
      {
         case BASE:
         {
            LogicalVersion lastVersion = null;
            // Walks back from the previous version and returns the first base version; if none is
            // found, it returns the last version the walk yields, or null when nothing is yielded.
            for ( LogicalVersion previous : lfh.reverseOrder( logicalPrevious ) )
            {
               lastVersion = previous;
               if ( previous.isBaseVersion() )
               {
                  return previous;
               }
            }
            return lastVersion;
         }
         case MOST_RECENT:
         {
            LogicalVersion possible = null;
            // The first earlier version marked as reviewed wins; otherwise the last one yielded is
            // used.
            for ( LogicalVersion previous : lfh.reverseOrder( logicalPrevious ) )
            {
               possible = previous;
               if ( lfh.isReviewedVersion( previous ) )
               {
                  return previous;
               }
            }
            return possible;
         }
         case LATEST_ACCEPTED:
         {
            // A set supplied by the caller avoids looking up the accepted versions again. Unlike
            // the other cases, this walk starts at lv itself.
            Set<Version> accepted = acceptedVersions != null ? acceptedVersions : lfh.acceptedVersions( review, user );
            LogicalVersion lastVersion = null;
            for ( LogicalVersion previous : lfh.reverseOrder( lv ) )
            {
               lastVersion = previous;
               if ( accepted.contains( previous.getRealVersion() ) || previous.isBaseVersion() )
               {
                  return previous;
               }
            }
            // If the walk ended at lv, no earlier version qualified, and the method returns null
            // rather than diffing the version against itself.
            if ( lastVersion.equals( lv ) )
            {
               lastVersion = null;
            }
            return lastVersion;
         }
         case FIRSTUPLOADED_LASTUPLOADED:
         {
            // The earliest uploaded version other than this one.
            List<LogicalVersion> byUpload = Lists.newArrayList( lfh.reverseOrder( lv ) );
            Collections.sort( byUpload, LogicalVersion.BY_UPLOADEDDATE_COMPARATOR );
            for ( LogicalVersion candidate : byUpload )
            {
               if ( !candidate.equals( lv ) )
               {
                  return candidate;
               }
            }
            return null;
         }
         default:
            // Adding a DiffVersionCompare constant without a case here makes this method throw at
            // runtime.
            throw new AssertionError( "Unhandled display preference: " + which );
      }
   }

   public static String replaceCustomLabels(final String text, final SystemGlobals systemGlobals) throws IllegalArgumentException
   {
      // The null check runs before the text check, so a null systemGlobals throws
      // IllegalArgumentException even when the text is null.
      Validate.notNull( systemGlobals );
      // Text without any '{' cannot contain a placeholder and is returned as it is.
      if (text == null || !text.contains("{"))
      {
         return text;
      }
      final Matcher matcher = CUSTOM_LABEL_PATTERN.matcher(text);
      final StringBuffer replaced = new StringBuffer();
      while (matcher.find())
      {
         // Example: "Open {defects} in {Product Name}" yields the labels "defects" and then
         // "Product Name"; an unknown label such as "{foo}" throws IllegalArgumentException.
         final String label = matcher.group(1);
         final String value = getCustomLabelValue(label, systemGlobals);
         // quoteReplacement makes any '$' or '\' in a label value be copied literally instead of
         // being read as a group reference.
         matcher.appendReplacement(replaced, Matcher.quoteReplacement(value));
      }
      matcher.appendTail(replaced);
      return replaced.toString();
   }

   /**
    * Matches a brace pair with no '}' inside it; "{}" yields an empty label, which is not in the
    * table, and "{a{b}" yields the label "a{b".
    */
   private static final Pattern CUSTOM_LABEL_PATTERN = Pattern.compile("\\{([^}]*)\\}");

   private static String getCustomLabelValue(final String label, final SystemGlobals systemGlobals)
   {
      // Labels are matched case-sensitively, so "defect" and "Defect" select different entries.
      final Function<SystemGlobals, String> fn = CUSTOM_LABEL_FUNCTIONS.get(label);
      if (fn == null)
      {
         throw new IllegalArgumentException( "Unrecognized custom label: " + label );
      }
      return fn.apply(systemGlobals);
   }

   /**
    * ImmutableMap.Builder rejects duplicate keys at build time. Lower-case keys return the
    * configured label unchanged, and capitalised keys for defects pass it through
    * WordUtils.capitalize.
    */
   private static final Map<String, Function<SystemGlobals, String>> CUSTOM_LABEL_FUNCTIONS = new ImmutableMap.Builder<String, Function<SystemGlobals, String>>()
      .put( "defect", new Function<SystemGlobals, String>()
      {
         @Override
         public String apply( final SystemGlobals systemGlobals )
         {
            return systemGlobals.getDefectLabelSingular();
         }
      } )
      .put( "defects", new Function<SystemGlobals, String>()
      {
         @Override
         public String apply( final SystemGlobals systemGlobals )
         {
            return systemGlobals.getDefectsLabelPlural();
         }
      } )
      .put( "Defect", new Function<SystemGlobals, String>()
      {
         @Override
         public String apply( final SystemGlobals systemGlobals )
         {
            // WordUtils.capitalize uppercases the first letter of each word, unlike the
            // StringUtils.capitalize used in getCustomName.
            return WordUtils.capitalize( systemGlobals.getDefectLabelSingular() );
         }
      } )
      .put( "Defects", new Function<SystemGlobals, String>()
      {
         @Override
         public String apply( final SystemGlobals systemGlobals )
         {
            return WordUtils.capitalize( systemGlobals.getDefectsLabelPlural() );
         }
      } )
      .put( "Group", new Function<SystemGlobals, String>()
      {
         @Override
         public String apply( final SystemGlobals systemGlobals )
         {
            // Unlike "Defect", the Group keys return the configured label without capitalising it.
            return systemGlobals.getGroupLabelSingular();
         }
      } )
      .put( "Groups", new Function<SystemGlobals, String>()
      {
         @Override
         public String apply( final SystemGlobals systemGlobals )
         {
            return systemGlobals.getGroupsLabelPlural();
         }
      } )
      .put( "Product Name", new Function<SystemGlobals, String>()
      {
         @Override
         public String apply( final SystemGlobals systemGlobals )
         {
            // The product name comes from Product.current, not from the system globals passed in.
            return Product.current.getProductName();
         }
      } )
   .build();
}
