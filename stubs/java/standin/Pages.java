// Local stand-in for the app's backend, written for this project: the two German HTML pages
// (feedback and availability) that BackendServer serves.
package standin;

import java.util.List;
import java.util.Map;

/** Renders the feedback and availability pages; all shown text is HTML-escaped. */
final class Pages {

    private static final Map<String, String> LABELS = Map.of("YES", "Ja, ich komme", "HERE", "Ja, ich komme",
            "FREE", "Frei", "NO", "Nein", "ABSENT", "Nein", "AVAILABLE", "Verfügbar",
            "NOT_AVAILABLE", "Nicht verfügbar", "TEMP_NOT_AVAILABLE", "Vorübergehend nicht verfügbar");

    /** The answers stored for the feedback id, counted as the app counts them, and the answer form. */
    static String feedback(String id, Map<String, Map<String, String>> answers) {
        int[] n = new int[3];
        StringBuilder rows = new StringBuilder();
        for (Map<String, String> a : answers.values()) {
            String state = String.valueOf(a.get("state")).toUpperCase();
            switch (state) {
                case "NO", "ABSENT" -> n[0]++;
                case "FREE" -> n[1]++;
                case "YES", "HERE" -> n[2]++;
                default -> { }
            }
            rows.append(row(a.get("name"), state));
        }
        String counts = "<p>Ja: " + n[2] + " · Frei: " + n[1] + " · Nein: " + n[0] + " · Gesamt: " + answers.size() + "</p>\n";
        return page("Rückmeldungen zum Alarm " + esc(id), counts, rows, "/am/feedback/answer", "id", id,
                List.of("YES", "FREE", "NO"), "Rückmeldung abgeben");
    }

    /** The availability entries (name to state) stored for the API key and the entry form. */
    static String availability(String apikey, Map<String, String> entries) {
        StringBuilder rows = new StringBuilder();
        entries.forEach((name, state) -> rows.append(row(name, state)));
        return page("Verfügbarkeit", "", rows, "/am/availability", "apikey", apikey,
                List.of("AVAILABLE", "NOT_AVAILABLE", "TEMP_NOT_AVAILABLE"), "Verfügbarkeit melden");
    }

    /** A whole page: heading, extra text, the table of rows and a form posting name and state. */
    private static String page(String heading, String extra, StringBuilder rows, String action, String hiddenName,
            String hiddenValue, List<String> states, String formHeading) {
        StringBuilder options = new StringBuilder();
        states.forEach(s -> options.append("<option value=\"").append(s).append("\">").append(esc(LABELS.get(s))).append("</option>"));
        return "<!DOCTYPE html>\n<html lang=\"de\">\n<head><meta charset=\"utf-8\"><title>" + heading + "</title></head>\n<body>\n"
                + "<h1>" + heading + "</h1>\n" + extra
                + (rows.length() == 0 ? "<p>Noch keine Einträge.</p>\n" : "<table>\n<tr><th>Name</th><th>Status</th></tr>\n" + rows + "</table>\n")
                + "<h2>" + formHeading + "</h2>\n<form method=\"post\" action=\"" + action + "\">\n"
                + "<input type=\"hidden\" name=\"" + hiddenName + "\" value=\"" + esc(hiddenValue) + "\">\n"
                + "<label>Name <input name=\"name\" required></label>\n<label>Status <select name=\"state\">" + options + "</select></label>\n"
                + "<button type=\"submit\">Senden</button>\n</form>\n</body>\n</html>\n";
    }

    private static String row(String name, String state) {
        return "<tr><td>" + esc(name) + "</td><td>" + esc(LABELS.getOrDefault(state, state)) + "</td></tr>\n";
    }

    /** Escapes text for HTML content and attribute values. */
    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
