/*
 * Exercises the support ticket calls against the test backend. It covers requesting and cancelling
 * account deletion, counting unread tickets, and the error paths for an unknown ticket, a failing
 * server and a missing user. Each callback appends exactly two values to a list, and await turns
 * the asynchronous answer into a synchronous one by idling the main looper until both are present.
 * The static helpers are shared with SupportNotificationTest.
 */
package games.my.mrgs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class SupportTicketsTest {
    private final MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();

    @Before
    public void setUp() {
        // The backend is cleared and the custom id removed, so that the requests below go out for
        // user id 42.
        TestSdk.start();
        TestSdk.backend().clear();
        support.setCustomUserId(null);
        MRGSUsers.getInstance().setUserId("42");
    }

    /** Lets the main looper run until the callback has put its two values. */
    static List<Object> await(List<Object> answer) {
        // Waits up to 500 rounds of 20 ms, about ten seconds; if the callback never finishes, the
        // size check fails and shows the list contents.
        for (int i = 0; i < 500 && answer.size() < 2; i++) {
            TestSdk.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown as an AssertionError, so callers need no throws clause.
                throw new AssertionError(e);
            }
        }
        assertEquals("answer " + answer, 2, answer.size());
        return answer;
    }

    static List<Object> answer() {
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static void addUnreadTicket(String userId) {
        ((List<Map<String, Object>>) TestSdk.backend().state.get("supportTickets"))
                .add(Map.of("id", 7L, "userId", userId, "subject", "payment", "unread", true));
    }

    @Test
    public void accountDeletionIsRequestedAndCancelledAndTicketsAreCheckedAtTheServer() {
        List<Object> requested = answer();
        support.requestAccountDeletion((ticket, error) -> { requested.add(ticket); requested.add(error); });
        await(requested);
        // A null error means slot 0 holds the deletion ticket, whose id the cancellation below
        // uses.
        assertNull(requested.get(1));
        MRGSMyGamesSupportTicket ticket = (MRGSMyGamesSupportTicket) requested.get(0);
        assertEquals("42", TestSdk.request("support_account_delete").field("userId"));

        addUnreadTicket("42");
        List<Object> checked = answer();
        support.checkTickets((count, error) -> { checked.add(count); checked.add(error); });
        assertEquals(1, await(checked).get(0));

        List<Object> cancelled = answer();
        support.cancelAccountDeletionRequest(ticket.getId(), error -> { cancelled.add(error); cancelled.add("done"); });
        assertNull(await(cancelled).get(0));
        // Both sides are compared as strings, so the check holds whatever numeric type the
        // recorded ticketId field has.
        assertEquals(String.valueOf(ticket.getId()), String.valueOf(TestSdk.request("support_account_cancel").field("ticketId")));
    }

    @Test
    public void failedRequestsReportTheirError() {
        List<Object> unknown = answer();
        support.cancelAccountDeletionRequest(999, error -> { unknown.add(error); unknown.add("done"); });
        assertEquals("ticket not found", ((MRGSError) await(unknown).get(0)).getErrorText());

        TestSdk.backend().failNext("support_tickets", 3);
        List<Object> unreachable = answer();
        support.checkTickets((count, error) -> { unreachable.add(count); unreachable.add(error); });
        // When the server fails, the count slot is null and the error slot holds an MRGSError
        // whose text mentions 500.
        assertNull(await(unreachable).get(0));
        assertTrue(((MRGSError) unreachable.get(1)).getErrorText().contains("500"));

        MRGSUsers.getInstance().logoutCurrentUser();
        int before = TestSdk.backend().requests("support_account_delete").size();
        List<Object> noUser = answer();
        support.requestAccountDeletion((ticket, error) -> { noUser.add(ticket); noUser.add(error); });
        assertEquals("userId cannot be null or empty", ((MRGSError) await(noUser).get(1)).getErrorText());
        // The unchanged request count shows that the missing user is rejected before anything is
        // sent.
        assertEquals(before, TestSdk.backend().requests("support_account_delete").size());
    }
}
