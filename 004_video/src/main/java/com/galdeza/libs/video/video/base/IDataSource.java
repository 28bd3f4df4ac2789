/*
 * Gives the id, kind and rate that pick out a video to resolve; VodInfo.VodInfoData implements it.
 */
package com.galdeza.libs.video.video.base;

/**
 * A video known to the platform by id, whose play URL is resolved before playing.
 */
public interface IDataSource {

    String getDataSourceId();

    /**
     * "vod" or "live".
     */
    String getDataSourceType();

    /**
     * Null or empty gives rate "2".
     */
    String getDataSourceRate();
}
