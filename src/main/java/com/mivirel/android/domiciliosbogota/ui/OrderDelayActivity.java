/*
 * Shows the outcome of an order notification. onCreate parses the "message" extra as JSON, shows
 * its "alert" text, and styles the screen by "estado_id". For "2" it splits the alert at a marker
 * string resource into a green head and a delay tail. For "4" it shows the rejection image, red
 * text and the "msg" reason. Any other value shows the confirmed image. The finish button and the
 * back key both start HomeActivity with CLEAR_TOP and close this screen. A JSON failure stops
 * setup at that step, so views set before it keep their values.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.util.Logger;
import com.mivirel.android.peru.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDelayActivity extends CheckoutBaseActivity implements OnClickListener {


    private ActionBar actionBar;
    
    private TextView resultLabel;
    private TextView delayLabel;
    private TextView reasonLabel;
    private ImageView resultImage;
    private Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_order_delay); 
        actionBar = getCustomActionBar();
        actionBar.setDisplayShowTitleEnabled(false); 
        
        resultLabel = (TextView) findViewById(R.id.lab_result);
        reasonLabel = (TextView) findViewById(R.id.lab_razon);
        delayLabel = (TextView) findViewById(R.id.lab_delay);
        resultImage = (ImageView) findViewById(R.id.img_result);
        finishButton = (Button) findViewById(R.id.but_finish);
        finishButton.setOnClickListener(this);
        
        // Without extras, the layout's own texts and images stay as they are.
        if (getIntent().getExtras() != null ) {
	        try {
	        	JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("message"));
	        	Logger.debug("LOG DELIVERY", "notification message: "+jsonObject.toString());
	        	String messageOrderDelay = jsonObject.getString("alert");
	        	// The full alert is set first, so states other than "2" and "4" keep it unchanged.
	        	resultLabel.setText(messageOrderDelay);
	        	// estado_id is compared as a trimmed string, so " 2" also matches. A missing key
	        	// throws JSONException here, after the alert is already shown.
	        	if(jsonObject.getString("estado_id").trim().equals("2")){
	        		Logger.debug("LOG DELIVERY", "notification message: estado_id 2");
	        		// Splits the alert at the order-delay marker: the head goes here, the tail to
	        		// delayLabel. If the marker is absent, the whole alert stays here and delayLabel
	        		// is left empty.
	        		resultLabel.setText(getMessageBeforeMarker(messageOrderDelay));
	        		resultLabel.setTextColor(getResources().getColor(R.color.light_green));
	        		delayLabel.setText(getMessageAfterMarker(messageOrderDelay));
	        		reasonLabel.setVisibility(View.GONE);
	        	}
	        	else if(jsonObject.getString("estado_id").trim().equals("4")){
	        		Logger.debug("LOG DELIVERY", "notification message: estado_id 4");
	        		resultImage.setImageResource(R.drawable.rechazado);
	        		// A rejection shows the reason instead of a delay, so the delay label is
	        		// removed from the layout.
	        		delayLabel.setVisibility(View.GONE); 
	        		reasonLabel.setText(jsonObject.getString("msg"));
	        		// The " : " suffix makes the alert read as a lead-in to the reason shown in
	        		// reasonLabel.
	        		resultLabel.setText(messageOrderDelay+" : ");
	        		resultLabel.setTextColor(getResources().getColor(R.color.red));
	        	}else{
	        		resultImage.setImageResource(R.drawable.confirmado);
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

    }

	@Override
	protected ScreenName getScreenName() {
		return null;
	}
	
	// Text that follows the order-delay marker
	public String getMessageAfterMarker(String mensajeCompleto) {
	    // Returns everything after the first occurrence of the marker; with no marker, nothing.
	    if (!mensajeCompleto.contains(getString(R.string.text_server_order_delay))) {
	        return "";
	    }
	    // Example with marker "ABC" and message "xxABCyy": indexOf gives 2, plus length 3 is 5, so
	    // substring(5, 7) returns "yy". toCharArray().length equals length().
	    return mensajeCompleto.substring(mensajeCompleto.indexOf(getString(R.string.text_server_order_delay))+getString(R.string.text_server_order_delay).length(), mensajeCompleto.toCharArray().length);
	}
	
	 // Text up to and including the order-delay marker
	 public String getMessageBeforeMarker(String message) {
		// Keeps the marker itself in the returned text; with no marker, the whole message.
		if (!message.contains(getString(R.string.text_server_order_delay))) {
			return message;
		}
		// Example with marker "ABC" and message "xxABCyy": the end index is 2 + 3 = 5, so the
		// result is "xxABC".
		return message.substring(0, message.indexOf(getString(R.string.text_server_order_delay))+getString(R.string.text_server_order_delay).length());
	 }

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		 // With CLEAR_TOP, an existing HomeActivity in the task has the activities above it
		 // cleared, instead of a second copy being stacked.
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 intent.setClass(this, HomeActivity.class);
		 startActivity(intent);
		 finish();
	}

	@Override
	public void onBackPressed() {
		// Runs the inherited back handling first, then navigates to HomeActivity the same way the
		// finish button does.
		super.onBackPressed();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}
}
