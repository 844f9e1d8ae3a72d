/*
 * Records Firebase heartbeats and turns the stored ones into a compressed request header, doing
 * the work on an injected background executor. triggerHeartBeatAsync stores the current time with
 * the user agent. getHeartBeatsHeader later reads every stored result, clears storage and encodes
 * the results as gzip-then-base64 JSON. checkHeartBeat asks storage whether a global heartbeat is
 * due and marks it. All storage access locks on this instance, and both async paths skip storage
 * while the user is locked.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatController;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatRecorder
  implements HeartBeatController, HeartBeatChecker
{
  private final Context context;
  private final Executor executor;
  private final Provider storage;
  private final Set<HeartBeatConsumer> providers;
  private final Provider userAgentProvider;
  
  private HeartBeatRecorder(Context context, String storageKey, Set<HeartBeatConsumer> providers, Provider userAgentProvider, Executor executor)
  {
    // Storage is built lazily: each storage.get() call runs this lambda and constructs a new
    // HeartBeatStorage for the same key, so no HeartBeatStorage exists until a heartbeat is
    // stored, read or checked.
    this(() -> getStorage(context, storageKey), providers, executor, userAgentProvider, context);
  }
  
  HeartBeatRecorder(Provider storage, Set<HeartBeatConsumer> providers, Executor executor, Provider userAgentProvider, Context context)
  {
    this.storage = storage;
    this.providers = providers;
    this.executor = executor;
    this.userAgentProvider = userAgentProvider;
    this.context = context;
  }
  
  /**
   * Registers one instance under three interfaces. FirebaseApp is needed only for its persistence key, and
   * the executor is looked up by qualified key.
   */
  public static Component getComponent()
  {
    Qualified backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
    return Component.builder(HeartBeatRecorder.class, HeartBeatController.class, HeartBeatChecker.class).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(HeartBeatConsumer.class)).add(Dependency.requiredProvider(UserAgentPublisher.class)).add(Dependency.required(backgroundExecutor)).factory(container -> createInstance(backgroundExecutor, container)).build();
  }
  
  private static HeartBeatRecorder createInstance(Qualified executorKey, ComponentContainer container)
  {
    Context context = (Context)container.get(Context.class);
    // The persistence key from FirebaseApp names the storage, so heartbeats are kept per
    // FirebaseApp.
    return new HeartBeatRecorder(context, ((FirebaseApp)container.get(FirebaseApp.class)).getPersistenceKey(), container.setOf(HeartBeatConsumer.class), container.getProvider(UserAgentPublisher.class), (Executor)container.get(executorKey));
  }
  
  private String getCombinedHeartBeatInfo()
    throws IOException, JSONException
  {
    synchronized (this)
    {
      HeartBeatStorage heartBeatStorage = (HeartBeatStorage)storage.get();
      List results = heartBeatStorage.getHeartBeatResults();
      // Clearing inside the same lock as the read means a concurrent recordHeartBeat lands either
      // before the read or after the clear, never between them.
      heartBeatStorage.clearHeartBeats();
      JSONArray heartBeats = new JSONArray();
      for (int i = 0; i < results.size(); i++)
      {
        HeartBeatResult result = (HeartBeatResult)results.get(i);
        JSONObject entry = new JSONObject();
        entry.put("agent", result.getUserAgent());
        entry.put("dates", new JSONArray(result.getUsedDates()));
        heartBeats.put(entry);
      }
      JSONObject output = new JSONObject();
      output.put("heartbeats", heartBeats);
      // Produces e.g. {"heartbeats":[{"agent":"a","dates":["d1","d2"]}],"version":"2"}, with one
      // entry per stored result; empty storage yields an empty heartbeats array, not an empty
      // string.
      output.put("version", "2");
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      // flags 11 = URL_SAFE | NO_WRAP | NO_PADDING
      try (Base64OutputStream base64Stream = new Base64OutputStream(byteStream, 11);
           OutputStream gzipStream = new GZIPOutputStream(base64Stream))
      {
        // GZIP wraps the base64 stream, so the JSON bytes are compressed first and the compressed
        // bytes are then base64-encoded.
        gzipStream.write(output.toString().getBytes("UTF-8"));
      }
      // Read only after the try block has closed both streams, which flushes the gzip trailer and
      // the last base64 bytes into byteStream; reading inside the block would return truncated
      // output.
      return byteStream.toString("UTF-8");
    }
  }
  
  private static HeartBeatStorage getStorage(Context context, String storageKey)
  {
    return new HeartBeatStorage(context, storageKey);
  }
  
  private Void recordHeartBeat()
  {
    synchronized (this)
    {
      ((HeartBeatStorage)storage.get()).storeHeartBeat(System.currentTimeMillis(), ((UserAgentPublisher)userAgentProvider.get()).getUserAgent());
      return null;
    }
  }
  
  @Override
  public Task<String> getHeartBeatsHeader()
  {
    // Before the user unlocks the device after boot, storage is not read; callers get an
    // already-completed task with an empty header.
    if (!UserManagerCompat.isUserUnlocked(context)) {
      return Tasks.forResult("");
    }
    return Tasks.call(executor, () -> getCombinedHeartBeatInfo());
  }
  
  @Override
  public synchronized HeartBeatChecker.HeartBeatCode checkHeartBeat(String name)
  {
    // The name argument is not used and only GLOBAL or NONE is returned; recording under the same
    // lock as the check makes check-and-record one step for concurrent callers.
    long now = System.currentTimeMillis();
    HeartBeatStorage heartBeatStorage = (HeartBeatStorage)storage.get();
    if (heartBeatStorage.shouldSendGlobalHeartBeat(now))
    {
      heartBeatStorage.recordGlobalHeartBeat();
      return HeartBeatChecker.HeartBeatCode.GLOBAL;
    }
    return HeartBeatChecker.HeartBeatCode.NONE;
  }
  
  public Task<Void> triggerHeartBeatAsync()
  {
    // With no HeartBeatConsumer registered, nothing is recorded and the task completes at once
    // with null.
    if (providers.size() <= 0) {
      return Tasks.forResult(null);
    }
    if (!UserManagerCompat.isUserUnlocked(context)) {
      return Tasks.forResult(null);
    }
    return Tasks.call(executor, () -> recordHeartBeat());
  }
}
