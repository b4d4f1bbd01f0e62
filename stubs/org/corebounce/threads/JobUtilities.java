/* Stand-in for the maker's RCP framework (org.corebounce): scheduling of platform jobs. */
package org.corebounce.threads;

import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public final class JobUtilities {

	public enum Priority {
		LONG(Job.LONG);

		final int jobPriority;

		Priority(int jobPriority) {
			this.jobPriority = jobPriority;
		}
	}

	private JobUtilities() {
	}

	/** A system job: not shown in the progress view. */
	public static Job scheduleSystem(Priority priority, ISchedulingRule rule, Job job) {
		job.setSystem(true);
		return schedule(priority, rule, job);
	}

	/** A user job: shown in the progress view. */
	public static Job scheduleUser(Priority priority, ISchedulingRule rule, Job job) {
		job.setUser(true);
		return schedule(priority, rule, job);
	}

	private static Job schedule(Priority priority, ISchedulingRule rule, Job job) {
		job.setPriority(priority.jobPriority);
		job.setRule(rule);
		job.schedule();
		return job;
	}
}
