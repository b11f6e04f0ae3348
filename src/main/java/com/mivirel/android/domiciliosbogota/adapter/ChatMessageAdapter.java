/*
 * Feeds a chat list from a list of ChatMessage items, filling each row's text, time and images and
 * choosing which of the row's two layouts shows by isFromUser. getView inflates chat_message_item
 * only when no recycled row is offered, and caches its child views in a MessageHolder tag. Later
 * binds only reset text, visibility and Picasso loads on the cached views. addMessage and refresh
 * both end in notifyDataSetChanged so the list redraws. The avatar is cut into a circle by
 * CircleTransform.
 */
package com.mivirel.android.domiciliosbogota.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.chat.ChatDateFormatter;
import com.mivirel.android.domiciliosbogota.chat.ChatMessage;
import com.mivirel.android.peru.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.List;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

	/**
	 * Must be an Activity, because getView casts it to get its layout inflater; any other Context
	 * fails with a ClassCastException.
	 */
	Context context;
	List<ChatMessage> messages;

	public ChatMessageAdapter(Context context, int resource, List<ChatMessage> objects) {
		super(context, resource, objects);
		// addMessage appends to this same list, and getView reads from it by position.
		messages = objects;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatMessage msg = messages.get(position);

		LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
		MessageHolder holder;

		View rowView = convertView;
		
		// A recycled row already carries its MessageHolder in the tag, so lookups by id run only
		// once per inflated row.
		if(rowView == null) {
			
			rowView    = layoutInflater.inflate(R.layout.chat_message_item, parent, false);
			holder     = new MessageHolder();
			
			holder.serverLayout = rowView.findViewById(R.id.server_layout);
			holder.userLayout = rowView.findViewById(R.id.user_layout);
			holder.messageImage = (ImageView)rowView.findViewById(R.id.message_image);
			holder.contentText = (TextView)rowView.findViewById(R.id.txt_content);
			holder.contentSentText = (TextView)rowView.findViewById(R.id.txt_content_s);
			holder.timestampText = (TextView)rowView.findViewById(R.id.txt_timestamp);
			holder.timestampSentText = (TextView)rowView.findViewById(R.id.txt_timestamp_s);
			holder.sentImage = (ImageView)rowView.findViewById(R.id.sent_image);
			holder.triangleImage = (ImageView)rowView.findViewById(R.id.triangle);
			holder.triangleSentImage = (ImageView)rowView.findViewById(R.id.triangle_2);

			rowView.setTag(holder);
		}

		holder = (MessageHolder)rowView.getTag();
		
			// A null entry skips all binding, so the row keeps whatever a recycled view last
			// showed.
			if(msg != null ) {
			// Both the received and the sent text and time views are filled, so the visibility
			// switch below only has to choose a layout.
			holder.contentText.setText(msg.getText());
			holder.contentSentText.setText(msg.getText());
			holder.timestampSentText.setText(ChatDateFormatter.formatTime(msg.getDate()));
			holder.timestampText.setText(ChatDateFormatter.formatTime(msg.getDate()));
			
			// When isFromUser is false, the view with id user_layout is shown and server_layout is
			// hidden.
			if(!msg.isFromUser()) {
				
				holder.serverLayout.setVisibility(View.GONE);
				holder.userLayout.setVisibility(View.VISIBLE);
				
			}
			
			else {
				
				holder.serverLayout.setVisibility(View.VISIBLE);
				holder.userLayout.setVisibility(View.GONE);
			}

			// The avatar is reloaded with the circle crop on every bind; the same icon serves as
			// placeholder and error image.
			Picasso.with(context).load(R.drawable.icon).transform(new CircleTransform()).error(R.drawable.icon).placeholder(R.drawable.icon ).into(holder.messageImage);
            
			// getImageUrl is used as a local file path here, not a web address.
			if(msg.isFromUser() && msg.hasImage()) {
				
				File imgFile = new  File(msg.getImageUrl());
				
				// If the file is missing, the image view is still made visible, emptied of the
				// image a recycled row showed or was loading.
				if(imgFile.exists()){
					
					// Picasso scales the file to 500 by 250 pixels before it is shown.
					Picasso.with(context).load(imgFile).resize(500 , 250 ).into(holder.sentImage);
				} else {
					Picasso.with(context).cancelRequest(holder.sentImage);
					holder.sentImage.setImageDrawable(null);
				}

				holder.sentImage.setVisibility(View.VISIBLE);
				holder.contentText.setVisibility(View.GONE);
			}
			
			else {
				
				// Resetting both views is needed because a recycled row may have shown an image
				// message before.
				holder.sentImage.setVisibility(View.GONE);
				holder.contentText.setVisibility(View.VISIBLE);
			}
		}
		
		return rowView;
	}
	
	public void addMessage(ChatMessage msg ) {
		
		 messages.add(msg);
		 notifyDataSetChanged();
	}
	
	static class MessageHolder {
		View userLayout;
		View serverLayout;
		TextView contentText;
		TextView contentSentText;
		ImageView messageImage;
		ImageView triangleImage;
		ImageView triangleSentImage;
		TextView timestampText;
		TextView timestampSentText;
		ImageView sentImage;
	}
	
	public void refresh() {
		
		notifyDataSetChanged();
	}
	
    /**
     * Crops a bitmap to its centred square and draws that square through a round mask.
     */
    private class CircleTransform implements Transformation {
        
		@Override
        public Bitmap transform(final Bitmap source) {
            // For a 200 by 100 source, size is 100, x is 50 and y is 0, so the middle 100 by 100
            // square is kept.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            
            if (squaredBitmap != source) {
                // Picasso expects the input recycled when a different bitmap is returned;
                // createBitmap may return source itself when the crop covers it all.
                source.recycle();
            }

            // The config is read from the square, as source may have been recycled.
            Bitmap bitmap = Bitmap.createBitmap(size, size, squaredBitmap.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // The circle is centred in the square and touches all four edges, so the corners stay
            // transparent.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            squaredBitmap.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso uses this key in its cache key for the transformed image, so every result of
            // this transform shares the label "circle".
            return "circle";
        }
    }
	
}
