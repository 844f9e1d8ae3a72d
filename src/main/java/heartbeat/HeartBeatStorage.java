/*
 * Keeps one preference file per storage key, in which each user agent maps to a set of day
 * strings, beside two bookkeeping entries: the last day stored and the time of the last global
 * heartbeat. storeHeartBeat adds days, getHeartBeatResults reads every set and also records the
 * global heartbeat, and clearHeartBeats removes only the sets. All methods lock the instance and
 * write with commit, so each change is on disk when the call returns.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.heartbeatinfo.HeartBeatResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeat dates (UTC days) per user agent, kept in shared preferences as in firebase-common's
 * HeartBeatInfoStorage, which is package-private there.
 */
final class HeartBeatStorage {
  private static final String GLOBAL = "fire-global";
  private static final String LAST_STORED_DATE = "last-used-date";

  private final SharedPreferences preferences;

  HeartBeatStorage(Context context, String storageKey)
  {
    preferences = context.getSharedPreferences("FirebaseHeartBeat" + storageKey, Context.MODE_PRIVATE);
  }

  synchronized List<HeartBeatResult> getHeartBeatResults()
  {
    List<HeartBeatResult> results = new ArrayList<>();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      // Only set values are heartbeats; the last-stored string and the global long fail this type
      // check and are skipped.
      if (entry.getValue() instanceof Set) {
        results.add(HeartBeatResult.create(entry.getKey(), new ArrayList<>((Set<String>) entry.getValue())));
      }
    }
    // Reading the results also records the global heartbeat, so shouldSendGlobalHeartBeat is false
    // afterwards until the next UTC day.
    recordGlobalHeartBeat();
    return results;
  }

  synchronized void clearHeartBeats()
  {
    SharedPreferences.Editor editor = preferences.edit();
    for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
      if (entry.getValue() instanceof Set) {
        editor.remove(entry.getKey());
      }
    }
    editor.commit();
  }

  /**
   * At most one date a day is stored; a date already stored for the day is not stored again.
   */
  synchronized void storeHeartBeat(long millis, String userAgent)
  {
    String date = formatDate(millis);
    // The check covers all user agents: once any agent stored a day, another agent's call on the
    // same UTC day stores nothing.
    if (preferences.getString(LAST_STORED_DATE, "").equals(date)) {
      return;
    }
    // The stored set is copied before adding, because the set getStringSet returns must not be
    // modified.
    Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, new HashSet<>()));
    dates.add(date);
    preferences.edit().putStringSet(userAgent, dates).putString(LAST_STORED_DATE, date).commit();
  }

  synchronized boolean shouldSendGlobalHeartBeat(long millis)
  {
    // An unset value reads as -1, which formats as the day before the epoch, so it never matches a
    // current day and the answer is true.
    return !formatDate(preferences.getLong(GLOBAL, -1L)).equals(formatDate(millis));
  }

  synchronized void recordGlobalHeartBeat()
  {
    preferences.edit().putLong(GLOBAL, System.currentTimeMillis()).commit();
  }

  private static String formatDate(long millis)
  {
    // A new formatter per call, as SimpleDateFormat is not thread-safe; UTC puts the day boundary
    // at the same moment in every time zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }
}
