/*
 * Runs in the background to fetch the applications of the organisation that the service preference
 * names at run time. It keeps the result for getApps. On an IOException it returns an error status
 * and leaves _apps unchanged, which is null if no run has succeeded.
 */
package com.bralatro.jumpdesktop.ui.jobs;

import com.bralatro.application.dto.WireApplication;
import com.bralatro.common.service.preference.ServicePreferencePlugin;
import com.bralatro.jump.server.RepositoryServer;

import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Fetches the signed-in organisation's applications from the repository server.
 */
public class GetApplicationsJob extends Job {

	/**
	 * Written by run on the job's thread, so callers should read getApps only after the job is
	 * done.
	 */
	private Collection<WireApplication> _apps;

	public GetApplicationsJob() {
		super("Fetching applications");
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			_apps = RepositoryServer.getApplications(ServicePreferencePlugin.getServicePreference().getOrganization());
			return Status.OK_STATUS;
		} catch (IOException e) {
			return Status.error("Unable to fetch the applications", e);
		}
	}

	public Collection<WireApplication> getApps() {
		return _apps;
	}
}
