/*
 * Shows the simulation results for one bus as three charts in a read-only editor. The first is a
 * layered bar chart of each frame's maximum, average and minimum transmission delay. The second is
 * a pie of the bus load against the free rate, and the third is a pie of how bus time is shared
 * among frames. init names the part and, when the editor is opened from a file, fills in the
 * project and results. createPartControl then builds the charts and stores each one in the bus
 * statistics of the ResultDescription, and the save, export and markersAnalysis methods read them
 * back from there, so they need createPartControl to have run first.
 */
package com.sellaro.aperf.ui.editors;

import com.sellaro.aperf.util.ResultDescription;
import com.giotto.simarchiauto.SystemDescription;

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

public class BusEditorPart extends EditorPart implements IGotoMarker  {

	/** Used in case of diagnostic **/
	static public enum Diagnostic {
		/**
		 * markersAnalysis restyles the bus load pie only for Info (or an unset value) and Error.
		 * Warning leaves the pie as it was.
		 */
		Info, Warning, Error
	}


	/** Assigns the section colors of a pie */
	public static class PieRenderer {
		private Color[] color;

		public PieRenderer(Color[] color) {
			this.color = color;
		}

		public void setColor(PiePlot plot, DefaultPieDataset dataset) {
			List<Comparable> keys = dataset.getKeys();
			for (int i = 0; i < keys.size(); i++) {
				// Colours are reused cyclically in the dataset's key order. With 2 colours and 5
				// keys, the sections get colours 0, 1, 0, 1, 0. The array must be non-empty,
				// because i % 0 throws ArithmeticException.
				int colorIndex = i % this.color.length;
				plot.setSectionPaint(keys.get(i), this.color[colorIndex]);
			}
		}
	}

	/** Data */
	private ResultDescription resultDescription;
	private SystemDescription.SDBus bus;
	private IProject project;
	/**
	 * Stays null until setDiagnosticBusLoad is called. markersAnalysis treats null like Info.
	 */
	private Diagnostic diagnosticBusLoad;

	/**
	 * Constructor
	 *
	 * @param project
	 * @param bus
	 * @param resultDescription
	 */
	public BusEditorPart(
			IProject project,
			SystemDescription.SDBus bus,
			ResultDescription resultDescription) {
		this.project = project;
		this.bus = bus;
		this.resultDescription = resultDescription;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		String name = bus.getName();
		// The part name keeps at most the last two segments of the bus name. "a/b/c" gives
		// lastIndex 3, prevIndex 1 and the name "b/c". "b/c" has no earlier slash and gives "c". A
		// name without any slash is used whole.
		int lastIndex = name.lastIndexOf('/');
		int prevIndex = -1;
		if (lastIndex != -1) {
			prevIndex = name.substring(0, lastIndex).lastIndexOf('/');
		}
		setPartName(prevIndex != -1 ? name.substring(prevIndex + 1) : (lastIndex!= -1 ? name.substring(lastIndex + 1 ): name));

		if (input instanceof FileEditorInput) {
			IFile file = ((FileEditorInput) input).getFile();
			// If either value is missing, both are replaced from the opened file. A project passed
			// to the constructor is therefore dropped when the results were not passed.
			if (project == null || resultDescription == null) {
				project = file.getProject();
				resultDescription = new ResultDescription(file);
			}
		}
	}

	/*
	 * Create the bus's charts
	 */
	@Override
	public void createPartControl(Composite parent) {
		// createCharts uses resultDescription directly, so it must be non-null by now, set either
		// by the constructor or by init.
		parent.setLayout(new FillLayout());
		createCharts(bus, parent);
	}

	/*
	 * Create all charts. The left side contains the transmission delay and the right side
	 * the pie bus load and the pie load repartition per frame.
	 */
	private void createCharts(final SystemDescription.SDBus bus, Composite composite) {

		// The sash for all the charts
		SashForm form = new SashForm(composite, SWT.HORIZONTAL);
		form.setSashWidth(7);
		form.setLayout(new FillLayout());

		// Bar Chart
		Composite leftChild = new Composite(form, SWT.NONE);
		leftChild.setLayout(new FillLayout());
		CategoryDataset transmissionDelayDataset = getTransmissionDelayDataset(bus);
		JFreeChart chart = getTransmissionDelayChart(transmissionDelayDataset);
		// The chart is kept in the bus statistics so that the save and export methods and
		// markersAnalysis can reach it later.
		resultDescription.getBusStats(bus).setTransmissionDelayChart(chart);

		ChartComposite chartComposite = new ChartComposite(leftChild, SWT.NONE, chart, true);

		// Listener for tests
		chartComposite.addChartMouseListener(new ChartMouseListener() {
			@Override
			public void chartMouseClicked(ChartMouseEvent event) {
				// Only clicks on a bar are reported. The row key is the series (Max, Avg or Min)
				// and the column key is the frame label, and both are printed to standard output.
				if (event.getEntity() instanceof CategoryItemEntity) {
					Comparable id = ((CategoryItemEntity) event.getEntity()).getRowKey();
					Comparable delay = ((CategoryItemEntity) event.getEntity()).getColumnKey();
					System.out.println(id + ": " + delay);
				}
			}
			@Override
			public void chartMouseMoved(ChartMouseEvent event) {	}
		});

		chartComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Sash for pie charts
		Composite rightChild = new Composite(form, SWT.NONE);
		// From here on, form refers to the vertical sash inside the right half. The weights set at
		// the end therefore split the two pies, not the left and right halves.
		form = new SashForm(rightChild, SWT.VERTICAL);
		rightChild.setLayout(new FillLayout());
		form.setSashWidth(7);
		form.setLayout(new FillLayout());

		// Pie chart : bus load
		Composite rightTopChild = new Composite(form, SWT.NONE);
		rightTopChild.setLayout(new FillLayout());
			DefaultPieDataset busLoadDataset = getBusLoadPieDataset(bus);
			JFreeChart pieChart = getBusLoadPie(busLoadDataset);
			resultDescription.getBusStats(bus).setBusLoadChart(pieChart);
			ChartComposite pieChartComposite = new ChartComposite(rightTopChild, SWT.NONE, pieChart, true);
	    pieChartComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

	    // Pie chart : load repartition per frame
		Composite rightBottomChild = new Composite(form, SWT.NONE);
		rightBottomChild.setLayout(new FillLayout());
			DefaultPieDataset loadRepartitionPerFrameDataset = getLoadRepartitionPerFramePieDataset(bus);
			pieChart = getLoadRepartitionPerFramePie(loadRepartitionPerFrameDataset);
			resultDescription.getBusStats(bus).setLoadRepartitionPerFrameChart(pieChart);
			pieChartComposite = new ChartComposite(rightBottomChild, SWT.NONE, pieChart, true);
	    pieChartComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

	  // The top pie gets 2/5 of the height and the bottom pie 3/5.
	  form.setWeights(new int[] {2, 3});
	}

	/*
	 * Get the dataset for the transmission delay diagram
	 */
	private CategoryDataset getTransmissionDelayDataset(SystemDescription.SDBus bus) {
		// Frames come in the order given by ResultDescription.slowerFirst, which fixes the order
		// of the bars along the axis.
		List<ResultDescription.FrameStats> frameStatsList = resultDescription.getFrameStats(ResultDescription.slowerFirst, bus);
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (ResultDescription.FrameStats frameStats : frameStatsList) {
			String name = frameStats.getFrame().getName();
			int lastIndexOf = name.lastIndexOf('/');
			name = lastIndexOf != -1 ? name.substring(lastIndexOf + 1) : name;
			// The id is appended with no separator, so a frame named "bus/Frame1" with id 7 is
			// labelled "Frame17". The id keeps frames that share a name apart.
			name += String.valueOf(frameStats.getId());
			// Series are added as Max, Avg, Min, which gives them indices 0, 1 and 2.
			// getTransmissionDelayChart relies on those indices for colours and bar widths.
			dataset.addValue(frameStats.getMax(), "Max", name);
			dataset.addValue(frameStats.getAverage(), "Avg", name);
			dataset.addValue(frameStats.getMin(), "Min", name);
		}
		return dataset;
	}

	/*
	 * Get the dataset for the bus load pie
	 */
	private DefaultPieDataset getBusLoadPieDataset(SystemDescription.SDBus bus) {
		ResultDescription.BusStats busStats = resultDescription.getBusStats(bus);
		DefaultPieDataset dataset = new DefaultPieDataset();
		double load = busStats.getLoad();
		// The load is cut, not rounded, to one decimal: 37.46 becomes 374.6, then 374, then 37.4.
		load = (int) (load * 10) / 10.;
		// The key reads, for example, "12 frames". This slice is added first, so it takes the
		// first colour (green) in getBusLoadPie, and the free rate takes the second (light grey).
		dataset.setValue(String.valueOf(busStats.getNbFrames()) + " frames", load);
		// The load is treated as a percentage, so the free share is what remains of 100.
		dataset.setValue("Available rate", 100. - load);
		return dataset;
	}

	/*
	 * Get the dataset for the load repartition per frame pie
	 */
	private DefaultPieDataset getLoadRepartitionPerFramePieDataset(SystemDescription.SDBus bus) {
		List<ResultDescription.FrameStats> frameStatsList = resultDescription.getFrameStats(ResultDescription.slowerFirst, bus);
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (ResultDescription.FrameStats frameStats : frameStatsList) {
			for (ResultDescription.FrameStats.BusDesc busDesc : frameStats.getBusDescList()) {
				// A frame may list several buses, so only the entries for this bus are counted.
				if (bus.getName().equals(busDesc.getBusName())) {
					String name = frameStats.getFrame().getName();
					int lastIndexOf = name.lastIndexOf('/');
					name = lastIndexOf != -1 ? name.substring(lastIndexOf + 1) : name;
					name = name + " " + Integer.toString(frameStats.getId());
					// setValue replaces an existing key. If two entries produce the same "name id"
					// label, only the last total is kept.
					dataset.setValue(name, busDesc.getTotalBusTime());
				}
			}
		}
		return dataset;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.EditorPart#isDirty()
	 */
	@Override
	public boolean isDirty() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor
	 * )
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.EditorPart#doSaveAs()
	 */
	@Override
	public void doSaveAs() {
	}

	/*
	 * Creates the transmission delay diagram
	 */
	private JFreeChart getTransmissionDelayChart(CategoryDataset dataset) {
		JFreeChart chart = ChartFactory
				.createBarChart3D("Transmission delay", "Frames (id)", "Time (ms)", dataset,
						PlotOrientation.VERTICAL, true, true, false);

		// Title
		chart.getTitle().setFont(new Font("SansSerif", Font.BOLD, 14));

		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);
		plot.setRangeGridlinePaint(Color.gray);

		// Renderer
		BarRenderer oldRenderer = (BarRenderer) plot.getRenderer();
		LayeredBarRenderer renderer = new LayeredBarRenderer();
		// The default renderer's tooltip generator is carried over so bars still show tooltips
		// after the renderer is replaced.
		renderer.setBaseToolTipGenerator(oldRenderer.getBaseToolTipGenerator());
		renderer.setDrawBarOutline(false);

		renderer.setShadowVisible(false);

		renderer.setSeriesPaint(0, new Color(170, 190, 215)); // Max : light blue
		// Widths 1.0, .4 and .1 are fractions of the category width. The layered renderer draws
		// the three series over one another, so the narrower Avg and Min bars stay visible inside
		// the wide Max bar.
		renderer.setSeriesBarWidth(0, 1.0);

		renderer.setSeriesPaint(1, new Color(79, 129, 189)); // Avg : medium
																// blue
		renderer.setSeriesBarWidth(1, .4);

		renderer.setSeriesPaint(2, new Color(64, 105, 156)); // Min : dark blue
		renderer.setSeriesBarWidth(2, .1);

		plot.setRenderer(renderer);
		renderer.setBarPainter(new StandardBarPainter());

		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setTickLabelFont(new Font("SansSerif", Font.BOLD, 7));
		// Frame labels are rotated up by pi/6, that is 30 degrees, so that many categories fit
		// along the axis.
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6));

		ValueAxis rangeAxis = plot.getRangeAxis();
		rangeAxis.setTickLabelFont(new Font("SansSerif", Font.BOLD, 9));

		return chart;

	}

	/*
	 * Creates the pie bus load diagram
	 */
	private JFreeChart getBusLoadPie(DefaultPieDataset dataset) {
		JFreeChart busLoadchart = ChartFactory.createPieChart3D("Bus load", dataset, false, false, false);

		// Titre
		busLoadchart.getTitle().setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));

		// Plot
		PiePlot3D plot = (PiePlot3D) busLoadchart.getPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);
		plot.setForegroundAlpha(0.6f);

		// Labels
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {2}"));
		// Section labels show the key and its share of the whole. The tooltip shows the raw value
		// followed by %, because the value is already a percentage.
		plot.setToolTipGenerator(new StandardPieToolTipGenerator("{0}: {1}%"));

		plot.setSectionOutlinesVisible(false);
		plot.setLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		plot.setNoDataMessage("No data available");
		plot.setCircular(true);
		plot.setStartAngle(-45.);

		// Couleur
		Color[] colors = { new Color(86, 193, 60), Color.lightGray };
		// There is one colour per slice: the frames' load in green and the free rate in light
		// grey.
		PieRenderer renderer = new PieRenderer(colors);
		renderer.setColor(plot, dataset);
		return busLoadchart;
	}

	/*
	 * Creates the pie load repartition per frame diagram
	 */
	private JFreeChart getLoadRepartitionPerFramePie(DefaultPieDataset dataset) {
	   	JFreeChart chart = ChartFactory.createPieChart3D("Load repartition per frame", dataset, false, true, false);

	   	// Titre
	   	chart.getTitle().setFont(new Font(Font.SANS_SERIF , Font.BOLD , 14));

	   	// Plot
	   	PiePlot3D plot = (PiePlot3D) chart.getPlot();
	   	plot.setBackgroundPaint(Color.white);
	   	plot.setOutlineVisible(false);
	   	plot.setForegroundAlpha(0.6f);

	   	// Labels
	   	plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}: {2}"));

	   	plot.setSectionOutlinesVisible(false);
	   	plot.setLabelFont(new Font(Font.SANS_SERIF , Font.PLAIN , 9));
	   	plot.setNoDataMessage("No data available");
	   	plot.setCircular(true);

		return chart;
	}

	/*
	 * Saves the transmission delay diagram
	 */
	public void saveTransmissionDelayChart(File file) {
		try {
			ResultDescription.BusStats busStats = resultDescription.getBusStats(bus);
			JFreeChart transmissionDelayChart = busStats.getTransmissionDelayChart();
			// Writes the chart stored by createCharts as a 400 by 300 JPEG. The same holds for the
			// two other save methods, and I/O failures are only printed.
			ChartUtilities.saveChartAsJPEG(file, transmissionDelayChart, 400, 300);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Saves the bus load pie diagram
	 */
	public void saveBusLoadChart(File file) {
		try {
			ResultDescription.BusStats busStats = resultDescription.getBusStats(bus);
			JFreeChart busLoadChart = busStats.getBusLoadChart();
			ChartUtilities.saveChartAsJPEG(file, busLoadChart, 400, 300);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Saves the load repartition per frame diagram
	 */
	public void saveLoadRepartitionPerFrameChart(File file) {
		try {
			ResultDescription.BusStats busStats = resultDescription.getBusStats(bus);
			JFreeChart loadRepartitionPerFrameChart = busStats.getLoadRepartitionPerFrameChart();
			ChartUtilities.saveChartAsJPEG(file, loadRepartitionPerFrameChart, 400, 300);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Get the transmission delay diagram
	 */
	public ByteArrayOutputStream getTransmissionDelayChart() {
		ResultDescription.BusStats busStats = resultDescription.getBusStats(bus);
		JFreeChart transmissionDelayChart = busStats.getTransmissionDelayChart();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ChartUtilities.writeChartAsJPEG(out, transmissionDelayChart, 400, 300, null);
			// Closing a ByteArrayOutputStream has no effect, so the caller can still read the JPEG
			// bytes with toByteArray. null is returned only when writing fails.
			out.close();
			return out;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/*
	 * Set this bus diagnostic
	 */
	public void setDiagnosticBusLoad(Diagnostic diag) {
		diagnosticBusLoad = diag;
	}

	@Override
	public void gotoMarker(IMarker marker) {
	}

	/*
	 * Modify the pie bus load diagram depending on its diagnostic
	 */
	public void markersAnalysis() {
		if (resultDescription == null)
			return;
		ResultDescription.BusStats busStats = resultDescription.getBusStats(bus);
		JFreeChart busLoadChart = busStats.getBusLoadChart();
		// The existing pie is restyled in place. A plot of any other type leaves piePlot3D null.
		Plot plot = busLoadChart.getPlot();
		PiePlot3D piePlot3D = null;
		if (plot instanceof PiePlot3D) {
			piePlot3D = (PiePlot3D) plot;
		}

		// Unset and Info restore the default look of a white background with no outline. Error
		// tints the background pink and shows a red outline. Warning matches neither branch and
		// keeps the pie's current styling.
		if (diagnosticBusLoad == null || diagnosticBusLoad == Diagnostic.Info) {
			piePlot3D.setBackgroundPaint(Color.white);
			plot.setOutlineVisible(false);
			piePlot3D.setOutlinePaint(Color.black);
		} else if (piePlot3D != null && diagnosticBusLoad == Diagnostic.Error) {
			plot.setOutlineVisible(true);
			piePlot3D.setBackgroundPaint(new Color(251, 200, 200));
			piePlot3D.setOutlinePaint(Color.red);
		}
	}
}
