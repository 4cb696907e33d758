package com.sellaro.aperf.util.excel;

import java.io.File;

import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * An {@link ApplicationWindow} containing embedded Excel application data, formatted and updated via an {@link IExcelEditor}.
 * <p>
 * The editor's format() gets called when the contents of this window are created.
 * </p>
 */
public class ExcelWindow extends ApplicationWindow {

	/**
	 * @param	excelEditor	Used to implement {@link #format()} and {@link #update()}.
	 * @param	fileName	Passed to {@link OleClientSite} to show Excel data.
	 */
	public ExcelWindow (IExcelEditor excelEditor, String fileName){
		// A null parent makes this a top-level shell.
		super(null); // No parent for an ApplicationWindow
		this.excelEditor = excelEditor;
		this.fileName = fileName;
		// JFace requires the menu bar to be configured before the window is created.
		addMenuBar();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents (Composite parent){
		Composite composite = new Composite(parent, SWT.NONE);
		FillLayout fill_layout = new FillLayout();
		composite.setLayout(fill_layout);
	
		// Window#createContents receives the window's shell, so the cast holds here.
		shell = (Shell) parent;
		shell.setText("APerf");
		OleFrame oleFrame = new OleFrame (composite, SWT.NONE);	    
		// The composite's FillLayout resizes the frame on layout, so these bounds hold only until
		// then.
		oleFrame.setBounds(0, 0, 1200, 800);	    	    
		// SWT throws an SWTException if the file cannot be opened as an OLE document.
		clientSite = new OleClientSite (oleFrame, SWT.NONE, new File (fileName));	    			
		clientSite.doVerb (OLE.OLEIVERB_SHOW);    
				
		// format() runs after the verb shows the document, so the editor works on active Excel
		// content.
		format();
		return composite;
	}
	
	/**
	 * De-activates and disposes {@link #clientSite}.
	 */
	public void dispose() {
		// The in-place client is deactivated before the site is disposed.
		clientSite.deactivateInPlaceClient ();
		clientSite.dispose ();
	}
	
	/**
	 * Calls excelEditor's {@link IExcelEditor#format(ExcelWindow)}...
	 */
	public void format () {
		excelEditor.format(this);
	}

	/**
	 * Calls excelEditor's {@link IExcelEditor#update(ExcelWindow)}...
	 */
	public void update () {
		excelEditor.update(this);
	}
	
	IExcelEditor excelEditor;
	
	String fileName;
	
	/**
	 * The {@link OleClientSite} of an embedded {@link OleFrame} showing Excel application data in this editor window.
	 */
	public OleClientSite clientSite;
	
	/**
	 * Set in {@link #createContents(Composite)}.
	 */
	public Shell shell;
	
}
