/*
 * Renders the chat transcript in a RecyclerView from a list of ChatMessage objects. Each row is a
 * MessageViewHolder whose bind sets the bubble width, fills the text and then places the bubble
 * right for user messages and left for replies. Replies are parsed as HTML, and each link in them
 * is swapped for a span that calls MainActivity.sendOpenCommand with the link target, so the
 * context passed in must be a MainActivity for link taps to work. The adapter reads the list
 * passed to its constructor directly, so changes to it appear after refresh.
 */
package com.pelbevik.braina;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private Context context;
    /**
     * Held by reference, not copied; callers that change it must call refresh so the rows are
     * rebound.
     */
    ArrayList<ChatMessage> messages;
    private int screenWidth;

    public MessageAdapter(Context context, ArrayList<ChatMessage> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so holders are pooled per position and a holder
        // is only reused for the same message index.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.msg_item, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder cHolder = (MessageViewHolder)holder;
        ChatMessage message = messages.get(position);
        cHolder.bind(message);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /** Rebinds every row after the message list changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView messageText;
        LinearLayout contentLayout;
        CardView contentCard;
        public MessageViewHolder(View view) {
            super(view);
            messageText = view.findViewById(R.id.txtMessage);
            // Without LinkMovementMethod, the ClickableSpans set by setHtmlText would not respond
            // to taps.
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            contentLayout = view.findViewById(R.id.content);
            contentCard = view.findViewById(R.id.contentWithBackground);
            titleText =  view.findViewById(R.id.title);
        }

        /**
         * Both branches set gravity, colours, parent rules and title, so a rebound holder carries
         * nothing over from an earlier bind; addRule(rule, 0) clears the opposite alignment rule
         * before the new one is added.
         */
        private void applyAlignment(boolean isUser){
            if (isUser) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentCard.getLayoutParams();
                layoutParams.gravity= Gravity.RIGHT;
                contentCard.setLayoutParams(layoutParams);
                messageText.setTextColor(Color.WHITE);
                contentCard.setCardBackgroundColor(UiUtils.getThemeColor());

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                contentLayout.setLayoutParams(params);
                // The user title is set but hidden, so user bubbles show no label.
                titleText.setText("You :");
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentCard.getLayoutParams();
                layoutParams.gravity=Gravity.LEFT;
                contentCard.setLayoutParams(layoutParams);
                contentCard.setCardBackgroundColor(Color.WHITE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                contentLayout.setLayoutParams(params);
                messageText.setTextColor(Color.BLACK);
                titleText.setText("Braina :");
            }
        }

        public void bind(ChatMessage msg) {
            // Recomputed on every bind so the cap follows the current display width; for example,
            // a 1080 px screen at density 2.0 caps the text at 1080 - 160 = 920 px.
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            messageText.setMaxWidth(screenWidth - UiUtils.dpToPx(context, 80));
            // Only replies go through HTML parsing; user text is shown literally, so markup the
            // user typed is not interpreted.
            if (!msg.getFromUser()) {
                setHtmlText(messageText, msg.getText());
            }
            else
                messageText.setText(msg.getText());
            applyAlignment(msg.getFromUser());
        }
        /**
         * Copies the link span's start, end and flags onto a new ClickableSpan and then removes
         * the original, so a tap runs only the app's open command and not the default URL
         * handling.
         */
        void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan span) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            builder.setSpan(new ClickableSpan() {
                        public void onClick(View view) {
                            ((MainActivity)context).sendOpenCommand(span.getURL());
                        }
                    }, start, end, flags);

            builder.removeSpan(span);
        }
        protected void setHtmlText(TextView tv, String html) {
            Spanned spanned = Html.fromHtml(html);

            SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
            // The spans are collected into an array before the loop, so replacing them inside the
            // loop does not disturb the iteration.
            URLSpan[] urlSpans = builder.getSpans(0, spanned.length(), URLSpan.class);
            for (URLSpan urlSpan : urlSpans) {
                replaceUrlSpan(builder, urlSpan);
            }

            tv.setText(builder);
        }
    }

}
