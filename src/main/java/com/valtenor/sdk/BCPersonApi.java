/*
 * Keeps an in-memory cache of teams keyed by team ID, plus cached team invites and timestamps, and
 * fetches, creates and deletes teams through request operations. getTeams, createTeam and
 * deleteTeam each store the caller's callback in one shared field and start an operation with the
 * shared OperationCallback. That callback updates the cache before reporting to whichever callback
 * was stored last. Team lists handed out are sorted copies of the cache, never the map itself.
 */
package com.valtenor.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BCPersonApi {
    private static final String TAG = "BCPersonApi";


    // Cache

    protected Date mCachedTeamsAt;
    protected BCTeamInvite[] mCachedTeamInvites;
    protected Date mCachedTeamInvitesAt;
    /**
     * Keys are team IDs; cacheTeam admits only non-blank IDs that are not the null UUID, so every
     * entry can be found again by its ID.
     */
    protected Map<String, BCTeam> mTeamForKey = new ConcurrentHashMap<>();


    public Date getCachedTeamsAt() {
        return mCachedTeamsAt;
    }

    public void setCachedTeamsAt(Date value) {
        mCachedTeamsAt = value;
    }

    public List<BCTeamInvite> getCachedTeamInvites() {
        // Arrays.asList gives a fixed-size view over the cached array, so callers can replace
        // elements but not add or remove them; the result is null until invites are first set.
        return mCachedTeamInvites == null ? null : Arrays.asList(mCachedTeamInvites);
    }

    public void setAllCachedTeamInvites(List<BCTeamInvite> value) {
        // Copies the list into an array, so later changes to the caller's list do not reach the
        // cache.
        mCachedTeamInvites = value.toArray(new BCTeamInvite[value.size()]);
    }

    public Date getCachedTeamInvitesAt() {
        return mCachedTeamInvitesAt;
    }

    public void setCachedTeamInvitesAt(Date value) {
        mCachedTeamInvitesAt = value;
    }

    /**
     * @return A List of all teams present in the cache.
     */
    public List<BCTeam> getAllCachedTeams() {
        // Copies the map values into a new list before sorting by name, so the sort never reorders
        // the cache itself.
        return ListFilters.sortTeamsByName(new ArrayList<BCTeam>(mTeamForKey.values()), true);
    }

    public boolean hasTeamsCacheExpired() {
        return DateUtils.isExpired(mCachedTeamsAt);
    }

    public int getTeamCount() {
        return mTeamForKey.size();
    }

    /**
     * Merges into the cache without clearing it, so teams cached earlier stay even if the new list
     * lacks them; a null list does nothing.
     */
    public void cacheTeamsFromArray(List<BCTeam> teams) {
        if (teams != null) {
            for(BCTeam team : teams) {
                cacheTeam(team);
            }
        }
    }

    public void cacheTeam(BCTeam team) {
        if (!TextUtils2.isBlank(team.getTeamID()) && !TextUtils2.isNullUuid(team.getTeamID())) {
            mTeamForKey.put(team.getTeamID(), team);
        }
    }

    /**
     * Removal is by ID, so a different team object with the same ID also removes the cached entry.
     */
    public void removeCachedTeam(BCTeam cachedTeam) {
        if (cachedTeam != null) {
            mTeamForKey.remove(cachedTeam.getTeamID());
        }
    }

    /**
     *
     * @param teamID Team ID
     * @return BCTeam associated with the team ID or null if none found.
     */
    public BCTeam getCachedTeamWithTeamID(String teamID) {
        return TextUtils2.isBlank(teamID) ? null : mTeamForKey.get(teamID);
    }

    public List<BCTeam> getCachedTeamsWithOwner(BCPerson owner) {
        // Filters a snapshot of the cache by the owner's user name, then sorts it by name; a null
        // owner gives null, not an empty list.
        return owner == null ? null : ListFilters.sortTeamsByName(ListFilters.filterTeamsByOwner(new ArrayList<BCTeam>(mTeamForKey.values()), owner.getUserName()), true);
    }

    private OperationCallback mOperationCallback = new OperationCallback() {
        @Override
        public void onSuccess(BCOperation operation, Bundle obj) {
            if (operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                ArrayList<BCTeam> resultTeams = obj.getParcelableArrayList("ValteNorSDK_TEAMS");
                cacheTeamsFromArray(resultTeams);

                // The timestamp is set after caching, so hasTeamsCacheExpired measures from the
                // last successful fetch.
                mCachedTeamsAt = new Date();

                if(mPersonCallback != null) {
                    // Reports the whole cache, not just the teams in this response.
                    mPersonCallback.onDidLoadTeams(getAllCachedTeams());
                }
            } else if(operation.getOperationType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM) {
                BCTeam team = (BCTeam) obj.getParcelable("ValteNorSDK_TEAM");

                cacheTeam(team);

                if(mPersonCallback != null) {
                    mPersonCallback.onDidCreateTeam(team);
                }
            }
        }

        @Override
        public void onOperationCompleted(BCOperation operation, Bundle obj) {
            // Delete results arrive through onOperationCompleted, and the team is recovered from the bundle
            // set in deleteTeam, not from onSuccess.
            if (((BCOperation.BCOperationType)obj.getSerializable("ValteNorSDK_OPERATION_TYPE")) == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM) {
                BCTeam team = (BCTeam) obj.getParcelable("ValteNorSDK_TEAM");
                removeCachedTeam(team);
                if (mPersonCallback != null) {
                    mPersonCallback.onDidDeleteTeam();
                }
            }
        }

        @Override
        public void onFailure(BCOperation operation, BCError error) {
            // Every failing operation, whatever its type, goes to the stored callback's error
            // handler.
            if(mPersonCallback != null) {
                mPersonCallback.onDidFailWithError(error);
            }
        }
    };

    /**
     * Overwritten by every public request method, so if two requests overlap, both results go to
     * the callback of the later call.
     */
    private BCPersonCallback mPersonCallback;

    public BCPersonApi(){
    }


    public void getTeams(boolean preferCached, BCPersonCallback callback) {

        mPersonCallback = callback;
        // With preferCached and a fresh cache, the callback runs at once from the cache and no
        // request is made; otherwise the teams are fetched and delivered through onSuccess.
        if(preferCached && !hasTeamsCacheExpired()) {
            if(mPersonCallback != null) {
                mPersonCallback.onDidLoadTeams(getAllCachedTeams());
            }
        } else {
            PaginatedRequestOperation operation = new PaginatedRequestOperation();

            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
            operation.setPath("teams");
            operation.execute(mOperationCallback, null);
        }
    }

    public void createTeam(BCTeam team, BCPersonCallback callback) {
        mPersonCallback = callback;
        try {
            // The team is serialized with the shared Gson instance and used as the request body;
            // if that JSON cannot be parsed, the error is only logged and no callback is made.
            JSONObject params = new JSONObject(GsonProvider.getGson().toJson(team, BCTeam.class));
            PostObjectsOperation operation = new PostObjectsOperation();

            operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM);
            operation.setPath("teams");
            operation.setBody(params);
            operation.execute(mOperationCallback, null);
        } catch (JSONException e) {
            BCLog.Log.e(TAG, e.toString());
        }
    }

    public void deleteTeam(BCTeam team, BCPersonCallback callback) {
        mPersonCallback = callback;

        // we need a way back to the team
        Bundle bundle = new Bundle();
        // The team travels with the operation so onOperationCompleted can remove it from the cache
        // once the delete completes.
        bundle.putParcelable("ValteNorSDK_TEAM", team);

        DeleteObjectsOperation operation = new DeleteObjectsOperation();

        operation.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM);
        // The team ID forms the last path segment; for example, ID abc gives teams/abc.
        operation.setPath("teams/" + team.getTeamID());
        operation.setBundle(bundle);
        operation.execute(mOperationCallback);
    }



}
