package com.zaldevel.commutils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a list of strings (e.g. the picked photo paths, extra "urlList") through an Intent.
 */
public class SerializableList implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> list = new ArrayList<String>();

    public SerializableList() {
    }

    public SerializableList(List<String> list) {
        setList(list);
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = new ArrayList<String>(list);
    }
}
