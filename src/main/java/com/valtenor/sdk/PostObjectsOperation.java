/*
 * Sends a batch of SDK objects to the server as one JSON POST and turns the reply into a Bundle
 * for an OperationCallback. execute either builds the body from items a data source hands over
 * (beacon visits or events) or uses a body set beforehand, then starts a PostTask on the shared
 * executor. The PostTask reports back through the callback field, which parses the reply according
 * to the operation type and forwards the bundle. The bundle is shared state: the one taken from
 * the data source is also the one delivered on success, with any parsed result added to it.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PostObjectsOperation extends BCOperation {
    //variables
    private OperationCallback listener;
    /**
     * Kept so cancel can stop the running request.
     */
    private PostTask postTask;
    private Bundle bundle;
    private JSONObject body;

    /**
     * PostTask calls this from its background work, so the listener is also invoked off the main
     * thread.
     */
    private PostCallback callback = new PostCallback() {
        @Override
        public void onSuccess(String jsonResult) {
            Bundle b = getBundle();
            // A blank reply skips parsing but still reports success with the bundle as it is.
            if (!TextUtils2.isBlank(jsonResult)) {
                JsonObject jsonObject = new JsonParser().parse(jsonResult).getAsJsonObject();

                if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                    b.putParcelable("ValteNorSDK_TEAM", GsonProvider.getGson().fromJson(jsonObject.get("team"), BCTeam.class));

                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_APP) {
                    b.putParcelable("ValteNorSDK_APP", GsonProvider.getGson().<BCAppInternal>fromJson(jsonObject.get("app"), BCAppInternal.class));

                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_SITE) {
                    b.putParcelable("ValteNorSDK_SITE", GsonProvider.getGson().<BCSiteInternal>fromJson(jsonObject.get("site"), BCSiteInternal.class));

                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORY) {
                    b.putParcelable("ValteNorSDK_CATEGORY", GsonProvider.getGson().<BCCategory>fromJson(jsonObject.get("category"), BCCategory.class));

                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_CREATE_CATEGORIES) {
                    // Stores the result under the same key as the single-category case, so a
                    // listener reads it the same way for both.
                    b.putParcelable("ValteNorSDK_CATEGORY", GsonProvider.getGson().<BCCategory>fromJson(jsonObject.get("category"), BCCategory.class));

                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_MOVE_BEACON) {
                    BCBeaconInternal beaconInternal = GsonProvider.getGson().fromJson(jsonObject.get("beacon"), BCBeaconInternal.class);
                    // Converts the address and UUID to upper case; this is skipped when the reply
                    // carried no beacon object.
                    if (beaconInternal != null) {
                        beaconInternal.setBluetoothAddressUpperCase();
                        beaconInternal.setProximityUUIDStringUpperCase();
                    }

                    b.putParcelable("ValteNorSDK_BEACON", beaconInternal);

                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_START_PURRING) {
                    // The raw reply text is kept rather than a parsed object.
                    b.putString("ValteNorSDK_START_PURRING", jsonResult);
                }
            }

            listener.onSuccess(PostObjectsOperation.this, b);
        }

        @Override
        public void onFailure(BCError error) {
            listener.onFailure(PostObjectsOperation.this, error);
        }
    };

    /**
     * Creates an empty bundle on first use, so the success path never forwards null.
     */
    public Bundle getBundle() {
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public PostObjectsOperation() {

    }

    /**
     * Factory for posting beacon visits; PostTask appends the path to the base URL, giving the
     * base URL followed by /beaconvisits.
     */
    public static PostObjectsOperation createBeaconVisitsOperation() {
        PostObjectsOperation op = new PostObjectsOperation();
        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS);
        op.setPath("beaconvisits");
        return op;
    }

    public static PostObjectsOperation createEventsOperation() {
        PostObjectsOperation op = new PostObjectsOperation();
        op.setOperationType(BCOperationType.BC_OPERATION_TYPE_POST_EVENTS);
        op.setPath("events");
        return op;
    }

    public void execute(OperationCallback listener, OperationDataSource dataSource) {
        BCLog.Log.d("BCPostObjectsRequestOperation", "Executing operation %s", getOperationType());
        this.listener = listener;

        // With no data source, the body must already have been supplied through setBody.
        if (dataSource != null) {
            int numberOfItemsToReturn = dataSource.getNumberOfItems(getOperationType());
            // When there is nothing to send, the call ends without starting a task or calling the
            // listener.
            if (numberOfItemsToReturn <= 0) {
                return;
            }

            bundle = dataSource.getItemsBundle(numberOfItemsToReturn, getOperationType());
            if (bundle == null) {
                return;
            }

            try {
                // Serializes the list with Gson and wraps it, so two visits become
                // {"beaconVisits":[{...},{...}]}.
                if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    List<BCBeaconVisit> beaconVisits = bundle.getParcelableArrayList("ValteNorSDK_BEACON_VISITS");
                    JSONArray beaconVisitsJsonArray = new JSONArray(GsonProvider.getGson().toJson(beaconVisits.toArray(), BCBeaconVisit[].class));
                    body = (new JSONObject()).put("beaconVisits", beaconVisitsJsonArray);
                } else if (getOperationType() == BCOperationType.BC_OPERATION_TYPE_POST_EVENTS) {
                    List<BCEvent> events = bundle.getParcelableArrayList("ValteNorSDK_EVENTS");
                    JSONArray eventsJsonArray = new JSONArray(GsonProvider.getGson().toJson(events.toArray(), BCEvent[].class));
                    body = (new JSONObject()).put("events", eventsJsonArray);
                }
            } catch (JSONException exception) {
                BCLog.Log.e("BCPostObjectsRequestOperation", exception.toString());
            }
        }

        postTask = new PostTask();
        postTask.setPath(getPath());
        postTask.setCallback(callback);
        // The body is passed as the task's single parameter, which PostTask reads as params[0].
        postTask.executeOnExecutor(ExecutorHolder.EXECUTOR, body);
    }

    /**
     * Interrupts the task if one was started; the state is set to cancelled either way.
     */
    @Override
    public synchronized void cancel() {
        if (postTask != null) {
            postTask.cancel(true);
        }

        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
