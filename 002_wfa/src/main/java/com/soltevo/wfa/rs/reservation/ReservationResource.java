/*
 * REST resource under /reservation that lists and deletes reservations, reading and writing XML or
 * JSON. The constructor hands the instance to SessionUtil.injectDependencies, which the request
 * methods rely on to populate the @EJB DAO and runner fields. Listing picks a data source by the
 * current user's role, then converts each engine reservation into the REST model through
 * Reservation.transform, passing along the ReservationsRunner it needs.
 */
package com.soltevo.wfa.rs.reservation;

import com.soltevo.wfa.common.IgnoreApiStats;
import com.soltevo.wfa.common.SessionUtil;
import com.soltevo.wfa.engine.category.CategoryDao;
import com.soltevo.wfa.engine.reservations.ReservationsDao;
import com.soltevo.wfa.engine.reservations.ReservationsRunner;
import com.soltevo.wfa.rs.reservation.model.Reservation;
import com.soltevo.wfa.users.User;
import com.soltevo.wfa.users.UserRoleType;
import com.soltevo.wfa.users.UsersDao;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.links.AddLinks;
import org.jboss.resteasy.links.LinkResource;

/**
 *
 * Reservation resource is used for managing reservations
 *
 */
@Api(value = "ReservationResource",
        tags = "Execution:Reservations",
        description = "Operations about Reservation.")
@Path("/reservation")
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@IgnoreApiStats
public class ReservationResource {
    @EJB
    private UsersDao usersDao;

    @EJB
    private CategoryDao categoryDao;

    @EJB
    private ReservationsDao reservationsDao;

    @EJB
    private ReservationsRunner reservationsRunner;

    // Each request instance runs the dependency injection itself, so the @EJB fields are set only
    // after this constructor runs.
    public ReservationResource() {
        SessionUtil.injectDependencies(this);
    }

    /**
     * Get all Reservations
     *
     * @return Response with the list of {@link Reservation}
     */
    @AddLinks
    @LinkResource(rel = "list", value = Reservation.class)
    @GET
    @ApiOperation(value = "Returns the list of reservation.",
            notes = "Response contains the list of reservation.",
            response = Reservation.class,
            hidden = true)
    public List<Reservation> getAllReservations(@ApiParam("Result Limit.") @QueryParam("resultLimit") int resultLimit) {
        User user = usersDao.getCurrentUser();
        // Operators and Approvers both take the first branch; any other role takes the second.
        Boolean isOperatorOrApprover = user.getUserRoleType() == UserRoleType.Operator || user.getUserRoleType() == UserRoleType.Approver;
        // Operators and Approvers get the list from CategoryDao.getAllReservationsByCategory,
        // while other roles get ReservationsDao.getAllReservations. resultLimit is passed
        // unchanged to either DAO; if the query parameter is absent, JAX-RS supplies 0 for the
        // primitive int.
        List<com.soltevo.wfa.engine.reservations.Reservation> reservations = isOperatorOrApprover ? categoryDao.getAllReservationsByCategory(resultLimit) : reservationsDao.getAllReservations(resultLimit);
        // A fresh Reservation is created only to call transform, which builds and returns a
        // separate instance. A null element in the DAO list becomes a null entry here rather than
        // being skipped.
        return reservations.stream().map(r -> new Reservation().transform(r, reservationsRunner)).collect(Collectors.toList());
    }

    /**
     * Delete the {@link Reservation} specified by the given id.
     *
     * @param reservationId {@link Integer} id of the reservation to be deleted.
     */
    @AddLinks
    @LinkResource(rel = "remove",
            value = Reservation.class,
            pathParameters = "${id}")
    @DELETE
    @Path("/{reservation_id}")
    @ApiOperation(value = "Removes the reservation object specified by the given id.",
            hidden = true)
    public void removeReservation(@ApiParam("Id of the reservation") @PathParam("reservation_id") Integer reservationId) {
        // The path id goes straight to the DAO, and this method applies no role check of its own.
        reservationsDao.removeReservation(reservationId);
    }
}
