/* Stand-in for the scripting host's rule script context: the resource under validation, the rule's
   identity, the level (2 error, 3 warning, 4 information) and the diagnostics chained up. */
package com.geensys.ecl.pluglet.scripting.context;

import com.geensys.ab.common.validation.iresource.IResourceDiagnostic;

import java.util.ArrayList;
import java.util.List;

public class RuleScriptContext {

	private final Object selection;
	private final List<IResourceDiagnostic> diagnostics = new ArrayList<IResourceDiagnostic>();
	private String id, label, description, category;
	private int level = 2;

	public RuleScriptContext(Object selection) {
		this.selection = selection;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public Object getSelection() {
		return selection;
	}

	public boolean selectionMatches(Class<?> type) {
		return type.isInstance(selection);
	}

	public List<IResourceDiagnostic> getDiagnostics() {
		return diagnostics;
	}
}
