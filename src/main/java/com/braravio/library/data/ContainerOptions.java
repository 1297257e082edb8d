/*
 * Wraps the option map of a Container; its values are the raw org.json values that
 * ProfileListRequest reads.
 */
package com.braravio.library.data;

import java.util.HashMap;

/**
 * The options of a Container by name; a forecast keeps its id under "forecastId" as an Integer.
 */
public class ContainerOptions {

    private HashMap<String, Object> options;

    public ContainerOptions(HashMap<String, Object> options) {
        this.options = options;
    }

    public HashMap<String, Object> getOptions() {
        return options;
    }
}
