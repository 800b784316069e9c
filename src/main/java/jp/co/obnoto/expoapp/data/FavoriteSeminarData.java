/*
 * Holds a favorited seminar read either from a JSON object or from a database cursor row, using
 * the same column names as keys in both cases. Both constructors keep the raw language JSON text
 * and parse it into a map from each key to a Language with a title and a datetime. Parse failures
 * are printed and swallowed, so fields can stay null and the map can be partial or empty. Only the
 * cursor constructor reads the visited flag, so the JSON constructor leaves it false.
 */
package jp.co.obnoto.expoapp.data;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSeminarData {
    public static final String COLUMN_SEMINAR_ID = "seminarId";
    public static final String COLUMN_SORT_ID = "sortId";
    public static final String COLUMN_VISITED = "visited";
    public static final String COLUMN_LANGUAGE = "language";

    private String seminarId;
    private String sortId;
    private boolean visited;
    private String languageJson;
    private Map<String, Language> language;

    public FavoriteSeminarData(JSONObject jsonObj) {
        try {
            seminarId = jsonObj.getString(COLUMN_SEMINAR_ID);
            sortId = jsonObj.getString(COLUMN_SORT_ID);
            languageJson = jsonObj.getString(COLUMN_LANGUAGE);

            // If any of the three getString calls above throws, this line is skipped and language
            // stays null rather than becoming an empty map.
            language = createLanguage(languageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public FavoriteSeminarData(Cursor c) {
        seminarId = c.getString(c.getColumnIndex(COLUMN_SEMINAR_ID));
        sortId = c.getString(c.getColumnIndex(COLUMN_SORT_ID));
        languageJson = c.getString(c.getColumnIndex(COLUMN_LANGUAGE));
        language = createLanguage(languageJson);
        // The flag is stored as an integer, and only exactly 1 counts as visited, so 0 or any
        // other value gives false.
        visited = c.getInt(c.getColumnIndex(COLUMN_VISITED)) == 1;
    }

    private Map<String, Language> createLanguage(String langJson) {
        Map<String, Language> language = new HashMap<>();
        try {
            // On malformed text, or on a key whose value is not an object, the entries added
            // before the failure are kept and the rest are dropped. For example, if the second of
            // three keys fails, the map holds one entry.
            JSONObject obj = new JSONObject(langJson);
            Iterator<?> keys = obj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                JSONObject value = obj.getJSONObject(key);

                language.put(key, new Language(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return language;
    }

    public String getSeminarId() {
        return seminarId;
    }

    public String getSortId() {
        return sortId;
    }

    public Map<String, Language> getLanguage() {
        return language;
    }

    public String getLanguageJson() {
        return languageJson;
    }

    public boolean isVisited() {
        return visited;
    }

    public class Language {
        private static final String COLUMN_TITLE = "title";
        public static final String COLUMN_DATE = "datetime";

        private String title;
        private String datetime;

        /**
         * A missing title leaves both fields null, because datetime is read after title inside the
         * same try.
         */
        public Language(JSONObject value) {
            try {
                title = value.getString(COLUMN_TITLE);
                datetime = value.getString(COLUMN_DATE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getTitle() {
            return title;
        }

        public String getDatetime() {
            return datetime;
        }
    }

}
