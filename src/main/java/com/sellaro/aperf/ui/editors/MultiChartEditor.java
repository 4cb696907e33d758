/*
 * Shows one simulation result file as a read-only multi-page editor, with a global page first and
 * then one page per bus; busToParts records each bus's page index. createPages reads the file into
 * a ResultDescription, builds the pages, runs markersAnalysis and registers resChgListener. That
 * listener closes the editor when the file is deleted and reruns markersAnalysis when the file
 * changes. markersAnalysis gathers validation markers and, on the UI thread, sets the error image
 * and an Error diagnostic on each bus page named by a BusLoad marker. gotoMarker uses the same
 * marker-to-page lookup to switch pages, and dispose unregisters the listener and frees the
 * images.
 */
package com.sellaro.aperf.ui.editors;

import com.sellaro.aperf.Activator;
import com.sellaro.aperf.ui.editors.BusEditorPart.Diagnostic;
import com.sellaro.aperf.util.ResultDescription;
import com.giotto.simarchiauto.SystemDescription.SDBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;

public class MultiChartEditor extends MultiPageEditorPart implements IGotoMarker {

	/**
	 * Images used by the editor, keyed by name.
	 */
	protected Map<String, Image> imagesMap;
	/**
	 * Key of the error image in imagesMap.
	 */
	static String errorImage = "ErrorImage";

	
	private IProject project ;
	private IFile inputFile ;
	private ResultDescription resultDescription;
	
	/**
	 * Map bus -> MultiPage Id
	 */
	private Map<SDBus, Integer> busToParts = new HashMap<SDBus, Integer>() ; 

	/**
	 * Creates the pages of the multi-page editor.
	 */
	protected void createPages() {
		// Images are loaded before the input check, so imagesMap exists for dispose even when no
		// pages are built.
		loadImages() ;
		// Only workspace files are handled; for any other input no pages are added, inputFile
		// stays null, and neither marker analysis nor the listener is set up.
		if(getEditorInput() instanceof FileEditorInput) {
			// Get input file
			inputFile = ((FileEditorInput) getEditorInput()).getFile() ;
			this.project = inputFile.getProject() ;
			resultDescription = new ResultDescription(inputFile) ;
			// Create Editor Parts
			try {
				// The global page is added first and so takes index 0; bus pages follow in
				// getBuses order, so with two buses they get indices 1 and 2.
				GlobalEditorPart globalEditor = new GlobalEditorPart(project, resultDescription) ;
				int index = addPage(globalEditor,getEditorInput());
				setPageText(index,globalEditor.getTitle());
				
				for(SDBus bus : resultDescription.getBuses()) {
					BusEditorPart busEditor = new BusEditorPart(project, bus, resultDescription) ;
					index = addPage(busEditor,getEditorInput());
					setPageText(index,busEditor.getTitle());
					// Only buses whose page was added reach busToParts; if a PartInitException
					// stops the loop, later buses have no entry and marker handling skips them.
					busToParts.put(bus, index) ;
				}
			} catch (PartInitException e) {
				e.printStackTrace();
			}	

			// Runs after all pages exist, since it finds pages through busToParts.
			markersAnalysis() ;

			ResourcesPlugin.getWorkspace().addResourceChangeListener(
					resChgListener, IResourceChangeEvent.POST_CHANGE);
		}
	}

	
	/**
	 * Registered for POST_CHANGE only, so it sees each finished batch of workspace changes as one
	 * delta tree rooted at the workspace.
	 */
	private IResourceChangeListener resChgListener = new IResourceChangeListener() {

		public void resourceChanged(IResourceChangeEvent event)
		{
			try{
				event.getDelta().accept(new IResourceDeltaVisitor() {
					public boolean visit(IResourceDelta delta) throws CoreException {
						if (delta.getResource().equals(inputFile))
						{
							switch(delta.getKind()) 
							{
							case IResourceDelta.REMOVED: 
								closeEditor() ;
								break;
							case IResourceDelta.CHANGED:
								markersAnalysis() ;
								break;
							}
						}
						// Returning true lets the visitor descend from the root through project
						// and folder deltas until it reaches inputFile; other delta kinds on the
						// file, such as ADDED, are ignored.
						return true;
					}
				});
			} catch(CoreException e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Workspace listeners may run off the UI thread, so the close is posted to the display thread;
	 * passing false closes without asking to save.
	 */
	private void closeEditor()
	{
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run ()
			{
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().closeEditor(MultiChartEditor.this,false);
			}
		});
	}

	private void markersAnalysis()
	{
		IMarker[] findMarkers;
		try {
			// Markers are read on the calling thread and only the page updates are posted, because
			// setPageImage and the pages' widgets must be used on the UI thread.
			findMarkers = inputFile.findMarkers("ecl.emf.validation.problem.marker", true, IResource.DEPTH_INFINITE);
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run ()
				{
					// The editor may have been closed since this was posted.
					if(getContainer().isDisposed()) {
						return;
					}
					// Every bus page is cleared first so that a bus whose markers were removed
					// loses its error image; the loop below then marks only the buses still
					// reported.
					for(SDBus bus : busToParts.keySet()) {
						setPageImage(busToParts.get(bus), null);
						setEditorMarker(busToParts.get(bus), null) ;
					}
					
					for(IMarker marker : findMarkers)
					{
						String kind = (String) marker.getAttribute("Kind",null) ;
						String name = (String) marker.getAttribute("location",null) ;
						
						// Markers without the "Kind" or "location" attribute, or naming an unknown
						// bus or one without a page, are ignored.
						if(kind != null && "BusLoad".equals(kind) && name != null) {
							SDBus bus = resultDescription.getBus(name) ;
							if(busToParts.containsKey(bus)) {
								
								setPageImage(busToParts.get(bus),imagesMap.get(errorImage)) ;
								setEditorMarker(busToParts.get(bus),Diagnostic.Error) ;
							}
						} 
					}
				}
			});
			
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pages that are not BusEditorPart instances are left untouched; for a bus page the diagnostic
	 * is stored first and then the page redoes its own marker display.
	 */
	private void setEditorMarker(int id, Diagnostic diag) {
		IEditorPart editor = getEditor(id) ;
		if(editor instanceof BusEditorPart) {
			((BusEditorPart) editor).setDiagnosticBusLoad(diag);
			((BusEditorPart) editor).markersAnalysis();
		}
	}

	/**
	 * Saving does nothing and Save As is refused, so the editor only displays results.
	 */
	public void doSave(IProgressMonitor monitor) { }

	public void doSaveAs() { }

	public boolean isSaveAsAllowed() { return false; }
	
	/**
	 * Uses the same Kind and location filter as markersAnalysis: a BusLoad marker for a bus with a
	 * page makes that page active and passes the marker on to it, and any other marker leaves the
	 * editor unchanged.
	 */
	@Override
	public void gotoMarker(IMarker marker) {
		String kind = (String) marker.getAttribute("Kind",null) ;
		String name = (String) marker.getAttribute("location",null) ;
		if(kind != null && "BusLoad".equals(kind) && name != null) {
			SDBus bus = resultDescription.getBus(name) ;
			if(busToParts.containsKey(bus)) {
				setActivePage(busToParts.get(bus));
				IDE.gotoMarker(getEditor(busToParts.get(bus)),marker) ;
			}
		} 
	}

	public IProject getProject() {
		return project;
	}

	public ResultDescription getResultDescription() {
		return resultDescription;
	}

	/**
	 * The bus must have a page: for a bus absent from busToParts the lookup yields null, and
	 * unboxing it throws a NullPointerException.
	 */
	public void saveTransmissionDelayChart(SDBus bus, File file) {
		IEditorPart editor = getEditor(busToParts.get(bus)) ;
		((BusEditorPart) editor).saveTransmissionDelayChart(file);
	}

	public void saveBusLoadChart(SDBus bus, File file) {	
		IEditorPart editor = getEditor(busToParts.get(bus)) ;
		((BusEditorPart) editor).saveBusLoadChart(file);
	}

	public void saveLoadRepartitionPerFrameChart(SDBus bus, File file) {
		IEditorPart editor = getEditor(busToParts.get(bus)) ;
		((BusEditorPart) editor).saveLoadRepartitionPerFrameChart(file);
	}

	/**
	 * The listener is removed first so no further workspace events reach this editor;
	 * markersAnalysis runnables already posted stop at their disposed-container check.
	 */
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(
				resChgListener);
		unloadImages() ;
		super.dispose() ;
	}

	protected void loadImages() {
		this.imagesMap = new HashMap<String, Image>();
		Image image = Activator.getImageDescriptor("icons/util/error.gif").createImage() ;
		imagesMap.put(errorImage, image) ;
	}

	/**
	 * SWT images hold operating-system resources, so each image created in loadImages is released
	 * here.
	 */
	protected void unloadImages() {
		for(Image image : this.imagesMap.values()) {
			image.dispose() ;
		}
	}
}
