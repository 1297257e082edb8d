/*
 * Builds a map overlay panel for one position and forecast model. It inflates its layout into an
 * inner LinearLayout and then asks the shared braravio RequestManager for that model's data at the
 * position. The reply arrives through the handler field, which hides the progress bar and stores
 * the reply list, its ModelData and that data's object list in the view's fields. All of this
 * happens in the constructor, so each instance sends exactly one request.
 */
package com.calvarix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.braravio.library.request.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class ForecastOverlayView extends FrameLayout {

  private List resultObject;
  private ModelData modelData;
  private ArrayList<ModelDataObject> modelDataObjects;

  private String selectedModelId;
  private ProgressBar mProgress;
  /**
   * Created with no Looper argument, so it is bound to the thread that builds the view, and
   * handleMessage runs on that thread.
   */
  private Handler handler = new Handler() {

    public void handleMessage(Message msg) {
      if (mProgress != null) mProgress.setVisibility(View.GONE);
      // The reply must be a List whose element 1 is the ModelData; a list with fewer than two
      // elements throws IndexOutOfBoundsException.
      resultObject = (List) msg.obj;
      modelData = (ModelData) resultObject.get(1);

      modelDataObjects = modelData.getModelData();

    }
  };

  private Context context;

  private LinearLayout layout;
  private TextView title;
  private TextView date;
  private TextView windSpeed;
  private TextView info;
  private Button saveSpotBtn;
  private Button moreBtn;
  private Button forecastBtn;
  private Button detailsBtn;
  private LatLng latLng;

  public ForecastOverlayView(Context context, int balloonBottomOffset, LatLng latLng, String model) {

    super(context);

    this.context = context;

    this.latLng = latLng;

    this.selectedModelId = model;

    // Puts 10 px of padding on the left and right and lifts the content by the given bottom
    // offset.
    setPadding(10, 0, 10, balloonBottomOffset);

    layout = new LinearLayout(context);
    layout.setVisibility(View.VISIBLE);

    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With a non-null root, the inflated views are attached to layout and layout itself is
    // returned, so the lookups below search inside it.
    View v = vi.inflate(R.layout.forecast_overlay, layout);

    title = (TextView) v.findViewById(R.id.title);
    windSpeed = (TextView) v.findViewById(R.id.wind_speed);
    date = (TextView) v.findViewById(R.id.date);
    info = (TextView) v.findViewById(R.id.info);
    mProgress = (ProgressBar) v.findViewById(R.id.balloon_progressbar);
    detailsBtn = (Button) v.findViewById(R.id.details_button);
    forecastBtn = (Button) v.findViewById(R.id.forecast_button);
    moreBtn = (Button) v.findViewById(R.id.more_button);
    saveSpotBtn = (Button) v.findViewById(R.id.save_spot_button);


    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.NO_GRAVITY;

    addView(layout, params);

    // Stays -1 when the model string is not an integer, e.g. "abc", and the request still goes out
    // with that id.
    int modelId = -1;
    try {
      modelId = Integer.parseInt(selectedModelId);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }

    RequestManager.getInstance().getModelDataByLatLon(context, WFConfig.apiKey,  latLng.latitude,  latLng.longitude, modelId, handler);
    mProgress.setVisibility(View.VISIBLE);
  }


}
