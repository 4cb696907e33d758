/*
 * Shows the simulation results for one bus as three charts inside an Eclipse editor: bars for
 * transmission delay per frame, a bus load pie, and a pie for each frame's share of the load. init
 * names the tab and can build a ResultDescription2 from the opened file. createPartControl then
 * builds the datasets from that ResultDescription2 and stores each chart in the bus's BusStats.
 * The save, export and markersAnalysis methods read the charts back from BusStats, so they only
 * work after createPartControl has run. The editor has nothing to save, so isDirty and
 * isSaveAsAllowed are always false.
 */
package com.sellaro.aperf.ui.editors;

import com.sellaro.aperf.util.ResultDescription2;

import embedded.system.kernel.m2.Bus;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.experimental.chart.swt.ChartComposite;

public class BusEditorPart2 extends EditorPart implements  IGotoMarker{
	/**
	 * Severity given to the bus load by setDiagnosticBusLoad and read by markersAnalysis.
	 */
	public enum Diagnostic { Info, Warning, Error }
	
	/**
	 * Source of every statistic and the place where the built charts are kept; it may be supplied
	 * by the constructor or built in init.
	 */
	private ResultDescription2 resultDescription;

	private Bus bus;

	private IProject project;

	/**
	 * Stays null until setDiagnosticBusLoad is called; markersAnalysis treats null the same as
	 * Info.
	 */
	private Diagnostic diagnosticBusLoad;
		
	/**
	 * Any argument may be null; init fills a null project or result description from a file input.
	 */
	public BusEditorPart2(IProject project, Bus bus, ResultDescription2 resultDescription) {
		this.project = project;
		this.bus = bus;
		this.resultDescription = resultDescription;
	}
	
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);		
		
		String name = bus.getName();
		
		// The tab keeps the last two '/' segments of the bus name: "a/b/c" gives i=3, then "a/b"
		// gives j=1, so the title is "b/c"; "a/c" has no second slash and becomes "c"; a name with
		// no slash is used whole.
		int i = name.lastIndexOf('/');
		int j = -1;		
		if (i !=-1) 
			j = name.substring(0, i).lastIndexOf('/');
		setPartName(j!=-1?name.substring(j+1) : i!=-1?name.substring(i+1) : name );
		
		if (input instanceof FileEditorInput) {
			IFile file = ((FileEditorInput)input).getFile();
			// Both values are rebuilt from the file when either one is missing. With any other
			// input type they stay as passed in.
			if (project == null || resultDescription==null) {
				project = file.getProject();			
				resultDescription = new ResultDescription2(file);				
			}
		}
	}
	
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		createCharts(bus, parent);
	}
		
	private void createCharts(Bus bus, Composite composite) {
	    // The layout is a horizontal split with the delay bars on the left and a vertical split on
	    // the right holding the two pies.
	    SashForm form = new SashForm(composite, SWT.HORIZONTAL);
	    form.setSashWidth(7);
	    form.setLayout(new FillLayout());	    
	    
		Composite leftChild = new Composite(form, SWT.NONE);
		leftChild.setLayout(new FillLayout());		
		CategoryDataset transmissionDelayDataset = getTransmissionDelayDataset(bus);
		JFreeChart chart = getTransmissionDelayChart(transmissionDelayDataset);
		// The chart is stored in BusStats so that saveTransmissionDelayChart and
		// getTransmissionDelayChart can export this same instance later.
		resultDescription.getBusStats(bus).setTransmissionDelayChart(chart);
		final ChartComposite chartComposite = new ChartComposite(leftChild, SWT.NONE, chart, true);		
		chartComposite.addChartMouseListener(new ChartMouseListener() {			
			@Override
			public void chartMouseMoved(ChartMouseEvent event) { }			
			@Override
			public void chartMouseClicked(ChartMouseEvent event) {
				// Clicks on a bar only read its series and category keys; the result is not used.
				if (event.getEntity() instanceof CategoryItemEntity) {
					((CategoryItemEntity)event.getEntity()).getRowKey();
					((CategoryItemEntity)event.getEntity()).getColumnKey();
				}				
			}
		});		
		chartComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		Composite rightChild = new Composite(form, SWT.NONE);
		
		// form now points to the inner vertical split, so setWeights at the end sizes the two pies
		// and not the outer left/right split.
		form = new SashForm(rightChild, SWT.VERTICAL);
		rightChild.setLayout(new FillLayout());
	    form.setSashWidth(7);
	    form.setLayout(new FillLayout());	    
		
		Composite rightTopChild = new Composite(form, SWT.NONE);
		rightTopChild.setLayout(new FillLayout());		
		DefaultPieDataset busLoadDataset = getBusLoadPieDataset(bus);
		JFreeChart pieChart = getBusLoadPie(busLoadDataset);
		resultDescription.getBusStats(bus).setBusLoadChart(pieChart);
		ChartComposite pieChartComposite = new ChartComposite(rightTopChild, SWT.NONE, pieChart, true);		
		pieChartComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		
		Composite rightBottomChild = new Composite(form, SWT.NONE);
		rightBottomChild.setLayout(new FillLayout());		
		DefaultPieDataset loadRepartitionPerFrameDataset = getLoadRepartitionPerFramePieDataset(bus);
		pieChart = getLoadRepartitionPerFramePie(loadRepartitionPerFrameDataset);
		resultDescription.getBusStats(bus).setLoadRepartitionPerFrameChart(pieChart);
		pieChartComposite = new ChartComposite(rightBottomChild, SWT.NONE, pieChart, true);		
		pieChartComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		
		// The bus load pie gets 2/5 of the right column's height and the per-frame pie gets 3/5.
		form.setWeights(new int[] {2,3});
	}
	
	private CategoryDataset getTransmissionDelayDataset(Bus bus) {
		// Frames come in slowerFirst order, which sets the left-to-right order of the bars.
		List<ResultDescription2.FrameStats> frameStatsList = resultDescription.getFrameStats(ResultDescription2.slowerFirst, bus);
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();			
		for (ResultDescription2.FrameStats frameStats: frameStatsList) {
			String name = frameStats.getFrame().getName();
			int lastIndexOf = name.lastIndexOf('/');
			name = lastIndexOf!=-1? name.substring(lastIndexOf+1) : name;
			// The id is appended with no separator, so frame "x/Engine" with id 3 becomes category
			// "Engine3". Two frames with the same short name and id would share one category, and
			// their values would overwrite each other.
			name =name + frameStats.getId();			
			// Values are divided by 1000 to fit the axis labeled in ms. Adding rows in the order
			// Max, Avg, Min makes them series 0, 1 and 2, which is the order the widths and colors
			// in getTransmissionDelayChart rely on.
			dataset.addValue(frameStats.getMax()/1000.0, "Max", name);
			dataset.addValue(frameStats.getAverage()/1000.0, "Avg", name);
			dataset.addValue(frameStats.getMin()/1000.0, "Min", name);			
		}
		return dataset;
	}
	
	private DefaultPieDataset getBusLoadPieDataset(Bus bus) {
		ResultDescription2.BusStats busStats = resultDescription.getBusStats(bus);
		DefaultPieDataset dataset = new DefaultPieDataset();
		double load = busStats.getLoad();
		// Truncates to one decimal, not rounds: 47.68 gives 476, then 47.6. The slice for the rest
		// is 100 minus this value, so load is read as a percentage.
		load = ((int)(load*10)) / 10.0;
		// The first key holds the load and the second the free rate; PieRenderer colors them green
		// and light gray in that order.
		dataset.setValue(busStats.getNbFrames()+" frames", load );
		dataset.setValue("Available rate", 100 - load );
		return dataset;
	}
	
	private DefaultPieDataset getLoadRepartitionPerFramePieDataset(Bus bus) {
		List<ResultDescription2.FrameStats> frameStatsList = resultDescription.getFrameStats(ResultDescription2.slowerFirst, bus);
		DefaultPieDataset dataset = new DefaultPieDataset();		
		for (ResultDescription2.FrameStats frameStats: frameStatsList) {
			// A frame may list several buses; only entries whose bus name equals this bus's name
			// add a slice. Repeating a key replaces its earlier value, so the last matching entry
			// for a frame wins.
			for (ResultDescription2.FrameStats.BusDesc busDesc: frameStats.getBusDescList()) {
				if (bus.getName().equals(busDesc.getBusName())) {
					String name = frameStats.getFrame().getName();
					int lastIndexOf = name.lastIndexOf('/');
					name = lastIndexOf!=-1? name.substring(lastIndexOf+1) : name;
					// Unlike the bar categories, a space separates name and id here, e.g. "Engine
					// 3".
					name = name +" " + Integer.toString(frameStats.getId());
					dataset.setValue(name, busDesc.getTotalBusTime());
				}
			}
		}
		return dataset;
	}

	@Override
	public void setFocus() { }

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) { }

	@Override
	public void doSaveAs() { }	
		
	private JFreeChart getTransmissionDelayChart(CategoryDataset dataset) {
	    JFreeChart chart = ChartFactory.createBarChart3D(
	            "Transmission delay",      // chart title
	            "Frames (id)",               // domain axis label
	            "Time (ms)",                  // range axis label
	            dataset,                  // data
	            PlotOrientation.VERTICAL, // orientation
	            true,                     // include legend
	            true,                     // tooltips
	            false                     // urls
	        );
	    
	    chart.getTitle().setFont(new Font("SansSerif", Font.BOLD, 14));	    
	    
	    CategoryPlot plot = (CategoryPlot) chart.getPlot();
	    plot.setBackgroundPaint(Color.white);
	    plot.setOutlineVisible(false);
	    plot.setRangeGridlinePaint(Color.gray);
	    
	    // Replacing the renderer created by the factory would drop its tooltips, so its tooltip
	    // generator is copied onto the layered renderer first.
	    BarRenderer oldRenderer = (BarRenderer)plot.getRenderer();
	    LayeredBarRenderer renderer = new LayeredBarRenderer();
	    renderer.setBaseToolTipGenerator(oldRenderer.getBaseToolTipGenerator());
	    renderer.setDrawBarOutline(false);
	    renderer.setShadowVisible(false);

	    renderer.setSeriesPaint(0, new Color(170, 190, 215));
	    // Layered bars overlap in one slot: Max fills the full width, Avg is 0.4 of it and Min
	    // 0.1, so the smaller values show on top of the larger ones.
	    renderer.setSeriesBarWidth(0, 1);

	    renderer.setSeriesPaint(1, new Color(79, 129, 189));
	    renderer.setSeriesBarWidth(1, 0.4);
	
	    renderer.setSeriesPaint(2, new Color(64, 105, 156));

	    renderer.setSeriesBarWidth(2, 0.1);	    
	    plot.setRenderer(renderer);
	    
	    // Using StandardBarPainter gives flat fills in place of the default gradient look.
	    renderer.setBarPainter(new StandardBarPainter());	    
	    
	    CategoryAxis domainAxis = plot.getDomainAxis();
	    domainAxis.setTickLabelFont(new Font("SansSerif", Font.BOLD, 7));
		// Category labels are rotated up by pi/6 (30 degrees) so the long frame names can sit side
		// by side.
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));		
		
	    ValueAxis rangeAxis = plot.getRangeAxis();
	    rangeAxis.setTickLabelFont(new Font("SansSerif", Font.BOLD, 9));
	    
	    return chart;	    
	}
			
	private JFreeChart getBusLoadPie(DefaultPieDataset dataset) {
	    // Legend, tooltips and URLs are all off here, but a tooltip generator is set on the plot
	    // below.
	    JFreeChart busLoadchart = ChartFactory.createPieChart3D(
	            "Bus load",      // chart title
	            dataset,             // data
	            false,               // include legend
	            false,
	            false
	        );
	    busLoadchart.getTitle().setFont(new Font("SansSerif", Font.BOLD, 14));	    
	    
	    PiePlot3D plot = (PiePlot3D) busLoadchart.getPlot();
	    plot.setBackgroundPaint(Color.white);
	    plot.setOutlineVisible(false);
	    plot.setForegroundAlpha(0.60f);
	    // Labels show the key and the percent share; the tooltip shows the raw value with a "%"
	    // added, which fits because the value is already a percentage.
	    plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {2}"));
	    plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0}: {1}%"));	    	    
	    plot.setSectionOutlinesVisible(false);
	    plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 10));
	    plot.setNoDataMessage("No data available");
	    plot.setCircular(true);
	    // The -45 degree start angle rotates where the first slice (the load) begins.
	    plot.setStartAngle(-45);
	    
	    Color[] colors = {new Color(86,193,60), Color.lightGray };
	    // With two colors and two keys, each slice gets its own color; more keys would reuse the
	    // colors in turn.
	    PieRenderer renderer = new PieRenderer(colors);
	    renderer.setColor(plot, dataset);

	    return busLoadchart;	    
	}
	
	private JFreeChart getLoadRepartitionPerFramePie(DefaultPieDataset dataset) {	    
	    // Tooltips are on here, unlike the bus load pie. No section colors are set, so
	    // JFreeChart's default colors apply.
	    JFreeChart chart = ChartFactory.createPieChart3D(
	            "Load repartition per frame",      // chart title
	            dataset,             // data
	            false,               // include legend
	            true,
	            false
	        );
	    chart.getTitle().setFont(new Font("SansSerif", Font.BOLD, 14));	    	    
	    
	    PiePlot3D plot = (PiePlot3D) chart.getPlot();
	    plot.setBackgroundPaint(Color.white);
	    plot.setOutlineVisible(false);
	    plot.setForegroundAlpha(0.60f);
	    plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {2}"));
	    plot.setSectionOutlinesVisible(false);
	    plot.setLabelFont(new Font("SansSerif", Font.PLAIN, 9));
	    plot.setNoDataMessage("No data available");
	    plot.setCircular(true);
	    return chart;	    
		
	}

	/**
	 * Maps pie keys to colors by position. The color array must not be empty, or the modulo
	 * divides by zero.
	 */
	public static class PieRenderer {
		private Color[] color;
		 public PieRenderer(Color[] color) {
			this.color = color;
		}		 
        // Assigns the colors to the pie sections in turn, cycling through the array
        public void setColor(PiePlot plot, DefaultPieDataset dataset) {
        	List<Comparable> keys = dataset.getKeys();
            for (int i = 0; i < keys.size(); i++)
            {            	
            	// For example, with 2 colors, key 2 gets color 0 and key 3 gets color 1.
            	int x = (i % color.length);
            	plot.setSectionPaint(keys.get(i), color[x]);
            }
        }
		
	}
		
	/**
	 * Writes a 400x300 JPEG of the stored chart. An IOException is printed and not passed to the
	 * caller, so the caller cannot tell whether the write failed.
	 */
	public void saveTransmissionDelayChart(File file) {
		try {
			ResultDescription2.BusStats busStats = resultDescription.getBusStats(bus);
			JFreeChart transmissionDelayChart = busStats.getTransmissionDelayChart();
			ChartUtilities.saveChartAsJPEG(file, transmissionDelayChart, 400, 300);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same export for the bus load pie. Any red error styling from markersAnalysis is on the
	 * stored chart, so it appears in the image too.
	 */
	public void saveBusLoadChart(File file) {
		try {
			ResultDescription2.BusStats busStats = resultDescription.getBusStats(bus);
			JFreeChart busLoadChart = busStats.getBusLoadChart();
			ChartUtilities.saveChartAsJPEG(file, busLoadChart, 400, 300);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	public void saveLoadRepartitionPerFrameChart(File file) {
		try {
			ResultDescription2.BusStats busStats = resultDescription.getBusStats(bus);
			JFreeChart loadRepartitionPerFrameChart = busStats.getLoadRepartitionPerFrameChart();
			ChartUtilities.saveChartAsJPEG(file, loadRepartitionPerFrameChart, 400, 300);
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	

	/**
	 * Renders the delay chart into memory at 400x300 with no rendering info. Returns null if
	 * writing fails.
	 */
	public ByteArrayOutputStream getTransmissionDelayChart() {
		ResultDescription2.BusStats busStats = resultDescription.getBusStats(bus);
		JFreeChart transmissionDelayChart = busStats.getTransmissionDelayChart();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ChartUtilities.writeChartAsJPEG(out, transmissionDelayChart, 400, 300,null);
			out.close();
			return out;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Only records the value; markersAnalysis must be called afterwards for the chart to change.
	 */
	public void setDiagnosticBusLoad(Diagnostic diag) {
		diagnosticBusLoad = diag;
	}

	@Override
	public void gotoMarker(IMarker marker) {
		
	}
	
	// Highlights the bus load chart in red on an error diagnostic, restores the plain look on none or info
	public void markersAnalysis() {
		// Returns early when no result description exists, for example when init got a non-file
		// input and nothing was passed to the constructor.
		if (resultDescription == null)
			return;		
		ResultDescription2.BusStats busStats = resultDescription.getBusStats(bus);
		JFreeChart busLoadChart = busStats.getBusLoadChart();

	    Plot plot = busLoadChart.getPlot();
	    PiePlot3D piePlot3D = null;
		if (plot instanceof PiePlot3D) {
			piePlot3D = (PiePlot3D) plot;
		}

		// Warning falls into this branch but matches no inner case, so it leaves the chart as it
		// is. Only Error changes the look.
		if (diagnosticBusLoad != null && diagnosticBusLoad != Diagnostic.Info) {
			if (piePlot3D != null) {
				if (diagnosticBusLoad == Diagnostic.Error) {
					plot.setOutlineVisible(true);
					piePlot3D.setBackgroundPaint(new Color(251,200,200));
					piePlot3D.setOutlinePaint(Color.red);
				}
			}
		} else {
			piePlot3D.setBackgroundPaint(Color.white);
			plot.setOutlineVisible(false);
			piePlot3D.setOutlinePaint(Color.black);		    
		}
		
		
	}


}
