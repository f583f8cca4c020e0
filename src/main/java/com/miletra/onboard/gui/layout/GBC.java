/*
 * Fluent setters for the grid constraints of one component; each returns a GBC so calls chain, and
 * FormBuilder applies every call to the component it added most recently.
 */
package com.miletra.onboard.gui.layout;

import java.awt.Component;
import java.awt.Insets;

/**
 * A convenience set of methods to avoid some code duplication when using
 * GridBagConstraints
 */
public interface GBC {
	GBC x(int x);
	GBC adjustX(int xAdjustment);

	GBC y(int y);
	GBC adjustY(int yAdjustment);

	GBC xy(int x, int y);

	GBC width(int w);
	/**
	 * Spans the component to GridBagConstraints.REMAINDER, making it the last cell in its row.
	 */
	GBC widthRemainder();

	GBC height(int h);

	GBC weightX(double weight);
	GBC weightY(double weight);
	GBC weight(double weight);

	GBC horizontal();
	GBC vertical();
	GBC both();
	GBC none();

	GBC center();
	GBC north();
	GBC south();
	GBC east();
	GBC west();
	GBC northwest();
	GBC northeast();
	GBC southwest();
	GBC southeast();

	GBC left(int left);
	GBC right(int right);
	GBC top(int top);
	GBC bottom(int bottom);
	GBC insets(int top, int left, int bottom, int right);
	GBC insets(Insets insets);

	/**
	 * Copies another component's constraints but keeps the current grid x and y.
	 */
	GBC like(Component c);

	GBC padX(int padX);
	GBC padY(int padY);
	GBC pad(int pad);

	GBC nextColumn();

}
