/*
 * Holds one model's forecast series as Gson reads it in GetModelDataRequest; the snake_case field
 * names must match the reply's keys.
 */
package com.braravio.library.data;

import java.util.ArrayList;

/**
 * The forecast of one model at a point, one ModelDataObject per time step. Field names are the
 * keys of the model data reply, which Gson reads into it.
 */
public class ModelData {

    private String model_name;

    private ArrayList<ModelDataObject> model_data;

    public String getModelName() {
        return model_name;
    }

    public ArrayList<ModelDataObject> getModelData() {
        return model_data;
    }
}
