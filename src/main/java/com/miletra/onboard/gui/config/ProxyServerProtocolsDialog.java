/*
 * Shows a modal-style editor for per-protocol proxy hosts and ports plus a "use same proxy"
 * checkbox. setVisible(true) copies the caller's ProxyServerParams into a private copy and puts
 * the default server into the http row. Text-field listeners write edits into that copy, and OK
 * copies the http row back into the default server and then the whole copy into the caller's
 * object, while Cancel just hides the dialog. In same-proxy mode, the https and ftp rows are
 * disabled and mirror the http row, and socks stays separately editable.
 */
package com.miletra.onboard.gui.config;

import com.miletra.onboard.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

public class ProxyServerProtocolsDialog extends JDialog
{
	// Reference for language manager, for convenience
	private final static LanguageManager lm = LanguageManager.getInstance();
		
	private final boolean editable;
	
	private JTextField addressFields[] = new JTextField[ProxyServerParams.NUM_PROTOCOLS];
	private JTextField portFields[] = new JTextField[ProxyServerParams.NUM_PROTOCOLS];
	private JCheckBox sameCBox;
	
	private JButton okButton, cancelButton;
	
	/**
	 * serverParams belongs to the caller and changes only on OK, while localServerParams holds the
	 * edits in progress. localServerParams has no servers until setVisible(true) copies them in.
	 */
	private ProxyServerParams serverParams, localServerParams;
	
	private class AddressFieldDocumentListener implements DocumentListener
	{
		private final int index;
		private final boolean isPortField;
		
		AddressFieldDocumentListener(int index, boolean isPortField)
		{
			this.index = index;
			this.isPortField = isPortField;
		}
		
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			onChange();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			onChange();
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			onChange();
		}
		
		private void onChange()
		{
			// Ignore change events when in same proxy mode except for proxies 0 and 3
			if (!localServerParams.useSameProxies || (index == 0) || (index == 3)) {
				
				if (isPortField)
					localServerParams.servers[index].port = portFields[index].getText();
				else
					localServerParams.servers[index].address = addressFields[index].getText();
			}
			
			// Update dependant fields from proxy 0 (HTTP)
			if (localServerParams.useSameProxies && (index == 0)) {
				updateDependantFields();
			}
			
		}
	}
	
	public ProxyServerProtocolsDialog(ProxyServerParams serverParams, boolean editable)
	{
		setTitle(lm.getMessage("settings.proxy.advancedtitle"));
		this.editable = editable;
		this.serverParams = serverParams;
		// The caller's params must already be filled through setValues or copyFrom before the
		// dialog is shown, because setVisible copies from their defaultServer and servers.
		localServerParams = new ProxyServerParams();
		
		createGui();
	}
	
	private void createGui()
	{
		JPanel innerPanel = new JPanel();
		innerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		innerPanel.setLayout(new GridBagLayout());
		getContentPane().add(innerPanel, BorderLayout.CENTER);
		
		// Header Row
		addComponent(innerPanel, 0, 0, 1, 0.6, new JLabel(lm.getMessage("settings.proxy.protocol")));
		// The address header spans columns 1 and 2, covering both the address field and the ":"
		// label.
		addComponent(innerPanel, 1, 0, 2, 1.0, new JLabel(lm.getMessage("settings.proxy.address")));
		addComponent(innerPanel, 3, 0, 1, 0.4, new JLabel(lm.getMessage("settings.proxy.port")));
		
		// Protocol rows
		addAddressRow(innerPanel, "settings.proxy.http", 0);
		addAddressRow(innerPanel, "settings.proxy.https", 1);
		addAddressRow(innerPanel, "settings.proxy.ftp", 2);
		addAddressRow(innerPanel, "settings.proxy.socks", 3);
		
		// "Use Same" Checkbox
		sameCBox = new JCheckBox(lm.getMessage("settings.proxy.usesame"));
		sameCBox.setEnabled(editable);
		sameCBox.setHorizontalAlignment(SwingConstants.CENTER);
		sameCBox.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Turning the mode off makes rows 1 and 2 show their own stored values again,
				// because same-proxy mode never overwrote them.
				localServerParams.useSameProxies = sameCBox.isSelected();
				updateDependantFields();
			}
		});
		addComponent(innerPanel, 0, 5, 4, 2.0, sameCBox);
		 
		// Ok/Cancel buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

		okButton = new JButton(lm.getMessage("button.ok"));
		okButton.setEnabled(editable);
		okButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// The http row holds the default server while the dialog is open, so it is copied
				// back into the default before the copy replaces the caller's params.
				localServerParams.defaultServer.copyFrom(localServerParams.servers[0]);
				serverParams.copyFrom(localServerParams);
				setVisible(false);
			}
		});
			
		cancelButton = new JButton(lm.getMessage("button.cancel"));
		cancelButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// Cancel only hides the dialog. The next setVisible(true) rebuilds the private
				// copy from the caller's params, so edits made before Cancel are dropped.
				setVisible(false);
			}
		});
			
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		addComponent(innerPanel, 0, 6, 4, 2.0, buttonPanel);
	}
	
	private void addComponent(JPanel panel, int x, int y, int width, double weightx, JComponent component)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.weightx = weightx;
		c.insets = new Insets(3, 3, 3, 3);
		panel.add(component, c);
	}

	private void addAddressRow(JPanel panel, String key, int index)
	{
		// Protocol rows sit in grid rows 1 to 4, below the header in row 0, with the checkbox in
		// row 5 and the buttons in row 6.
		int y = index + 1;		

		// Protocol label
		addComponent(panel, 0, y, 1, 0.6, new JLabel(lm.getMessage(key) + ":"));
		
		// Hostname / IP Address
		JTextField addressField = addressFields[index] = new JTextField(15);
		addressField.getDocument().addDocumentListener(new AddressFieldDocumentListener(index, false));
		addComponent(panel, 1, y, 1, 0.9, addressField);
		
		// Just ':' character
		addComponent(panel, 2, y, 1, 0.1, new JLabel(":"));
		
		// Port Number
		JTextField portField = portFields[index] = new JTextField(4);
		AbstractDocument portDocument = (AbstractDocument)portField.getDocument();
		portDocument.addDocumentListener(new AddressFieldDocumentListener(index, true));
		// The port field gets both a listener and a filter on the same document, so edits that
		// reach the document are also copied into localServerParams.
		portDocument.setDocumentFilter(new PortDocumentFilter(portField)); 
		addComponent(panel, 3, y, 1, 0.4, portField);
	}

	@Override
	public void setVisible(boolean visible) {
		
		if (visible) {
			// The copy comes first, and then the http row is overwritten with the default server.
			// The fields are then filled from that copy, and their change events land in the
			// already-filled copy.
			localServerParams.copyFrom(serverParams);
			localServerParams.servers[0].copyFrom(serverParams.defaultServer);
			updateFields();
		}
		
		super.setVisible(visible);
	}
	
	private void updateFields()
	{
		boolean same = localServerParams.useSameProxies;
		
		// HTTP First
		addressFields[0].setText(localServerParams.servers[0].address);
		portFields[0].setText(localServerParams.servers[0].port);
		
		// Dependent fields
		for (int i=1; i<(3); i++) {
			addressFields[i].setText(localServerParams.servers[same?0:i].address);
			addressFields[i].setEnabled(!same);
			
			portFields[i].setText(localServerParams.servers[same?0:i].port);
			portFields[i].setEnabled(!same);
		}
		
		// SOCKS Last
		addressFields[3].setText(localServerParams.servers[3].address);
		portFields[3].setText(localServerParams.servers[3].port);
	
		sameCBox.setSelected(same);
		
		// When the dialog is not editable, this runs after the loop above, so every field ends up
		// disabled regardless of mode.
		if (!editable) {
			for (int i=0; i<(ProxyServerParams.NUM_PROTOCOLS); i++) {
				addressFields[i].setEnabled(false);
				portFields[i].setEnabled(false);
			}
		}
	}

	/**
	 * This refreshes only the https and ftp rows, using the same rule as the loop in updateFields,
	 * without touching the http, socks or checkbox state.
	 */
	private void updateDependantFields()
	{
		boolean same = localServerParams.useSameProxies;
		
		// Dependent fields
		for (int i=1; i<(3); i++) {
			addressFields[i].setText(localServerParams.servers[same?0:i].address);
			addressFields[i].setEnabled(!same);
			
			portFields[i].setText(localServerParams.servers[same?0:i].port);
			portFields[i].setEnabled(!same);
		}	
	}
}
