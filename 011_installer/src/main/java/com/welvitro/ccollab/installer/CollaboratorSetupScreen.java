/*
 * Installer screen that shows fields for the server URL, username, password and proxy, filled from
 * the loaded configuration, and on Next tries a login with what was entered. createComponent must
 * run first because it sets up the options object and every text field that verifyConnection
 * reads. verifyConnection writes the field values into the options and attempts a JSON login. Only
 * when the login succeeds does it save them to the config files; otherwise it returns an error
 * text that next shows in a Continue/Retry dialog. A stored password is never shown: the field
 * holds a placeholder that keeps the saved password when it is left unchanged.
 */
package com.welvitro.ccollab.installer;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.AbstractInstallerScreen;
import com.install4j.api.screens.InstallerScreen;
import com.welvitro.CollabClientRuntimeException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import org.apache.commons.lang3.ObjectUtils;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang.StringUtils;

public class CollaboratorSetupScreen extends AbstractInstallerScreen implements InstallerScreen {
	/**
	 * Placeholder put into the password field when a password is already stored. If the field
	 * still holds exactly this text on Next, the stored password is kept and userProvidedAuth is
	 * left as it was.
	 */
	private static final String NO_PASSWORD_CHANGE_TOKEN = "<<<< NO CHANGE >>>>";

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

	/**
	 * Options object set up in createComponent. verifyConnection overwrites its fields with the
	 * form values before each login attempt, so after a failed attempt it still holds the edited
	 * values.
	 */
	private ISettableGlobalOptions options;

	@Override
	public String getTitle() {
		return Product.current.getProductName() + " Server Connection";
	}

	@Override
	public String getSubTitle() {
		return "Configure the connection to your " + Product.current.getProductName() + " server.";
	}

	@Override
	public boolean isFillVertical() {
		return false;
	}

	@Override
	public boolean isFillHorizontal() {
		return true;
	}
	
	@Override
	public boolean next() {
		// A null result means the login succeeded and the config was saved. Any other result leads
		// to the dialog.
		String error = verifyConnection();
		if (error != null) {
		  try {
			int shouldContinue = Util.showOptionDialog("Failed to connect to Collaborator server."
			      + '\n'
			      + error
			      + '\n'
			      + "Continue with current setting or retry?\n" +
			        "If you continue you will be prompted for login configuration the first time you try to upload changes.\n\n"
			      + "Note:  If you are using HTTPS and the server certificate is not valid, you will need to continue and run 'ccollab login' from the command line.", 
			        new String[] { "Continue", "Retry" }, 0);
				// Only 0, the first option (Continue), lets the wizard move on. Retry or any other
				// answer keeps the user on this screen to edit the fields.
				if (shouldContinue != 0)
					return false;
			}
			catch (UserCanceledException uce) {
				// Cancelling the dialog is handled like Retry: the screen stays open.
				return false;
			}
		}

		return super.next();
	}
	
	/**
	 * Verifies the connection to make sure it's possible and the info is correct.
	 * 
	 * @return Error/Verification string.  It will be null if the connection is valid.
	 */
	private String verifyConnection() {
		// Error lines are collected in memory through a PrintStream, so a message, a stack trace
		// and the certificate hint can be joined into the one string the dialog shows.
		ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
		PrintStream errorPrinter = new PrintStream(errorStream);
		boolean isSSLException = false;
		
		/*
		 * Collect data from the UI.
		 */
		options.setServerProxyHost(textProxyHost.getText());
		// The proxy values go into the options even when the URL below fails to parse. In that
		// case the method returns early and nothing is written to the config files.
		options.setServerProxyPort(textProxyPort.getText());
		
		try {
			options.setUrl(new URL(textUrl.getText()));
		} catch (MalformedURLException e) {
			errorPrinter.println("URL is invalid: " + e.getMessage());
			errorPrinter.flush();
			// A URL without a known scheme, such as host:8080, ends here with the parser's
			// message, before any login is tried.
			return errorStream.toString();
		}

		options.setUser(textUsername.getText());
		
		String newPassword = new String(textPassword.getPassword());
		// If the placeholder is left untouched, the options keep the password they already hold,
		// and that password is saved again below.
		if (!NO_PASSWORD_CHANGE_TOKEN.equals(newPassword)) {
			options.setPassword(newPassword);
			options.setUserProvidedAuth(true);
		}
		
		NullClient client = new NullClient();
		
		try {
			// The login uses the options just filled in. Any exception skips all the saves below,
			// so the config files change only after a successful login.
			LoginUtils.jsonLogin(options, client);
			
			// if everything is successful save the config values
			
			ConfigUtils.saveConfig("url", options.getUrl().toString());
			ConfigUtils.saveConfig("user", options.getUser());
			ConfigUtils.saveConfig("password", options.getPassword());
			ConfigUtils.saveConfig("server-proxy-host", options.getServerProxyHost());
			ConfigUtils.saveConfig("server-proxy-port", options.getServerProxyPort());
			
			// A login ticket is saved only when the server uses tickets and a non-blank cached
			// ticket id is available after the login.
			if (Product.current.areTicketsEnabledOnServer()) {
				String loginTicketId = Product.current.getCachedLoginTicketId();
				if (StringUtils.isNotBlank(loginTicketId)) {
					ConfigUtils.saveLoginTicketId(loginTicketId);
				}
			}
			ConfigUtils.saveProductToken(Product.getFeatures().getToken());
			
			return null;
		} catch (CollabClientException e) {
			// Any exception whose message contains SSL gets the certificate hint below instead of
			// its own message. The three catch blocks differ only in how other errors are printed.
			if(e.getMessage()!=null && e.getMessage().contains("SSL"))
			{
				isSSLException = true;
			}
			else 
			{
				// error response from server
				errorPrinter.println(e.getMessage());
			}
		} catch (CollabClientRuntimeException e) {
			if(e.getMessage()!=null && e.getMessage().contains("SSL"))
			{
				isSSLException = true;
			}
			else
			{
				errorPrinter.println(e.getMessage());
			}
		} catch (Throwable e) {
			if(e.getMessage()!=null && e.getMessage().contains("SSL"))
			{
				isSSLException = true;
			}
			else
			{
				// Other unexpected failures also have their stack trace written into the text
				// shown in the dialog.
				errorPrinter.println("Unexpected internal error:");
				errorPrinter.println(e.getMessage());
				e.printStackTrace(errorPrinter);
			}
		}
		if(isSSLException)
		{
			errorPrinter.println("We are unable to validate the SSL certificate being used by the remote server at this time.\n" +
					"You will need to manually confirm its validity later. Please see the manual under Collaborator Server > Server Administration>Configuring HTTPS");
		}
		errorPrinter.flush();
		// Every path that reaches this line returns a string that is not null, so next always
		// shows the dialog.
		return errorStream.toString();
	}

	@Override
	public JComponent createComponent() {
		JPanel result = new JPanel();
		
		try {
			// Loads the config files and builds the working options from the first element of the
			// result. A read failure is passed to fatalError.
			this.options = GlobalOptions.copy(ConfigUtils.loadConfigFiles().getA());
		} catch (IOException e) {
			Util.fatalError(e);
		}
		
		Font fontBold = result.getFont().deriveFont(Font.BOLD);
		
		labelHeader = new JLabel("Configure your connection to the " + Product.current.getProductName() + " server:", SwingConstants.LEFT);
		labelHeader.setFont(fontBold);
		labelHeader.setAlignmentX(0);
		labelHeader.setSize(result.getWidth(), 100);
		
		labelProxy = new JLabel("HTTP Proxy Settings:", SwingConstants.LEFT);
		labelProxy.setFont(fontBold);
		labelProxy.setAlignmentX(0);
		labelProxy.setSize(result.getWidth(), 100);
		
		labelUrl = new JLabel("Server URL:", SwingConstants.RIGHT);
		labelUrl.setSize(50, labelUrl.getHeight());

		labelUsername = new JLabel("Username:", SwingConstants.RIGHT);
		labelUsername.setSize(50, labelUsername.getHeight());

		labelPassword = new JLabel("Password:", SwingConstants.RIGHT);
		labelPassword.setSize(50, labelPassword.getHeight());
		
		labelProxyHost = new JLabel("Proxy Server:", SwingConstants.RIGHT);
		labelProxyHost.setSize(50, labelProxyHost.getHeight());
		
		labelProxyPort = new JLabel("Proxy Port:", SwingConstants.RIGHT);
		labelProxyPort.setSize(50, labelProxyPort.getHeight());
		// The column count sets the preferred width of every text field.
		int inputColumns = 70;
		
		// ObjectUtils.toString turns a null URL into an empty string, so an unconfigured install
		// shows an empty field rather than the text null.
		textUrl = new JTextField(ObjectUtils.toString(options.getUrl()), inputColumns);
		
		textUsername = new JTextField(options.getUser(), inputColumns);

		String password = options.getPassword();
		// Any stored password, even an empty one, puts the placeholder in the field. Only a null
		// password gives an empty field.
		if (password != null)
			textPassword = new JPasswordField(NO_PASSWORD_CHANGE_TOKEN, inputColumns);
		else
			textPassword = new JPasswordField("", inputColumns);
		textPassword.setEchoChar('*');
		
		textProxyHost = new JTextField(options.getServerProxyHost(), inputColumns);
		textProxyPort = new JTextField(options.getServerProxyPort(), inputColumns);


		// Create the inputs container panel
		JPanel inputsContainer = new JPanel();
		// Three rows of label and field pairs, filled row by row in the order of the add calls
		// below.
		GridLayout inputGrid = new GridLayout(3, 2);
		inputGrid.setHgap(5);
		inputGrid.setVgap(5);
		inputsContainer.setLayout(inputGrid);
		inputsContainer.add(labelUrl);
		inputsContainer.add(textUrl);
		inputsContainer.add(labelUsername);
		inputsContainer.add(textUsername);
		inputsContainer.add(labelPassword);
		inputsContainer.add(textPassword);
		
		// Create the proxy container panel
		JPanel proxyContainer = new JPanel();
		GridLayout proxyGrid = new GridLayout(2, 2);
		proxyGrid.setHgap(5);
		proxyGrid.setVgap(5);
		proxyContainer.setLayout(proxyGrid);
		proxyContainer.add(labelProxyHost);
		proxyContainer.add(textProxyHost);
		proxyContainer.add(labelProxyPort);
		proxyContainer.add(textProxyPort);
		
		// Build the main layout
		LayoutManager mainLayout = new BoxLayout(result, BoxLayout.Y_AXIS);
		// A vertical box stacks, from top to bottom, the header, the credentials grid, the proxy
		// header and the proxy grid.
		result.setLayout(mainLayout);
		result.setAlignmentX(0);
		result.add(labelHeader);
		result.add(inputsContainer);
		result.add(labelProxy);
		result.add(proxyContainer);
	    
		return result;
	}
}
