package com.soltevo.wfa.job.backend;

import com.soltevo.wfa.job.model.CronJobSchedule;
import com.soltevo.wfa.job.model.JobConfiguration;
import com.soltevo.wfa.job.model.ScheduleAssociation;

import java.util.Date;
import java.util.List;

import javax.ejb.Local;

/**
 * Local DAO for cron schedules and their associations. The parameter name schedId means different
 * things by method. It is an association id in getScheduleAssociationById,
 * removeScheduleAssociation and getJobConfigurationByAssociationId. It is a schedule id in
 * getScheduleById, getAllAssociationsByScheduleId and countAssociationsUsingSchedule. Check the
 * javadoc before passing one.
 */
@Local
public interface ScheduleAssociationDao {

	/**
	 * Save a schedule association
	 * @param sched
	 * @return Returns the ID of the saved schedule association
	 */
	public int saveScheduleAssociation(ScheduleAssociation sched);

	/**
	 * @param schedId
	 */
	public void removeScheduleAssociation(int schedId);
	
	/**
	 * @param schedId
	 */
	public void suspendScheduleAssociation(int schedId);
	
	/**
	 * @param schedId
	 */
	public void resumeScheduleAssociation(int schedId);

	/**
	 * @param schedId
	 * @return
	 */
	public ScheduleAssociation getScheduleAssociationById(int schedId);

	/**
	 * Get all associations using a given schedule
	 * @param schedId
	 * @return
	 */
	public List<ScheduleAssociation> getAllAssociationsByScheduleId(int schedId);

	/**
	 * Get all associations using a given workflow entry
	 * @param wfId
	 * @return
	 */
	public List<ScheduleAssociation> getAllScheduleAssociationsByWorkflowId(int wfId);

	/**
	 * @return all associations
	 */
	public List<ScheduleAssociation> getAllAssociations();

	/**
	 * @return all active associations
	 */
	public List<ScheduleAssociation> getAllActiveAssociations();

	/**
	 * @param cronSched
	 * @return Returns the ID of the saved schedule
	 */
	public int saveCronSchedule(CronJobSchedule cronSched);

	/**
	 * @param cronSchedId
	 */
	public void removeCronSchedule(int cronSchedId);

	/**
	 * @return
	 */
	public List<CronJobSchedule> getAllCronSchedules();

	/**
	 * @param schedId
	 * @return
	 */
	public CronJobSchedule getScheduleById(int schedId);

	/**
	 * @param schedName
	 * @return
	 */
	public CronJobSchedule getScheduleByName(String schedName);

	/**
	 * @param schedId
	 * @return
	 */
	public JobConfiguration getJobConfigurationByAssociationId(int schedId);

	/**
	 * Count how many associations use the schedule with the given ID
	 * @param schedId
	 * @return
	 */
	int countAssociationsUsingSchedule(int schedId);

	/**
	 * @param cronSchedId Cron schedule id
	 * @param start Start date
	 * @param horizon Horizon date
	 * @return The list of the next possible execution times between the start and the horizon 
	 */
	List<Date> getExecutionTimes(int cronSchedId, Date start, Date horizon);
}
