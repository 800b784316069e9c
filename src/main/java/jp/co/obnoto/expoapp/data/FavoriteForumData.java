/*
 * Holds one favorite forum: its id, a visited flag, and per-language name and URL pairs. It is
 * built either from a JSONObject or from a database Cursor row. Both constructors keep the raw
 * language JSON text and expand it through createLanguage into a map keyed by each top-level key
 * of that text. The JSON constructor never reads visited, so visited stays false for objects built
 * that way.
 */
package jp.co.obnoto.expoapp.data;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteForumData {
    public static final String COLUMN_FORUM_ID = "forum_id";
    public static final String COLUMN_VISITED = "visited";
    public static final String COLUMN_LANGUAGE = "language";

    private String forumId;
    private boolean visited;
    private String languageJson;
    private Map<String, Language> language;

    /**
     * If forum_id is missing, the language lines are skipped and both languageJson and language
     * stay null. Exceptions are only printed and never rethrown.
     */
    public FavoriteForumData(JSONObject jsonObj) {
        try {
            forumId = jsonObj.getString(COLUMN_FORUM_ID);
            languageJson = jsonObj.getString(COLUMN_LANGUAGE);

            language = createLanguage(languageJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public FavoriteForumData(Cursor c) {
        forumId = c.getString(c.getColumnIndex(COLUMN_FORUM_ID));
        languageJson = c.getString(c.getColumnIndex(COLUMN_LANGUAGE));
        language = createLanguage(languageJson);
        // A stored integer 1 means visited, and any other value, 0 included, reads as false.
        visited = c.getInt(c.getColumnIndex(COLUMN_VISITED)) == 1;
    }

    /**
     * Each key of the language object maps to a Language built from its nested object. If the text
     * does not parse, or a value is not an object, the loop stops and the entries added so far are
     * returned, so a returned map is never null.
     */
    private Map<String, Language> createLanguage(String langJson) {
        Map<String, Language> language = new HashMap<>();
        try {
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

    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public Map<String, Language> getLanguage() {
        return language;
    }

    public void setLanguage(Map<String, Language> language) {
        this.language = language;
    }

    public String getLanguageJson() {
        return languageJson;
    }

    /**
     * Non-static, so each Language belongs to an enclosing FavoriteForumData. A missing name
     * leaves both fields null, and a missing url leaves only url null.
     */
    public class Language {
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_URL = "url";

        private String name;
        private String url;

        public Language(JSONObject value) {
            try {
                name = value.getString(COLUMN_NAME);
                url = value.getString(COLUMN_URL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }

}
