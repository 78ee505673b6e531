/*
 * Lists the outcomes of person requests: loaded, created or deleted teams, with one shared method
 * for any failure.
 */
package com.valtenor.sdk;

import java.util.List;

/**
 * BCPersonCallback receives the results of the person API requests.
 */
public interface BCPersonCallback {

    void onDidLoadTeams(List<BCTeam> teams);

    void onDidCreateTeam(BCTeam team);

    void onDidDeleteTeam();

    void onDidFailWithError(BCError error);
}
