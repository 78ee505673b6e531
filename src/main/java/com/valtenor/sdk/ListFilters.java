/*
 * Filters and sorts SDK model lists for beacons, sites, regions, notifications and teams. Every
 * filter goes through the generic filter method with an anonymous predicate and returns a new
 * list. The sorts instead reorder the caller's list in place and return that same list.
 * filterBeaconsByRoleId is the one filter written as its own loop.
 */
package com.valtenor.sdk;

import android.location.Location;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ListFilters {

    private static final Object lock = new Object();

    /**
     * Keeps input order and returns a new ArrayList, so the source list is left unchanged; an
     * empty input gives an empty result.
     */
    public static <T> List<T> filter(List<? extends T> list, BCPredicate<T> predicate) {
        List<T> result = new ArrayList<T>();

        for (T element : list) {
            if (predicate.apply(element)) {
                result.add(element);
            }
        }

        return result;
    }

    /**
     * Uses equals on each beacon's proximity, so the beacon's value must be non-null.
     */
    public static List<BCBeacon> filterByProximity(List<BCBeacon> bcBeacons, final BCBeacon.BCProximity proximity) {
        return filter(bcBeacons, new BCPredicate<BCBeacon>() {

            @Override
            public boolean apply(BCBeacon bcBeacon) {
                return bcBeacon.getProximity().equals(proximity);
            }

        });
    }

    /**
     * Compares the enum state by identity, which is exact for enum constants.
     */
    public static List<BCSiteActivityMonitor> filterBySiteState(List<BCSiteActivityMonitor> monitors, final BCSite.BCSiteState state) {
        return filter(monitors, new BCPredicate<BCSiteActivityMonitor>() {
            @Override
            public boolean apply(BCSiteActivityMonitor monitor) {
                return monitor.getSiteState() == state;
            }
        });
    }

    /**
     * Beacons without a site ID are always excluded, even when siteID is null.
     */
    public static List<BCBeaconInternal> filterBySiteId(List<BCBeaconInternal> beacons, final String siteID) {
        return filter(beacons, new BCPredicate<BCBeaconInternal>() {
            @Override
            public boolean apply(BCBeaconInternal bcBeacon) {
                return bcBeacon.getSiteID() == null ? false : bcBeacon.getSiteID().equals(siteID);
            }
        });
    }

    /**
     * Keeps sites with a location within distance metres of the given point, since
     * Location.distanceTo returns metres; sites without a location are dropped.
     */
    public static List<BCSiteInternal> filterSitesNear(List<BCSiteInternal> sites, final Location location, final double distance) {
        return filter(sites, new BCPredicate<BCSiteInternal>() {
            @Override
            public boolean apply(BCSiteInternal site) {
                return site.getLocation() != null && site.getLocation().distanceTo(location) <= distance;
            }
        });
    }

    public static List<BCBeaconRegion> filterRegionsByIdentifier(List<BCBeaconRegion> beaconRegions, final String identifier) {
        return filter(beaconRegions, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion beaconRegion) {
                return beaconRegion.getIdentifier().equals(identifier);
            }
        });
    }

    /**
     * isAppManaged returns a Boolean, so regions where it is null match neither true nor false.
     */
    public static List<BCBeaconRegion> filterRegionsByAppManaged(List<BCBeaconRegion> beaconRegions, final boolean appManaged) {
        return filter(beaconRegions, new BCPredicate<BCBeaconRegion>() {
            @Override
            public boolean apply(BCBeaconRegion beaconRegion) {
                return beaconRegion.isAppManaged() != null && beaconRegion.isAppManaged() == appManaged;
            }
        });
    }

    /**
     * Keeps notifications that may fire at the given site and date; both the site test and the
     * date test must pass.
     */
    public static List<BCLocalNotification> filterNotificationsFor(List<BCLocalNotification> notifications, final BCSite site, final Date date) {
        return filter(notifications, new BCPredicate<BCLocalNotification>() {
            @Override
            public boolean apply(BCLocalNotification bcLocalNotification) {
                boolean matchesSite = false;
                boolean matchedSite = false;
                boolean matchesDate = false;

                // A notification with no fire-in site is not bound to a site and matches every
                // site.
                boolean settingSite = bcLocalNotification.getFireInSite() != null;
                boolean hasSiteId = settingSite && !TextUtils2.isBlank(bcLocalNotification.getFireInSite().getSiteID());
                boolean hasSiteName = settingSite && !TextUtils2.isBlank(bcLocalNotification.getFireInSite().getName());
                // IDs or names count only when non-blank, and either one matching is enough: a
                // notification named "Lobby" with a blank ID matches any site named "Lobby".
                boolean matchesSiteId = hasSiteId && bcLocalNotification.getFireInSite().getSiteID().equals(site.getSiteID());
                boolean matchesSiteName = hasSiteName && bcLocalNotification.getFireInSite().getName().equals(site.getName());

                if (settingSite) {
                    matchedSite = matchesSiteId || matchesSiteName;
                }

                matchesSite = settingSite && matchedSite || !settingSite;

                // A null fire-after date always passes; otherwise it must be at or before the
                // given date, so equal millisecond times pass.
                matchesDate = bcLocalNotification.getFireAfter() != null && bcLocalNotification.getFireAfter().getTime() <= date.getTime() ||
                        bcLocalNotification.getFireAfter() == null;

                return matchesSite && matchesDate;
            }
        });
    }

    public static List<BCTeam> filterTeamsByOwner(List<BCTeam> teams, final String owner) {
        return filter(teams, new BCPredicate<BCTeam>() {
            @Override
            public boolean apply(BCTeam team) {
                // Teams without an owner are excluded; an owner's user name must equal the given
                // string exactly.
                return team.getOwner() == null ? false : team.getOwner().getUserName().equals(owner);
            }
        });
    }

    /**
     * Beacons are kept when their synced flag equals isSynced; objects that are neither beacons
     * nor sites are always dropped.
     */
    public static <T> List<T> filterBySynced(List<T> beaconOrSiteList, final boolean isSynced) {
        return filter(beaconOrSiteList, new BCPredicate<T>() {
            @Override
            public boolean apply(T object) {
                boolean inludeObject = false;
                if (object instanceof BCBeaconInternal) {
                    inludeObject = ((BCBeaconInternal) object).isSynced() == isSynced;
                } else if (object instanceof BCSiteInternal) {
                    inludeObject = ((BCSiteInternal) object).isSyncedOrRestored();
                }
                return inludeObject;
            }
        });
    }

    /**
     * Only beacons and sites carry a team ID here; anything else, or a null team ID, is excluded.
     */
    public static <T> List<T> filterByTeamId(List<? extends T> teamElements, final String teamID) {
        return filter(teamElements, new BCPredicate<T>() {
            @Override
            public boolean apply(T object) {
                boolean inludeObject = false;
                if (object instanceof BCBeaconInternal) {
                    BCBeaconInternal beacon = (BCBeaconInternal) object;

                    if (beacon.getTeamID() != null) {
                        inludeObject = beacon.getTeamID().equals(teamID);
                    }

                } else if (object instanceof BCSiteInternal) {
                    BCSiteInternal site = (BCSiteInternal) object;

                    if (site.getTeamID() != null) {
                        inludeObject = site.getTeamID().equals(teamID);
                    }
                }

                return inludeObject;
            }
        });
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered and returned.
     */
    public static List<BCBeacon> sortBeaconsByAccuracy(List<? extends BCBeacon> beacons, final boolean ascending) {

        Collections.sort(beacons, new Comparator<BCBeacon>() {
            @Override
            public int compare(final BCBeacon beacon1, final BCBeacon beacon2) {

                // A negative accuracy sorts after every valid one when ascending and before them
                // otherwise; two negatives compare as equal.
                if (beacon1.getAccuracy() < 0 || beacon2.getAccuracy() < 0) {

                    if (beacon1.getAccuracy() < 0 && beacon2.getAccuracy() < 0 ) {
                        return 0;
                    }

                    if (beacon1.getAccuracy() < 0 ) {
                        return ascending ? 1 : -1;
                    }

                    if (beacon2.getAccuracy() < 0 ) {
                        return ascending ? -1 : 1;
                    }
                }

                return beacon1.getAccuracy().compareTo(beacon2.getAccuracy());
            }
        });

        // Returns the caller's list, the same object that was sorted, cast to a BCBeacon list.
        return (List<BCBeacon>) beacons;
    }

    public static List<BCTeam> sortTeamsByName(List<BCTeam> teams, final boolean ascending) {
        Collections.sort(teams, new Comparator<BCTeam>() {
            @Override
            public int compare(final BCTeam team1, final BCTeam team2) {
                // A collator is created for each comparison and uses the default locale at the
                // time of sorting; TERTIARY strength makes case and accent differences count.
                Collator collator = Collator.getInstance(Locale.getDefault());
                collator.setStrength(Collator.TERTIARY);
                // Descending order negates the collator result rather than swapping the arguments.
                return ascending ? collator.compare(team1.getName(), team2.getName()) : -collator.compare(team1.getName(), team2.getName());
            }
        });

        return teams;
    }

    /**
     * Sites without a location go last when ascending and first otherwise, whatever the reference
     * point.
     */
    public static List<? extends BCSite> sortSitesByDistance(List<? extends BCSite> sites, final Location location, final boolean ascending) {
        Collections.sort(sites, new Comparator<BCSite>() {
            @Override
            public int compare(final BCSite site1, final BCSite site2) {

                if (site1.getLocation() == null && site2.getLocation() == null) {
                    return 0;
                }

                if (site1.getLocation() == null) {
                    return ascending ? 1 : -1;
                }

                if (site2.getLocation() == null) {
                    return ascending ? -1 : 1;
                }

                // With no reference point, all located sites compare equal, so the stable sort
                // keeps their relative order.
                if (location == null) {
                    return 0;
                }

                // Orders by metres to the reference point: a site 50 m away comes before one 200 m
                // away when ascending.
                if (site1.getLocation().distanceTo(location) < site2.getLocation().distanceTo(location)) {
                    return ascending ? -1 : 1;
                }

                if (site1.getLocation().distanceTo(location) > site2.getLocation().distanceTo(location)) {
                    return ascending ? 1 : -1;
                }

                return 0;
            }
        });

        return sites;
    }

    /**
     * Keeps beacons whose network access permits the given role and whose sync status is synced or
     * restored.
     */
    public static List<BCBeaconInternal> filterBeaconsByRoleId(List<BCBeaconInternal> bcBeacons, final int roleId) {

        List<BCBeaconInternal> filteredBeacons = new ArrayList<>();

        for (BCBeaconInternal bcBeacon : bcBeacons) {
            boolean roleMatchesPredicate = false;
            BCNetworkAccess bcNetworkAccess = bcBeacon.getNetworkAccess();

            // Beacons with no network access or no role array are skipped.
            if (bcNetworkAccess != null && bcNetworkAccess.getPermittedRoles() != null) {

                BCNetworkAccessRole[] networkAccessRoles = bcNetworkAccess.getPermittedRoles();
                // Stops at the first role whose ID matches; a beacon is added at most once.
                for (BCNetworkAccessRole networkAccessRole : networkAccessRoles) {
                    if (networkAccessRole.getId() == roleId) {
                        roleMatchesPredicate = true;
                        break;
                    }
                }

                if (roleMatchesPredicate && (bcBeacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_SYNCED || bcBeacon.getSyncStatus() == BCBeacon.BCSyncStatus.BC_SYNC_STATUS_RESTORED)) {
                    filteredBeacons.add(bcBeacon);
                }
            }
        }

        return filteredBeacons;
    }
}
