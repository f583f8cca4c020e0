package com.miletra.onboard.gui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JLabel;

/**
 * A class that makes it easier to use GridBagLayout
 * Extends GridBagLayout and acts as its layout manager for the container
 * Improves the GBC object by creating default one, and giving you extra methods 
 * for adding components and their associated constraints
 *
 * This utility class maintains the DEFAULT constraints low, so one is able to specify those for if
 * the necessity arises.
 */
public class FormBuilder extends GridBagLayout implements GBC
{
  /** The layout container that will be managed by this form builder. */
  private final Container _container;
  
  /** The most recently-added component. */
  protected Component _comp;
  /** The GBC for the most recently-added component. */
  protected GridBagConstraints _gbc = null;

  /** Whether to reuse one constraints object instead of creating a new one for each component. */
  protected boolean _reuseConstraints = false;
  
  /** Whether to automatically apply the constraints after each change. */
  private boolean _autoCommit = false;
  
  /** The number of rows in the layout. */
  private int _totalRows = 0;
  
  /** The amount of padding to add for each component, by default. */
  private Insets _defaultInsets =  null;


  /**
   * Build a GridBagLayout layout with a default GBC
   * @param cont Container to which this Layout is to be applied
   * @param reuseConstraints if <code>reuseConstraints</code> is true, then the layout will not instantiate a new GridBagConstraints for each widget.
   * If false, then a new one will be created for each GBC.
   * @throws IllegalArgumentException when the container is null
   */
  public FormBuilder(final Container cont, final boolean reuseConstraints)
  {
	  // The delegated constructor builds the first constraints with createGBC, so the reuse flag
	  // set here only affects components added later.
	  this(cont);
	  setReuseConstraints(reuseConstraints);
  }
  
  public FormBuilder(final Container container)
  {
    if(null == container)
      throw new IllegalArgumentException("The layout container must not be null.");
    _container = container;
    // Registers this builder as the container's layout, so the constraints committed here are the
    // ones the container uses.
    _container.setLayout(this);
    
    // the GBC that this Layout will use to add components
    _gbc = createGBC();
  }


  /**
   * Get the final layout in a ready to add component.
   * This method also sets the constraints 
   * for the last item added to this builder.
   * @return the layout container that is the JPanel or similar AWT/Swing container.
   */
  public Component build()
  {
	  // Without this, the last component keeps whatever constraints the layout already had, unless
	  // autoCommit was on.
	  commit();
	  return _container;
  }


  
 /**
   * The state of reusing the constraints; this will affect the coordinates passed to the newly created GBC
   * @param newState If the newState equals to true,  this means that we are REUSING the GBC throughout the dialog; <br/>
   * otherwise a new GBC will be created each time we are moving around the panel.
   */  
  public void setReuseConstraints(boolean newState)
  {
	  _reuseConstraints = newState;
  }

 /**
	 * Set the default inset padding for components added after this call.
	  */
	  public void setDefaultInsets(final int top, final int left, final int bottom, final int right)
	  {
		  setDefaultInsets( new Insets(top, left, bottom, right));
	  }

/**
   * Setting the default insets.
   * <P>
   * Insets can be difficult, and can also affect the alignment and fill.
   * @param newInsets Insets describing the padding for all components added to the current layout, if null, this means no padding will be added for the 
   * newly added components 
   */  
  public void setDefaultInsets(final Insets newInsets) {
	  _defaultInsets = newInsets;
  }

  // ***************************************************************************************
  // ***************************************************************************************
  // APIs for adding the next component
  // ***************************************************************************************
  // ***************************************************************************************
  
  public GBC add(Component component) 
  {
    // Saves the previous component's pending constraints before _gbc is replaced or, with reuse
    // on, changed in place.
    commit();
    
    // Keeps the previous gridx and gridy, so this component lands in the same cell unless it is
    // moved with x, y or xy.
    _gbc = nextGBC();
    // Added without constraints; they are applied by commit or, with autoCommit, by
    // updateConstraints.
    _container.add(component);
    _comp = component;
    updateConstraints(_comp, _gbc);
    
    return this;
  }
  
  
  public GBC add(Component component, final int x, final int y) 
  {
    commit();
    
    _gbc = nextGBC();
    _gbc.gridx = x;
    _gbc.gridy = y;
    
    _container.add(component);
    _comp = component;
    updateConstraints(_comp, _gbc);
        
    return this;
  }

  /**
   * Start a new column
   * @param component Next component that will be added
   */
  public GBC newColumn(Component component)
  {
    commit();
    
    // increment the x by the width
    
    int currentCol = _gbc.gridx;
    // Read before nextGBC, which resets gridwidth to 1 when not reusing. For example, a previous
    // component at column 2 with width 3 gives column 5 on row 0; REMAINDER (0) gives the same
    // column.
    int currentWidth = _gbc.gridwidth;

    _gbc = nextGBC();
    _gbc.gridy = 0;
    
    // RELATIVE (-1) fails this test, so gridx stays RELATIVE.
    if(currentCol >= 0) _gbc.gridx = currentCol + currentWidth;
    _container.add(component);
    _comp = component;
    updateConstraints(_comp, _gbc);
        
    return this;
  }
  
  /**
   * Relative to the last component added, start a new column.
   * @param component Add this component to the setupPanel
   */
  public GBC nextColumn(Component component) 
  {
	  return nextColumn(component, 1);
  }

    /**
     * This command uses a gridx of GridBagConstraints.RELATIVE to start a new column relative to the previous component
     * @param component	Component to be added
     */
	public GBC nextColumnRelative(Component component)
	{
		commit();
		
		_gbc = nextGBC();
		// RELATIVE places it right after the component added before it, on the current gridy.
		_gbc.gridx = GridBagConstraints.RELATIVE;

		_container.add(component);
    _comp = component;
		updateConstraints(_comp, _gbc);
		
		return this;
	}


  /**
   * Relative to the last component added, start a new column.
   * @param component	Add this component to new column in existing row
   * @param gridIncrement	the number of columns to move to the right
   */
  public GBC nextColumn(Component component, final int gridIncrement) 
  {
    commit();
    
    _gbc = nextGBC();
    // Moves by gridIncrement columns regardless of the previous gridwidth; from RELATIVE (-1), an
    // increment of 1 gives column 0.
    _gbc.gridx += gridIncrement;
    
    _container.add(component);
    _comp = component;
    updateConstraints(_comp, _gbc);
   
    return this;
  }
  
  /**
   *  In the same row, start a new column.
   * @param component	Add this component to the setupPanel
   */
  public GBC nextCell(Component component)
  {
	  return nextColumn(component);
  }
	  
	  
  public GBC nextCell(Component component, final int xIncrement)
  {
	  return nextColumn(component, xIncrement);
  }
  

  /**
   * Start a new row below the last component added, at column 0
   * @param component	Add this component to the setupPanel
   */
  public GBC newRow(Component component) 
  {
      return nextRow(component, 1, 0);
  }

  /**
   * Relative to the last component added, start a new row
   * @param component	Add this component to the setupPanel
   */
  public GBC nextRow(Component component)
  {
	  return nextRow(component, 1, -1);
  }

  /**
   * Relative to the last component added, start a new row
   * @param component	Add this component to the setupPanel
   */
  public GBC nextRow(Component component, final int rowAdjust) 
  {
    return nextRow(component, rowAdjust, -1);
  }
  

  /**
   * Relative to the last component added, start a new row
   * @param component	Add this component to the setupPanel
   * @param rowAdjust If this is 1, then this is the next row; 2 would skip a row 
   * @param startColumn the column to start in; a negative value keeps the current column
   */
  public GBC nextRow(Component component, final int rowAdjust, final int startColumn) 
  {
    commit();
    
    _gbc = nextGBC();
    // A rowAdjust of 2 leaves one empty row; gridx is kept unless startColumn is 0 or more.
    _gbc.gridy += rowAdjust;

    if(startColumn >= 0) 
      _gbc.gridx = startColumn;

    _container.add(component);
    _comp = component;
    updateConstraints(_comp, _gbc);
    return this;
  }

  
  
  /**
   *  Use the constraints of another component, keeping the current grid position
   */
  public GBC like(Component otherComponent)
  {
    // The grid position is read from the pending constraints before they are replaced.
    int x = _gbc.gridx;
    int y = _gbc.gridy;
    // GridBagLayout returns a copy of what was last committed for the other component, so edits
    // here never change it and its uncommitted edits are not seen.
    _gbc = getConstraints(otherComponent);
    if(_gbc == null)
           throw new IllegalArgumentException(otherComponent + " has no existing constraints");
    _gbc.gridx = x;
    _gbc.gridy = y;
    // This is not committed here; the copied settings apply to the last added component.
    updateConstraints(_comp, _gbc);
    return this;
  }

  /**
   * If AutoCommit is set to true, each constraint change is applied to this layout immediately
   * @param newState The AutoCommit flag 
   */
  public void setAutoCommit(boolean newState)
  {
    _autoCommit = newState;
  }
  
  /**
   * Use this if AutoCommit is false
   */
  public void commit() 
  {
	  // There is nothing to apply before the first component is added.
	  if (_comp != null) {
	      // GridBagLayout stores a copy, so later changes to _gbc don't alter what was committed.
	      setConstraints(_comp, _gbc);
	  }
  }

  public void columnWidths(final int...widths)
  {
	    // Copied so later changes to the caller's array don't affect the layout.
	    columnWidths = new int[widths.length];
	    System.arraycopy(widths, 0, columnWidths, 0, widths.length);
  }


  public void columnWidth(final int colIndex, final int w)
  {
	  if (colIndex < 0) {
		  throw new IllegalArgumentException("Negative column index in parameter");
	  }
	  
	  if (columnWidths == null) {
		  columnWidths = new int[colIndex + 1];
	  } else if (columnWidths.length < colIndex + 1) {
		  // Grows the array to fit colIndex, keeping earlier widths; new columns get 0.
		  int[] newWidths = new int[colIndex + 1];
		  System.arraycopy(columnWidths, 0, newWidths, 0, columnWidths.length);
		  columnWidths = newWidths;
	  }
	  if (colIndex >= columnWidths.length) {
		  throw new IllegalArgumentException("Invalid column index: " + colIndex);
	  }
	  columnWidths[colIndex] = w;
  }


  public void columnWeights(final double...weights)
  {
	    columnWeights = new double[weights.length];
	    System.arraycopy(weights, 0, columnWeights, 0, weights.length);
  }


  public void rowHeights(final int...heights)
  {
    rowHeights = new int[heights.length];
    System.arraycopy(heights, 0, rowHeights, 0, heights.length);
  }
  
  public void rowHeight(final int h) {
	  // Sized from the rows seen so far; replaces any earlier heights and does not cover rows
	  // added later. With no rows yet the array is empty.
	  rowHeights = new int[_totalRows];
	  Arrays.fill(rowHeights, h);
  }

  public void rowHeight(final int rowIndex, final int h) 
  {
	  if (rowHeights == null) {
		  // Created at the current row count and never grown, so an index at or past _totalRows
		  // throws.
		  rowHeights = new int[_totalRows];
	  }
	  if ((rowIndex < 0) || (rowIndex >= rowHeights.length )) {
		  throw new IllegalArgumentException("Invalid row index: " + rowIndex);
	  }
	  rowHeights[rowIndex] = h;
  }


  // we may want to create a new set of coordinates, instead of changing the old one
  private GridBagConstraints nextGBC()
  {
	  GridBagConstraints gbc;
	  if(_reuseConstraints){
		  // The same object carries width, weights, fill, anchor and insets over to the next
		  // component. createGBC is never called here, so default insets set later are ignored.
		  gbc=_gbc;
	  } else {
		  int storedXPos = _gbc.gridx;
		  int storedYPos = _gbc.gridy;
		  // Only the grid position carries over; everything else resets to the defaults.
		  gbc = createGBC();
		  gbc.gridx= storedXPos;
		  gbc.gridy=storedYPos;
	  }
	  return gbc;
  }


  //
  // IMPLEMENTATION OF THE GBC INTERFACE
  //

  /**
   * Create a gbc with default settings
   */
  private GridBagConstraints createGBC()
  {
    // Cloned so per-component inset edits don't change the defaults or other components.
    final Insets insets = _defaultInsets != null ? (Insets) _defaultInsets.clone() :
    	new Insets(0,0,0,0);

    // Defaults are cell 0,0, one cell in each direction, no weight, anchored WEST and no fill.
    GridBagConstraints gbc = new GridBagConstraints(
    		0, 0, //  gridx, gridy
    		1, 1, // gridwidth, gridheight
    		0.0,0.0, // weightx, weighty
    		GridBagConstraints.WEST, GridBagConstraints.NONE,
    		insets, 0, 0);

    return gbc;
  }


  /** Set the x grid position of this GBC. */
  @Override
  public GBC x(final int x)
  {
    // Changes the pending constraints of the last added component.
    _gbc.gridx = x;
    updateConstraints(_comp, _gbc);
    return this;
  }
  
  /** Add to the x grid position of this GBC. */
  @Override
  public GBC adjustX(final int xAdjustment)
  {
    _gbc.gridx += xAdjustment;
    updateConstraints(_comp, _gbc);
    return this;
  }
  
  /** Set the y grid position of this GBC. */
  @Override
  public GBC y(final int y)
  {
    _gbc.gridy = y;
    updateConstraints(_comp, _gbc);
    return this;
  }
  
  @Override
  public GBC adjustY(final int yAdjustment)  
  {
	    _gbc.gridy += yAdjustment;
	    updateConstraints(_comp, _gbc);
	    return this;
  }

  /** Set the x and y grid position of this GBC. */
  @Override
  public GBC xy(final int x, final int y)
  {
    _gbc.gridx = x;
    _gbc.gridy = y;
    updateConstraints(_comp, _gbc);
    return this;
  }

  /** Set the width of the component in a number of grid cells. */
  @Override
  public GBC width(final int w)
  {
    _gbc.gridwidth = w;
    updateConstraints(_comp, _gbc);
    return this;
  }

  /** Set the width of the component to the number of remaining grid cells. */
  @Override
  public GBC widthRemainder()
  {
	_gbc.gridwidth = GridBagConstraints.REMAINDER;
    updateConstraints(_comp, _gbc);
    return this;
  }

  /** Set the height of the component in a number of grid cells. */
  @Override
  public GBC height(final int h)
  {
    _gbc.gridheight = h;
    updateConstraints(_comp, _gbc);
    return this;
  }

  /**
   * Set the magnitude of this component's relative weight in the horizontal
   * direction of the grid.
   */
  @Override
  public GBC weightX(final double weight)
  {
    _gbc.weightx = weight;
    updateConstraints(_comp, _gbc);
    return this;
  }


  /**
   * Set the magnitude of this component's relative weight in the vertical
   * direction of the grid.
   */
  @Override
  public GBC weightY(final double weight)
  {
    _gbc.weighty = weight;
    updateConstraints(_comp, _gbc);
    return this;
  }

  
  @Override
  public GBC weight(final double weight)  
  { 
	  /*
	   * Set the magnitude of this component's relative weight in both the horizontal and vertical
	   * directions. This implies that the component will grow at the exact same rate in both
	   * directions.
	   */
	_gbc.weightx = weight;
    _gbc.weighty = weight;
    updateConstraints(_comp, _gbc);
    return this;
  }

  
  
  // fill
  @Override
  public GBC horizontal() { return fill(GridBagConstraints.HORIZONTAL); }

  
  @Override
  public GBC vertical() { return fill(GridBagConstraints.VERTICAL); }
  
  @Override
  public GBC both() { return fill(GridBagConstraints.BOTH); }

  
  @Override
  public GBC none() { return fill(GridBagConstraints.NONE); }

  
  private GBC fill(final int fill)
  {
    _gbc.fill = fill;
    updateConstraints(_comp, _gbc);
    return this;
  }

  // anchor
  // Used when the component is smaller than its display area.
  @Override
  public GBC center() { return anchor(GridBagConstraints.CENTER); }

  
  @Override
  public GBC north() { return anchor(GridBagConstraints.NORTH); }

  
  @Override
  public GBC south() { return anchor(GridBagConstraints.SOUTH); }
  
  
  @Override
  public GBC east() { return anchor(GridBagConstraints.EAST); }

  
  @Override
  public GBC west() { return anchor(GridBagConstraints.WEST); }

  
  @Override
  public GBC northeast() { return anchor(GridBagConstraints.NORTHEAST); }

  
  @Override
  public GBC northwest() { return anchor(GridBagConstraints.NORTHWEST); }

  
  @Override
  public GBC southeast() { return anchor(GridBagConstraints.SOUTHEAST); }


  @Override
  public GBC southwest() { return anchor(GridBagConstraints.SOUTHWEST); }

  
  private GBC anchor(final int anchor)
  {
    _gbc.anchor = anchor;
    updateConstraints(_comp, _gbc);
    return this;
  }

  @Override
  public GBC right(final int right)
  {
    // Edits the Insets object in place; with reuse on, it is shared with later components.
    _gbc.insets.right = right;
    updateConstraints(_comp, _gbc);
    return this;
  }

  @Override
  public GBC left(final int left)
  {
    _gbc.insets.left = left;
    updateConstraints(_comp, _gbc);
    return this;
  }

  @Override
  public GBC top(final int top)
  {
    _gbc.insets.top = top;
    updateConstraints(_comp, _gbc);
    return this;
  }

  @Override
  public GBC bottom(final int bottom)
  {
    _gbc.insets.bottom = bottom;
    updateConstraints(_comp, _gbc);
    return this;
  }
  

  /** This alters the padding for this component. In fact, this may interfere with the separation between components, if it is used repeatedly. */
  @Override
  public GBC padX(final int padX) {
	  _gbc.ipadx = padX;
	  updateConstraints(_comp, _gbc);
	  return this;
  }
	
  @Override
  public GBC padY(final int padY) {
	  _gbc.ipady = padY;
      updateConstraints(_comp, _gbc);
      return this;
  }
  
  @Override
  public GBC pad(final int pad) {
      _gbc.ipadx = pad;
      _gbc.ipady = pad;
      updateConstraints(_comp, _gbc);
      return this;
  }
  
 
  @Override
  public GBC insets(final int top, final int left, final int bottom, final int right)
  {
    _gbc.insets.top = top;
    _gbc.insets.left = left;
    _gbc.insets.bottom = bottom;
    _gbc.insets.right = right;
    updateConstraints(_comp, _gbc);
    return this;
  }

  
  @Override
  public GBC insets(final Insets padding)
  {
    // Values are copied, so later changes to padding have no effect.
    _gbc.insets.top = padding.top;
    _gbc.insets.left = padding.left;
    _gbc.insets.bottom = padding.bottom;
    _gbc.insets.right = padding.right;
    updateConstraints(_comp, _gbc);
    return this;
  }


  /**
   * Add the gbc.  This is called each time a widget is added.  Use this instead of the setConstraints method to keep track of the totalRows property as well.
   * 
   * @param component The component to be added
   * @param gbc The GridBagConstraints object to use
   */  
  private void updateConstraints(final Component component, final GridBagConstraints gbc)
  {
	  // Without autoCommit, the change waits for the next commit, add or build.
	  if (_autoCommit) {
		  setConstraints(component, gbc);
	  }
	  	  
	  // Tracks the lowest bottom edge seen; for example, gridy 3 with height 2 gives 5 rows. The
	  // count never shrinks when a component moves up.
	  if (_totalRows < (gbc.gridy + gbc.gridheight)) {
		  _totalRows = gbc.gridy + gbc.gridheight;
	  }
	  
  }


  @Override
  public GBC nextColumn() {
	  return nextColumn(_comp);
  }


  /** Fill the rest of the height of the panel with an invisible empty component. */
  public void fillHeightRemainder() {
	  // The empty label takes all extra height, so the rows above stay at the top. It is committed
	  // on the next add, commit or build.
	  newRow( new JLabel()).vertical().weightY(1.0);
  }

  
}
