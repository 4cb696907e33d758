/*
 * Shows a read-only view of one event chain: a 3D bar chart of its maximum, average and minimum
 * delay on the left and, on the right and split vertically, a diagram of the chain above a
 * waveform of its recorded trace. The chain comes from the constructor. init sets the tab title
 * from the chain name and, for a file input with the project or result data missing, takes both
 * from the file. createPartControl then builds every panel from that result data, so init must run
 * first. When the chain has statistics, the chart built here is also handed to them.
 */
package com.sellaro.aperf.ui.editors;

import com.sellaro.aperf.ui.EventChain.EventChainDiagram;
import com.sellaro.aperf.util.ResultDescription2;
import com.geensys.swt.diagrams.Diagram;
import com.geensys.swt.diagrams.DiagramController;
import com.giotto.ui.models.GiottoSignalProvider;
import com.giotto.ui.models.WaveForm;
import com.sellaro.aperf.simulation.WaveFormView;
import com.giotto.views.Signal;

import elorn.synoptic.models.Channel;
import elorn.synoptic.models.Chronogram;

import embedded.system.kernel.m2.Chain;

import java.awt.Color;
import java.awt.Font;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.experimental.chart.swt.ChartComposite;

/**
 * The project and result data may be null at construction; init fills them in from a file input.
 */
public class EventChainEditor extends EditorPart {

	private Chain chain;
	private ResultDescription2 resultDescription;
	private IProject project;
	
	public EventChainEditor(Chain chain, IProject project, ResultDescription2 resultDescription) {
		this.chain = chain;
		this.project = project;
		this.resultDescription = resultDescription;
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		
	}

	@Override
	public void doSaveAs() {
		
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setSite(site);
		setInput(input);
		
		String name = chain.getName();
		// The title keeps the last two '/'-separated segments of the name: "a/b/c" gives lastIndex
		// 3, prevIndex 1 and the title "b/c"; "b/c" has no '/' before index 1, so it gives "c"; a
		// name without '/' is used whole.
		int lastIndex = name.lastIndexOf('/');
		int prevIndex = -1;
		if(lastIndex != -1) {
			prevIndex = (name.substring(0, lastIndex)).lastIndexOf('/');
		} 
		setPartName(prevIndex!=-1?name.substring(prevIndex+1):lastIndex!=-1?name.substring(lastIndex+1):name);
		
		if(input instanceof FileEditorInput) {
			IFile file = ((FileEditorInput) input).getFile();
			
			// If either value is missing, both are replaced together from the input file, so a
			// project and result data passed in separately are never mixed with ones read from the
			// file.
			if (project==null || resultDescription==null) {
				project = file.getProject();
				resultDescription = new ResultDescription2(file);
			}			
		}
	}

	/**
	 * Nothing here is edited, so the part is never dirty, save-as is refused and both save methods
	 * do nothing.
	 */
	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		createCharts(chain, parent);
	}

	private void createCharts(Chain chain, Composite composite) {
		// The horizontal sash puts the delay chart on the left and a second, vertical sash on the
		// right; 7 is the drag handle width in pixels.
		SashForm form = new SashForm(composite, SWT.HORIZONTAL);
		form.setSashWidth(7);
		form.setLayout(new FillLayout());

		Composite leftChild = new Composite(form, SWT.NONE);
		leftChild.setLayout(new FillLayout());
		CategoryDataset dataset = getTransmissionDelayDataset(chain,
				resultDescription.getChainStats(chain));
		JFreeChart chart = getTransmissionDelayChart(dataset);
		// The same chart object shown here is stored on the chain's statistics, when they exist.
		ResultDescription2.ChainStats chainStats = resultDescription.getChainStats(chain);
		if (chainStats != null) {
			chainStats.setTransmissionDelayChart(chart);
		}
		final ChartComposite chartComposite = new ChartComposite(
				leftChild, SWT.NONE, chart, true);
		chartComposite.addChartMouseListener(new ChartMouseListener() {

			@Override
			public void chartMouseMoved(ChartMouseEvent event) {
			}

			@Override
			public void chartMouseClicked(ChartMouseEvent event) {
				if (event.getEntity() instanceof CategoryItemEntity) {
					((CategoryItemEntity) event.getEntity()).getRowKey();
					((CategoryItemEntity) event.getEntity()).getColumnKey();
				}
			}
		});
		chartComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));

		Composite rightChild = new Composite(form, SWT.NONE);
		// The variable now holds the nested vertical sash; the horizontal one stays alive as a
		// child of the composite.
		form = new SashForm(rightChild, SWT.VERTICAL);
		rightChild.setLayout(new FillLayout());
		form.setSashWidth(7);
		form.setLayout(new FillLayout());

		Composite rightTopChild = new Composite(form, SWT.NONE);
		rightTopChild.setLayout(new FillLayout());
		createEventChainDiagram(rightTopChild, chain, chainStats);
		
		Composite rightBottomChild = new Composite(form, SWT.NONE);
		
		// The waveform view creates its own controls in the bottom pane before a model is set on
		// it.
		WaveFormView waveFormView = new WaveFormView();		
		waveFormView.createPartControl(rightBottomChild);
		WaveForm waveForm = new WaveForm();
		waveFormView.setWaveForm(waveForm);
		
		Chronogram chronogram = new Chronogram();
		// The recorded trace is looked up by the full chain name, not by the shortened tab title.
		Signal signal = resultDescription.getRecordingTrace(chain.getName());
		Channel channel = new Channel(new GiottoSignalProvider(signal, null), chronogram);
		// The single channel is drawn in red, tagged as an event-chain channel, tied to the chain
		// as its model, and shown without its value scale.
		channel.getScale().setVisible(false); 
		channel.setProperty("EVENT_CHAIN");
		channel.setModel(chain);
		channel.setRgb(new RGB(255, 0, 0));
		chronogram.getChannels().add(channel);
		
		waveForm.getVisulaItems().add(chronogram);
		
		// The diagram is built only after the chronogram and its channel are in the waveform, so
		// they are part of the first layout.
		waveFormView.getDiagramController().getDiagram().build();
	}
	
	private void createEventChainDiagram(Composite composite, Chain chain, ResultDescription2.ChainStats chainStats) {		
		// Double buffering with no background fill lets the diagram paint the whole canvas itself;
		// the scroll bars let a large chain be scrolled.
		Canvas canvas = new Canvas(composite, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND | SWT.H_SCROLL | SWT.V_SCROLL);
		Diagram diagram = new EventChainDiagram(chain, chainStats);
		// Create the controller of the diagram with the current canvas.
		new DiagramController(diagram, SWT.NONE, 1f, canvas);		
		diagram.build();		
	}
	
	private JFreeChart getTransmissionDelayChart(CategoryDataset dataset) {
		// Arguments: title, category axis label, value axis label, data, vertical bars, a legend,
		// tooltips and no URL links.
		JFreeChart chart = ChartFactory.createBarChart3D("Chain delay",
				"Chain", "Time (ms)", dataset, PlotOrientation.VERTICAL, true,
				true, false);

		chart.getTitle().setFont(new Font("SansSerif", Font.BOLD, 14));
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setOutlineVisible(false);
		plot.setRangeGridlinePaint(Color.gray);

		// The default renderer is swapped for a layered one so the three series sit inside each
		// other in one category instead of side by side; its tooltip generator is carried over so
		// hover text still works.
		BarRenderer oldRenderer = (BarRenderer) plot.getRenderer();
		LayeredBarRenderer renderer = new LayeredBarRenderer();
		renderer.setBaseToolTipGenerator(oldRenderer.getBaseToolTipGenerator());
		renderer.setDrawBarOutline(false);
		renderer.setShadowVisible(false);
		// Series indexes follow the order rows are added to the dataset (Max, Avg, Min), so Max is
		// the widest, palest bar, Avg is 40% wide and Min is a 10% sliver on top.
		renderer.setSeriesPaint(0, new Color(170, 190, 215));
		renderer.setSeriesBarWidth(0, 1.0);
		renderer.setSeriesPaint(1, new Color(79, 129, 189));
		renderer.setSeriesBarWidth(1, 0.4);
		renderer.setSeriesPaint(2, new Color(64, 105, 156));
		renderer.setSeriesBarWidth(2, 0.1);
		plot.setRenderer(renderer);
		renderer.setBarPainter(new StandardBarPainter());

		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setTickLabelFont(new Font("SansSerif", Font.BOLD, 7));
		// Category labels are tilted up by pi/6, that is 30 degrees, so long chain names fit under
		// the bar.
		domainAxis
				.setCategoryLabelPositions(CategoryLabelPositions
						.createUpRotationLabelPositions(Math.PI / 6.0));

		// The cast holds because a 3D bar chart from ChartFactory uses a 3D number axis for its
		// values.
		NumberAxis3D rangeAxis = (NumberAxis3D) plot.getRangeAxis();
		rangeAxis.setTickLabelFont(new Font("SansSerif", Font.BOLD, 9));

		return chart;
	}

	private CategoryDataset getTransmissionDelayDataset(Chain chain, ResultDescription2.ChainStats chainStats) {
		final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// A chain without statistics gets an empty chart.
		if (chainStats == null) {
			return dataset;
		}

		String name = chainStats.getName();
		// Stored values are divided by 1000 for the axis labelled Time (ms): a maximum of 2500 is
		// drawn as 2.5; the chain's statistic name is the only category.
		dataset.addValue(chainStats.getMax() / 1000.0, "Max", name);
		dataset.addValue(chainStats.getAverage() / 1000.0, "Avg", name);
		dataset.addValue(chainStats.getMin() / 1000.0, "Min", name);

		return dataset;
	}

	@Override
	public void setFocus() {
	}

}
