/*
 * Installer screen that collects the server URL, login, password and HTTP proxy settings, writes
 * them into the user's CollabPrefs and checks them by opening a server connection before the
 * installer moves on. createComponent must run first, because it loads the preferences and builds
 * the fields that verifyConnection later reads. next calls verifyConnection, which stores the
 * field values, tries CollabUtil.getCollabEngine and returns null on success or the captured error
 * text. On an error the user picks Continue, which advances anyway, or Retry, which keeps the
 * screen open.
 */
package com.welvitro.ccollab;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.AbstractInstallerScreen;
import com.install4j.api.screens.InstallerScreen;
import com.welvitro.ccollab.datamodel.CollabPrefs;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.util.Hashing;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class CollaboratorSetupScreen extends AbstractInstallerScreen implements InstallerScreen {

    /**
     * Shown in the password field when a password is already stored; if the field still holds
     * exactly this text on Next, the stored password is kept.
     */
    private static final String NO_PASSWORD_CHANGE_TOKEN = "<<<< NO CHANGE >>>>";

    // Non-UI-Related Components
    private CollabPrefs collabPrefs;
    /**
     * Set once the stored password has been replaced by its MD5 ASCII form, so later presses of
     * Next never hash an already hashed value.
     */
    private boolean passwordRehashed = false;

    // User Interface Components
    private JLabel labelHeader;
    private JLabel labelProxy;
    private JLabel labelUrl;
    private JLabel labelUsername;
    private JLabel labelPassword;
    private JLabel labelProxyHost;
    private JLabel labelProxyPort;
    private JTextField textUrl;
    private JTextField textUsername;
    private JPasswordField textPassword;
    private JTextField textProxyHost;
    private JTextField textProxyPort;

    @Override
    public String getTitle() {
        return new StringBuffer().append(Product.current.getProductName()).append(" Server Connection").toString();
    }


    @Override
    public String getSubTitle() {
        return new StringBuffer().append("Configure the connection to your ").append(Product.current.getProductName()).append(" server.").toString();
    }


    /**
     * Lets the panel stretch across the screen's width but not its height.
     */
    public boolean isFillVertical() {
        return false;
    }


    public boolean isFillHorizontal() {
        return true;
    }


    @Override
    public boolean next() {

        // A null result means the connection succeeded, and the screen advances without a dialog.
        String error = verifyConnection();
        if ( error != null ) {
            try {
                // Option index 0 is Continue, so any other result, Retry, keeps this screen; the
                // values already written to the preferences remain either way.
                int shouldContinue = Util.showOptionDialog( error +
                                                            "\nContinue with current setting or retry?" +
                                                            "\nIf you continue you will need to run "+
                                                            "'ccollab set collab' before you can upload changes."+
                                                            "\n\nNote:  If you are using HTTPS and the server certificate "+
                                                            "is not valid, you will need to continue and run 'ccollab set "+
                                                            "collab' from the command line.",
                                                            new String[] {"Continue", "Retry"},
                                                            0 );
                if ( shouldContinue != 0 ) {
                    return false;
                }
            }
            catch ( UserCanceledException uce ) {
                // Cancelling the dialog also keeps the screen open rather than advancing.
                return false;
            }
        }

        return super.next();
    }


    private String verifyConnection() {

        // Read before the fields overwrite the preferences, because the retry below hashes this
        // original stored value.
        String currentPassword = collabPrefs.getUserPassword();
        String newPassword = null;

        try {
            collabPrefs.setProxyHost( textProxyHost.getText() );
            collabPrefs.setProxyPort( textProxyPort.getText() );

            collabPrefs.setUrl( textUrl.getText() );
            collabPrefs.setUserLogin( textUsername.getText() );
            newPassword = new String( textPassword.getPassword() );
            // Only a changed password is written, as plaintext; the token means keep the stored
            // one.
            if ( !NO_PASSWORD_CHANGE_TOKEN.equals( newPassword ) ) {
                collabPrefs.setUserPasswordPlaintext( newPassword );
            }
        }
        catch ( IOException e ) {
            return "I/O error while saving preferences:\n" + e.getMessage();
        }

        // Errors from getCollabEngine go into this in-memory stream so they can become the dialog
        // message instead of going to a console.
        ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
        PrintStream errorPrinter = new PrintStream( errorStream );

        try {
            // With URL, login, password and validator null, getCollabEngine falls back on the
            // stored preferences; asCommandLine false leaves out the command-line hints, so only
            // the error text lands in errorStream.
            Engine manager = CollabUtil.getCollabEngine( null, null, null, null,
                                                  errorPrinter,
                                                  false );
            if ( manager != null ) {
                return null;
            }
            // When the password was left unchanged and the first attempt failed, the stored value
            // is replaced by its MD5 ASCII hash and the connection is tried once more;
            // passwordRehashed limits this to one try while the screen exists.
            if ( NO_PASSWORD_CHANGE_TOKEN.equals( newPassword ) && !passwordRehashed ) {
                collabPrefs.setUserPassword( Hashing.getMD5Ascii( currentPassword ) );
                passwordRehashed = true;

                errorPrinter.println( "Trying new login format." );
                manager = CollabUtil.getCollabEngine( null, null, null, null,
                                                   errorPrinter,
                                                   false );
                if ( manager != null ) {
                    return null;
                }
            }
        }
        catch ( Throwable e ) {
            // Any throwable, including runtime errors, ends up in the returned message with its
            // stack trace instead of escaping to the installer.
            errorPrinter.println( "Unexpected internal error:" );
            e.printStackTrace( errorPrinter );
        }

        // Flushing puts all printed text into errorStream before it is turned into the returned
        // string.
        errorPrinter.flush();
        return errorStream.toString();
    }

    public JComponent createComponent() {

        JPanel result = new JPanel();

        // Load the user's Collaborator preferences
        try {
            // collabPrefs is only set here, so verifyConnection depends on this having run; a
            // failure to read the preferences ends the installer through Util.fatalError.
            collabPrefs = CollabPrefs.getUserDefaults();
        }
        catch ( IOException e ) {
            Util.fatalError( e );
        }

        Font fontBold = result.getFont().deriveFont( Font.BOLD );

        labelHeader = new JLabel( new StringBuffer().append( "Configure your connection to the " ).append(Product.current.getProductName()).append( " server:" ).toString(),
                                  JLabel.LEFT );
        labelHeader.setFont( fontBold );
        labelHeader.setAlignmentX( Component.LEFT_ALIGNMENT );
        labelHeader.setSize( result.getWidth(), 100 );

        labelProxy = new JLabel( "HTTP Proxy Settings:",
                                  JLabel.LEFT );
        labelProxy.setFont( fontBold );
        labelProxy.setAlignmentX( Component.LEFT_ALIGNMENT );
        labelProxy.setSize( result.getWidth(), 100 );

        labelUrl = new JLabel( "Server URL:", JLabel.RIGHT );
        labelUrl.setSize( 50, (int)labelUrl.getHeight() );
        labelUsername = new JLabel( "Username:", JLabel.RIGHT );
        labelUsername.setSize( 50, (int)labelUsername.getHeight() );
        labelPassword = new JLabel( "Password:", JLabel.RIGHT );
        labelPassword.setSize( 50, (int)labelPassword.getHeight() );

        labelProxyHost = new JLabel( "Proxy Server:", JLabel.RIGHT );
        labelProxyHost.setSize( 50, (int)labelProxyHost.getHeight() );
        labelProxyPort = new JLabel( "Proxy Port:", JLabel.RIGHT );
        labelProxyPort.setSize( 50, (int)labelProxyPort.getHeight() );

        int inputColumns = 70;
        textUrl = new JTextField( collabPrefs.getServerUrl(), inputColumns );
        textUsername = new JTextField( collabPrefs.getUserLogin(), inputColumns );

        // A stored password is never displayed: the field gets the token instead, or stays empty
        // when no password is stored.
        String password = collabPrefs.getUserPassword();
        if ( password != null ) {
            textPassword = new JPasswordField( NO_PASSWORD_CHANGE_TOKEN, inputColumns );
        }
        else {
            textPassword = new JPasswordField( "", inputColumns );
        }
        textPassword.setEchoChar( '*' );

        textProxyHost = new JTextField( collabPrefs.getProxyHost(), inputColumns );
        textProxyPort = new JTextField( collabPrefs.getProxyPort(), inputColumns );

        JPanel inputsContainer = new JPanel();
        // Three rows of two columns fill row by row, so each label lands left of its field; the
        // proxy grid below does the same in two rows.
        GridLayout inputGrid = new GridLayout( 3, 2 );
        inputGrid.setHgap( 5 );
        inputGrid.setVgap( 5 );
        inputsContainer.setLayout( inputGrid );
        inputsContainer.add( labelUrl );
        inputsContainer.add( textUrl );
        inputsContainer.add( labelUsername );
        inputsContainer.add( textUsername );
        inputsContainer.add( labelPassword );
        inputsContainer.add( textPassword );

        JPanel proxyContainer = new JPanel();
        GridLayout proxyGrid = new GridLayout( 2, 2 );
        proxyGrid.setHgap( 5 );
        proxyGrid.setVgap( 5 );
        proxyContainer.setLayout( proxyGrid );
        proxyContainer.add( labelProxyHost );
        proxyContainer.add( textProxyHost );
        proxyContainer.add( labelProxyPort );
        proxyContainer.add( textProxyPort );

        LayoutManager mainLayout;
        mainLayout = new BoxLayout( result, BoxLayout.Y_AXIS );
        result.setLayout( mainLayout );
        result.setAlignmentX( Component.LEFT_ALIGNMENT );
        result.add( labelHeader );
        result.add( inputsContainer );
        result.add( labelProxy );
        result.add( proxyContainer );

        return result;
    }

}
