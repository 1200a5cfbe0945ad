/*
 * Builds a downloadable archive for one review: either a single review-details PDF, or a zip that
 * holds that PDF, the reviewed file contents and one conversation PDF per file that has chat
 * threads. generateArchiveFile sets the order of the zip steps: details PDF first, then file
 * contents (all versions or only the most recent, depending on the option), then conversation
 * PDFs. Each content and conversation entry path goes through limitPath and then the shared
 * uniquePaths manager before the entry is opened. generateVersionPath and computeFileName turn a
 * changelist's SCM settings into folder and file names. getArchiveName and getMimeType repeat the
 * option check, so callers can label whatever generateArchiveFile returned.
 */
package com.welvitro.archive;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThreadSet;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;
import com.welvitro.io.UniquePathManager;
import com.welvitro.pdf.PDFMaterialConversation;
import com.welvitro.pdf.PDFReviewDetails;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.GWTPathUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveReviewProcessor {
	
	private static final Log LOG = LogFactory.getLog( ArchiveReviewProcessor.class );

	/**
	 * Maximum length handed to GWTPathUtils.limitPathToLength for every content and conversation
	 * entry path.
	 */
	private final int LIMITED_PATH_LENGTH = 255;
	private final String REVIEW_DETAIL_PDF = "ReviewDetails.pdf";
	private final String REVIEW_MATERIAL_CONV = "material_conversations";
	private final String ZIP_MIME_TYPE="application/x-zip-compressed";
	private final String PDF_MIME_TYPE="application/pdf";
	private final String OPTION_ONLY_REPORT="onlyreport";
	private final String OPTION_LATEST_VERSIONS="latestversions";
	/**
	 * Per-instance formatter, used only to stamp folder names for changelists with no SCM or the
	 * none provider.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	
	private Review review;
	private User currentUser;
	/**
	 * Stays null with the two-argument constructor; equalsIgnoreCase(null) is false, so a null
	 * option selects the full zip with every version.
	 */
	private String option;	
	/**
	 * One manager serves both the content and the conversation steps, so their entry names are
	 * checked against each other before entries are opened.
	 */
	private final UniquePathManager uniquePaths = new UniquePathManager();
	
	public ArchiveReviewProcessor( Review review, User currentUser ){
		this.review = review;
		this.currentUser = currentUser;
	}
	
	public ArchiveReviewProcessor( Review review, User currentUser, String option ){
		this.review = review;
		this.currentUser = currentUser;		
		this.option = option;
	}
	
	public File generateArchiveFile() throws Exception{
		
		// The onlyreport option returns the bare PDF file and never creates a zip.
		if( OPTION_ONLY_REPORT.equalsIgnoreCase( option ) ){
			PDFReviewDetails pdf = new PDFReviewDetails( review, currentUser );
			return pdf.computePdfFile();
		}
		else{
		
			// The temp file name is built from the review id; the finished zip file is what this
			// method returns.
			File targetArchiveFile = PathUtils.createTempFile( "review-archive", review.getId().toString() );
	
			try (FileOutputStream fileOutputStream=new FileOutputStream( targetArchiveFile )){
				try (ZipOutputStream zipOutputStream=new ZipOutputStream( fileOutputStream )) {
					// Receives each entry path only after that entry's content has been copied.
					HashSet<String> zipEntryNames=new HashSet<String>();

					// The details PDF is written first, so it precedes every content and
					// conversation entry in the zip.
					addPDFReviewDetails( zipEntryNames, zipOutputStream );
				
					if( OPTION_LATEST_VERSIONS.equalsIgnoreCase( option ) ){
						addLatestReviewFiles( zipEntryNames, zipOutputStream ); 
					}
					else{
						addReviewFiles( zipEntryNames, zipOutputStream );
					}
				
					addPDFVersionConversation( zipEntryNames, zipOutputStream );
				}
			} catch( Exception e ) {
				// The try-with-resources blocks have already closed the zip and file streams
				// before the exception is rethrown.
				throw e;
			}
		
			return targetArchiveFile;
		}		
	}
	
	/**
	 * Any failure is logged rather than thrown, so the content and conversation steps still run on
	 * the same zip stream.
	 */
	private void addPDFReviewDetails( HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream ){
		try{
			ZipEntry zipEntry = new ZipEntry( REVIEW_DETAIL_PDF );
			zipOutputStream.putNextEntry( zipEntry );
				
			PDFReviewDetails pdf = new PDFReviewDetails( review, currentUser );
			File reviewDetailsFile = pdf.computePdfFile();
			
			try(FileInputStream fileInputStream=new FileInputStream( reviewDetailsFile )) {
				IOUtils.copy( fileInputStream, zipOutputStream );
				zipEntryNames.add( REVIEW_DETAIL_PDF );
			} finally {
				// The temporary PDF is deleted whether or not the copy into the zip succeeded.
				reviewDetailsFile.delete();
			}
		}catch( Exception e ){
			LOG.error( "Error occured while generating "+REVIEW_DETAIL_PDF+" file for review #" + review.getId(), e );
		}
	}
	
	//add review files to zip
	private void addReviewFiles( HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream ){
		// Each changelist gets one folder, and every version in it is written under that folder.
		for( Changelist changelist: review.getChangelists() ){
			//folder name
			String folderName = generateVersionPath( changelist, true );
			
			//versions within changelist
			for( Version version : changelist.getVersions() ){
				addVersionToZip( zipEntryNames, zipOutputStream, version, folderName );
			}
		}
	}
	
	//add latest versions of review files to zip
	private void addLatestReviewFiles( HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream ){
		// Each version's folder comes from its own changelist, so recent versions from different
		// changelists land in different folders.
		for( Version version : review.getMostRecentVersions() ){						
			String folderName = generateVersionPath( version.getChangelist(), true );
			addVersionToZip( zipEntryNames, zipOutputStream, version, folderName );
		}
	}	
		
	private void addVersionToZip( HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream,
			Version version, String folderName ) {
		
		// Versions without content get no entry at all, just like deleted ones below.
		if( !version.isContentAvailable() )
			return;
		
		// ignore deleted
		if( version.getChangeType() != ChangeType.DELETED ){
			try{
				// For a version path of src/Main.java under folder F, this gives F/ followed by
				// the cleaned path, before it is shortened and made unique.
				String zipPath = folderName + "/" + PathUtils.cleanPathForZip( version.getFilePath() );
				zipPath = limitPath( zipPath ); 
				zipPath = uniquePaths.addUniqueAutoIncrement( zipPath );
			
				ZipEntry entry = new ZipEntry( zipPath );				
				zipOutputStream.putNextEntry( entry );
				//write version content to zip file (add file)
				
				InputStream input = version.getContentStream();
				// A null stream still leaves an empty entry open, and its path is still recorded
				// below.
				if( input != null ){
					try{
						IOUtils.copy( input, zipOutputStream );
					}
					finally{
						IOUtils.closeQuietly( input );
					}
				}
				zipEntryNames.add( zipPath );
			
			}
			catch( Exception e ){
				LOG.error( "Error occured while adding version " + version.getId() + " to review archive file for review #" + review.getId(), e );
			}
		}
	}
	
	/**
	 * Writes one conversation PDF per most recent, non-binary version that has content and at
	 * least one chat thread; each failure is logged and the loop goes on.
	 */
	private void addPDFVersionConversation( HashSet<String> zipEntryNames, ZipOutputStream zipOutputStream ){
		//only for Latest version IDs
		for( Version version : review.getMostRecentVersions() ){
			//skip binary versions and versions without content
			if( version.isContentAvailable() && !version.isBinary() ){
				try{
					LogicalFileHistory fileHistory = review.getCanonicalLogicalFileHistory( version );
					
					ChatThreadSet.ChatThreadSetFactory threadFactory = new ChatThreadSet.ChatThreadSetFactory( review );
					ChatThreadSet threads = threadFactory.getThreadSet( fileHistory );
					// Only threads attached to the current version of the canonical file history
					// are used.
					List<ChatThread> chatThreads = threads.getThreadsForVersion( fileHistory.getCurrent() );
					
					//no chat threads found, nothing to show
					if( chatThreads.isEmpty() )
						continue;
					
					Changelist changelist = version.getChangelist();
					String zipPath = REVIEW_MATERIAL_CONV + "/" + computeFileName( version.getFilePath() )+"-"+ generateVersionPath( changelist, false ) + ".pdf";
					
					zipPath = limitPath( zipPath );
					zipPath = uniquePaths.addUniqueAutoIncrement( zipPath );
					ZipEntry zipEntry = new ZipEntry( zipPath );
					zipOutputStream.putNextEntry( zipEntry );
					
					PDFMaterialConversation pdf = new PDFMaterialConversation( version, chatThreads );
					File materilaConversationFile = pdf.computePdfFile();
					
					try(FileInputStream fileInputStream=new FileInputStream( materilaConversationFile )) {
						IOUtils.copy( fileInputStream, zipOutputStream );
					} finally {
						materilaConversationFile.delete();
					}
					zipEntryNames.add( zipPath );
					
				}catch( Exception e ){
					LOG.error( "Error occured while adding conversation for version " + version.getId() + " to review archive file for review #" + review.getId(), e );
				}
			}
		}
	}
	
	/**
	 * After shortening to 255 characters, every backslash "..." segment is removed; forward-slash
	 * ones are removed only when no backslash form is present.
	 */
	private String limitPath(String path) {
		path = GWTPathUtils.limitPathToLength( path, LIMITED_PATH_LENGTH );
		// limiting the length may leave extra "..." segments - strip them out
		if( path.contains( "\\..." ) )
			path = path.replace( "\\...", "" );
		else if( path.contains( "/..." ) )
			path = path.replace( "/...", "" );

		return path;
	}
	
	/**
	 * Returns unknown for a null changelist and "" when an exception occurs. With no SCM or the
	 * none provider it returns upload-file plus the changelist date for folders and "" otherwise.
	 * With no connection parameters it returns the provider, plus the changelist id for folders.
	 * In every other case it returns provider-name, with -id appended for folders.
	 */
	private String generateVersionPath( Changelist changelist, boolean isFolder ){
		String folderName = "";
		
		//if no valid changelist
		if( changelist == null )
			return "unknown";		
		
		try{					
			Scm scm = changelist.getScm();
			
			//if not scm, use upload file
			if( scm == null || NoneSystem.INSTANCE.getToken().equals( scm.getProvider() ) ) {
				if( isFolder )
					folderName = "upload-file-"+ sdf.format( changelist.getDate() );
			}						
			else{				
				IScmConnectionParameters conParams = scm.getConnectionParams();
				
				//cn't find valid scm configuaration params, use scm provider-changelist id
				if( conParams == null )
					folderName = scm.getProvider() + (isFolder ? "-"+changelist.getFormattedIdentifier() : "");
					
				else {
					//Format path based on SCM provider
					switch( scm.getProvider() ){
						//host
						case "accurev":
							folderName = computeFileName( conParams.getConfigA(), conParams.getConfigB() );
							break;
						//host
						case "clearcase":
							folderName =  computeFileName( conParams.getConfigA() );
							break;
						//host
						case "cvs":
							folderName = computeFileName( conParams.getConfigA(), conParams.getConfigB() );
							break;
						//host
						case "mercurial":
							String host=conParams.getConfigA();
							// Drops everything from :file: onward, so hostA:file:/x becomes hostA.
							if( host != null && host.contains(":file:")) {
								host=host.substring( 0, host.indexOf( ":file:" )); 
							}
							folderName = computeFileName( host );
							break;
						case "git":
							String directory=conParams.getConfigA();
							// Keeps only the text after the first @, so u@h:r becomes h:r, which
							// computeFileName turns into h_r.
							if( directory != null && directory.contains("@")) {
								directory=directory.substring( directory.indexOf("@") + 1, directory.length() ); 
							}
							folderName = computeFileName( directory );
							break;	
						//hostname
						case "mks":
							folderName = computeFileName( conParams.getConfigA() );
							break;
						//project
						case "perforce":
							folderName = computeFileName( conParams.getConfigB() );
							break;
						//host, application
						case "rtc":
							folderName = computeFileName( conParams.getConfigA(), conParams.getConfigB() );
							break;
						//historypath
						case "subversion":
							folderName = computeFileName( conParams.getConfigA() );
							break;
						//host path
						case "tfs":
							folderName = computeFileName( conParams.getConfigA() );
				}
				
					//Based on scm provider add scm identifier
					StringBuilder folderNameBuilder = new StringBuilder();
					// For example, provider cvs, name host_repo and id 17 as a folder gives
					// cvs-host_repo-17.
					folderNameBuilder.append( scm.getProvider() ).append( "-" ).append( folderName );	
					
					if( isFolder )
						folderNameBuilder.append( "-" ).append( changelist.getFormattedIdentifier() );
						
					folderName = folderNameBuilder.toString();
				}	
			} //end scm!=null
		} catch( Exception e ){
			LOG.error( e );
			folderName = "";
		}
		return folderName;	
	}
	
	//compute file name with folder (e.g, jazz.net_sandbox02_review.txt)
	private String computeFileName( String...tokens ){
		StringBuilder fileNameBuilder = new StringBuilder(); 
		
		if( tokens == null || tokens.length == 0 )
			return fileNameBuilder.toString();
					
		for( String token : tokens ){							
			if( !StringUtils.isEmpty( token ) ){		
				// A token that is just "/" keeps its slash, and the replacement below turns it
				// into _.
				if( token.startsWith( "/" ) && token.length() > 1 )
					token = token.substring( 1 ); 
					
				fileNameBuilder.append( 
						token.replace( "http://", "" )
						.replace( "https://", "" )
						.replace( "ssh://", "" )
						.replaceAll("[^\\w.]+", "_" ) );
					
				// Drops a trailing underscore left by a trailing separator, so host/ ends up as
				// host.
				if( fileNameBuilder.lastIndexOf( "_" ) == fileNameBuilder.length()-1 )
					fileNameBuilder.deleteCharAt( fileNameBuilder.lastIndexOf( "_" ) );
					
				fileNameBuilder.append("-");
			}
		}
			
		if( fileNameBuilder.length() > 0 ){
			// Removes the trailing "-" left after the last token.
			fileNameBuilder.deleteCharAt( fileNameBuilder.lastIndexOf( "-" ) );
		}
		
		return fileNameBuilder.toString();		
	}
	
	/**
	 * Matches the onlyreport branch of generateArchiveFile: PDF name for the bare report, zip name
	 * otherwise.
	 */
	public String getArchiveName(){
		if( OPTION_ONLY_REPORT.equalsIgnoreCase( option ) ){
			return "ReviewDetails-"+review.getId()+".pdf";
		}
		
		return "review-"+review.getId()+"-archive.zip";
	}
	
	/**
	 * Must agree with getArchiveName, since both describe the same file that generateArchiveFile
	 * returns.
	 */
	public String getMimeType(){
		if( OPTION_ONLY_REPORT.equalsIgnoreCase( option ) ){
			return PDF_MIME_TYPE;
		}
		
		return ZIP_MIME_TYPE;		
	}
	
	public Review getReview(){
		return review;
	}
}
