package com.nortaro.gacomponents.licensemanager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * Modal license agreement dialog. Only one instance exists at a time, held in the static dialog
 * field, and the user's choice is kept in the static mResult.
 */
public class LicenseDialog extends JDialog
{
	/**
	 * The button listeners hide this shared instance rather than this. It is set by initialize and
	 * cleared by showDialog, so each showDialog needs a fresh initialize.
	 */
	private static LicenseDialog dialog;
	
	private static int kScrollerWidth =  600;
	private static int kMinScrollerWidth =  560;
	private static int kScrollerHeight = 280;
	/**
	 * Estimated window size: 600 + 240 = 840 wide and 280 + 220 = 500 high. The height is used to
	 * shrink the scroller on short screens.
	 */
	private static int kWindowWidth = kScrollerWidth + 240;
	private static int kWindowHeight = kScrollerHeight + 220;
	private static int mResult = LicenseManager.kDeclined;
	private static int mBypasses = 0;
	private String mUserName;
	private String mAppName;
	private int mMaxServiceBypasses;
	private int mNumServiceBypasses;
	private Icon mAppIcon;
	private DefaultStyledDocument mLicenseDoc;
	private JEditorPane mLicenseEditorPane;
	private String mViewFilename;
	private String mLicenseFilePath;
	private String mPrintFilename;
	private String mInstructionsFilename;


	/**
	 * intialize the dialog fields
	 * @param maxServiceBypasses - the maximum number of times to give a user a service after they chose decline (give 0 to turn off service feature)
	 * @param numServiceBypasses - the current number of times the user has used service.  This is used to generate a message to the user bout the number of uses either remaining of used.
	 * @param viewFilename - the name of the file to view (text or rtf)
	 * @param printFilename - the name of the file to print.  The file is assumed to be an rtf file because it will be printed using wordpad.
	 * @param appIcon - an icon for the application in the dialog window.  Can be null.
	 * @param parent - the parent frame
	 */
	public static void initialize( int maxServiceBypasses, int numServiceBypasses, String viewFilename,  
			String printFilename,  ImageIcon appIcon, Frame parent ) throws Exception
	{
		dialog = new LicenseDialog( maxServiceBypasses, numServiceBypasses, viewFilename,  printFilename,  appIcon, "License Dialog", parent );
	}


	/**
	 *  Show the dialog and wait for the user's decision.
	 *  
	 *	@return returns kDeclined = 0, kAccepted = 1, or kServiceBypass = 2
	 */
	public static int showDialog() throws Exception
	{
		// setVisible(true) blocks until a button hides the modal dialog. After that the result is
		// final and the instance is dropped.
		if ( dialog != null )
		{
			dialog.setVisible( true );
			dialog.dispose();
			dialog = null;

			return mResult;
		}
		
		throw new Exception( "LicenseDialog requires you to call initialize before calling showDialog.");
	}

	/**
	 * Create a modal license agreement dialog window as a child of the specified Frame.
	 */
	private LicenseDialog( int maxServiceBypasses, int numServiceBypasses, String viewFilename,  
			String printFilename,  ImageIcon appIcon, String title, Frame parent ) throws Exception
	{
		super( parent, title, true );

		setResizable( true );

		// mResult is static, so it is reset here. Closing the window without pressing a button
		// then reports kDeclined, not the previous run's choice.
		mResult = LicenseManager.kDeclined;
		mMaxServiceBypasses = maxServiceBypasses;
		mNumServiceBypasses = numServiceBypasses;
		mAppIcon = appIcon;
		mViewFilename = viewFilename; 
		mPrintFilename = printFilename; 

		// printFilename must include a directory. The batch file and the instructions file are
		// placed in that directory.
		File pf = new File( mPrintFilename );
		mLicenseFilePath = pf.getParent();
		mInstructionsFilename = mLicenseFilePath + File.separator + LicenseManager.kInstructionsFilename;

		JButton declineButton = new JButton( "Decline" );
		declineButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent ae ) 
			{
				dialog.setVisible( false );
				mResult = LicenseManager.kDeclined;
			}
		} );

		JButton acceptButton = new JButton( "Accept" );
		acceptButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent ae ) 
			{
				dialog.setVisible( false );
				mResult = LicenseManager.kAccepted;
			}
		} );

		// Service is offered only while the used count is below the maximum. For example, max 3
		// with 3 used shows no button, and max 0 never shows one.
		boolean bhasService = (mMaxServiceBypasses > mNumServiceBypasses);
		
		JButton serviceButton = null;

		if ( bhasService )
		{
			serviceButton = new JButton( "Service" );
			serviceButton.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent ae ) 
				{
					// Only OK (0) counts as a bypass. Cancel or closing the prompt leaves the
					// dialog open.
					if ( showServiceDialog() == 0 )
					{
						// The result is stored before hiding, so it is already in place when the
						// blocked showDialog call resumes.
						mResult = LicenseManager.kServiceBypass;
						dialog.setVisible( false );
					}
				}
			} );

			serviceButton.setEnabled( true );
		}

		JButton printButton = new JButton( "Print" );
		printButton.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent ae ) 
			{
				printLicense();
			}
		} );

		mLicenseDoc = new DefaultStyledDocument();

		// The extension test ignores case. .txt files are loaded as plain text. Anything else is
		// opened as a file URL, and the pane picks the content type.
		if ( mViewFilename.toUpperCase().endsWith( ".TXT" ) )
		{
			mLicenseEditorPane = new JEditorPane();
			mLicenseEditorPane.setEditorKit( new StyledEditorKit() );
			mLicenseEditorPane.setText( readFile( mViewFilename ) );
		}
		else
		{
			mLicenseEditorPane = new JEditorPane( "FILE:" + mViewFilename );
		}

		// don't allow the user to edit the license text file.
		mLicenseEditorPane.setEditable( false );
		JScrollPane scroller = new JScrollPane( mLicenseEditorPane );

		scroller.setPreferredSize( new Dimension( kScrollerWidth, kScrollerHeight ) );
		// The minimum height is a quarter of the preferred height, 280 / 4 = 70.
		scroller.setMinimumSize( new Dimension( kMinScrollerWidth, kScrollerHeight / 4 ) );
		scroller.setAlignmentX(Component.LEFT_ALIGNMENT);
		String mAcknowledgementText = "YOU ACKNOWLEDGE THAT YOU HAVE READ THIS END USER LICENSE AGREEMENT, UNDERSTAND IT, AND AGREE TO BE BOUND BY ITS TERMS AND CONDITIONS.  YOU FURTHER AGREE THAT THIS END USER LICENSE AGREEMENT IS THE COMPLETE AND EXCLUSIVE AGREEMENT BETWEEN YOU AND EXAMPLE LABS.\n\n" + 
			"IF YOU ACCEPT AND AGREE TO THE FORGOING, please select   - Accept -\n" + 
			"IF YOU DO NOT AGREE, select   - Decline -,\n\n" + 
			"in which case, the program will exit and terminate or, if installation has not been completed, installation of the program will stop.\n\n" +
		"A copy of this End User License Agreement is available as a text file.  Select the \"Print\" button to print out a copy. " +
			"If you have any questions regarding this agreement or if you wish to request any information from Example Labs, " +
		"please use the contact information provided in the about box or enclosed with the disc or other media containing this program.";
		JEditorPane mAcknowledgementPane = new JEditorPane();

		mAcknowledgementPane.setEditorKit( new StyledEditorKit() );
		mAcknowledgementPane.setText(mAcknowledgementText );
		mAcknowledgementPane.setEditable( false );
		mAcknowledgementPane.setPreferredSize( new Dimension( kScrollerWidth, 290 ) );

		JPanel textPane = new JPanel();
		textPane.setLayout( new BoxLayout( textPane, BoxLayout.Y_AXIS) );
		textPane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 0 ) );
		textPane.add(mAcknowledgementPane);
		textPane.setMinimumSize(new Dimension(kScrollerWidth, 290));
		textPane.setMaximumSize(new Dimension(kScrollerWidth, 290));

		// The same background as the dialog makes the acknowledgement read as a label rather than
		// an input field.
		mAcknowledgementPane.setBackground(getBackground());


		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );

		panel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
		panel.add( scroller );
		panel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
		panel.add( Box.createHorizontalGlue() );
		panel.setBorder( BorderFactory.createEmptyBorder( 5, 10, 0, 10 ) );

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout( new BoxLayout( buttonPane, BoxLayout.X_AXIS ) );
		buttonPane.setBorder( BorderFactory.createEmptyBorder( 0, 10, 10, 10 ) );

		buttonPane.add( declineButton );
		buttonPane.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
		buttonPane.add( acceptButton );

		if ( bhasService )
		{
			buttonPane.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
			buttonPane.add( serviceButton );
		}

		buttonPane.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
		buttonPane.add( printButton );

		Container contentPane = getContentPane();
		contentPane.setLayout( new BorderLayout( 10, 10 ) );
		contentPane.add( panel, BorderLayout.CENTER );
		contentPane.add( new JLabel( mAppIcon ), BorderLayout.WEST );

		JPanel mSouthPanel = new JPanel();
		mSouthPanel.setLayout(new BoxLayout(mSouthPanel, BoxLayout.Y_AXIS));
		mSouthPanel.add(textPane);
		mSouthPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		mSouthPanel.add(buttonPane);

		contentPane.add( mSouthPanel, BorderLayout.SOUTH );

		// pack first so the screen-fit check below uses the real laid-out size.
		pack();

		// make sure the window fits in the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int width = getWidth();
		int height = getHeight();

		// Leaves a 10 pixel margin inside the screen.
		if ( width > (screenSize.width - 10) )
			width = screenSize.width - 10;

		if ( height > (screenSize.height - 10) )
		{
			height = screenSize.height - 10;
			// Change the internal scroller height by the difference from the original
			int mNewHeight = kScrollerHeight - (kWindowHeight - height);
			scroller.setPreferredSize(new Dimension(kScrollerWidth, mNewHeight));
			scroller.setMinimumSize(new Dimension(kScrollerWidth / 4, mNewHeight / 4));
		}

		// Center the dialog on the screen.
		setBounds( (screenSize.width - width) / 2, (screenSize.height - height) / 2, width, height );
	}


	///////////////////////////////////////////////////////
	// printLicense()
	///////////////////////////////////////////////////////
	/**
	 * print the license file on the default printer using wordpad.
	 */

	protected void printLicense()
	{
		int result = JOptionPane.showConfirmDialog( this, "Click OK to print the license on the default printer.", "Print License Dialog", JOptionPane.OK_CANCEL_OPTION );
		
		// Only Cancel stops here. Closing the prompt returns CLOSED_OPTION and still goes on to
		// print.
		if ( result == JOptionPane.CANCEL_OPTION )
			return;
		
		// write a temporary batch file that prints the license with wordpad
		String mFileLine = "\"%ProgramFiles%\\windows NT\\accessories\\wordpad\" \"" + mPrintFilename + "\" /p\n";

		// The license directory must be writable for the batch file.
		String mBatchFilename = mLicenseFilePath + File.separator + "PrintLicense.bat";
		File pff = new File( mBatchFilename );
		
		try
		{
			writeFile( pff, mFileLine );
			
			String [] mPrintCommand = new String[1];

			mPrintCommand[0] = "\"" + mBatchFilename + "\"";

			Process p = Runtime.getRuntime().exec( mPrintCommand );

			// Get the error stream of the process and print it
			InputStream error = p.getErrorStream();
			InputStreamReader isr = new InputStreamReader( error );
			BufferedReader br = new BufferedReader( isr );
			String line = null;
			// The error stream is drained before waitFor so the child cannot stall on a full pipe.
			while ( (line = br.readLine()) != null)
				System.out.println( line );

			p.waitFor();
		}
		catch ( Exception e )
		{
			showPrintErrorDialog( e.getMessage() );
		}
		finally
		{
			// The batch file is removed whether printing worked or failed.
			pff.delete();
		}
	}

	///////////////////////////////////////////////////////
	// showPrintErrorDialog()
	///////////////////////////////////////////////////////
	/**
	 * show a message that printing has failed.
	 * 
	 * @param message the reason for the failure
	 */

	protected void showPrintErrorDialog( String message )
	{
		JOptionPane.showMessageDialog( this, "Printing has failed.\n  " + message, "Print Error Dialog", 
				JOptionPane.ERROR_MESSAGE );
	}


	///////////////////////////////////////////////////////////
	// readFile()
	///////////////////////////////////////////////////////////
	/**
	 *  Read the entire contents of the file into a string.
	 * 
	 * @param filename is the name of the file to read
	 * @return String - the text contents of the file
	 */
	static protected String readFile( String filename ) throws Exception
	{
		File file = new File( filename );

		if ( !file.exists() )
			throw new Exception( "File does not exist: " + filename );

		FileInputStream istream = new FileInputStream( file );
		// The whole file is read into one buffer sized by its length and decoded with the platform
		// charset.
		byte[] b = new byte[(int) file.length()];
		istream.read( b );
		istream.close();

		return new String( b );
	}

	///////////////////////////////////////////////////////////
	// writeFile()
	///////////////////////////////////////////////////////////
	/**
	 * Write the text to the file.  If the file exists, it is deleted first.
	 * 
	 * @param thefile is the file to write
	 * @param fileText is the text to write
	 */
	static protected void writeFile( File thefile, String fileText ) throws IOException
	{
		if ( thefile.exists() )
			thefile.delete();

		FileWriter fr = new FileWriter( thefile );

		fr.write(fileText);
		fr.close();
	}


	///////////////////////////////////////////////////////////
	// showServiceDialog()
	///////////////////////////////////////////////////////////
	/**
	 * Ask the user to confirm a service bypass.
	 * 
	 * @return int - the option chosen in the confirmation dialog
	 */
	protected int showServiceDialog()
	{
		String mMessage = null;
		
		// The message describes the count after this use. Max 3 with 1 used gives "1 more times".
		// Max 3 with 2 used hits the final-use message.
		int nextBypass = mNumServiceBypasses + 1;
		
		if (mMaxServiceBypasses > 0 && mMaxServiceBypasses == nextBypass )
			mMessage = "Service Bypass has been used " + mMaxServiceBypasses + " times and will not be available again.";
		else
			mMessage = "Service Bypass can be used " + (mMaxServiceBypasses - nextBypass) + " more times.";
			
		return JOptionPane.showConfirmDialog(this, mMessage, "Service Bypass Confirmation Dialog", JOptionPane.OK_CANCEL_OPTION);
	}


}
