/*
 * Checks the SDK's REST wrappers for teams, sites, apps, people, beacons and the account. Each
 * call must send the expected method, path, query, header and body to the recorded server, and the
 * refused answer must reach the callback as an error. Page bodies handed in directly must become
 * the objects the callbacks receive. One proxy plays every callback type and appends to heard the
 * called method's name followed by its first argument, so tests read names at even and results at
 * odd positions.
 */
package com.valtenor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.StubServer;

public class SdkApiTest extends SdkTestBase {

    /**
     * Synchronized because callbacks may add to it from other threads while waitFor polls it.
     */
    private final List<Object> heard = java.util.Collections.synchronizedList(new ArrayList<>());

    private final BCTeamCallback teamCallback = (BCTeamCallback) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{BCTeamCallback.class, BCPersonCallback.class,
                    BCAccountManagerCallback.class, BCAppCallback.class, BCSiteCallback.class, BCBeaconCallback.class},
            (proxy, method, args) -> {
                heard.add(method.getName());
                // A call without arguments adds only its name, which would shift the positions the
                // tests read.
                if (args != null) {
                    heard.add(args[0]);
                }
                return null;
            });

    private StubServer.Recorded request(String method, String path) throws Exception {
        // A one-element array carries the match out of the lambda; waitFor polls until a request
        // with this method and path has been recorded, and the first such request is returned.
        StubServer.Recorded[] seen = new StubServer.Recorded[1];
        waitFor(() -> (seen[0] = server.requests().stream()
                .filter(r -> r.method().equals(method) && r.path().equals(path)).findFirst().orElse(null)) != null);
        return seen[0];
    }

    /** Hands a page body to the operation as the HTTP layer does after a 200, with api's own handler as its callback. */
    private void answer(Object api, BCOperation.BCOperationType type, String body) throws Exception {
        PaginatedRequestOperation operation = new PaginatedRequestOperation();
        operation.setOperationType(type);
        BCBeaconVersionPaginator pages = new BCBeaconVersionPaginator(operation, "", null, field(api, "mOperationCallback"), null);
        ((DownloadCallback) field(pages, "pageListener")).onSuccess(body);
    }

    @Test
    public void apiCallsSendTheirRequestsAndReportTheRefusal() throws Exception {
        BCTeam team = new BCTeam();
        team.setTeamID("t1");
        team.getCategories(false, teamCallback);
        StubServer.Recorded get = request("GET", "/categories");
        // The Authorization header is ValteNor followed by the Base64 of the token set in
        // SdkTestBase, without line breaks.
        assertEquals("ValteNor " + Base64.encodeToString("app-token".getBytes(), Base64.NO_WRAP), get.authorization());
        // The query is compared as a set so parameter order does not matter; the first page is
        // asked for with 100 per page.
        assertEquals(Set.of("teamID=t1", "page=1", "pageSize=100"), Set.of(get.query().split("&")));
        waitFor(() -> heard.contains("onDidFailWithError"));
        // heard holds a method name and then its first argument, so index 1 is the BCError of the
        // first failure, with status 401.
        assertEquals(401, ((BCError) heard.get(1)).getStatusCode());

        BCTeam renamed = new BCTeam();
        renamed.setName("Cafe");
        team.updateTeam(renamed, teamCallback);
        assertEquals("Cafe", new com.google.gson.JsonParser().parse(request("PUT", "/teams/t1").body()).getAsJsonObject().get("name").getAsString());
        BCSiteInternal site = new BCSiteInternal();
        site.setName("Hall");
        team.createSite(site, teamCallback);
        // The site was created without a team ID; its posted body carries t1 from the team it was
        // created through.
        assertTrue(request("POST", "/sites").body().contains("\"teamID\":\"t1\""));
        BCAppInternal app = new BCAppInternal();
        app.setAppID("a1");
        team.deleteApp(app, teamCallback);
        request("DELETE", "/apps/a1");
        // Four refusals in all: the categories load, the update, the site creation and the app
        // deletion.
        waitFor(() -> heard.stream().filter("onDidFailWithError"::equals).count() == 4);
    }

    @Test
    public void teamSiteAndBeaconBodiesBecomeTheObjectsTheCallbacksGet() throws Exception {
        // An executor that drops every task keeps the calls' background tasks from running, so
        // only the bodies handed in by answer produce callbacks.
        ShadowPausedAsyncTask.overrideExecutor(request -> { });
        BCPerson person = new BCPerson();
        person.getTeams(false, (BCPersonCallback) teamCallback);
        answer(person, BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS, "{\"teams\":[{\"id\":\"t1\",\"name\":\"Cafe\"}]}");
        // Index 0 is onDidLoadTeams and index 1 its list; the team taken from it is used for the
        // following calls.
        BCTeam team = (BCTeam) ((List<?>) heard.get(1)).get(0);
        assertEquals("Cafe", team.getName());
        team.getSites(false, teamCallback);
        answer(team, BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_SITES,
                "{\"sites\":[{\"id\":\"s1\",\"name\":\"Hall\",\"teamID\":\"t1\",\"customValues\":[]}]}");
        assertEquals("Hall", ((BCSite) ((List<?>) heard.get(3)).get(0)).getName());
        // The site loaded through the team is the same object the configuration holds under s1.
        assertEquals(team.getCachedSiteWithSiteID("s1"), ServiceLocator.getInstance().getConfiguration().getSiteById("s1"));
        ServiceLocator.getInstance().getSessionManager().startDiscoveringBeacons();
        team.getBeacons(false, teamCallback);
        answer(team, BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_BEACONS,
                "{\"beacons\":[{\"id\":\"b1\",\"name\":\"TABLE 4\",\"teamID\":\"t1\",\"siteID\":\"s1\",\"serialNumber\":\"SN1\",\"bluetoothAddress\":\"AA:BB:CC:DD:EE:01\",\"networkAccess\":{\"permittedRoles\":[{\"id\":2}]}}]}");
        BCBeacon beacon = (BCBeacon) ((List<?>) heard.get(5)).get(0);
        assertEquals("TABLE 4 SN1 s1", beacon.getName() + " " + beacon.getSerialNumber() + " " + beacon.getSiteID());
        // Even positions hold the callback names, in the order the three loads were answered.
        assertEquals(List.of("onDidLoadTeams", "onDidLoadSites", "onDidLoadBeacons"), List.of(heard.get(0), heard.get(2), heard.get(4)));
    }

    @Test
    public void accountAppSitePersonAndBeaconCallsEachReportTheRefusal() throws Exception {
        BCAccountManager.getInstance().verifyCredentials((BCAccountManagerCallback) teamCallback);
        BCAppInternal app = new BCAppInternal();
        app.getSites(false, (BCAppCallback) teamCallback);
        BCSiteInternal site = new BCSiteInternal();
        site.setSiteID("s1");
        site.getCategories(false, (BCSiteCallback) teamCallback);
        new BCPerson().getTeams(false, (BCPersonCallback) teamCallback);
        BCBeaconInternal beacon = new BCBeaconInternal();
        beacon.setBeaconID("b1");
        beacon.refreshBeacon((BCBeaconCallback) teamCallback);
        // Each of the five calls must send a GET to its own path, and each must end in
        // onDidFailWithError, five in all.
        for (String path : List.of("/account/verifycredentials", "/sites", "/sites/s1/categories", "/teams", "/beacons/b1")) {
            request("GET", path);
        }
        waitFor(() -> heard.stream().filter("onDidFailWithError"::equals).count() == 5);
    }
}
