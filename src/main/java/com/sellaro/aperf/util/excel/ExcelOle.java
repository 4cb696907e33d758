/*
 * Drives Excel through SWT OLE automation, wrapping each automation object in a small Java class.
 * An Excel wraps the root automation object. Its activeSheet() and activeChart() build a Worksheet
 * or a Chart, and Worksheet.range() builds Range objects; each child is registered in the objects
 * list of the wrapper that made it. Every operation resolves a member name to a dispatch id with
 * getIDsOfNames, then reads, sets or invokes that member, and releases any intermediate Variant or
 * automation at once. Calling dispose() on the Excel releases its own automation and, recursively,
 * every child created through it.
 */
package com.sellaro.aperf.util.excel;

import java.util.ArrayList;

import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Base of all wrappers. The nested classes are inner, non-static classes, so each instance is
 * created through an enclosing ExcelOle, as in new Worksheet(this) inside Excel.
 */
public class ExcelOle {		
	/**
	 * Wraps one sheet automation and owns the Range objects created from it.
	 */
	@SuppressWarnings("javadoc")
	public class	Worksheet			extends	ExcelOle {
		/**
		 * Reads ActiveSheet once, so the automation refers to the sheet that was active at
		 * construction time.
		 */
		public	Worksheet				(Excel		excel				)	{						
			int[]				ids =			excel.ole.getIDsOfNames(new String[] {"ActiveSheet"});			
			Variant property =			excel.ole.getProperty (ids[0]);			
			ole = property.getAutomation();
			// Only the carrier Variant is released here; the automation taken from it stays in ole
			// until dispose().
			property.dispose();
			
		}
		
		/**
		 * @param	address	Address to get range from (e.g. "K33")
		 */
		public	Range	range		(String			 address			){			
			Range range = new Range (this, address);
			// Registering the range ties its lifetime to this worksheet, so disposing the
			// worksheet disposes the range too.
			objects.add(range);
			return range;
		}
		
		/**
		 * @param	address1	First cell of the range (e.g. "K33")
		 * @param	address2	Last cell of the range
		 */
		public	Range	range		(String			 address1,String address2){			
			Range range = new Range (this, address1, address2);
			objects.add(range);
			return range;
		}

		/**
		 * Paste
		 */		
		public	void	paste			(																){			
			// Paste takes no destination argument here, so the clipboard content goes to the
			// sheet's current selection.
			int[] ids =			ole.getIDsOfNames(new String[] {"Paste"});
			ole.invoke (ids[0]);			
		}
	}	
		
	/**
	 * Wraps a cell range automation resolved on a worksheet.
	 */
	@SuppressWarnings("javadoc")
	public class	Range				extends	ExcelOle {		
		Range					(Worksheet 	 worksheet, 	String 		 address				){
			int[]				ids =			worksheet.ole.getIDsOfNames(new String[] {"Range"});			
			// The address is passed as the one-element array built by variant(String); for example
			// "K33" yields the single cell K33.
			Variant property =			worksheet.ole.getProperty (ids[0], variant(address));	
			ole = property.getAutomation();
			property.dispose();			
		}
		
		/**
		 * Range
		 * @param	worksheet The select worksheet
		 * @param 	address1 The first cell for example A1
		 * @param 	address2 The last cell for example A3 
		 */
		Range					(Worksheet 	 worksheet, 	String 		 address1, String address2				){
			int[]				ids =			worksheet.ole.getIDsOfNames(new String[] {"Range"});			
			// Two corner arguments give the rectangle spanning them; for example "A1" and "C3"
			// give the nine cells A1:C3.
			Variant property =			worksheet.ole.getProperty (ids[0], new Variant[] {new Variant(address1), new Variant(address2)});	
			ole = property.getAutomation();
			property.dispose();			
		}
		
		
		/**
		 * Copy
		 */
		public	void	copy			(																){			
			// Copy is called with no destination, so the range goes to the clipboard for a later
			// paste call.
			int[] ids =			ole.getIDsOfNames(new String[] {"Copy"});
			ole.invoke(ids[0]);
			
		}
		
		/**
		 * Paste
		 */
		public	void	paste			(																){			
			int[] ids =			ole.getIDsOfNames(new String[] {"Paste"});
			ole.invoke(ids[0]);
			
		}
		
		
		public	void	columnWidth		(int			 columnWidth			){			
			int[] ids =			ole.getIDsOfNames(new String[] {"ColumnWidth"});	
			System.out.println("width="+columnWidth);
			ole.setProperty(ids[0],variant (columnWidth) );
		}
		
		public	String	text			(																){			
			// Text is the value as displayed after number formatting, so it can differ from the
			// stored cell value.
			int[] ids =			ole.getIDsOfNames(new String[] {"Text"});	
			Variant property = ole.getProperty ( ids[0] );
			String text = property.getString();
			property.dispose();
			return text;			
		}			
		
		/**
		 * The colour is set through the Interior sub-object. Both the Variant and the interior
		 * automation are released after ColorIndex is written, and the index is passed through
		 * unchanged.
		 */
		public	void	color			(int			 colorIndex			){			
			int[] ids =			ole.getIDsOfNames(new String[] {"Interior"});			
			Variant property =			ole.getProperty ( ids[0] );
			OleAutomation interior =	property.getAutomation();	
			int[] ids2 = interior.getIDsOfNames(new String[] {"ColorIndex"});
			interior.setProperty ( ids2[0], variant(colorIndex) );
			interior.dispose();
			property.dispose();
		}		
		
		/**
		 * Uses the same sub-object pattern as color(), going through Font to set its Size.
		 */
		public	void	fontSize		(int			 size					){			
			int[] ids =			ole.getIDsOfNames(new String[] {"Font"});			
			Variant property =			ole.getProperty ( ids[0] );
			OleAutomation font =		property.getAutomation();	
			int[] ids2 = font.getIDsOfNames(new String[] {"Size"});
			font.setProperty ( ids2[0], variant(size) );
			font.dispose();
			property.dispose();
		}		
		
		/**
		 * Sets the text colour through Font.ColorIndex, whereas color() fills the cell Interior.
		 */
		public	void	fontColor		(int			 colorIndex			){			
			int[] ids =			ole.getIDsOfNames(new String[] {"Font"});			
			Variant property =			ole.getProperty ( ids[0] );
			OleAutomation font =		property.getAutomation();	
			int[] ids2 = font.getIDsOfNames(new String[] {"ColorIndex"});
			font.setProperty ( ids2[0], variant(colorIndex) );
			font.dispose();
			property.dispose();
		}
		
		/**
		 * Only turns bold on; no parameter clears it.
		 */
		public	void	bold			(																){			
			int[] ids =			ole.getIDsOfNames(new String[] {"Font"});			
			Variant property =			ole.getProperty ( ids[0] );
			OleAutomation font =		property.getAutomation();	
			int[] ids2 = font.getIDsOfNames(new String[] {"Bold"});
			font.setProperty ( ids2[0], variant(true) );	
			font.dispose();
			property.dispose();
		}
		
		/**
		 * Set directly on the range with no sub-object; the alignment constant is passed through
		 * unchanged.
		 */
		public	void	horizontalAlignement	(int alignment			){			
			int[] ids = ole.getIDsOfNames(new String[] {"HorizontalAlignment"});			
			ole.setProperty ( ids[0], variant(alignment) );
			
		}
	
		public	void	orientation	(int		orientation			){			
			int[] ids =			ole.getIDsOfNames(new String[] {"Orientation"});			
			ole.setProperty ( ids[0], variant(orientation) );
			
		}
		
		/**
		 * AddComment returns the new comment object, and Visible is then set to false on that
		 * returned object.
		 */
		public	void	addComment(String text) {
			// Add comment
			int[] ids =	ole.getIDsOfNames(new String[] {"AddComment"});			
			Variant comment = ole.invoke(ids[0],variant (text) );
			// Hide comment
			ids = ole.getIDsOfNames(new String[] {"Comment"});
			Variant commentProperty = ole.getProperty(ids[0]);
			OleAutomation commentObject = comment.getAutomation();
			ids =	commentObject.getIDsOfNames(new String[] {"Visible"});
			commentObject.setProperty(ids[0], variant(false));
			
			// All three handles are released here; this Range keeps none of them.
			comment.dispose();
			commentProperty.dispose();
			commentObject.dispose();
		}
		
		/**
		 * AutoFit is invoked on EntireColumn, so each column the range touches is fitted as a
		 * whole, not just the range's own cells.
		 */
		public	void	columnsAutoFit() {
			int[] ids =	ole.getIDsOfNames(new String[] {"EntireColumn"});			
			Variant property = ole.getProperty(ids[0]);			
			OleAutomation column = property.getAutomation();
			ids = column.getIDsOfNames(new String[] {"AutoFit"});
			column.invoke(ids[0]);
			property.dispose();
			column.dispose();
		}
		
		/**
		 * Add Validation list
		 * @param list the list for example = "=&$Q2$5:$Q$11"
		 */
		public	void	validateList(String list) {
			// Validation is reached through its own sub-object, whose Add method installs a list
			// rule that draws its allowed values from the formula string.
			int[] ids =	ole.getIDsOfNames(new String[] {"Validation"});			
			Variant property = ole.getProperty(ids[0]);			
			OleAutomation validation = property.getAutomation();
			
			ids = validation.getIDsOfNames(new String[] {"Add"});			
			//Add(Type, AlertStyle, Operator, Formula1, Formula2)
			Variant[] args = new Variant[] {
				new Variant (3), //xlValidateList
				new Variant (1), //xlValidAlertStop
				new Variant (1), //xlBetween
				new Variant (list),	//Formula1
					};
						
			// The four arguments are positional; Formula2 is not passed.
			validation.invoke(ids[0],args);
			property.dispose();
			validation.dispose();
		}
		
	}
	
	/**
	 * Wraps a chart automation that is created on construction.
	 */
	@SuppressWarnings("javadoc")
	public class	Chart		extends	ExcelOle {		
		/**
		 * Invokes Add on the Charts collection of the wrapped object, then reads ActiveChart to
		 * get an automation for the new chart.
		 */
		Chart					(Excel excel){
			int[]				ids = excel.ole.getIDsOfNames(new String[] {"Charts"});	                          				
			Variant property = excel.ole.getProperty (ids[0]);
			OleAutomation charts =	property.getAutomation();
			ids = charts.getIDsOfNames(new String[] {"Add"});	
			charts.invoke(ids[0]);
			charts.dispose();
			property.dispose();
			// The chart just added is the active one.
			ids = excel.ole.getIDsOfNames(new String[] {"ActiveChart"});
			property = excel.ole.getProperty(ids[0]);
		    ole = property.getAutomation();
		    property.dispose();

		}
		
		/**
		 * @param type chart type, e.g. xlLineMarkers -> 65     
		 */
		public	void	chartType		(int			 type					){			
			// The type code is passed through unchanged.
			int[] ids = ole.getIDsOfNames(new String[] {"ChartType"});		
			ole.setProperty(ids[0],variant(type));			
			
		}		
		/**
		 * @param style -> 337     
		 */
		public	void	chartStyle		(int			style					){			
			int[] ids = ole.getIDsOfNames(new String[] {"ChartStyle"});		
			ole.setProperty(ids[0],variant(style));			
			// ClearToMatchStyle is invoked after the new style is set.
			ids = ole.getIDsOfNames(new String[] {"ClearToMatchStyle"});	
			ole.invoke(ids[0]);		
		}					       		
		
		/**
		 * Reaches the ChartTitle sub-object and writes its Text property.
		 */
		public	void	title			(String title					){			
			// Get the Chart Title
			int[] ids = ole.getIDsOfNames(new String[] {"ChartTitle"});
			Variant property = ole.getProperty(ids[0]);
			OleAutomation chartTitle = property.getAutomation();
			ids = chartTitle.getIDsOfNames(new String[] {"Text"});
			chartTitle.setProperty(ids[0],variant(title));			
			chartTitle.dispose();
			property.dispose();			
		}					
		/**
		 * @param layout -> 3     
		 */
		public	void	applyLayout		(int			layout				){			
			int[] ids = ole.getIDsOfNames(new String[] {"ApplyLayout"});		
			ole.invoke(ids[0], variant(layout));			
			
		}					       		

		/**
		 * The range string is resolved on the given worksheet, so the chart's data comes from that
		 * sheet whichever sheet is active.
		 */
		public void setSourceData (Worksheet worksheet, String Range) {
			int[]					ids = worksheet.ole.getIDsOfNames(new String[] {"Range"});	                              
			Variant					Range_ = worksheet.ole.getProperty (ids[0],  variant(Range)  );	                          
			ids = ole.getIDsOfNames(new String[] {"SetSourceData"});
			ole.invoke (ids[0],  new Variant[] {  Range_ }	  );
			
			// The range Variant is released after SetSourceData has been invoked with it.
			Range_.dispose();
		}	

		
		@SuppressWarnings("javadoc")
		public	void	xValues	(Worksheet worksheet, String xRange){
			int[]				ids =		worksheet.ole.getIDsOfNames(new String[] {"Range"});			                          
			Variant				xRange_ =	worksheet.ole.getProperty (ids[0],  variant(xRange));

			ids = ole.getIDsOfNames(new String[] {"SeriesCollection"});          				
			// SeriesCollection is invoked with the index 1, so the result is the first series
			// rather than the whole collection.
			Variant seriesCollection = ole.invoke (ids[0],variant(1));
			//SeriesCollection
			OleAutomation SeriesCollection =	seriesCollection.getAutomation();	         
		    
		    ids = SeriesCollection.getIDsOfNames(new String[] {"XValues"});
		    SeriesCollection.setProperty ( ids[0],  new Variant[] {  xRange_ }	  );         
		    
	    	 SeriesCollection.dispose();
		    seriesCollection.dispose();
		    xRange_.dispose();
		}
		
		
		/**
		 * Calls Location with Where set to 2 and Name set to "Result". The chart is placed as an
		 * object on the sheet with that name.
		 */
		public	void	location		(												){			
		    int[] idsLocation =	 ole.getIDsOfNames(new String[] {"Location"});			
	        			
			int[] idsWhere = 	 		  				  ole.getIDsOfNames(new String[] {"Where"});			
			int[] idsName = 	 		  				  ole.getIDsOfNames(new String[] {"Name"});			
			
		    Variant[] xlLocationAsObject =  variant (2); // xlLocationAsObject
		    Variant[] Feuil1 = variant ("Result");
				
			// Passes the single element of each one-element array as the positional arguments
			// Where and Name.
			ole.invoke( idsLocation[0] , new Variant[] {xlLocationAsObject[0] , Feuil1[0]});

		}			
	}
	
	/**
	 * Entry point wrapping the root automation given by the caller.
	 */
	@SuppressWarnings("javadoc")
	public class	Excel				extends	ExcelOle {
		/**
		 * Takes ownership of the given automation, which dispose() releases.
		 */
		public	Excel					(OleAutomation 								ole					){			
			this.ole = ole;			
		}
		
		/**
		 * Reaches the Application object and sets its CutCopyMode property to false.
		 */
		public	void	cutCopyMode				( ){			
			int[] ids =			ole.getIDsOfNames(new String[] {"Application"});
			Variant property = ole.getProperty(ids[0]);
			OleAutomation application = property.getAutomation();
			
			ids = application.getIDsOfNames(new String[] {"cutCopyMode"});	
			application.setProperty(ids[0],variant (false));
			property.dispose();
			application.dispose();
		}
		
		/**
		 * Opens the file through the Workbooks collection. The resulting workbook is not kept, so
		 * later calls act on whatever sheet or chart is active.
		 */
		public	void	open					(String				 fileName			){			
			int[] ids =			ole.getIDsOfNames(new String[] {"Workbooks"});			
			
			Variant property =			ole.getProperty (ids[0]);	                          
			OleAutomation workbooks =	property.getAutomation();

		    int[] idsO =			  workbooks.getIDsOfNames(new String[] {"Open"});
			int idO = idsO[0];
			System.out.println("open");
			Variant workbook = workbooks.invoke(idO, variant (fileName)); 
			// The returned Variant is released only when invoke returned one.
			if (workbook != null) {
				workbook.dispose();
			}
			workbooks.dispose();
			property.dispose();
		}
		
		public	Worksheet	activeSheet				(){			
			// Each call builds a new Worksheet, so two calls give two wrappers, both kept until
			// dispose().
			Worksheet activeSheet = new Worksheet (this);
			objects.add(activeSheet);
			return activeSheet;
			
		}
		
		public Chart activeChart(){		
			// Each call adds a new chart before wrapping it.
			Chart chart = new Chart (this);	    
			objects.add(chart);
			return chart;
		}
	}
	
	/**
	 * OLE automation object that will eventually be released via {@link #dispose()}.
	 */
	public OleAutomation ole;
	/**
	 * Holds the children created through this object; dispose() walks this list.
	 */
	public ArrayList<ExcelOle> objects = new ArrayList<ExcelOle>();
	
	/**
	 * Each helper wraps one value in a one-element array, the argument form the OleAutomation
	 * calls take; for example variant(3) gives {Variant(3)}.
	 */
	@SuppressWarnings("javadoc")
	public Variant[] variant (Boolean		bool){return new Variant[]{ new Variant (bool)};}
	@SuppressWarnings("javadoc")
	public Variant[] variant (int i			){return new Variant[]{ new Variant (i)};}
	@SuppressWarnings("javadoc")
	public Variant[] variant (String s		){return new Variant[]{ new Variant (s)};}
	
	/**
	 * Disposes this Excel OLE automation object and any automation objects 
	 * created via this one.
	 */
	public void dispose (){
		// The own automation is released first, then each child in turn, and clearing the list
		// stops a second call from disposing the same children again.
		ole.dispose();
		for (ExcelOle o : objects){
			o.dispose();
		}
		objects.clear();		
	}
}
