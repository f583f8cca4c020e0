/*
 * Shows the launcher settings as a fixed-size frame with About, application, proxy, security and
 * advanced tabs, and opens on the proxy tab. createGui builds the tabs and buttons, then fills
 * every panel from the shared LauncherEnvironment through loadValues. OK writes the panels back to
 * the environment's configuration, re-applies the proxy settings and closes the frame, while
 * Cancel just closes it. When a follow-on consumer is supplied, files dropped on the frame and
 * descriptors picked from a Launch menu both go to one FileToLaunchParameters instance.
 */
package com.miletra.onboard.gui.config;

import com.miletra.onboard.common.AppConfiguration;
import com.miletra.onboard.common.OperatingSystem;
import com.miletra.onboard.core.command.LaunchParameters;
import com.miletra.onboard.environment.LauncherEnvironment;
import com.miletra.onboard.gui.LauncherCommonFrame;
import com.miletra.onboard.gui.layout.FormBuilder;
import com.miletra.onboard.i18n.LanguageManager;
import com.miletra.onboard.proxy.ProxyManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//-------------------------------------------------------------------------------------------------------------------
public class LauncherConfigWindow extends LauncherCommonFrame
{
	// Reference for language manager, for convenience
	private static final LanguageManager lm = LanguageManager.getInstance();
	
	// Logger
	private static final Logger logger = LoggerFactory.getLogger("LauncherConfigWindow");
	
	private JTabbedPane tabbedPane;
	
	/**
	 * loadValues fills all four panels, but saveValues writes back only the proxy, security and
	 * advanced panels.
	 */
	private AppSettingsPanel appSettingsPanel;
	private ProxySettingsPanel proxySettingsPanel;
	private SecuritySettingsPanel securitySettingsPanel;
	private AdvancedSettingsPanel advancedSettingsPanel;
	
	private JButton okButton, cancelButton;
	
	private final LauncherEnvironment environment;
	
	//-----------------------------------------------------------------
	public LauncherConfigWindow(LauncherEnvironment environment, Consumer<LaunchParameters> followOnConsumer, String title)
	{
		super(title);
		// The environment must be assigned before createGui, because createAboutPane and
		// loadValues both read from it.
		this.environment = environment;
		createGui();
		
		// Add actions to allow drag and drop at the settings window, and launch from a menu selection.
		if (followOnConsumer != null) {
			// The drop target and the menu share this one instance, so dropped files and chosen
			// files take the same launchFiles path.
			FileToLaunchParameters fileToLaunch = new FileToLaunchParameters(followOnConsumer);
			ConfigTransferListener transferListener = new ConfigTransferListener(fileToLaunch::launchFiles);
			// ACTION_COPY is the only drop action offered, and the final true makes the target
			// active at once.
			setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY, transferListener, true));

			installLaunchMenu(fileToLaunch);
		}
	}

	//-----------------------------------------------------------------
	private void installLaunchMenu(FileToLaunchParameters fileCallback) {
		// Create the launch menu item, with action
		MenuItem item = new MenuItem(lm.getMessage("settings.menu.launch.item"));
		// The chooser opens on each menu selection, so nothing from an earlier pick is kept
		// between selections.
		item.addActionListener(e -> selectDescriptorsToLaunch(fileCallback));

		// Create the menu itself, with the menu item on it
		Menu menu = new Menu(lm.getMessage("settings.menu.launch"));
		menu.add(item);

		// Add to the menu bar, creating one if needed
		MenuBar menuBar = getMenuBar();
		// This is an AWT MenuBar, not a Swing one, so it goes through getMenuBar/setMenuBar. An
		// existing bar gets the menu appended, and otherwise a new bar is created and installed.
		if (menuBar == null) {
			menuBar = new MenuBar();
			menuBar.add(menu);
			setMenuBar(menuBar);
		} else {
			menuBar.add(menu);
		}
	}

	//-----------------------------------------------------------------
	private void selectDescriptorsToLaunch(FileToLaunchParameters fileCallback) {
		// Define filter for .icews files
		javax.swing.filechooser.FileFilter filter = new FileFilter() {
			@Override
			public String getDescription() {
				return "ICE WebStart Descriptors (*.icews)";
			}
			
			@Override
			public boolean accept(File f) {
				// Directories pass so the user can browse into them. The suffix test is
				// case-sensitive, so "setup.ICEWS" is hidden under this filter but still shows
				// under the accept-all filter, which stays available.
				return f.isDirectory() || f.getName().endsWith(".icews");
			}
		};

		// Create the chooser instance
		File home = new File(System.getProperty("user.home"));
		JFileChooser fileChooser = new JFileChooser(home);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// With multi-selection on, getSelectedFiles returns every picked file, not just one.
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.setAcceptAllFileFilterUsed(true);

		fileChooser.addChoosableFileFilter(filter);
		// addChoosableFileFilter only lists the filter, and setFileFilter makes it the one active
		// when the dialog opens.
		fileChooser.setFileFilter(filter);
		
		int chooserResult = fileChooser.showDialog(this, lm.getMessage("settings.menu.launch.approve"));
		
		// Process the chooser result if not canceled
		if (chooserResult == JFileChooser.APPROVE_OPTION) {
			File[] selectedFiles = fileChooser.getSelectedFiles();
			// A cancelled or closed dialog never reaches the callback, and neither does an empty
			// selection.
			if (selectedFiles != null && selectedFiles.length > 0) {
				fileCallback.launchFiles(Arrays.asList(selectedFiles));
			}
		}
	}

	//-----------------------------------------------------------------
	private void createGui()
	{		
		getContentPane().setBackground(Color.WHITE);
		
		// TabbedPane
		tabbedPane = new JTabbedPane();
		
		// Add about panel
		tabbedPane.add(lm.getMessage("settings.about.title"), createAboutPane());
		
		// Add application settings
		appSettingsPanel = new AppSettingsPanel();
		tabbedPane.add(lm.getMessage("settings.apps.title"), appSettingsPanel);
		
		// Add proxy panel
		proxySettingsPanel = new ProxySettingsPanel();
		tabbedPane.add(lm.getMessage("settings.proxy.title"), proxySettingsPanel);
		
		// Add Security Settings panel
		securitySettingsPanel = new SecuritySettingsPanel();
		tabbedPane.add(lm.getMessage("settings.security.title"), securitySettingsPanel);		
		
		// Add Advanced Settings panel
		advancedSettingsPanel = new AdvancedSettingsPanel();
		tabbedPane.add(lm.getMessage("settings.advanced.title"), advancedSettingsPanel);
		 
		 // Default to Proxies tab
		tabbedPane.setSelectedComponent(proxySettingsPanel);
		 
		// Add to the content panel
		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		 
		// Button panel
		JPanel buttonPanel = createButtonPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		// This must follow createButtonPanel, because it attaches listeners to okButton and
		// cancelButton, which that method creates.
		registerListener();
		
		// Size the window to fit its contents
		pack();
		
		// Disable resize of application window
		setResizable(false);

		// Load values
		loadValues();
		
		// Set icon
		setDefaultIcon();
	}
	
	//-----------------------------------------------------------------
	private JPanel createButtonPanel()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(new EmptyBorder(5,5,5,5));
	    
		okButton = new JButton(lm.getMessage("button.ok"));
		cancelButton = new JButton(lm.getMessage("button.cancel"));
		// OK takes Cancel's preferred size, so both buttons are the same width whatever the
		// translated labels are.
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		return buttonPanel;
	}
	
	//-----------------------------------------------------------------
	private Component createAboutPane()
	{
	    OperatingSystem operatingSystem = environment.getOperatingSystem();
	    
	    String javaPath = System.getProperty("java.home");
	    String basePath = environment.getDirectories().getBaseDirectory(true).toString();
	    // This is a plain string-prefix test. With base "/opt/app" and java.home "/opt/app/jre",
	    // the label shows just "jre", while a Java home outside the base stays a full path.
	    if (javaPath.startsWith(basePath)) {
	    	File file = new File(javaPath);
	    	javaPath = file.getName();
	    }
	    
		JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        FormBuilder builder = new FormBuilder(panel);
        
        // IWS Version etc
        builder.newRow(new JLabel("IWS Version:"));
        builder.nextColumn(new JLabel(environment.getIwsVersion())).left(5);
        
        builder.newRow(new JLabel("Java Home:")).top(5);
        builder.nextColumn(new JLabel(javaPath)).left(5).top(5);
        
        builder.newRow(new JLabel("Script Path:")).top(5);
        builder.nextColumn(new JLabel(System.getProperty("iws.script"))).left(5).top(5);

        builder.newRow(new JLabel("Detected OS:")).top(5);
        builder.nextColumn(new JLabel(operatingSystem.getType().toString())).left(5).top(5);
        
        builder.newRow(new JLabel("Detected Bits:")).top(5);
        builder.nextColumn(new JLabel(Integer.toString(operatingSystem.getBitSize().size()))).left(5).top(5);

        // An empty trailing row with weight 1.0 is the only weighted row in this form.
        builder.nextRow(new JLabel()).weight(1.0);
        
        return builder.build();
	}	
	
	//----------------------------------------------------------------
	private void registerListener()
	{
		okButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				onOK();
			}
		});
		
		cancelButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				onCancel();
			}
		});
	}

	//----------------------------------------------------------------
	public void loadValues()
	{
		appSettingsPanel.loadValues(environment);
		proxySettingsPanel.loadValues(environment);
		securitySettingsPanel.loadValues(environment);
		advancedSettingsPanel.loadValues(environment);
		
		// If tryInternalWriteLock returns false, OK is disabled, so the window can be viewed but
		// not saved, and Cancel still works.
		boolean editable = environment.getDirectories().tryInternalWriteLock();
		
		okButton.setEnabled(editable);
	}
	
	//----------------------------------------------------------------
	public void saveValues()
	{
		// Write access is checked again at save time instead of relying on the OK button's enabled
		// state.
		boolean editable = environment.getDirectories().tryInternalWriteLock();
		
		// Only save values if we have write access
		if (editable)
		{
			proxySettingsPanel.saveValues(environment);
			securitySettingsPanel.saveValues(environment);
			advancedSettingsPanel.saveValues(environment);
			
			// Attempt to apply new proxy settings
			try {
				AppConfiguration configuration = environment.getConfiguration();
				// The configuration is saved before the proxy manager is re-initialised from the
				// same object. Any exception from either step is only logged, so the caller
				// carries on.
				configuration.save();
				ProxyManager.getInstance().initProxy(configuration);
			} catch (Exception e) {
				logger.error("Error applying proxy", e);
			}
		}
		else
			logger.error("User attempted to save settings without write permissions");
	}
	
	/**
	 * OK always closes the window, whether saving succeeded, failed or was skipped for lack of
	 * write access.
	 */
	public void onOK()
	{
		saveValues();
		dispose();
	}
	
	/**
	 * Cancel closes the window without writing anything, so edits made in the panels are dropped.
	 */
	public void onCancel()
	{
		dispose();
	}

}
