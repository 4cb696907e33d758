/*
 * Drives an APerfSimulatorAPI built from a system description. Each constructor converts its
 * description into a block graph, sets up the api with it, and wraps the api in a background Job.
 * ABSystem2Giotto is used for a SystemDescription, and AB2System2Giotto, with event-chain
 * recording on, for the ESK variant. run schedules that job so the caller returns at once, while
 * init, step and runto call the api on the caller's thread. The api and the job share the same api
 * instance. init is never called by a constructor, so callers invoke it themselves.
 */
package com.sellaro.aperf.core;

import com.giotto.BlockGraph;
import com.giotto.GObject;
import com.giotto.simarchiauto.ABSystem2Giotto;
import com.giotto.simarchiauto.APerfSimulatorAPI;
import com.giotto.simarchiauto.SystemDescription;
import com.giotto.simarchiauto2.AB2System2Giotto;
import com.giotto.views.Signal;

import embedded.system.kernel.m2.SystemDescriptionESK;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SimulationServer 
{
	private APerfSimulatorAPI api;
	private SimulationServerJob job;
	public APerfSimulatorAPI getApi() {
		return api;
	}

	public class SimulationServerJob extends Job
	{
		private APerfSimulatorAPI api;
	
	
		public SimulationServerJob(String name, APerfSimulatorAPI api) {
			super(name);
			this.api = api;
		}
	
		protected IStatus run(IProgressMonitor monitor) {
			// Cancellation is checked only before api.run() starts, and the monitor is not
			// consulted after that.
			if (monitor.isCanceled()) return Status.CANCEL_STATUS;
			api.run();
			return Status.OK_STATUS;
		}
	}

	public SimulationServer(SystemDescription systemDescription)
	{
		ABSystem2Giotto sim = new ABSystem2Giotto();
		sim.syst = systemDescription;
		
		BlockGraph gr = sim.createGiottoGraph();
		this.api = new APerfSimulatorAPI();
		this.api.setup(gr);
		this.job = new SimulationServerJob("SimulationServer",this.api);
		// A non-user job is not presented as started by the user in the Eclipse progress UI.
		this.job.setUser(false);
	}
	
	/**
	 * Package-private, so only classes in this package can build a server from the ESK
	 * description.
	 */
	SimulationServer(SystemDescriptionESK systemDescriptionESK)
	{
		AB2System2Giotto sim = new AB2System2Giotto();
		sim.recordEventChain = true;
		sim.syst = systemDescriptionESK;
		
		BlockGraph gr = sim.createGiottoGraph();
		this.api = new APerfSimulatorAPI();
		this.api.setup(gr);
		this.job = new SimulationServerJob("SimulationServer",this.api);
		this.job.setUser(false);
	}

	public void init()
	{
		this.api.init();
	}
	public void step()
	{
		this.api.step();
	}
	public void run()
	{
		this.job.schedule();			/// run not blocking
	}
	public void runto(double time)
	{
		this.api.runto(time);
	}
	public void pause()
	{
		this.api.pause();
		// Job.sleep only affects a job that is still waiting to run, so a job already running is
		// left to api.pause().
		this.job.sleep();
	}
	public String get(String qualifiedPortName)
	{
		String val = this.api.get(qualifiedPortName);
		// The literal text "null" from the api is mapped to an empty string.
		return ("null".equals(val)) ? "" : val;
	}
	public double getTime()
	{
		return this.api.getTime();
	}
	public void term()
	{
		this.api.pause();
		this.api.end();
		this.job.sleep();
	}
	public void printResults(IProject project,String filePath)
	{
		PrintWriter ws;
		try {
			// PrintWriter creates or truncates the file and throws FileNotFoundException if it
			// cannot be opened.
			ws = new PrintWriter(filePath);
			this.api.printStatsOn(ws);
			ws.close();
			// The refresh lets the workspace see the new or changed stats file.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	public SimulationServerJob getJob() {
		return job;
	}

	public int getState() {
		return this.api.getState();
	}

	public GObject record(String bkname) {	
		return this.api.record(bkname);
	}

	public Signal getRecordTrace(GObject bk) {
		return this.api.getRecordTrace(bk);
	}
}
