package com.valtedor.sdk.bean.config_net;

import java.util.HashMap;

/**
 * A survey answer as the device cloud takes it (sent as JSON): template, device and selection.
 */
public class SurveyBean {
    private String templates;
    private String device_id;
    private HashMap<String, Integer[]> user_selection;

    public void setTemplates(String templates) {
        this.templates = templates;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setUser_selection(HashMap<String, Integer[]> user_selection) {
        this.user_selection = user_selection;
    }
}
