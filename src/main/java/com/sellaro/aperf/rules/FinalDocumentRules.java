/*
 * Checks that the generated APerf_Document.html is up to date by comparing its local timestamp
 * with the project's result file, which ModelAnalysis locates. initialize registers the rule's id,
 * label and category, and isActivable limits the rule to files with that exact name. When the
 * document is strictly newer, check sets level 4 and posts a diagnostic carrying the marker
 * attribute CERTIFIED=OK. Otherwise it sets level 3 and returns a message asking the user to
 * regenerate the document.
 */
package com.sellaro.aperf.rules;

import com.sellaro.aperf.util.ModelAnalysis;
import com.geensys.ab.common.validation.iresource.IResourceDiagnostic;
import com.geensys.ecl.pluglet.scripting.context.RuleScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IRuleScript;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Rules used to validate the generated APerf document.
 */
public class FinalDocumentRules implements IRuleScript {

	/** Category of rules */
	public static final String CATEGORY = "APerf";

	/**
	 * {@inheritDoc}
	 */
	public void initialize(RuleScriptContext sc) {
		sc.setId("ab.aperf.APerfDocumentValidation_3x");
		sc.setLabel("System Performance validation rules");
		sc.setDescription("System Performance is validated using a set of rules.");
		sc.setCategory(CATEGORY);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActivable(RuleScriptContext sc) {
		if (sc.selectionMatches(IFile.class)) {
			// The name comparison is exact and case-sensitive, so any other HTML file in the
			// project leaves the rule inactive.
			if ("APerf_Document.html".equals(((IFile) sc.getSelection()).getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rules implementation: the document is up-to-date when it is newer
	 * than the project result file.
	 */
	public String check(RuleScriptContext sc) {
		/* the selection is the document to check */
		Object sel = sc.getSelection();
		
		// A selection that is not a file yields an empty string, and no level is set.
		if(! (sel instanceof IFile)) return "";
		
		IFile document = (IFile)sel;
		IFile result = ModelAnalysis.eINSTANCE.getResultFile(document.getProject(), new NullProgressMonitor());
		
		// The comparison is strict, so equal timestamps count as out of date: result 1000 and
		// document 1000 take the else branch.
		if(result.getLocalTimeStamp() < document.getLocalTimeStamp()){
			// The level is set on the context before the diagnostic is built with that same
			// context.
			sc.setLevel(4);
			IResourceDiagnostic certif = new IResourceDiagnostic(document, "Document APerf_Document.html is up-to-date.", sc) {

				protected void addExtraMarkerAttributes(IMarker mark, Map<Object, Object> attrs) throws CoreException {
					attrs.put("CERTIFIED", "OK");	
				}
				
			};
			certif.chainup();
		} else {
			sc.setLevel(3);
			return "Document APerf_Document.html is not up-to-date. Please, relaunch documentation generator of APerf.";
		}
		
		// Reached only on the up-to-date path, after the diagnostic has been chained.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void release(RuleScriptContext sc) {
	}
	
}
