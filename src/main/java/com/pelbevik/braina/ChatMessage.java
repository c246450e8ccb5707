/*
 * Holds one chat entry's text and whether the user sent it; both are set once in the constructor.
 */
package com.pelbevik.braina;

public class ChatMessage  {
    private String text;
    private boolean fromUser;
    public ChatMessage(String text, boolean isUser) {
        this.text = text;
        this.fromUser = isUser;
    }
    public String getText() {
        return this.text;
    }
    public boolean getFromUser() {
        return this.fromUser;
    }
}
