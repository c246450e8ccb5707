package com.pelbevik.braina.data.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One of the user's PCs, as the device list gives it: an object with "name", "type", "ip" and
 * "online".
 */
public class Device {
    private final String name;
    private final String type;
    private final String ip;
    private final boolean online;

    public Device(String name, String type, String ip, boolean online) {
        this.name = name;
        this.type = type;
        this.ip = ip;
        this.online = online;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public boolean isOnline() {
        return online;
    }

    /** Entries that are not objects are skipped; missing fields read as "" and offline. */
    public static ArrayList<Device> fromJsonArray(JSONArray array) {
        ArrayList<Device> devices = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null)
                devices.add(new Device(o.optString("name"), o.optString("type"), o.optString("ip"), o.optBoolean("online")));
        }
        return devices;
    }
}
