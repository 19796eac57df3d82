// Stand-in for the SDK's backend server: the support widget's answers (auth code, widget page, files, tickets).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The auth request of an authorized app gets a code that remembers what the SDK sent; the widget
 * page ("/support/?code=...") shows it, offers a file of "/support/files/{id}" and closes itself
 * through "#/close". Tickets live in state "supportTickets" (maps of id, userId, subject, unread):
 * an account deletion request opens one, cancelling removes it, checking counts the user's unread.
 */
final class SupportRoutes {
    private static final String DELETION = "account deletion";

    private SupportRoutes() {
    }

    static void install(Backend backend) {
        final Map<String, Map<String, Object>> codes = new ConcurrentHashMap<>();
        final List<Map<String, Object>> tickets = new CopyOnWriteArrayList<>();
        final AtomicLong lastId = new AtomicLong(1000);
        backend.state.put("supportTickets", tickets);

        backend.route("support_auth", request -> {
            if (!CoreRoutes.isAuthorized(request)) {
                return Backend.Reply.json(401, Map.of("error", "unauthorized"));
            }
            if (!request.path.split("/")[2].equals(request.field("projectId"))) {
                return error(1011, "unknown project");
            }
            if (isEmpty(request.field("accessToken"))) {
                return error(1010, "no user");
            }
            final String code = UUID.randomUUID().toString();
            codes.put(code, request.postMap());
            return Map.of("code", code);
        });
        backend.route("support", request -> {
            if (request.path.startsWith("/support/files/")) {
                final String id = request.path.substring("/support/files/".length());
                return new Backend.Reply(200, "text/plain", ("Attachment " + id + "\n").getBytes(StandardCharsets.UTF_8))
                        .header("Content-Disposition", "attachment; filename=\"attachment-" + id + ".txt\"");
            }
            final Map<String, Object> auth = codes.get(String.valueOf(request.get.get("code")));
            if (auth == null) {
                return page(403, "<p>This support link has expired.</p>");
            }
            return page(200, "<p>Support for user " + html(auth.get("accessToken")) + ", page " + html(request.get.get("page"))
                    + ", theme " + html(auth.get("theme")) + ", language " + html(auth.getOrDefault("language", auth.get("locale"))) + "</p>"
                    + "<p><a href=\"/support/files/17\">Download attachment 17</a></p>"
                    + "<p><input type=\"file\"></p>"
                    + "<p><a href=\"#/close\">Close</a></p>"
                    + "<pre id=\"events\"></pre>"
                    + "<script>function dispatchMrgsEvent(name, event) {"
                    + " document.getElementById('events').textContent += name + ' ' + JSON.stringify(event) + '\\n'; }</script>");
        });
        backend.route("support_account_delete", request -> {
            if (!CoreRoutes.isAuthorized(request)) {
                return Backend.Reply.json(401, Map.of("error", "unauthorized"));
            }
            final long id = lastId.incrementAndGet();
            tickets.add(Map.of("id", id, "userId", String.valueOf(request.field("userId")),
                    "subject", DELETION, "unread", false));
            return Map.of("ticketId", id);
        });
        backend.route("support_account_cancel", request -> {
            if (!CoreRoutes.isAuthorized(request)) {
                return Backend.Reply.json(401, Map.of("error", "unauthorized"));
            }
            for (Map<String, Object> ticket : tickets) {
                if (String.valueOf(ticket.get("id")).equals(String.valueOf(request.field("ticketId")))
                        && ticket.get("userId").equals(String.valueOf(request.field("userId"))) && DELETION.equals(ticket.get("subject"))) {
                    tickets.remove(ticket);
                    return "OK";
                }
            }
            return error(1023, "ticket not found");
        });
        backend.route("support_tickets", request -> {
            if (!CoreRoutes.isAuthorized(request)) {
                return Backend.Reply.json(401, Map.of("error", "unauthorized"));
            }
            int unread = 0;
            for (Map<String, Object> ticket : tickets) {
                if (ticket.get("userId").equals(String.valueOf(request.field("userId"))) && Boolean.TRUE.equals(ticket.get("unread"))) {
                    unread++;
                }
            }
            return Map.of("unread", unread);
        });
    }

    private static Map<String, Object> error(int code, String text) {
        return Map.of("errorText", text, "errorCode", code);
    }

    private static Backend.Reply page(int status, String body) {
        final String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Support</title></head><body>" + body + "</body></html>";
        return new Backend.Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isEmpty(Object value) {
        return value == null || String.valueOf(value).isEmpty();
    }
}
