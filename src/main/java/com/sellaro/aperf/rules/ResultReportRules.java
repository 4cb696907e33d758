/*
 * Flags heavily loaded buses in a .perf result file. isActivable accepts any file whose extension
 * is "perf" in any letter case. check builds a ResultDescription from the file and walks its
 * buses. A load above 70 posts a level-2 diagnostic, and a load above 60 up to 70 posts a level-3
 * one. Both kinds carry the marker attributes Kind=BusLoad and location set to the bus name. Buses
 * at 60 or below produce nothing, and check returns null in every case except a selection that is
 * not a file.
 */
package com.sellaro.aperf.rules;

import com.sellaro.aperf.util.ResultDescription;
import com.geensys.ab.common.validation.iresource.IResourceDiagnostic;
import com.geensys.ecl.pluglet.scripting.context.RuleScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IRuleScript;
import com.giotto.simarchiauto.SystemDescription;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;

/**
 * Rules used to validate an APerf report.
 * 
 */
public class ResultReportRules implements IRuleScript {

	/** Category of rules */
	public static final String CATEGORY = "APerf";

	/**
	 * {@inheritDoc}
	 */
	public void initialize(RuleScriptContext sc) {
		sc.setId("ab.aperf.systemPerfValidation_3x");
		sc.setLabel("System Performance report validation rules");
		sc.setDescription("System Performance is validated using a set of rules.");
		sc.setCategory(CATEGORY);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActivable(RuleScriptContext sc) {
		if (sc.selectionMatches(IFile.class)) {
			// A file with no extension makes getFileExtension return null, and
			// equalsIgnoreCase(null) returns false.
			if ("perf".equalsIgnoreCase(((IFile) sc.getSelection()).getFileExtension())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rules implementation: reports buses whose load is above 70% (error)
	 * or between 60% and 70% (warning).
	 */
	public String check(RuleScriptContext sc) {
		/* the selection is the .perf result file */
		Object sel = sc.getSelection();
		
		if(! (sel instanceof IFile)) return "";
		
		IFile result = (IFile)sel;
		ResultDescription reportDescr = new ResultDescription(result);
		
		for(SystemDescription.SDBus bus : reportDescr.getBuses()){
			ResultDescription.BusStats busStats = reportDescr.getBusStats(bus);
			// Declared final so the anonymous diagnostic subclasses below can capture it for the
			// location attribute.
			final String busName = bus.getName();
			// Boundaries: a load of 70.5 lands here, 70 goes to the warning branch, and 60 matches
			// neither.
			if(busStats.getLoad() > 70){
				// The level is overwritten for each flagged bus, so after the loop the context
				// holds the level of the last bus that was flagged.
				sc.setLevel(2);
				IResourceDiagnostic diag = new IResourceDiagnostic(sc.getSelection(), "Bus load \"" + busName + "\" is upper than 70%", sc) {
					
					@Override
					protected void addExtraMarkerAttributes(IMarker mark,
							Map<Object, Object> attrs) throws CoreException {
						attrs.put("Kind", "BusLoad");
						attrs.put("location", busName);
					}
				};
				diag.chainup();
			} else if(60 < busStats.getLoad() && busStats.getLoad() <= 70) {
				sc.setLevel(3);
				IResourceDiagnostic diag = new IResourceDiagnostic(sc.getSelection(), "Bus load \"" + busName + "\" is upper than 60%", sc) {
					
					@Override
					protected void addExtraMarkerAttributes(IMarker mark,
							Map<Object, Object> attrs) throws CoreException {
						attrs.put("Kind", "BusLoad");
						attrs.put("location", busName);
					}
				};
				diag.chainup();
			}
		}
		
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void release(RuleScriptContext sc) {
	}
	
}
