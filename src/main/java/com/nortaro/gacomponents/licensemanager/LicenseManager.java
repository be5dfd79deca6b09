package com.nortaro.gacomponents.licensemanager;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Decides whether the application is licensed. It keeps encoded name, app, date, bypass count and
 * a check value in a properties file.
 */
public class LicenseManager 
{
	public static final String kInstructionsFilename = "LicenseInstructions.rtf";
	/**
	 * These key strings are what the file contains. Changing any of them makes existing files read
	 * as unlicensed.
	 */
	private static final String kUserNamePropertyName = "A";
	private static final String kDatePropertyName = "B";
	private static final String kAppNamePropertyName = "C";
	private static final String kHashValuePropertyName = "D";
	private static final String kServiceBypassesPropertyName = "E";

	/**
	 * These must match what LicenseDialog.showDialog returns and the switch in
	 * userAcceptsLicenseOrBypass.
	 */
	protected static final int kDeclined = 0;
	protected static final int kAccepted = 1;
	protected static final int kServiceBypass = 2;

	/**
	 * This is the upper bound for both the allowed maximum and the used count.
	 */
	protected static final int kMaxServiceBypasses = 1000;	

	private static LicenseManager m_instance = null;

	private LicenseManager() 
	{
		// empty constructor
	}

	///////////////////////////////////////////////////////////
	// getInstance()
	///////////////////////////////////////////////////////////
	/**
	 * return the instance of the LicenseManager.  m_instance 
	 * gets set when you call appIsLicensedOrBypassed and 
	 * back to null when that call returns.
	 * This is a singleton.
	 * 
	 * @return instance of the LicenseManager
	 */
	public static LicenseManager getInstance()
	{
		// Created on first use. appIsLicensedOrBypassed clears it on a normal return, so each
		// check starts fresh.
		if ( m_instance == null )
			m_instance = new LicenseManager();

		return m_instance;
	}

	///////////////////////////////////////////////////////////
	// appIsLicensedOrBypassed()
	///////////////////////////////////////////////////////////
	/**
	 *  Determine if this application is licensed or bypassed.
	 *  You MUST provide the following:
	 *  1. a unique application name
	 *  2. a maximum number of service bypasses allowed.
	 *  3. the fully-qualified path name of the file to print
	 *  4. the fully-qualified path name for the license information file
	 *  5. an icon for the license dialog
	 *  6. frame if one existsin the application
	 * 
	 * @param userName is the name of the user
	 * @param appName is the unique name of this application
	 * @param maxServiceBypasses is the maximum number of service bypasses allows. can't be greater than 1000.
	 * @param viewFilename is the fully-qualified file name of the license to view
	 * @param printFilename is the fully-qualifiedpath to the file name of the license to print
	 * @param licenseInfoFilename is the fully-qualified path name for the license information file
	 * @param appIcon is an icon for the dialog.
	 * @param parent is the parent Frame
	 * @return boolean - true if license accepted or service bypassed
	 */
	static public boolean appIsLicensedOrBypassed( String userName, String appName, int maxServiceBypasses, String viewFilename, String printFilename, 
			String licenseInfoFilename,  ImageIcon appIcon, Frame parent ) throws Exception
	{
		@SuppressWarnings("unused")
		int nAppServiceBypasses = 0;
		boolean bResult = false;

		// A file that verifies skips the dialog entirely.
		if ( getInstance().appIsAlreadyLicensed( licenseInfoFilename ) )
		{
			bResult = true;
		}
		else
		{
			bResult = getInstance().userAcceptsLicenseOrBypass( userName, appName, maxServiceBypasses, viewFilename, printFilename, licenseInfoFilename, appIcon, parent );
		}

		m_instance = null;

		return bResult;
	}

	///////////////////////////////////////////////////////////
	// appIsAlreadyLicensed()
	///////////////////////////////////////////////////////////
	/**
	 * Determine if this application is already licensed.
	 * This computes a hash value from the stored fields and
	 * verifies that against the one written to the file.
	 * 
	 * @param licenseInfoFilename is the path of the license information file
	 * @return the boolean value
	 */
	protected boolean appIsAlreadyLicensed( String licenseInfoFilename ) throws Exception
	{
		Properties props = readPropertiesFile( licenseInfoFilename );

		boolean bResult = false;

		// if the license file hasn't been set, then we are not licensed.
		if ( props != null )
		{
			String e_userName = props.getProperty( kUserNamePropertyName );
			String e_appName = props.getProperty( kAppNamePropertyName );
			String e_date = props.getProperty( kDatePropertyName );
			String e_bypasses = props.getProperty( kServiceBypassesPropertyName );
			String e_hashValue = props.getProperty( kHashValuePropertyName );

			// Any missing field means not licensed. A file written only by SaveServiceBypass lands
			// here.
			if  ( e_userName == null || e_appName == null || e_hashValue == null || e_bypasses == null || e_date == null )
				bResult = false;
			else
			{
				String userName = new String( decrypt( e_userName ) );
				String appName = new String( decrypt( e_appName ) );
				String date = new String( decrypt( e_date ) );
				String bypasses = new String( decrypt( e_bypasses ) );
				String hashValue = new String( decrypt( e_hashValue ) );
				// The check value is recomputed from the decoded fields and compared as text, so
				// editing any field breaks the match.
				String theHash = makeHashValue( userName, appName, date, bypasses );

				bResult = hashValue.equals( theHash );
			}
		}

		return bResult;
	}


	///////////////////////////////////////////////////////////
	// getUserName()
	///////////////////////////////////////////////////////////
	/**
	 * Get the name of the user that has license the app
	 * @return user name string
	 */
	public String getUserName( String licenseInfoFilename ) throws Exception
	{
		Properties props = readPropertiesFile( licenseInfoFilename );

		// Requires an existing file that contains this key. readPropertiesFile returns null for a
		// missing file.
		String name = props.getProperty( kUserNamePropertyName );
		return  new String( decrypt( name ) );
	}

	///////////////////////////////////////////////////////////
	// getLicenseDate()
	///////////////////////////////////////////////////////////
	/**
	 * Get the date of the App license
	 * @return date string
	 */

	public String getLicenseDate( String licenseInfoFilename ) throws Exception
	{
		Properties props = readPropertiesFile( licenseInfoFilename );

		String date = props.getProperty( kDatePropertyName );

		return new String( decrypt( date ) );
	}


	///////////////////////////////////////////////////////////
	// getApplication()
	///////////////////////////////////////////////////////////
	/**
	 * Gets the name of the application that is licensed
	 * @return app name string
	 */

	public String getApplication( String licenseInfoFilename ) throws Exception
	{
		Properties props = readPropertiesFile( licenseInfoFilename );

		String app = props.getProperty( kAppNamePropertyName );

		return new String( decrypt( app ) );
	}

	///////////////////////////////////////////////////////////
	// makeHashValue()
	///////////////////////////////////////////////////////////
	/**
	 * Make a quick hash value from a weighted sum of the hashCode() of the four strings.
	 * @param userName
	 * @param appName
	 * @param date
	 * @param bypasses
	 * @return String value of the hash
	 */
	private String makeHashValue( String userName, String appName, String date, String bypasses )
	{
		// Products and sum are done in int and may wrap before widening to long. Stored files
		// depend on this exact expression. For example, "a", "b", "c", "0" give 97 + 196 + 297 +
		// 192 = 782. All four arguments must be non-null.
		long total = userName.hashCode() + (2 * appName.hashCode()) + (3 * date.hashCode()) + 4 * bypasses.hashCode();

		return String.valueOf( total );
	}

	///////////////////////////////////////////////////////////
	// userAcceptsLicenseOrBypass()
	///////////////////////////////////////////////////////////
	/**
	 * Called when the LM has determined that the current app is not licensed.
	 * launches the license dialog and determines if the user accepts or not.
	 * If the user accepts the license, records the time of acceptance as: 
	 * 1. a unique hash value of the 
	 *    user-name, date, and application name
	 * as a string.
	 * 
	 * all of the string values are first encrypted and then written to the
	 * properties file
	 * 
	 * @return boolean value, true if user has accepted or service bypassed license
	 */
	protected boolean userAcceptsLicenseOrBypass( String userName, String appName, int maxServiceBypasses, String viewFilename, String printFilename, 
			String licenseInfoFilename, ImageIcon appIcon, Frame parent ) throws Exception
	{
		boolean bResult = false;
		Properties props = readPropertiesFile( licenseInfoFilename );

		if ( props == null )
			props = new Properties();

		// read the number of service bypasses used.
		String e_bypasses = props.getProperty( kServiceBypassesPropertyName );
		String bypasses = null;
		int nAppServiceBypasses = 0;

		// A missing count is treated as zero uses and as the text "0".
		if ( e_bypasses == null )
			bypasses = "0";
		else
			bypasses = new String( decrypt( e_bypasses ) );

		if ( e_bypasses == null )
			nAppServiceBypasses = 0;
		else
			nAppServiceBypasses = Integer.parseInt( bypasses );

		// Both counts are checked before the dialog opens. Out-of-range values throw instead of
		// prompting.
		if ( maxServiceBypasses < 0 || maxServiceBypasses > kMaxServiceBypasses )
			throw new Exception( "Invalid value for maximum service bypasses." );

		if ( nAppServiceBypasses < 0 || nAppServiceBypasses > kMaxServiceBypasses )
			throw new Exception( "Invalid number of used service bypasses." );

		int result = getUserDecision( maxServiceBypasses, nAppServiceBypasses, viewFilename, printFilename, licenseInfoFilename, appIcon, parent );

		switch ( result )
		{
		case kDeclined: 
			bResult = false;
			break;

		case kAccepted:
			// write the information to the license file after the user presses the accept button
			SaveLicenseInfo(userName, appName, licenseInfoFilename, props, bypasses);
			bResult = true;
			break;

		case kServiceBypass:
			// write a new service bypass count to the file after the user presses the service button
			SaveServiceBypass(licenseInfoFilename, props, nAppServiceBypasses + 1 );
			bResult = true;
			break;

		default:
			throw new Exception("Programming error - invalid result from license dialog" );
		}

		return bResult;
	}

	///////////////////////////////////////////////////////////
	// SaveServiceBypass()
	///////////////////////////////////////////////////////////
	/**
	 * When the user presses the service button, we only store the number of times the service button was
	 * pressed in the license file.
	 * 
	 * @param licenseInfoFilename
	 * @param applicationProperties
	 * @param uses
	 */
	protected void SaveServiceBypass( String licenseInfoFilename, Properties applicationProperties, int uses ) throws Exception
	{
		String bypasses = String.valueOf( uses );
		String encryptedValue = new String( encrypt( bypasses ) );
		applicationProperties.setProperty( kServiceBypassesPropertyName, encryptedValue );
		savePropertiesFile( applicationProperties, licenseInfoFilename );
	}

	///////////////////////////////////////////////////////////
	// saveLicenseInfo()
	///////////////////////////////////////////////////////////
	/**
	 * When the user accepts the license, we write all of the information to the license file.
	 * using the following fields:
	 * 
	 * user name: date
	 * app name
	 * hash value
	 * 
	 * @param userName
	 * @param appName
	 * @param licenseInfoFilename
	 * @param applicationProperties
	 * @param usedAppServiceBypasses
	 */
	protected void SaveLicenseInfo( String userName, String appName, String licenseInfoFilename, Properties applicationProperties, String usedAppServiceBypasses ) throws Exception
	{
		String date = GetDateString();
		// encrypt already returns a String, so this value is not wrapped in new String like the
		// others.
		applicationProperties.setProperty( kDatePropertyName, encrypt( date ) );
		applicationProperties.setProperty( kUserNamePropertyName, new String( encrypt( userName ) ) );
		applicationProperties.setProperty( kAppNamePropertyName, new String( encrypt( appName ) ) );

		// the service bypass property name may not be entered into the property file yet
		if ( usedAppServiceBypasses != null )
			applicationProperties.setProperty( kServiceBypassesPropertyName, new String( encrypt( usedAppServiceBypasses ) ) );

		// The check value is built from the plain values, the same ones appIsAlreadyLicensed
		// decodes.
		String hashValue = makeHashValue( userName, appName, date, usedAppServiceBypasses );
		applicationProperties.setProperty( kHashValuePropertyName, new String( encrypt( hashValue ) ) );

		savePropertiesFile( applicationProperties, licenseInfoFilename );
	}


	///////////////////////////////////////////////////////////
	// GetDateString()
	///////////////////////////////////////////////////////////
	/**
	 * Create a date string in the format yyyy-MM-dd_kk:mm:ss
	 * @return String value of the formated date
	 */
	protected String GetDateString()
	{
		// kk gives hours 1 to 24.
		SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateTimeInstance();
		formatter.applyPattern( "yyyy-MM-dd_kk:mm:ss" );

		return formatter.format( new Date( System.currentTimeMillis() ) );
	}

	///////////////////////////////////////////////////////////
	// Encrypt()
	///////////////////////////////////////////////////////////
	/**
	 * Encrypt a string value.
	 * @param inputValue string to encrypt
	 * @return String value of the encrypted input string
	 */
	protected String encrypt( String inputValue )
	{
		if ( inputValue == null )
			return null;

		// Each byte is shifted left by i % 4 bits and written in decimal, followed by a delimiter
		// that cycles through ten characters. For example, "AB" becomes 65 shifted 0 = 65 "-",
		// then 66 shifted 1 = 132 "+", giving "65-132+". Empty input gives "". decrypt relies on
		// this exact layout.
		byte[] theBytes =  inputValue.getBytes();
		int [] theInts = new int[theBytes.length];
		StringBuffer mOutBytes = new StringBuffer();
		String delims[] = {"-", "+", "(", ")", "=", "<", ">", "[", "]", "*" };

		for ( int i = 0; i < theBytes.length; i++ )
		{
			// Values range from 0 to 255 << 3 = 2040 and are never negative, so the "-" delimiter
			// is not read as a sign.
			theInts[i] = (int) ((theBytes[i] & 0xff) << (i % 4));
			mOutBytes.append( String.valueOf( theInts[i] ) );

			mOutBytes.append( delims[i % delims.length] );
		}

		return mOutBytes.toString();
	}

	///////////////////////////////////////////////////////////
	// Decrypt()
	///////////////////////////////////////////////////////////
	/**
	 * Decrypt a string value.
	 * @param encryptedValue string to decrypt
	 * @return String value of the decrypted value 
	 */

	protected String decrypt( String encryptedValue )
	{
		if ( encryptedValue == null )
		{
			return null;
		}

		boolean bgo = true;

		ByteArrayOutputStream bytebuff = new ByteArrayOutputStream();

		byte delims[] = {'-', '+', '(', ')', '=', '<', '>', '[', ']', '*'};

		int mEnd = 0;
		int offset = 0;
		int mbyte = 0;
		int num = 0;
		// position of the current value in the encrypted sequence
		int count = 0;


		while ( bgo )
		{
			// decrypt looks only for the delimiter expected at this position. Decoding stops at
			// the first value not followed by it.
			mEnd = encryptedValue.indexOf( delims[mbyte], offset );

			if ( mEnd < 0 )
				break;

			num = Integer.valueOf( encryptedValue.substring( offset, mEnd ) ).intValue();
			// The shift undoes encrypt's shift for the same position: "65-132+" gives 65 and 132
			// >> 1 = 66, which is "AB".
			bytebuff.write( (int) num >> (count % 4) );
			count++;
			offset = mEnd + 1;
			mbyte = (count % delims.length);

			if ( mEnd >= encryptedValue.length() )
				bgo = false;
		}

		return new String( bytebuff.toByteArray() );
	}


	///////////////////////////////////////////////////////////
	// getUserDecision()
	///////////////////////////////////////////////////////////
	/**
	 * Launch the license dialog 
	 * 
	 * @return int value for user decision
	 */
	protected int getUserDecision( int maxServiceBypasses, int mNumServiceBypasses, String viewFilename, String printFilename, 
			String licenseInfoFilename, ImageIcon appIcon, Frame parent ) throws Exception
	{
		// initialize must come right before showDialog, which throws if no dialog is pending.
		LicenseDialog.initialize( maxServiceBypasses, mNumServiceBypasses, viewFilename, printFilename, appIcon, parent );
		return LicenseDialog.showDialog();
	}

	///////////////////////////////////////////////////////////
	// savePropertiesFile()
	///////////////////////////////////////////////////////////
	/**
	 *  Save a properties file at the specified location.
	 * 
	 * @param data is the properties file to write
	 * @param licenseFilename the fully-qualified path to the properties file
	 */

	protected void savePropertiesFile( Properties data, String licenseFilename ) throws Exception
	{
		if ( data == null )
			throw new Exception( "Null properties when saving license information" );

		if ( licenseFilename == null )
			throw new Exception( "Null or empty filename when saving license information" );

		File outf = new File( licenseFilename );

		FileOutputStream os_writer = new FileOutputStream( outf );
		data.store( os_writer, "License Info" );
		os_writer.close();
	}

	///////////////////////////////////////////////////////////
	// readPropertiesFile()
	///////////////////////////////////////////////////////////
	/**
	 *  read the contents of the properties file into a properties object.
	 * 
	 * @param filename is the name of the file to read
	 * @return Properties the contents of the Properties file, or null if the file doesn't exist
	 */
	protected Properties readPropertiesFile( String filename  ) throws Exception
	{
		File f;

		// A null or empty name throws. A missing file returns null, and callers read that as not
		// licensed or as a new file.
		if ( filename == null || filename.length() == 0 )
			throw new Exception( "Null file when saving license information" );

		Properties properties = null;

		f = new File( filename );

		if ( !f.exists() )
			return null;
		else
		{
			properties = new Properties();
			FileInputStream istream = new FileInputStream( f );
			properties.load( istream );
			istream.close();

			return properties;
		}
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
	static protected String readFile( String filename  ) throws Exception
	{
		File file = new File( filename );

		if ( !file.exists() )
			throw new Exception( "File does not exist: " + filename );

		FileInputStream istream = new FileInputStream( file );
		byte[] b = new byte[(int) file.length()];
		istream.read( b );

		return new String( b );
	}

	///////////////////////////////////////////////////////////
	// main()
	///////////////////////////////////////////////////////////
	/**
	 *  MAIN for LicenseManager
	 * 
	 * @param args
	 */

	public static void main( String[] args ) 
	{
		// setup an icon to display on the dialog
		ImageIcon mAppIcon = new ImageIcon( "c:" + File.separator  + "LicenseManager" + File.separator  + "ABIPrintLogo.gif" );

		try
		{
			// Demo with fixed Windows paths, allowing 3 service bypasses.
			String mPropDir = "C:" + File.separator + "LicenseProperties" + File.separator;

			// call the license manager to see if we're licensed
			if ( LicenseManager.appIsLicensedOrBypassed( "testuser", "SeqScape", 3, mPropDir + 
					"License.txt", 
					mPropDir + "License.rtf", 
					mPropDir + 
			"LicenseInfo", mAppIcon, (Frame) null ) )
				System.out.println( "Application is licensed or bypassed." );
			else
				System.out.println( "Application is not licensed or bypassed." );
		}
		catch ( Exception e )
		{
			System.out.println( "Exception." );
			e.printStackTrace();
		}
	}

}
