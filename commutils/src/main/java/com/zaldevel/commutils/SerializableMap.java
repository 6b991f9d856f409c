package com.zaldevel.commutils;

import java.io.Serializable;
import java.util.Map;

/**
 * Wraps a map so that it can be passed as one object (msg.obj, Intent extra).
 */
public class SerializableMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Object> map;

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
    }
}
