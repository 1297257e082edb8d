/*
 * Immutable row model pairing a display title and an int image id with the Container the row
 * opens. The container is kept by reference.
 */
package com.calvarix.android.data;

import com.braravio.library.data.Container;

/**
 * A row of the saved maps and forecasts list: a title, an icon and the container it shows.
 */
public class OtherObject {
    private final String title;
    private final int imgId;
    private final Container container;

    public OtherObject(String title, int imgId, Container container) {
        this.title = title;
        this.imgId = imgId;
        this.container = container;
    }

    public String getTitle() { return title; }
    public int getImgId() { return imgId; }
    public Container getContainer() { return container; }
}
