/*
 * Wraps the VOD reply; its data part also serves as an IDataSource, so the parsed video can be
 * handed straight to a player.
 */
package com.galdeza.libs.video.model;

import com.galdeza.libs.util.model.BaseData;
import com.galdeza.libs.video.video.base.IDataSource;

/**
 * The platform's reply about a VOD video.
 */
public class VodInfo extends BaseData {
    private VodInfoData data;

    public VodInfoData getData() {
        return data;
    }

    /**
     * Reports the vid as id, the fixed type "vod", and a rate taken from rates.
     */
    public static class VodInfoData implements IDataSource {
        private String vid;
        private String videoName;
        private String coverImgUrl;
        private String rates;

        public String getVideoName() {
            return videoName;
        }

        public String getCoverImgUrl() {
            return coverImgUrl;
        }

        @Override
        public String getDataSourceId() {
            return vid;
        }

        @Override
        public String getDataSourceType() {
            return "vod";
        }

        /**
         * The first of the comma-separated rates, or null when none is listed.
         */
        @Override
        public String getDataSourceRate() {
            // For example, rates "2,3" gives "2", and an empty or missing rates gives null.
            return rates == null || rates.isEmpty() ? null : rates.split(",")[0];
        }
    }
}
