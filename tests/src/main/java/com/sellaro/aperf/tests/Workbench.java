package com.sellaro.aperf.tests;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/** What the tests share: the UI thread, the example project, waiting for the workbench. */
public final class Workbench {

	public interface Ui {
		void run() throws Exception;
	}

	private Workbench() {
	}

	/** Runs c on the UI thread and returns its result; what it throws is thrown here. */
	public static <T> T ui(Callable<T> c) throws Exception {
		Object[] result = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = c.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		if (result[1] instanceof Exception) throw (Exception) result[1];
		if (result[1] instanceof Error) throw (Error) result[1];
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void ui(Ui r) throws Exception {
		ui(() -> {
			r.run();
			return null;
		});
	}

	/** The example project imported into the workspace (its files copied), open. */
	public static IProject example() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject project = workspace.getRoot().getProject("APerfExample");
		if (!project.exists()) {
			File source = new File(System.getProperty("aperf.example"));
			File target = new File(workspace.getRoot().getLocation().toFile(), project.getName());
			copy(source, target);
			IProjectDescription description = workspace.loadProjectDescription(new Path(target.getAbsolutePath()).append(".project"));
			project.create(description, null);
		}
		project.open(null);
		settle();
		return project;
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) copy(child, new File(to, child.getName()));
		} else {
			java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Waits for the running jobs to end, then runs the pending UI events. */
	public static void settle() throws Exception {
		for (int i = 0; i < 100 && !Job.getJobManager().isIdle(); i++) {
			Thread.sleep(100);
		}
		ui(() -> {
			while (Display.getCurrent().readAndDispatch()) {
			}
		});
	}
}
