package com.sellaro.aperf.ui.menuactions;

import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.autosar.AUTOSAR;

import com.sellaro.aperf.Activator;
import com.sellaro.aperf.core.APerfDocumentationPrinter;
import com.sellaro.aperf.ui.editors.MultiChartEditor;
import com.sellaro.aperf.util.ModelAnalysis;
import com.sellaro.aperf.util.ResultDescription;
import com.geensys.ab.common.PlatformLogUtil;
import com.geensys.autosar.diagram.topology30.editors.TopologyDiagram30;
import com.geensys.swt.diagrams.DiagramController;
import com.geensys.swt.diagrams.Exporters;
import com.giotto.simarchiauto.SystemDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

import util.common.SystemUtil;

/**
 * Editor action that writes an HTML report for the active MultiChartEditor into the project's
 * Documents folder. It first saves a topology image and three chart images per bus, then fills the
 * report from a template in the plugin bundle.
 */
@SuppressWarnings("unused")
public class GenerateDocumentAction implements IEditorActionDelegate {
	MultiChartEditor multiChartEditor;
	
	
	@Override
	public void run(IAction action) {
		// The field stays null until setActiveEditor has seen a MultiChartEditor, and until then
		// the action does nothing.
		if(multiChartEditor == null) {
			return;
		}
		try {
			// create the folder where the document files will be stored
			IFolder documentsFolder = multiChartEditor.getProject().getFolder("Documents") ;
			// A failure to create the folder ends the generation, as other workspace errors do.
			if( ! documentsFolder.exists())
			{
				documentsFolder.create(true, true, new NullProgressMonitor());
			}
			
			// create a folder where data files will be stored
			
			IFolder dataFolder = documentsFolder.getFolder("APerf_Document_files");
			if(!dataFolder.exists()) {
				dataFolder.create(true, true, new NullProgressMonitor());
			}
			
			
			
			// generate and save the jpeg file for Topology Diagram
			exportTopologyDiagram(multiChartEditor.getProject(), dataFolder.getFile("TopologyDiagram"+".jpg").getLocation().toPortableString(), 800, 600);
			
			
			// get the simulation result description
			ResultDescription resultDescription = multiChartEditor.getResultDescription() ;
			
				// for each bus, generate the corresponding jpg image for the various charts
				// and store it in document files folder
				for(SystemDescription.SDBus bus : resultDescription.getBuses())
				{
					String fullBusName = bus.getName() ;
					String busName = "" ;
					
					// in case the bus name is encapsulated in a broader physical bus whose name is separated from it by / char
					// that part of the name will be hidden in the name of the various jpeg files
					if (fullBusName.lastIndexOf('/') != -1) 
					{
						busName = fullBusName.substring(fullBusName.lastIndexOf('/') + 1) ;
					}
					else busName = fullBusName ;
					
					
					// generate transmission delay chart
					String filename = busName+"_TransmissionDelay"+".jpg" ;
					// Chart files are named by busName alone, so buses that share it overwrite
					// each other's images.
					File file = new File(dataFolder.getFile(filename).getLocation().toPortableString()) ;
					multiChartEditor.saveTransmissionDelayChart(bus, file);
					
					// generate bus load chart 
					filename = busName+"_BusLoad"+".jpg" ;
					file = new File(dataFolder.getFile(filename).getLocation().toPortableString()) ;
					multiChartEditor.saveBusLoadChart(bus, file);
					
					// generate load repartition per frame chart
					filename = busName+"_LoadRepartition"+".jpg" ;
					file = new File(dataFolder.getFile(filename).getLocation().toPortableString()) ;
					multiChartEditor.saveLoadRepartitionPerFrameChart(bus, file);
					
				}
			
			
			// create a new html document to report these results
			IFile document = documentsFolder.getFile("APerf_Document.html");
			APerfDocumentationPrinter templatePrinter;
			templatePrinter = new APerfDocumentationPrinter(multiChartEditor.getProject(), document.getLocation().toPortableString(), multiChartEditor.getResultDescription());
			try {
				// The template is read from the plugin bundle, not from the workspace.
				templatePrinter.readTemplate(Activator.getDefault().getBundle(), "/templates/aperfReport/APerfDocumentation.html");
				
				// write out the template
				templatePrinter.printTemplate(); 
			} finally {
				// close the template printer
				templatePrinter.close();
			}
			
			// refresh the folder to include new content.
			documentsFolder.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
			
			ModelAnalysis.eINSTANCE.validate(document);

			// inform user
			String creationMessage = "Document has been successfully generated\n" + "Path: "
					+ document.getFullPath();
			SystemUtil.eINSTANCE.openInformationDialog("APerf Documentation", creationMessage);
			
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		} catch (IOException e) {
			e.printStackTrace();
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		} catch (CoreException e) {
			e.printStackTrace();
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		}
		
	}
	

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		
	}

	public void dispose() {
		
	}

	public void init(IWorkbenchWindow window) {
		
	}

	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Activating another kind of editor keeps the previous MultiChartEditor reference.
		if (targetEditor instanceof MultiChartEditor)
		{
			multiChartEditor = (MultiChartEditor) targetEditor ;
			
		}
		
	}
	
	
	/**
	 * Exports the topology diagram of the project's first top-level package to an image
	 * file, scaled so that it fits within the given width and height.
	 * 
	 * @param project
	 * @param path
	 * @param sizeX
	 * @param sizeY
	 */
	public void exportTopologyDiagram(IProject project, String path, float sizeX, float sizeY)
	{
		// With no AUTOSAR root, or no top-level package, no topology image is written, but the
		// caller still goes on to build the report.
		EObject modelContext = retrieveContext(project) ;
		if (modelContext != null)
		{
			EList<ARPackage> topLevelPackages = ((AUTOSAR) modelContext).getTopLevelPackages(); 
			if (!topLevelPackages.isEmpty())
			{
				// Only the first top-level package is drawn.
				ARPackage arp = topLevelPackages.get(0);
				// the diagram that will be analyzed
				TopologyDiagram30 diagram = new TopologyDiagram30(arp);
				DiagramController diagramController = new DiagramController(diagram, SWT.NONE, 1.0f, null);
				diagram.init();
				diagram.build();
				// bounds of the diagram elements
				float bounds[] = diagram.getElementsBounds(diagramController);
				// estimate the width and height that the image will have
				float width = bounds[2] - bounds[0] ;
				float height = bounds[3] - bounds[1] ;
				
				// how much the image will have to be scaled to fit in the given limits
				float xFactor = sizeX / width ;
				float yFactor = sizeY / height ;
				
				// The smaller factor keeps the aspect ratio inside both limits. For example,
				// bounds 0,0,1600,900 with limits 800x600 give 0.5 and 0.667, so 0.5 is used and
				// the image is 800x450.
				float scalingFactor = Math.min(xFactor, yFactor) ;
				
				 Exporters.exportToImage(diagram, path, scalingFactor, 4);
			}
		}
	}
	
	
	/**
	 * Returns the AUTOSAR root object of the first project resource that has one, or null.
	 * 
	 * @param iProject
	 * @return
	 */
	private EObject retrieveContext(IProject iProject) {
		
		AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(iProject);
		List<Resource> resources = EcorePlatformUtil.getFilteredResources(iProject, autosarRelease );
		// The result depends on the order of the filtered resources. The first resource whose
		// first root is an AUTOSAR object wins, and resources that are empty or have another root
		// type are skipped.
		if(resources.size() > 0)
		{
			for (Iterator<Resource> iterator = resources.iterator(); iterator.hasNext();) {
				Resource resource = iterator.next();
				if (resource.getContents().size() > 0) {
					if (resource.getContents().get(0) instanceof AUTOSAR) {
						return resource.getContents().get(0);
					}
				}
			}
		}
		// null is returned when no resource qualifies, including when the project has no matching
		// resources.
		return null;
	}

}
