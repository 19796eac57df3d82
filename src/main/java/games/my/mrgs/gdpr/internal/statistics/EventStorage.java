/*
 * Keeps unsent events as a set of JSON strings in the "mrgs.gdpr" preferences. Each change reads
 * the whole set, edits the list and writes it back. An event is matched by its action only, so at
 * most one event per action is kept and writing one replaces the earlier one.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.gdpr.internal.statistics.events.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EventStorage {

    final static String PREF_NAME = "mrgs.gdpr";
    final static String KEY_UNSENT_EVENTS = "unsent_events";

    private final Context context;

    EventStorage(@NonNull Context context) {
        this.context = context;
    }

    void clear() {
        getPref().edit()
                .remove(KEY_UNSENT_EVENTS)
                .apply();
    }

    @NonNull
    List<Event> read() {
        List<Event> result = new ArrayList<>();
        // An empty or missing set gives an empty list. Order is not kept because the events are
        // stored as a set.
        for (String json : getPref().getStringSet(KEY_UNSENT_EVENTS, new HashSet<String>())) {
            result.add(Event.fromJson(json));
        }
        return result;
    }

    void remove(@NonNull Event event) {
        List<Event> events = read();
        List<Event> result = removeEventFromList(events, event);
        write(result);
    }

    void write(@NonNull Event event) {
        List<Event> events = read();
        List<Event> result = removeEventFromList(events, event);
        // With an open event and an old accept event stored, writing a new accept event drops the
        // old one and appends the new one, leaving two events.
        result.add(event);
        write(result);
    }

    private void write(@NonNull List<Event> events) {
        // Builds a new set instead of editing the one getStringSet returned, since preferences
        // must not be changed through that instance.
        Set<String> jsons = new HashSet<>();
        for (Event e : events) {
            jsons.add(e.toJson());
        }
        getPref().edit().putStringSet(KEY_UNSENT_EVENTS, jsons).apply();
    }

    @NonNull
    private SharedPreferences getPref() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    private List<Event> removeEventFromList(@NonNull List<Event> events, @NonNull Event event) {
        List<Event> userAcceptedEventList = new ArrayList<>();

        for (Event item : events) {
            if (item.getAction().equals(event.getAction())) {
                userAcceptedEventList.add(item);
            }
        }

        events.removeAll(userAcceptedEventList);

        return events;
    }
}
