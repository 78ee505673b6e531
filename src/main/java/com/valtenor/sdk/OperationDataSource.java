/*
 * Operations query the pending item count for their operation type and fetch a Bundle for a given
 * number of items; onOperationReady takes back an unfinished operation.
 */
package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Supplies operations with the items they upload, and takes back operations that will go on
 * running beyond their first step.
 */
interface OperationDataSource {
    int getNumberOfItems(BCOperation.BCOperationType operationType);

    Bundle getItemsBundle(int numberOfItems, BCOperation.BCOperationType operationType);

    /**
     * The operation has more to fetch and is handed back to be continued later.
     */
    void onOperationReady(BCOperation operation);
}
