/*
 * Builds descriptions of paginated downloads of beacons, sites and beacon regions, then runs them
 * through a BCBeaconVersionPaginator. Each static factory sets an operation type and a relative
 * path. Where the request needs them, it also sets query parameters and the identifying field it
 * was built from. execute creates one paginator from the path and parameter map on its first call
 * and starts it; cancel stops that paginator and marks the operation cancelled. Factories keyed by
 * an id, key, location or token throw on null, while the two modifiedAfter factories accept null
 * and then send no parameters.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class PaginatedRequestOperation extends BCOperation {
    /**
     * Query parameters sent by the paginator; the map starts empty, and setParameters replaces the
     * whole map rather than merging into it.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    private String bluetoothAddress;
    private String siteId, eddystoneUid, path2;
    private Date modifiedAfter;
    private Location location;

    /**
     * Created by the first execute and kept, so a later execute restarts the same paginator with
     * the callback and data source from that first call.
     */
    private BCBeaconVersionPaginator executor;

    /**
     * Takes effect only before the first execute, because the map is handed to the paginator when
     * it is built.
     */
    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getPath2() {
        return path2;
    }

    public void setPath2(String path2) {
        this.path2 = path2;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getEddystoneUid() {
        return eddystoneUid;
    }

    public void setEddystoneUid(String eddystoneUid) {
        this.eddystoneUid = eddystoneUid;
    }

    public Date getModifiedAfter() {
        return modifiedAfter;
    }

    public void setModifiedAfter(Date modifiedAfter) {
        this.modifiedAfter = modifiedAfter;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public BCBeaconVersionPaginator getExecutor(){
        return executor;
    }

    public PaginatedRequestOperation() {

    }

    public static PaginatedRequestOperation forAllBeaconsModifiedAfter(Date modifiedAfter){
        PaginatedRequestOperation pro = new PaginatedRequestOperation();
        pro.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP);
        pro.setPath("beacons");
        pro.setModifiedAfter(modifiedAfter);

        // A null date leaves the default empty map, so every beacon is requested; otherwise the
        // date goes out under modifiedAfter, formatted by BCDateFormatter.
        if (modifiedAfter != null) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("modifiedAfter", BCDateFormatter.format(modifiedAfter));
            pro.setModifiedAfter(modifiedAfter);
            pro.setParameters(parameters);
        }
        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingAllBeaconsForAppModifiedAfter %s", modifiedAfter);
        return pro;
    }

    public static PaginatedRequestOperation forSiteBeacons(String siteId, Date modifiedAfter) throws Exception {
        // A null site id is rejected before any operation is built.
        if (siteId == null) throw new Exception("Expected String is null");
        PaginatedRequestOperation pro = new PaginatedRequestOperation();
        pro.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID);
        // The site id goes into the path itself, so site "42" gives "sites/42/beacons".
        pro.setPath("sites/" + siteId + "/beacons");
        pro.setSiteId(siteId);
        pro.setModifiedAfter(modifiedAfter);


        if(modifiedAfter != null) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("modifiedAfter", BCDateFormatter.format(modifiedAfter));
            pro.setParameters(parameters);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingBeaconsInSiteWithSiteID %s modifiedAfter %s", siteId, modifiedAfter);
        return pro;
    }


    public static PaginatedRequestOperation forNearbyBeaconBluetoothAddress(String beaconBluetoothAddress) throws Exception {
        if (beaconBluetoothAddress == null) throw new Exception("Expected String is null");
        PaginatedRequestOperation pro = new PaginatedRequestOperation();
        pro.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS);
        // The address is embedded in the path, and no query parameters are set.
        pro.setPath("beacons/" + beaconBluetoothAddress + "/nearby");
        pro.setBluetoothAddress(beaconBluetoothAddress);
        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithBluetoothAddress %s", pro.getBluetoothAddress());

        return pro;
    }

    public static PaginatedRequestOperation forNearbyBeaconIBeaconKey(String iBeaconKey) throws Exception {
        if (iBeaconKey == null) throw new Exception("Expected String is null");
        PaginatedRequestOperation pro = new PaginatedRequestOperation();
        pro.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY);
        // Unlike the address and Eddystone variants, the key is not put in the path; it is kept in
        // path2 and split into query parameters.
        pro.setPath("beacons/nearby");
        pro.setPath2(iBeaconKey);

        // Splitting "uuid:1:2" gives proximityUUID=uuid, major=1 and minor=2; "uuid:1" sends only
        // proximityUUID and major, and tokens after the third are ignored.
        String[]  tokens = iBeaconKey.split(":");
        Map<String, String> parameters = new HashMap<String, String>();

        if (tokens.length > 0)
            parameters.put("proximityUUID", tokens[0]);
        if (tokens.length > 1)
            parameters.put("major", tokens[1]);
        if (tokens.length > 2)
            parameters.put("minor", tokens[2]);

        pro.setParameters(parameters);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithIBeaconKey %s", pro.getPath2());

        return pro;
    }

    public static PaginatedRequestOperation forNearbyBeaconEddystoneUid(String eddystoneUId) throws Exception {
        if (eddystoneUId == null) throw new Exception("Eddystone UID is null.");
        PaginatedRequestOperation pro = new PaginatedRequestOperation();
        pro.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_EDDYSTONE_UID);
        pro.setPath("beacons/" + eddystoneUId + "/nearby");
        pro.setEddystoneUid(eddystoneUId);
        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconsNearbyBeaconWithEddystoneUIDString %s", pro.getEddystoneUid());

        return pro;
    }

    public static PaginatedRequestOperation forAllSitesModifiedAfter(Date modifiedAfter){
        PaginatedRequestOperation pro = new PaginatedRequestOperation();
        pro.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP);
        pro.setPath("sites");
        pro.setModifiedAfter(modifiedAfter);

        // As with the all-beacons factory, a null date leaves the parameter map empty.
        if (modifiedAfter != null) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("modifiedAfter", BCDateFormatter.format(modifiedAfter));
            pro.setParameters(parameters);
        }

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for operationForCachingAllSitesForAppModifiedAfter %s", modifiedAfter);

        return pro;
    }

    public static PaginatedRequestOperation forSitesNearLocation(Location location) throws Exception {
        if (location == null) throw new Exception("Expected Location is null");

        PaginatedRequestOperation pro = new PaginatedRequestOperation();
        pro.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION);
        pro.setPath("sites/nearby");
        pro.setLocation(location);

        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        // A fixed search radius, sent as the distance parameter alongside the latitude and
        // longitude rendered by String.valueOf.
        int radiusInMeters = 3219;
        String radius = String.valueOf(radiusInMeters);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("latitude", latitude);
        parameters.put("longitude", longitude);
        parameters.put("distance", radius);

        pro.setParameters(parameters);

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for SitesNearbyLocation");

        return pro;
    }

    public static PaginatedRequestOperation forBeaconRegions(String appToken) throws Exception {
        if (appToken == null) throw new Exception("Expected String is null");

        PaginatedRequestOperation pro = new PaginatedRequestOperation();
        pro.setOperationType(BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS);
        // Only the app token in the path selects the regions; no query parameters are set.
        pro.setPath("apps/" + appToken + "/beaconRegions");

        BCLog.Log.d("BCPaginatedRequestOperation", "PRO for BeaconRegions for appToken %s", appToken);

        return pro;
    }



    public void execute(final OperationCallback operationCallback, final OperationDataSource dataSource) {
        BCLog.Log.d("BCPaginatedRequestOperation", "Executing operation %s", getOperationType());

        // A non-null executor is reused, so repeated calls never create a second paginator.
        if (this.executor == null) {
            this.executor = new BCBeaconVersionPaginator(this, getPath(), parameters, operationCallback, dataSource);
        }

        this.executor.start();
    }

    @Override
    public synchronized void cancel() {
        // cancel may run before execute; then there is no paginator to stop, but the state is
        // still set to cancelled.
        if (this.executor != null) {
            this.executor.cancel();
        }

        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
