/*
 * Maps a job status and phase to the label shown for it.
 */
package com.soltevo.wfa.utils;

import com.soltevo.wfa.engine.monitoring.model.Phase;
import com.soltevo.wfa.job.model.JobStatus;

import org.apache.commons.lang.WordUtils;

public class WorkflowStatusUtil {

	public static String calculateStatusString(JobStatus status, Phase phase) {
		if (status == JobStatus.EXECUTING) {
			// Any phase other than EXECUTION, null included, reads as "Planning". status must not
			// be null, because the last branch calls a method on it.
			return (phase == Phase.EXECUTION) ? "Executing" : WordUtils.capitalizeFully(Phase.PLANNING.name());
		} else if (status == JobStatus.COMPLETED) {
			return "Successful";
		} else if (status == JobStatus.PAUSED) {
			return "Waiting For Approval";
		} else {
			return status.getInTitleCase();
		}
	}
}
