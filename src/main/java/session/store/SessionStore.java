/*
 * Contract for a session and record store. It combines setters and getters for session state (ids,
 * tokens, times, flags, config) with inserting, counting, batching and reading stored records, and
 * with building JSON payloads. Several read and serialization methods declare JSONException, so
 * callers must handle failures in the stored data or in JSON building. Only the method signatures
 * are fixed here, and the behaviour comes from the implementation.
 */
package session.store;

import callbacks.Callback;

import core.Envelope;
import core.Match;
import core.Payload;
import core.Policy;
import sdk.SdkInstance;
import core.SessionConfig;

import errors.SdkException;

import items.Item;

import nodes.Node;

import records.Entry;
import records.Query;
import records.Record;
import records.Snapshot;

import reports.Report;

import stores.Store;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface SessionStore {
    void setUserId(String userId);

    int getSessionCount();

    void clearTemp();

    /**
     * The insert methods insertRecords, insertEntry, storeRecord and saveRecord return a long,
     * unlike addRecord, updateRecord and saveAll, which return nothing.
     */
    long insertRecords(List list);

    long getFirstOpenTime();

    void setRetries(int retries);

    boolean isRecording();

    void reset();

    void setListener(Store store);

    void flush();

    boolean isUploading();

    void setLastUpload(long startTime);

    int getStatus();

    int getCount();

    void setConfig(SessionConfig sessionConfig);

    void close();

    void resetCounters();

    void setLevel(int level);

    boolean isOptedOut();

    void setDebugMode(boolean debugMode);

    void setToken(String token);

    void clearAll();

    Match findRecord(String key);

    void setSyncEnabled(boolean syncEnabled);

    /**
     * Builds JSON for the given SDK instance and may fail with JSONException.
     */
    JSONObject serialize(SdkInstance sdkInstance) throws JSONException;

    void setExpiry(long expiry);

    int countFor(Query query);

    Policy getPolicy();

    long getLastCheck();

    void setEnabled(boolean enabled);

    long insertEntry(Entry entry);

    void setMetered(boolean metered);

    void setStartTime(long startTime);

    void resetStartTime();

    Payload toJson() throws JSONException;

    void setEndTime(long endTime);

    void putProperty(String key, String value);

    boolean hasPending();

    void setRegion(String region);

    void commit();

    /**
     * Combines the given envelope, policy and SDK instance into one JSON object, and may fail with
     * JSONException.
     */
    JSONObject buildPayload(Envelope envelope, Policy policy, SdkInstance sdkInstance) throws JSONException;

    boolean isActive();

    /**
     * Takes the batch size as an int limit, like getBatchOf below.
     */
    List getBatch(int batchSize);

    SessionConfig getConfig() throws JSONException;

    Record getEntry(String eventKey);

    boolean isComplete() throws JSONException;

    void saveAll(List records);

    String getName();

    boolean isLocked();

    String getLabel();

    void setLocked(boolean locked);

    void removeKey(String key);

    void clearCache();

    /**
     * The only method declaring SdkException, alongside JSONException.
     */
    Report getRecord() throws SdkException, JSONException;

    void setHandler(Match newHandler);

    void addItem(Item item);

    void release();

    String getVersion();

    List getBatchOf(int limit);

    int countStored(Query query);

    Item getItem() throws JSONException;

    Node getRoot();

    void refresh();

    String getUrl();

    long getDuration();

    void addRecord(Record record);

    void setKeys(Set keys);

    void setDelay(long delay);

    String getKey();

    String getTag();

    Store getStore();

    void setPriority(int priority);

    /**
     * Reads the stored list and may fail with JSONException while parsing.
     */
    List readAll() throws JSONException;

    void clear();

    long storeRecord(Query query);

    void setPaused(boolean paused);

    long getTimestamp();

    Envelope getState();

    long saveRecord(Snapshot snapshot);

    String getHost();

    long getSize();

    String getPath();

    void setActive(boolean active);

    void updateRecord(Record record);

    long getCountTotal();

    Set getKeys();

    void setCallback(Callback callback);

    void setSecret(String secret);

    Callback getCallback();

    void setVerbose(boolean verbose);
}
