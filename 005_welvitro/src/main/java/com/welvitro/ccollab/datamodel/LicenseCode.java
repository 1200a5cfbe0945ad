package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.license.LicenseCodeList;
import com.welvitro.license.LicenseData;
import com.welvitro.license.LicenseDecodingException;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.Hashing;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.TimingLogger;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class LicenseCode
{
   private static final Log LOG = LogFactory.getLog( LicenseCode.class );
   private static final int GRACE_PERCENT = 10;
   private static final int BASE_GRACE    = 1;
   private static final int MIN_GRACE_SEATS = 2;
   private static final int MAX_GRACE_SEATS = 30;
   private static final String ORIGIN_VERSION_4 = "v4";
   private static final String LICENSE_CODE_VERSION = "7891011";
   public static final long FIXED_SEAT_IDLE_MS = 30 * 24 * 60 * 60 * 1000L; // 30 days
   public static final long FLOATING_SEAT_IDLE_MS = 60 * 60 * 1000L; // 1 hour
   private static final String FIXED_LICENSE_EXCEEDED_MESSAGE_FORMAT = "License exceeded: Licensed for {0} named users; you would be #{1}.";
   private static final String FLOATING_LICENSE_EXCEEDED_MESSAGE_FORMAT = "License exceeded: Licensed for {0} concurrent users; these users are already active:<br/><br/>{1}<br/>";

   private LicenseCode()
   {
   }

   /**
    * Reads the license code from the SystemGlobals entry.  We are using that for our persistent
    * storage.
    *
    * @param engine Engine for getting SystemGlobals
    * @return An object from code contained in the SystemGlobals entry
    */
   static LicenseCode loadFromEngineDataStore( Engine engine )
   {
      final LicenseCode code = new LicenseCode();
      code.numFixedUsers = engine.getSystemGlobals().getLicenseFixedUsers();
      code.numFloatingUsers = engine.getSystemGlobals().getLicenseFloatingUsers();
      code.numFixedUsersGrace = engine.getSystemGlobals().getLicenseFixedUsersGrace();
      code.numFloatingUsersGrace = engine.getSystemGlobals().getLicenseFloatingUsersGrace();
      code.signature = engine.getSystemGlobals().getLicenseSignature();
      code.hostname = engine.getSystemGlobals().getLicenseHostname();
      code.system = engine.getSystemGlobals().getLicenseSystem();
      code.issueDate = engine.getSystemGlobals().getLicenseIssueDate();
      code.companyKey = engine.getSystemGlobals().getLicenseCompanyKey();
      code.expirationDate = getDateFromSecondsString( engine.getSystemGlobals().getLicenseExpirationDate() );
      code.origin = engine.getSystemGlobals().getLicenseOrigin();
      code.features = Product.getFeaturesByProductToken( engine.getSystemGlobals().getLicenseProductToken() );
      return code;
   }

   /**
    * Creates a single LicenseCode based on the set of licenses intended for this Node ID.
    *
    * @param companyKey  The company key ("company name") associated with the set of licenses.
    * @param licenseCodeList The list of real licenses.
    * @param serverLicenseNodeID The node ID of the server, which will be used to determine which licenses are valid for this server.
    * @param licenseHostname The host name of the server in question.
    * @param licenseSystem The system data for the server.
    * @return The license code that should be used for this server.
    * @throws com.welvitro.license.LicenseDecodingException Thrown if the licenses could not be decoded or none of them
    *                    is associated with this server's Node ID.
    */
   static LicenseCode loadFromRawLicenseData4( final String companyKey, final String licenseCodeList, final int serverLicenseNodeID,
                                                final String licenseHostname, final String licenseSystem ) throws LicenseDecodingException
   {
      final LicenseCodeList licenses = new LicenseCodeList( companyKey );
      licenses.addLicenses( licenseCodeList );
      // Look for a license credential that matches this Node ID.
      final LicenseData data = licenses.getLicenseDataForMachine( serverLicenseNodeID );
      if ( data == null )
      {
         throw new LicenseDecodingException( "None of the licenses in the list were associated with this server's Node ID." );
      }

      boolean isFloating = data.getProduct().isFloatingSeat();
      final LicenseCode code = new LicenseCode();
      code.numFixedUsers = isFloating ? 0 : data.getSeats();
      code.numFloatingUsers = isFloating ? data.getSeats() : 0;
      code.numFixedUsersGrace = isFloating ? 0 : getNumGraceFromNumFixed( code.numFixedUsers );
      code.numFloatingUsersGrace = 0;
      code.signature = "";
      code.hostname = licenseHostname;
      code.system = licenseSystem;
      code.issueDate = null;
      code.companyKey = companyKey;
      code.expirationDate = data.getExpiration();
      code.upgradeExpirationDate = data.getUpgradeExpiration();
      code.origin = ORIGIN_VERSION_4;
      code.features = data.getProduct().isCollab() ? FeatureSetEnterprise.SINGLETON :
                      data.getProduct().isReviewer() ? FeatureSetProfessional.SINGLETON :
                      data.getProduct().isDemo() ? FeatureSetDemoServer.SINGLETON : FeatureSetDemoServer.SINGLETON;
      return code;
   }

   /**
    * Creates a single LicenseCode based on the set of licenses intended for this Node ID from the data contained in the
    * EngineDataStore.
    *
    * @param engine The engine object that will be used for loading the license data.
    * @throws com.welvitro.license.LicenseDecodingException Thrown if the licenses could not be decoded or none of them
    *                    is associated with this server's Node ID.
    * @return A fully loaded license code, made based on the licenses contained in the EngineDataStore.
    */
   static LicenseCode loadFromEngineDataStore4( final Engine engine ) throws LicenseDecodingException
   {
      return loadFromRawLicenseData4( engine.getSystemGlobals().getLicenseCompanyKey(), engine.getSystemGlobals().getLicenseList(),
                                     engine.getSystemGlobals().getServerLicenseNodeID(), engine.getSystemGlobals().getLicenseHostname(),
                                     engine.getSystemGlobals().getLicenseSystem() );
   }

   /**
    * Read license information from an XML input stream.  Here we expect our server to be sending us this
    * information as a result of querying the license server remotely.
    *
    * @param inputStream Input stream to read the XML document from
    * @param companyKey Company key that we supplied in the remote query, it should match the one that is returned
    *                   in the XML doc
    * @param origin Origin to record in the resulting license code.
    * @return Code retrieved from the supplied XML stream
    * @throws java.io.IOException Thrown if an error occurred while trying to read the input stream.
    * @throws org.xml.sax.SAXException Thrown if an error occurred while parsing the XML input stream.
    * @throws com.welvitro.ccollab.datamodel.DataModelException Thrown if an error message was received from the license server.
    */
   static LicenseCode loadFromXmlInputStream( InputStream inputStream, final String companyKey, final String origin )
      throws IOException, SAXException, DataModelException
   {
      // XML callback will store text into here
      final LicenseCode code = new LicenseCode();
      code.companyKey = companyKey;
      code.origin = origin;

      SmartBearUtils.setupXmlParser();
      final XMLReader xmlReader = XMLReaderFactory.createXMLReader();
      // The license document needs no external entities; don't resolve any.
      xmlReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      xmlReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

      xmlReader.setContentHandler( new DefaultHandler(){
         @Override
         public void startElement( String uri, String name, String qName, Attributes attrs ) throws SAXException
         {
            if( name.equals( "license" ) )
            {
               code.numFixedUsers  = Integer.parseInt( attrs.getValue( "fixed-users" ) );
               code.numFloatingUsers = Integer.parseInt( attrs.getValue( "floating-users" ) );
               code.numFixedUsersGrace  = Integer.parseInt( attrs.getValue( "fixed-users-grace" ) );
               code.numFloatingUsersGrace = Integer.parseInt( attrs.getValue( "floating-users-grace" ) );
               code.expirationDate = getDateFromSecondsString( attrs.getValue( "expiration-date" ) );
               code.signature = attrs.getValue( "signature" );
               code.hostname = attrs.getValue( "hostname" );
               code.system = attrs.getValue( "system" );
               code.issueDate = attrs.getValue( "issue-date" );
            }
            else if( name.equals( "error" ) )
            {
               code.errorMessage = attrs.getValue( "message" );
            }
         }
      });
      xmlReader.parse( new InputSource( inputStream ) );

      if( code.errorMessage != null )
         throw new DataModelException( "License server reported an error: " + code.errorMessage );

      return code;
   }

   /**
    * This writes the license code to our EngineDataStore for persistent storage.
    *
    * @param engine Engine that we will access our SystemGlobals from
    */
   void storeToEngineDataStore( Engine engine )
   {
      SystemGlobals systemGlobals = engine.getSystemGlobals();
      if (is40LicenseCode()) {
         // Seat counts of a 4.0 license code are derived from the license list, so they and the signature are not stored.
         systemGlobals.setLicenseFixedUsers( -1 );
         systemGlobals.setLicenseFloatingUsers( -1 );
         systemGlobals.setLicenseFixedUsersGrace( -1 );
         systemGlobals.setLicenseFloatingUsersGrace( -1 );
         systemGlobals.setLicenseSignature("");
         systemGlobals.setLicenseIssueDate("");
      } else {
         systemGlobals.setLicenseFixedUsers( numFixedUsers );
         systemGlobals.setLicenseFloatingUsers( numFloatingUsers );
         systemGlobals.setLicenseFixedUsersGrace( numFixedUsersGrace );
         systemGlobals.setLicenseFloatingUsersGrace( numFloatingUsersGrace );
         systemGlobals.setLicenseSignature( signature);
         systemGlobals.setLicenseIssueDate( issueDate );
      }
      systemGlobals.setLicenseExpirationDate( getSecondsStringFromDate( expirationDate ) );
      systemGlobals.setLicenseCompanyKey( companyKey );
      systemGlobals.setLicenseHostname( hostname );
      systemGlobals.setLicenseSystem( system );
      systemGlobals.setLicenseOrigin( origin );
      systemGlobals.setLicenseProductToken( features.getToken() );
      engine.saveAll();
   }

   public boolean wasIssuedToday()
   {
      try
      {
         DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
         Date actualIssueDate  = dateFormat.parse( getIssueDate() );
         return DateUtils.isSameDay( UtcDateUtils.UTC(), actualIssueDate );
      }
      catch(ParseException e)
      {
         return false;
      }
   }

   @Override
   public String toString()
   {
      return "fixed=" + getNumFixedUsers() + "+" + getNumFixedUsersGrace() + "; floating=" + getNumFloatingUsers() + "+" + getNumFloatingUsersGrace();
   }

   /**
    * Checks validity of the code based on its signature and seat counts
    *
    * @return Error message on failure, null on success
    */
   public String checkValid()
   {
      if (!is40LicenseCode()) {
         final String actualSignature = computeSignature();
         if( !signature.equals( actualSignature) )
            return "Invalid license code data: signature is incorrect";
      }

      if( numFixedUsers < 0 || numFloatingUsers < 0 )
         return "Invalid license code data: seat field values are invalid";

      if (is40LicenseCode() && numFixedUsers == 0 && numFloatingUsers == 0) {
         return "Invalid license code data: seat field values cannot be unlimited";
      }

      return null;
   }

   public String checkExpired()
   {
      Date now = UtcDateUtils.UTC();
      Date expires = getExpirationDate();
      if( CompareUtils.compareDates( now, expires ) > 0 )
      {
         DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
         return "License code expired at: " + dateFormat.format( expires );
      }
      return null;
   }

   /**
    * Determines if the server that we're running in was built on a date prior to the license upgrade expiration date.
    *
    * @return An error message on failure, null on success.
    */
   public String checkIllegalUpgrade()
   {
      final Date productBuildDate = Product.current.getProductBuildDate();
      final Date expires = getUpgradeExpirationDate();
      if( CompareUtils.compareDates( productBuildDate, expires ) > 0 )
      {
         DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
         return "License code is valid for software upgrades through: " + dateFormat.format( expires ) + "; this version (" +
                Product.current.getProductVersion() + ") " + " was built on " + dateFormat.format( productBuildDate ) + ".  " +
                "You can download older installers from: " + Product.current.getProductInstallerArchiveUrl();

      }

      return null;
   }

   /**
    * Checks if a user exceeding the license key, assuming that user is going to log in. Exceeding the key means that in
    * licenses with fixed/floating users when there are already too many users logged in recently.
    *
    * @param user The user that is about to log in.
    * @return Non-null error message if the user is not allowed to log in, or null if other logged in seats leave room
    *         for it.
    */
   String checkExceededForUser( User user )
   {
      final Engine engine = user.getEngine();
      TimingLogger timing = new TimingLogger( LOG, "LicenseCode.checkExceededForUser took {0}.", 1000 );
      timing.start();
      try
      {
         if( numFixedUsers > 0 )
         {
            final Integer[] activeUserIds = getFixedSeatsInUse( engine );
            final int fixedSeatsAllowed = numFixedUsers + numFixedUsersGrace;
            if( !isUserAllowed( user, activeUserIds, fixedSeatsAllowed ) )
            {
               return MessageFormat.format( FIXED_LICENSE_EXCEEDED_MESSAGE_FORMAT, fixedSeatsAllowed, fixedSeatsAllowed + 1 );
            }
         }

         if( numFloatingUsers > 0 )
         {
            final Integer[] activeUserIds = getFloatingSeatsInUse( engine );
            final int floatingSeatsAllowed = numFloatingUsers + numFloatingUsersGrace;
            if( !isUserAllowed( user, activeUserIds, floatingSeatsAllowed ) )
            {
               final StringBuilder message = new StringBuilder( activeUserIds.length * 50 );
               final int numActiveUsers = Math.min( activeUserIds.length, floatingSeatsAllowed );
               for( int k = 0; k < numActiveUsers; ++k )
               {
                  if( k > 0 )
                  {
                     message.append( ", " );
                  }
                  message.append( engine.loadEngineObjectById( User.class, activeUserIds[ k ] ).getDisplayName() );
               }

               return MessageFormat.format( FLOATING_LICENSE_EXCEEDED_MESSAGE_FORMAT, floatingSeatsAllowed, message );
            }
         }
         return null;
      }
      finally
      {
         timing.stop();
      }
   }

   private static boolean isUserAllowed( final User user, final Integer[] activeUserIds, final int maxAllowedUsers )
   {
      if( activeUserIds.length >= maxAllowedUsers )
      {
         return isIntegerInArray( activeUserIds, user.getId(), maxAllowedUsers );
      }
      else
      {
         return true;
      }
   }

   /**
    * Looks for the given Integer within an array of Integers.
    *
    * @param list The list to check.  Elements are compared by their int values.
    * @param target The target integer being searched for.
    * @param nToCheck The number of list elements to check.  Should be less than or equal to the size of the given list.
    * (Will use the length of the list if it is shorter.)
    * @return true if the given list contains that value.
    */
   static boolean isIntegerInArray( final Integer[] list, final Integer target, final int nToCheck )
   {
      final int max = Math.min( list.length, nToCheck );
      for( int k = 0, targetValue = target; k < max; ++k )
      {
         if( list[ k ] == targetValue )
         {
            return true;
         }
      }
      return false;
   }

   private String computeSignature()
   {
      return Hashing.getMD5Ascii(
         LICENSE_CODE_VERSION +
         ";" + this.companyKey +
         ";" + this.issueDate +
         ";" + getSecondsStringFromDate( this.expirationDate ) +
         ";" + this.hostname +
         ";" + this.system +
         ";" + this.numFixedUsers +
         ";" + this.numFloatingUsers );
   }

   public static int getNumUsers( Engine engine )
   {
      return engine.usersNumTotal();
   }

   public static Integer[] getFixedSeatsInUse( Engine engine )
   {
      return engine.userFindIds( 100000, false, UtcDateUtils.UTC( System.currentTimeMillis() - FIXED_SEAT_IDLE_MS ), false );
   }

   public static Integer[] getFloatingSeatsInUse( final Engine engine )
   {
      return engine.userFindIds( 100000, false, UtcDateUtils.UTC( System.currentTimeMillis() - FLOATING_SEAT_IDLE_MS ), true );
   }

   private static Date getDateFromSecondsString( String secs )
   {
      return UtcDateUtils.UTC(NumberUtils.convertLong( secs, 0 ) * 1000 );
   }

   private static String getSecondsStringFromDate( Date date )
   {
      return String.valueOf( date.getTime() / 1000 );
   }

   static int getNumGraceFromNumFixed( int n )
   {
      // BASE_GRACE plus GRACE_PERCENT of the seats, clamped to [MIN_GRACE_SEATS, MAX_GRACE_SEATS]
      int grace = BASE_GRACE + n * GRACE_PERCENT / 100;
      grace = Math.max( grace, MIN_GRACE_SEATS );
      grace = Math.min( grace, MAX_GRACE_SEATS );
      return grace;
   }

   // Most of these fields correspond to fields in our SystemGlobals entry
   private int numFixedUsers = -1;
   private int numFloatingUsers = -1;
   private int numFixedUsersGrace = 0;
   private int numFloatingUsersGrace = 0;
   private String signature = "";
   private String hostname = "";
   private String system = "";
   private String issueDate = "";
   private String companyKey = "";
   private Date expirationDate =  UtcDateUtils.UTC();
   private Date upgradeExpirationDate = UtcDateUtils.UTC( UtcDateUtils.createYear( 2040 ), 0, 1 );
   private String origin = "";
   private String errorMessage = null;
   private IFeatures features = FeatureSetEnterprise.SINGLETON;

   public boolean isTrial()
   {
      return "trial".equals( getCompanyKey() );
   }

   public int getNumFixedUsers()
   {
      return numFixedUsers;
   }

   public int getNumFloatingUsers()
   {
      return numFloatingUsers;
   }

   public int getNumFixedUsersGrace()
   {
      return numFixedUsersGrace;
   }

   public int getNumFloatingUsersGrace()
   {
      return numFloatingUsersGrace;
   }

   public String getIssueDate()
   {
      return issueDate;
   }

   public Date getExpirationDate()
   {
      return (Date)expirationDate.clone();
   }

   public Date getUpgradeExpirationDate()
   {
      return (Date)upgradeExpirationDate.clone();
   }

   public String getHostName()
   {
      return hostname;
   }

   public String getSystemInformation()
   {
      return system;
   }

   public String getOrigin()
   {
      return origin;
   }

   private boolean is40LicenseCode() {
      return ORIGIN_VERSION_4.equals( origin );
   }

   public String getCompanyKey()
   {
      return companyKey;
   }

   public IFeatures getProductFeatures()
   {
      return features;
   }
}
