/* Stand-in for the scripting host's menu: every action script registered on the extension point
   com.geensys.ecl.pluglet.scripting.actionScripts, in the system view's context menu under its
   label path ("APerf/Batch": item Batch in submenu APerf), with its image, enabled as isActivable
   says for the current selection, run when chosen. A script whose label ends in "---...---" draws
   a line at its label path. */
package com.geensys.ecl.pluglet.scripting.script;

import com.geensys.ecl.pluglet.scripting.context.ActionScriptContext;
import com.geensys.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;

public class ActionScriptMenu extends CompoundContributionItem {

	private record Entry(IActionScript script, ActionScriptContext context) {
	}

	private static List<Entry> entries;

	private static synchronized List<Entry> entries() {
		if (entries == null) {
			entries = new ArrayList<Entry>();
			for (IConfigurationElement element : Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.geensys.ecl.pluglet.scripting.actionScripts")) {
				try {
					IActionScript script = (IActionScript) element.createExecutableExtension("class");
					ActionScriptContext context = new ActionScriptContext();
					script.initialize(context);
					entries.add(new Entry(script, context));
				} catch (CoreException e) {
					Platform.getLog(ActionScriptMenu.class).log(e.getStatus());
				}
			}
		}
		return entries;
	}

	@Override
	protected IContributionItem[] getContributionItems() {
		IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
		ISelectionProvider provider = part.getSite().getSelectionProvider();
		IStructuredSelection selection = provider.getSelection() instanceof IStructuredSelection s ? s : StructuredSelection.EMPTY;
		String text = provider instanceof TreeViewer viewer && viewer.getTree().getSelectionCount() > 0
				? viewer.getTree().getSelection()[0].getText() : null;
		MenuManager root = new MenuManager();
		for (Entry entry : entries()) {
			entry.context().setSelection(selection, text);
			boolean enabled = entry.script().isActivable(entry.context());
			String label = entry.context().getLabel();
			String name = label.substring(label.lastIndexOf('/') + 1);
			if (name.startsWith("---")) {
				menu(root, label).add(new Separator());
				continue;
			}
			Action action = new Action(name, entry.context().getImageDescriptor()) {
				@Override
				public void run() {
					entry.script().run(entry.context());
				}
			};
			action.setEnabled(enabled);
			menu(root, label).add(action);
		}
		return root.getItems();
	}

	/** The submenu that holds the label's last segment, made on the way. */
	private static IMenuManager menu(IMenuManager menu, String label) {
		String[] path = label.split("/");
		for (int i = 0; i < path.length - 1; i++) {
			IMenuManager submenu = menu.findMenuUsingPath(path[i]);
			if (submenu == null) {
				menu.add(submenu = new MenuManager(path[i], path[i]));
			}
			menu = submenu;
		}
		return menu;
	}
}
