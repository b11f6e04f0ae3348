/*
 * Holds one chat message, either written by this user or received from an agent. It has no
 * setters, so its values are read only through the getters.
 */
package com.mivirel.android.domiciliosbogota.chat;

import java.util.Date;

public class ChatMessage {

    private String text;
    private Date date;
    /**
     * When true, ChatSocketClient adds getImageUrl() as the image field of the outgoing message.
     */
    private boolean hasImage;
    private boolean fromUser;
    private String imageUrl;
    private String id;
    private String sender;

    public ChatMessage(String id, String sender, String text, Date date,
                       boolean fromUser, boolean hasImage) {
        this.id = id;
        this.sender = sender;
        this.text = text;
        this.date = date;
        this.fromUser = fromUser;
        this.hasImage = hasImage;
    }

    public String getText() {
        return text;
    }

    public Date getDate() {
        return date;
    }

    public boolean hasImage() {
        return hasImage;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
