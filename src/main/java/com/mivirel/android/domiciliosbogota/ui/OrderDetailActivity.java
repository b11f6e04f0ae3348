/*
 * Shows one order's state from the "order" JSON extra, which is kept in orderJson for later
 * clicks. onCreate fills the labels by estado_id: "2" is confirmed, with delay text starting at
 * the first digit; "4" is rejected, with the reason; "1" or "5" is waiting, with most details
 * hidden. When "comprobante_pago" is present and not null, it also shows a tappable voucher row
 * with a card-brand icon. The contact button opens ContactUsDialog, filled from orderJson fields,
 * and onContactOptionSelected routes a chosen option id to a call, an e-mail or a chat. A call
 * without CALL_PHONE permission waits in pendingCallNumber until the permission callbacks place it
 * or drop it.
 */
package com.mivirel.android.domiciliosbogota.ui;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivirel.android.domiciliosbogota.screen.ScreenName;
import com.mivirel.android.domiciliosbogota.ui.dialogs.ContactUsDialog;
import com.mivirel.android.peru.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends CheckoutBaseActivity implements OnClickListener {

	private ActionBar actionBar;
	private TextView resultLabel;
	private TextView delayLabel;
	private TextView establishmentLabel;
	private TextView arrivalLabel;
	private TextView reasonLabel;
	private TextView rejectReasonLabel;
	private TextView voucherMessageOne,voucherMessageTwo;
	private ImageView cardImage;
	private TextView resultText;
	private View  payOnlineVoucherLayout;
	private ContactUsDialog contactUsDialog;
	/**
	 * Set in onCreate and read later by the dialog, voucher and chat handlers. It stays null when
	 * the activity starts without extras.
	 */
	private JSONObject orderJson;
	/**
	 * Set only by callNumber when CALL_PHONE is missing. Cleared once the call is placed or the
	 * permission is denied.
	 */
	private String pendingCallNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_details);
		actionBar = getCustomActionBar();

		resultLabel = (TextView) findViewById(R.id.lab_result);
		delayLabel = (TextView) findViewById(R.id.lab_delay);
		establishmentLabel = (TextView) findViewById(R.id.lab_establecimiento);
		arrivalLabel = (TextView) findViewById(R.id.lab_llegara);
		reasonLabel = (TextView) findViewById(R.id.lab_razon);
		rejectReasonLabel = (TextView) findViewById(R.id.lab_razon_rechazo);
		
		payOnlineVoucherLayout	= findViewById(R.id.layout_pay_online_voucher);
		voucherMessageOne 		= (TextView ) findViewById(R.id.msg_pay_online_voucher1);
		this.cardImage 			= (ImageView)findViewById(R.id.lab_order_card);
		voucherMessageTwo 		= (TextView ) findViewById(R.id.msg_pay_online_voucher2);
		resultText 				= (TextView ) findViewById(R.id.txt_result); 
		
		findViewById(R.id.but_contact_us).setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		try {
			if (bundle != null) {

				orderJson = new JSONObject(getIntent().getExtras().getString(
						"order"));
				// The raw "estado" text is the default; the state branches below may hide or
				// replace it.
				String messageOrderDelay = orderJson.getString("estado");
				resultLabel.setText(messageOrderDelay);
				// The state checks are separate ifs, but one value matches at most one of them. A
				// value such as "3" leaves the default text and every label visible.
				if (orderJson.getString("estado_id").trim().equals("2")) {
					resultLabel.setVisibility(View.GONE);
					// Example: "Arrives in 30 min" becomes "30 min". A text with no digit gives an
					// empty label.
					delayLabel.setText(getTextFromFirstDigit(messageOrderDelay));
					((TextView) findViewById(R.id.txt_result)).setText(R.string.msg_order_confirmed);
					((TextView) findViewById(R.id.txt_result))
					.setTextColor(getApplication().getResources().getColor(R.color.light_green));
					establishmentLabel.setText(orderJson.getString("establecimiento_nombre"));
					reasonLabel.setVisibility(View.GONE);
					rejectReasonLabel.setVisibility(View.GONE);
					((ImageView) findViewById(R.id.img_confirm_reject))
					.setImageResource(R.drawable.confirmado);

				} 
				// Rejected: the delay, result and arrival labels are hidden, and the reject reason
				// comes from "msg".
				if (orderJson.getString("estado_id").trim().equals("4")) {
					((ImageView) findViewById(R.id.img_confirm_reject))
								.setImageResource(R.drawable.rechazado);
					((TextView) findViewById(R.id.txt_result))
								.setText(R.string.msg_order_reject);
					((TextView) findViewById(R.id.txt_result))
								.setTextColor(getApplication().getResources().getColor(R.color.red));
					delayLabel.setVisibility(View.GONE);
					establishmentLabel.setText(orderJson.getString("establecimiento_nombre"));

					resultLabel.setVisibility(View.GONE);
					arrivalLabel.setVisibility(View.GONE);
					rejectReasonLabel.setText(orderJson.getString("msg"));
				} 
				// Waiting states hide the status image and every detail label, and replace the
				// result text with a fixed message.
				if (orderJson.getString("estado_id").trim().equals("1") || orderJson.getString("estado_id").trim().equals("5")){
					findViewById(R.id.img_confirm_reject).setVisibility(View.GONE);
					resultLabel.setText(R.string.msg_order_wait);
					delayLabel.setVisibility(View.GONE);
					establishmentLabel.setVisibility(View.GONE);
					reasonLabel.setVisibility(View.GONE);
					rejectReasonLabel.setVisibility(View.GONE);
					arrivalLabel.setVisibility(View.GONE);
				}
				
				// A key that is present but holds JSON null counts as no voucher.
				if(orderJson.has("comprobante_pago") && !orderJson.isNull("comprobante_pago")){
					
					int icon;
					payOnlineVoucherLayout.setVisibility(View.VISIBLE);
					payOnlineVoucherLayout.setOnClickListener(this);
					String brandName 	= orderJson.optString("marca");
					// For a known brand the icon shows the brand, so the first message gets an
					// empty brand argument. An unknown brand hides the icon and puts the brand
					// name into the text instead.
					voucherMessageOne.setText(getString(R.string.msg_pay_online_voucher1,""));
					voucherMessageTwo.setText(getString(R.string.msg_pay_online_voucher2,orderJson.optString("alias")));
					
					// Generic card icon by default. The four brand names are matched
					// case-insensitively, so "visa" also selects the VISA icon.
					icon =	R.drawable.tarjeta_icon;
					if(brandName.compareToIgnoreCase("VISA") == 0){
						icon =	R.drawable.visa;
					}else if(brandName.compareToIgnoreCase("MASTERCARD") == 0){
						icon =	R.drawable.mastercard;
					}else if(brandName.compareToIgnoreCase("DINERS") == 0){
						icon =	R.drawable.diners;
					}else if(brandName.compareToIgnoreCase("AMEX") == 0){
						icon =	R.drawable.american;
					}else{
						cardImage.setVisibility(View.GONE);
						voucherMessageOne.setText(getString(R.string.msg_pay_online_voucher1,brandName));
					}
					
					// For an unknown brand the generic icon is still assigned here, but the view
					// stays hidden.
					cardImage.setImageResource(icon);
					
				}else{
					payOnlineVoucherLayout.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			// Any missing required field stops setup at that step, and the views already set keep
			// their values.
			e.printStackTrace();
		}

	}

	@Override
	protected ScreenName getScreenName() {
		return ScreenName.order_Detail;
	}
	
	 @Override
	 	public boolean onOptionsItemSelected(MenuItem item) {
	 		int id = item.getItemId();
	 		if (id == android.R.id.home) {
	 			// Pressing the home arrow closes this screen, and the item is still passed on to
	 			// the inherited handler.
	 			finish();
	 		}
	 		return super.onOptionsItemSelected(item);
	 	}

	 // Text starting at the first digit, or empty when there is none
	 public String getTextFromFirstDigit(String mensajeCompleto) {
	    // num starts at the length, so when there is no digit, substring(length) returns "".
	    // Example: "abc 12" stops at i = 4 and returns "12".
	    int num = mensajeCompleto.length();
	     for (int i = 0; i < mensajeCompleto.toCharArray().length; i++) {
	         if(Character.isDigit(mensajeCompleto.charAt(i))){
	        	 num = i;
	        	 break;
	        	 }
	    }
	     
	     return mensajeCompleto.substring(num, mensajeCompleto.toCharArray().length);
	}
	 
	private void showContactUsDialog(){
		contactUsDialog = new ContactUsDialog();
		Bundle bundle = new Bundle();
			// The bundle keys mirror the orderJson field names. optString gives "" for missing
			// fields, so the dialog receives empty strings.
			bundle.putString("establecimiento_telefonos", orderJson.optString("establecimiento_telefonos"));
			bundle.putString("pedido_id", orderJson.optString("pedido_id"));
			bundle.putString("1", orderJson.optString("1"));
			bundle.putString("numero_orden", orderJson.optString("numero_orden"));
			bundle.putString("telefono_inbound", orderJson.optString("telefono_inbound"));
			bundle.putString("correo_inbound", orderJson.optString("correo_inbound"));
			bundle.putString("contactar_chat", orderJson.optString("contactar_chat"));
			
		contactUsDialog.setArguments(bundle);
		contactUsDialog.show(
				getSupportFragmentManager(), "contactUs");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.but_contact_us:
			showContactUsDialog();
			break;
		case R.id.layout_pay_online_voucher:
			Intent intent = new Intent(this, VoucherPayOnline.class);
			try {
				// Missing fields are sent as "" because of the explicit defaults. Any failure to
				// start the voucher screen is printed and the click is ignored.
				intent.putExtra("uuid",orderJson.optString("uuid", ""));
				intent.putExtra("comprobante_pago",orderJson.optString("comprobante_pago", ""));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	private void openChat(String title)
	 {
		 Intent intent = new Intent(this, ChatActivity.class);
		 // The chat screen receives only the order number from orderJson.
		 intent.putExtra("numero_orden", orderJson.optString("numero_orden"));
	     startActivity(intent);
	}
	 
	private void sendMail(String title,String messageOrderId) {
		super.sendOrderEmail(title, messageOrderId);
	};

	/**
	 * Both call options dial phone. The mail option passes phone and mail on as the e-mail title
	 * and order id, in that order. Chat passes phone as the title.
	 */
	public void onContactOptionSelected(int contactOptionId,String phone,String mail) {
			
			switch (contactOptionId) {
			case R.id.layout_call_domicilos:
				callNumber(phone);
				break;
			case R.id.layout_call_restaurant:
				callNumber(phone);
				break;
			case R.id.layout_call_center_mail:
				sendMail(phone,mail);
				break;
			case R.id.layout_chat:
				openChat(phone);
				break;

			default:
				break;
			}
	}
	
	@Override
    protected void onCallPermissionGranted() {
		super.onCallPermissionGranted();
        // Checks again that a number is pending and that the permission is held before dialing.
        // Clearing the number afterwards stops a later grant from redialing it.
        if(pendingCallNumber != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pendingCallNumber));
            startActivity(intentCall);
            pendingCallNumber = null;
        }
    }

    @Override
    protected void onCallPermissionDenied() {
    	super.onCallPermissionDenied();
        Toast.makeText(this, R.string.we_need_call_permission, Toast.LENGTH_LONG).show();
        // The pending number is dropped, so a later grant does not place this call.
        pendingCallNumber = null;
    }
	
	 private void callNumber(String number)
	 {
		 try {
			  	Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
	        	// Without CALL_PHONE, the number is stored and permission is requested; the actual
	        	// call happens in onCallPermissionGranted.
	        	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
	                pendingCallNumber = number;
	                requestCallPermission();
	            } else {
	                startActivity(intentCall);
	            }	          
			} catch (Exception e) {
				// Any exception raised while starting the call is printed, and nothing else
				// happens.
				e.printStackTrace();
			}
		}

}
