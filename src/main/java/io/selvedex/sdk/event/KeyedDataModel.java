/*
 * A data model that also exposes a string key through getKey.
 */
package io.selvedex.sdk.event;

import io.selvedex.sdk.domain.model.IDataModel;

public interface KeyedDataModel extends IDataModel
{
    String getKey();
}
