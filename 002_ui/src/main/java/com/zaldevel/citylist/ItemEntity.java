package com.zaldevel.citylist;

/**
 * One row of the city picker: the group it is listed under (a first letter, or the located-city
 * group) and the city's short name, id and full name.
 */
public class ItemEntity {
    private String title;
    private String content;
    private String cityId;
    private String areaName;

    public ItemEntity(String title, String content, String cityId, String areaName) {
        this.title = title;
        this.content = content;
        this.cityId = cityId;
        this.areaName = areaName;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCityId() {
        return cityId;
    }

    public String getAreaName() {
        return areaName;
    }
}
