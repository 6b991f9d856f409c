package com.zaldevel.contact;

/**
 * One phone number of the phone book.
 */
public class ContactObject {
    private String desplayName;
    private String phoneNum;
    /** The phone book's sort key (pinyin for Chinese names); its first letter gives the section. */
    private String sortKey;

    public ContactObject(String desplayName, String phoneNum, String sortKey) {
        this.desplayName = desplayName;
        this.phoneNum = phoneNum;
        this.sortKey = sortKey;
    }

    public String getDesplayName() {
        return desplayName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getSortKey() {
        return sortKey;
    }
}
