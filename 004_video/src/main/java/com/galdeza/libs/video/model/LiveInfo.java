/*
 * Adds the live-activity payload, read through getData, to BaseData's fields.
 */
package com.galdeza.libs.video.model;

import com.galdeza.libs.util.model.BaseData;

/**
 * The platform's reply about a live activity.
 */
public class LiveInfo extends BaseData {
    private LiveInfoData data;

    public LiveInfoData getData() {
        return data;
    }
}
