/*
 * Operator-level access to workflow reservations: listing them as an XML document and removing
 * them, either one at a time or by job execution. getAllReservations picks its data source by the
 * current user's role. The inner printer turns each reservation into one row and calls the
 * reservations runner to render the reservation text. The printer is a non-static inner class, so
 * it uses this bean's injected reservationsRunner and is created inside bean methods.
 */
package com.soltevo.wfa.ui;

import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.reservations.Reservation;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.reservations.ReservationsRunner;
import com.soltevo.wfa.ui.utils.XmlPrinter;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;
import com.soltevo.wfa.utils.ExceptionLoggingInterceptor;
import com.soltevo.wfa.utils.WorkflowStatusUtil;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An implementation of ReservationsFacade EJB
 */
@Stateless
@RolesAllowed("operator")
@Interceptors({ ExceptionLoggingInterceptor.class })
public class ReservationFacadeImpl implements ServerReservationsFacade {

    @EJB
    private ReservationsDao reservationsDao;

    @EJB
    private ReservationsRunner reservationsRunner;
    
    @EJB
    private UsersDao usersDao;
    
    @EJB
    private CategoryDao categoryDao;
    /* (non-Javadoc)
     * @see com.soltevo.wfa.ui.ReservationsFacade#getAllReservations(int)
     */
    @Override
    public Document getAllReservations(final int resultLimit) {
        final User user = usersDao.getCurrentUser();
        // Operators and approvers get the category-based list from the category DAO; any other
        // role gets the full list from the reservations DAO. Both calls take the same result
        // limit.
        final Boolean isOperatorOrApprover = (user.getUserRoleType() == UserRoleType.Operator) || (user.getUserRoleType() == UserRoleType.Approver);
        return new ReservationsXmlPrinter().toXml(isOperatorOrApprover ? categoryDao.getAllReservationsByCategory(resultLimit) : reservationsDao.getAllReservations(resultLimit));
    }

    @Override
    public void removeReservation(int reservationId) {
        reservationsDao.removeReservation(reservationId);
    }
    
    @Override
     public void removeReservationsForJobExecution(int jobExecutionId) {
         // Delegates to the DAO method that handles the reservations of failed commands for the
         // given job execution.
         reservationsDao.removeWorkflowReservationsForFailedCommands(jobExecutionId);
     }

    /**
     * convert the given reservations to an XMl document
     */
    private class ReservationsXmlPrinter extends XmlPrinter<Reservation> {

        @Override
        protected void addAttributes(Element row, Reservation entity) {

            row.setAttribute("id", String.valueOf(entity.getId()));
            row.setAttribute("workflowName", entity.getWorkflowName());
            row.setAttribute("jobExecutionId", String.valueOf(entity.getWorkflowJobExecution().getId()));
            row.setAttribute("executionTime", String.valueOf(entity.getWorkflowJobExecution().getNextPlannedExecution()));
            // reservationTime comes from the creation time of the job configuration, not from any
            // field of the reservation entity.
            row.setAttribute("reservationTime", String.valueOf(entity.getWorkflowJobExecution().getJobConfiguration().getCreated().getTime()));
            row.setAttribute("commandName", entity.getCommandDefinition().getName());
            row.setAttribute("scheme", entity.getCommandDefinition().getSchemeNames());
            // The reservation text is worked out anew from the command definition and parameters
            // each time the list is printed, with one runner call per row.
            row.setAttribute("reservation", reservationsRunner.evaluateReservationStringRepresentation(
                    entity.getCommandDefinition(), entity.getCommandParameters()));
            row.setAttribute("workflowStatus", WorkflowStatusUtil.calculateStatusString(
                    entity.getWorkflowJobExecution().getStatus(), entity.getWorkflowJobExecution().getPhase()));
            // Verified reservations print as YES and all others as NO.
            row.setAttribute("cacheUpdated", entity.isVerified() ? "YES":"NO");
            row.setAttribute("lastError", entity.getLastErrorMessage());
        }

    }

}
