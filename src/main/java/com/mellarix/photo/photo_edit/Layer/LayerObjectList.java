package com.mellarix.photo.photo_edit.Layer;

import java.util.ArrayList;

public class LayerObjectList extends ArrayList<LayerObject> {

    /**
     * A new list of copies of every layer, so changing it leaves this one as it is.
     */
    public LayerObjectList getCloned() {
        LayerObjectList list = new LayerObjectList();
        for (LayerObject layerObject : this) {
            list.add(layerObject.copy());
        }
        return list;
    }
}
