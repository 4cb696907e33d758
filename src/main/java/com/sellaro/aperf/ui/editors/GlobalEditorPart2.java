/*
 * Shows the project-wide report as an HTML page in an embedded browser, using ResultDescription2
 * data and APerfReportPrinter2, and turns some of its links into selections in a model view. init
 * sets the tab title and, for a file input with the project or result data missing, takes both
 * from the file. createPartControl builds the browser, installs a listener on page changes, and
 * then loads the page rendered from the same bundled template path. A link whose location contains
 * physicalchannel:/, ecu:/ or frametriggering:/ is looked up in the project, the matching element
 * is selected and the browser stays on the report.
 */
package com.sellaro.aperf.ui.editors;

import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.sellaro.aperf.Activator;
import com.sellaro.aperf.core.APerfReportPrinter2;
import com.sellaro.aperf.util.ModelAnalysis;
import com.sellaro.aperf.util.ResultDescription2;
import com.geensys.ab.common.PlatformLogUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class GlobalEditorPart2 extends EditorPart implements IGotoMarker {
	
	private ResultDescription2 resultDescription;
	private IProject project;
	
	/**
	 * Either argument may be null; init then rebuilds both from the file input.
	 */
	public GlobalEditorPart2(IProject project, ResultDescription2 resultDescription) {
		this.project = project;		
		this.resultDescription = resultDescription;
	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName("Global");
		
		if(input instanceof FileEditorInput) {
			IFile file = ((FileEditorInput) input).getFile();			
			
			// If either value is missing, both are replaced together from the input file.
			if (project==null || resultDescription==null) {
				project = file.getProject();
				resultDescription = new ResultDescription2(file);
			}
		}
	}
	
	@Override
	public void createPartControl(Composite parent) {
		createBrowser(parent);
	}
	
	private Browser createBrowser(Composite tabFolder) {
	    Browser browser;
	    
	    browser = new Browser(tabFolder, SWT.NONE);
	    
	    try {	         
	         browser.addLocationListener(new LocationListener() {
	        	
				@Override
				public void changing(LocationEvent event) {		        	
					// The prefixes are tried in a fixed order and the first found wins; the text
					// after it is the model reference, so "frametriggering:/Bus/F1" looks up
					// "Bus/F1". indexOf searches the whole location, so the prefix need not start
					// it.
					String location = event.location;					 
					int indexOf;
					
					indexOf = location.indexOf("physicalchannel:/");
					if(indexOf != -1) {
						String autosarReference = location.substring((indexOf+"physicalchannel:/".length()));
						PhysicalChannel pc = ModelAnalysis.eINSTANCE.findPhysicalChannel(project, autosarReference);						
						if(pc!=null) {
							ModelAnalysis.eINSTANCE.selectInActiveView("com.geensys.ab.aat.project.ui.system.logical", pc);
						}
						// Navigation is cancelled even when no element is found, so the report
						// page stays in place; any other location loads normally.
						event.doit = false;
						return;						
					}		
					
					indexOf = location.indexOf("ecu:/");
					if(indexOf != -1) {
						String autosarReference = location.substring((indexOf+"ecu:/".length()));
						EcuInstance ei = ModelAnalysis.eINSTANCE.findEcuInstance(project, autosarReference);
						if(ei!=null) {
							ModelAnalysis.eINSTANCE.selectInActiveView("com.geensys.ab.aat.project.ui.system.logical", ei);
						}
						event.doit = false;	
						return;
					}
					
					indexOf = location.indexOf("frametriggering:/");
					if(indexOf != -1) {
						String autosarReference = location.substring((indexOf+"frametriggering:/".length()));
						FrameTriggering ft = ModelAnalysis.eINSTANCE.findFrameTriggering(project, autosarReference);
						if(ft!=null) {
							ModelAnalysis.eINSTANCE.selectInActiveView("com.geensys.ab.aat.project.ui.system.logical", ft);
						}
						event.doit = false;	
						return;
					}
				}
				
				@Override
				public void changed(LocationEvent event) {
				}
			});
	         // The listener is registered before the content is set, so links on the first page
	         // shown are already handled.
	         browser.setText(createHTML());	         	         
	    } catch (SWTError e) {	          
	          // A failure here is only printed, and the browser is still returned.
	          e.printStackTrace();	          
	    }
	    
	    return browser;
	}	
	
	/**
	 * Renders the bundled report template into a string. The writer is read only after the printer
	 * is closed. On an I/O error it logs and returns an empty page.
	 */
	private String createHTML() {	
        try {
			StringWriter hWStringWriter = new StringWriter();
			APerfReportPrinter2  hAPerfReportPrinter;                
			hAPerfReportPrinter = new APerfReportPrinter2(this.project, hWStringWriter, this.resultDescription);
			
			hAPerfReportPrinter.readTemplate(Activator.getDefault().getBundle(), "/templates/aperfReport/APerfReport.html");
			hAPerfReportPrinter.printTemplate();
			hAPerfReportPrinter.close();
			
			return hWStringWriter.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		} catch (IOException e) {
			e.printStackTrace();
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		}                 
		
		return "";
	}

	@Override
	public void setFocus() {
	}	
	
	@Override
	public boolean isDirty() {
		return false;
	}
	
	@Override
	public boolean isSaveAsAllowed() {		
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Returns the result data passed in or, failing that, the one created from the file in init.
	 */
	public ResultDescription2 getResultDescription() {
		return resultDescription;
	}
	
	/**
	 * Marker requests are accepted and ignored; the report does not move to a marker.
	 */
	@Override
	public void gotoMarker(IMarker marker) {
	}
}
