/*
 * Holds a live activity's details in plain fields with getters and setters, and also acts as an
 * IDataSource so it can be played. As a source its id is activityId, its type is always "live" and
 * its rate is always "2", whatever rates holds. Rate lists are stored as comma-separated strings
 * and split only when read, both for the activity and for each LiveExtViewsInfo entry.
 */
package com.galdeza.libs.video.model;

import com.galdeza.libs.util.model.BaseData;
import com.galdeza.libs.video.video.base.IDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 视频数据模型
 */
public class LiveInfoData extends BaseData implements IDataSource {

    /**
     * Also returned by getDataSourceId as the id to play.
     */
    private String activityId;//活动ID
    private int activityStatus;//活动状态
    private String activityName;//活动名称
    private String coverImgUrl;//视频封面图
    /**
     * Stored as an int flag, not a boolean.
     */
    private int isHorizontalScreen;//是否横屏
    /**
     * Separate from activityId, which is what getDataSourceId returns.
     */
    private String channelId;  //cid 频道Id
    private String startTime;//活动开始时间
    private String endTime;//活动结束时间
    private String createTime;//活动创建时间
    private String extensions;//拓展信息
    private String activityCategory;//活动标签
    /**
     * Raw comma-separated text, for example "1,2,3". toString prints it in this raw form.
     */
    private String rates;//活动码率，逗号分隔
    private List<LiveExtViewsInfo> extViews;//视频拓展属性

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public int getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(int activityStatus) {
        this.activityStatus = activityStatus;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public int getIsHorizontalScreen() {
        return isHorizontalScreen;
    }

    public void setIsHorizontalScreen(int isHorizontalScreen) {
        this.isHorizontalScreen = isHorizontalScreen;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getExtensions() {
        return extensions;
    }

    public void setExtensions(String extensions) {
        this.extensions = extensions;
    }

    public String getActivityCategory() {
        return activityCategory;
    }

    public void setActivityCategory(String activityCategory) {
        this.activityCategory = activityCategory;
    }

    public List<String> getRates() {
        // "1,2,3" gives ["1", "2", "3"]. The list from Arrays.asList has a fixed size, so add or
        // remove on it throws, while the empty list returned for null can grow.
        return rates == null ? new ArrayList<>() : Arrays.asList(rates.split(","));
    }

    public void setRates(String rates) {
        this.rates = rates;
    }

    public List<LiveExtViewsInfo> getExtViews() {
        return extViews;
    }

    public void setExtViews(List<LiveExtViewsInfo> extViews) {
        this.extViews = extViews;
    }

    @Override
    public String toString() {
        // The label reads "LiveInfo" although the class is LiveInfoData.
        return "LiveInfo{" +
                "activityId='" + activityId + '\'' +
                ", activityStatus=" + activityStatus +
                ", activityName='" + activityName + '\'' +
                ", coverImgUrl='" + coverImgUrl + '\'' +
                ", isHorizontalScreen=" + isHorizontalScreen +
                ", channelId='" + channelId + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", createTime='" + createTime + '\'' +
                ", extensions='" + extensions + '\'' +
                ", activityCategory='" + activityCategory + '\'' +
                ", rates='" + rates + '\'' +
                ", extViews=" + extViews +
                '}';
    }

    @Override
    public String getDataSourceId() {
        return activityId;
    }

    @Override
    public String getDataSourceType() {
        // Matches the "live" type that DataLoader.loadVideoUrl accepts, which maps it to the "cid"
        // id parameter.
        return "live";
    }

    @Override
    public String getDataSourceRate() {
        // Fixed at "2", the same value loadVideoUrl uses when no rate is given. The rates field is
        // ignored here.
        return "2";
    }


    /**
     * A non-static inner class: building one needs an enclosing LiveInfoData instance, for example
     * outer.new LiveExtViewsInfo(id, rates).
     */
    public class LiveExtViewsInfo {
        private String channelId;
        protected String rates;

        public LiveExtViewsInfo() {

        }

        public LiveExtViewsInfo(String channelId, String rates) {
            this.channelId = channelId;
            this.rates = rates;
        }

        public String getChannelID() {
            return channelId;
        }

        public void setChannelID(String channelId) {
            this.channelId = channelId;
        }

        public List<String> getRates() {
            // Splits the same way as the outer getRates: null gives a growable empty list, and
            // anything else gives a fixed-size list.
            return rates == null ? new ArrayList<>() : Arrays.asList(rates.split(","));
        }

        public void setRates(String rates) {
            this.rates = rates;
        }
    }

}
