/*
 * Holds one saved profile container as ProfileListRequest builds it from the profile list reply,
 * wrapping the raw options map in a ContainerOptions.
 */
package com.braravio.library.data;

import java.util.HashMap;

/**
 * A container saved in a profile (a map or a forecast): its id, name and options.
 */
public class Container {

    private int containerId;

    private String containerName;

    private ContainerOptions options;

    public Container(int containerId, String containerName, HashMap<String, Object> options) {
        this.containerId = containerId;
        this.containerName = containerName;
        // The map is wrapped, not copied, so later changes to it show through getOptions().
        this.options = new ContainerOptions(options);
    }

    public int getContainerId() {
        return containerId;
    }

    public String getContainerName() {
        return containerName;
    }

    public ContainerOptions getOptions() {
        return options;
    }
}
