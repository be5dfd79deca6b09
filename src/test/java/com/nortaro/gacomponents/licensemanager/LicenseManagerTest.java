package com.nortaro.gacomponents.licensemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs LicenseManager.appIsLicensedOrBypassed with the real LicenseDialog, each test in its own folder,
 * pressing the dialog's buttons as a user does. It opens real Swing windows: run it under Xvfb.
 */
public class LicenseManagerTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Rule
	public Timeout mTimeout = Timeout.seconds( 60 );

	private String mUser = "tester";
	private String mApp = "Sequencer";
	private int mMaxBypasses = 2;
	private String mView;
	private String mPrint;
	private String mInfo;
	private ImageIcon mIcon = null;

	// what the last call showed: its license dialog, what the steps that look saw, and what went wrong
	private LicenseDialog mDialog;
	private final List<Object> mSeen = new ArrayList<>();
	private Exception mFailure;

	@Before
	public void setUp() throws Exception
	{
		mView = copy( "License.txt" );
		mPrint = copy( "License.rtf" );
		mInfo = new File( mFolder.getRoot(), "LicenseInfo" ).getPath();
	}

	@Test
	public void acceptLicensesTheUserAndApplication() throws Exception
	{
		// names with non-ASCII letters must read back as they were given
		mUser = "Émile";
		mApp = "Séquence";
		assertTrue( call( "Accept" ) );

		LicenseManager manager = LicenseManager.getInstance();
		assertEquals( "Émile", manager.getUserName( mInfo ) );
		assertEquals( "Séquence", manager.getApplication( mInfo ) );
		assertTrue( manager.getLicenseDate( mInfo ).matches( "\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d" ) );

		// licensed: no dialog shows, so Decline is never pressed
		assertTrue( call( "Decline" ) );
		assertNull( mDialog );
	}

	@Test
	public void declineOrClosingTheWindowIsNoLicense() throws Exception
	{
		assertFalse( call( "Decline" ) );
		assertFalse( new File( mInfo ).exists() );

		// after an Accept in this JVM, closing the next dialog's window still declines
		assertTrue( call( "Accept" ) );
		mInfo = new File( mFolder.getRoot(), "OtherLicenseInfo" ).getPath();
		Callable<Object> closeWindow = () -> {
			mDialog.dispatchEvent( new WindowEvent( mDialog, WindowEvent.WINDOW_CLOSING ) );
			return mDialog;
		};
		assertFalse( call( closeWindow ) );
		assertFalse( new File( mInfo ).exists() );
	}

	@Test
	public void serviceBypassesRunOutAndAreNoLicense() throws Exception
	{
		assertFalse( call( "Service", "Cancel", "Decline" ) );
		assertFalse( new File( mInfo ).exists() );

		assertTrue( call( "Service", "OK" ) );
		assertTrue( call( "Service", "OK" ) );

		assertFalse( call( "Decline" ) );
		assertTrue( all( mDialog, JButton.class ).stream().noneMatch( b -> b.getText().equals( "Service" ) ) );
	}

	@Test
	public void aLicenseChangedByHandIsNotAccepted() throws Exception
	{
		assertTrue( call( "Accept" ) );

		// the stored user name now reads as the application's name
		Properties props = new Properties();
		try ( FileInputStream in = new FileInputStream( mInfo ) )
		{
			props.load( in );
		}
		props.setProperty( "A", props.getProperty( "C" ) );
		try ( FileOutputStream out = new FileOutputStream( mInfo ) )
		{
			props.store( out, null );
		}

		assertFalse( call( "Decline" ) );
	}

	@Test
	public void errorPaths() throws Exception
	{
		mMaxBypasses = 1001;
		assertEquals( "Invalid value for maximum service bypasses.", assertThrows( Exception.class, () -> call( "Decline" ) ).getMessage() );
		assertNull( mDialog );

		assertThrows( Exception.class, () -> LicenseDialog.showDialog() );

		mMaxBypasses = 2;
		mView = new File( mFolder.getRoot(), "Missing.txt" ).getPath();
		assertTrue( assertThrows( Exception.class, () -> call( "Decline" ) ).getMessage().startsWith( "File does not exist" ) );
	}

	@Test
	public void theDialogShowsTheAgreementAndTheIcon() throws Exception
	{
		mIcon = new ImageIcon( "src/main/license/ABIPrintLogo.gif" );

		for ( String view : new String[] { mView, mPrint } )
		{
			mView = view;
			assertFalse( call( "Decline" ) );

			JEditorPane pane = (JEditorPane) all( mDialog, JScrollPane.class ).get( 0 ).getViewport().getView();
			String text = pane.getDocument().getText( 0, pane.getDocument().getLength() );
			assertTrue( view, text.contains( "1. Grant. Example Labs grants you" ) );
			assertFalse( view, text.contains( "\\par" ) );
		}

		assertTrue( all( mDialog, JLabel.class ).stream().anyMatch( l -> l.getIcon() == mIcon ) );
	}

	@Test
	public void printWritesTheBatchFileAndFailsWithoutWindows() throws Exception
	{
		File batch = new File( mFolder.getRoot(), "PrintLicense.bat" );
		Callable<Object> batchExists = () -> batch.exists();
		Callable<Object> batchOnFailure = () ->
			showing( JOptionPane.class, p -> p.getMessage().toString().startsWith( "Printing has failed" ) ) == null ? null : LicenseDialog.readFile( batch.getPath() );

		assertFalse( call( "Print", "Cancel", batchExists, "Print", "OK", batchOnFailure, "OK", "Decline" ) );

		String line = "\"%ProgramFiles%\\windows NT\\accessories\\wordpad\" \"" + mPrint + "\" /p\n";
		assertEquals( Arrays.asList( false, line ), mSeen );
		assertFalse( batch.exists() );
	}

	///////////////////////////////////////////////////////////
	// helpers
	///////////////////////////////////////////////////////////

	private String copy( String name ) throws Exception
	{
		File file = new File( mFolder.getRoot(), name );
		Files.copy( Paths.get( "src/main/license", name ), file.toPath() );
		return file.getPath();
	}

	/**
	 * Call appIsLicensedOrBypassed as the program does while a user waits for the license dialog and then takes
	 * the steps in order: a String presses the button of that text in a showing window, a Callable is called on
	 * the event thread until it gives a value, which goes into mSeen.
	 */
	private boolean call( Object... steps ) throws Exception
	{
		mDialog = null;
		mSeen.clear();
		mFailure = null;
		Thread user = new Thread( () -> takeSteps( steps ) );
		user.start();

		try
		{
			return LicenseManager.appIsLicensedOrBypassed( mUser, mApp, mMaxBypasses, mView, mPrint, mInfo, mIcon, null );
		}
		finally
		{
			user.interrupt();
			user.join();

			if ( mFailure != null )
				throw mFailure;
		}
	}

	@SuppressWarnings( "unchecked" )
	private void takeSteps( Object[] steps )
	{
		try
		{
			mDialog = (LicenseDialog) poll( () -> showing( LicenseDialog.class, d -> true ) );

			for ( Object step : steps )
			{
				if ( step instanceof String )
				{
					JButton button = (JButton) poll( () -> showing( JButton.class, b -> b.getText().equals( step ) ) );
					SwingUtilities.invokeLater( button::doClick );
				}
				else
					mSeen.add( poll( (Callable<Object>) step ) );
			}
		}
		catch ( InterruptedException e )
		{
			// the call has returned
		}
		catch ( Exception e )
		{
			mFailure = e;
		}
	}

	private static Object poll( Callable<Object> look ) throws Exception
	{
		Object found = null;

		while ( found == null )
		{
			Thread.sleep( 50 );
			FutureTask<Object> task = new FutureTask<>( look );
			SwingUtilities.invokeLater( task );
			found = task.get();
		}

		return found;
	}

	private static <T> T showing( Class<T> type, Predicate<T> which )
	{
		for ( Window window : Window.getWindows() )
			if ( window.isShowing() )
				for ( T component : all( window, type ) )
					if ( which.test( component ) )
						return component;

		return null;
	}

	private static <T> List<T> all( Component component, Class<T> type )
	{
		List<T> found = new ArrayList<>();

		if ( type.isInstance( component ) )
			found.add( type.cast( component ) );

		if ( component instanceof Container )
			for ( Component child : ((Container) component).getComponents() )
				found.addAll( all( child, type ) );

		return found;
	}
}
