/*
 * Donation panel that inflates its layout into itself and reports the chosen product id when the
 * buy button is pressed. Each radio selection sets currentSku and shows one to three images for
 * that amount. The click handler reads currentSku, so the selection handler and the buy button
 * share it. If no listener is set, clicks on buy do nothing.
 */
package org.privetro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import org.privetro.pro.R;

public class SupportProject extends RelativeLayout {

	public interface ViewListener {

		/**
		 * Receives the product id string of the currently selected option.
		 */
		void onDonateClick(String sku);
	}

	private ViewListener listener = null;
	/**
	 * Used if buy is pressed before any radio button changes.
	 */
	private String currentSku = "donate_1_5";

	public SupportProject(Context context) {
		super(context);
		init(context);
	}

	public void setListener(ViewListener listener) {
		this.listener = listener;
	}

	private void init(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as root attaches the inflated views directly to this layout.
		final View view = inflater.inflate(R.layout.support_layout, this);

		final RadioGroup radioGroup = view.findViewById(R.id.rg_variants);
		final LinearLayout buttons = view.findViewById(R.id.support_buttons);
		final LinearLayout proEmoji = view.findViewById(R.id.emoji_pro);
		final ImageView ivEmoji1 = view.findViewById(R.id.iv_pro_emoji_1);
		final ImageView ivEmoji2 = view.findViewById(R.id.iv_pro_emoji_2);
		final ImageView ivEmoji3 = view.findViewById(R.id.iv_pro_emoji_3);
		final Button btnBuy = view.findViewById(R.id.btn_pro_buy);
		btnBuy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDonateClick(currentSku);
				}
			}
		});
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// The button row, buy button and image row are set visible on every selection
				// change.
				buttons.setVisibility(VISIBLE);
				btnBuy.setVisibility(VISIBLE);
				proEmoji.setVisibility(VISIBLE);
				// Reads the checked id from the group rather than the callback argument. An id
				// matching no case leaves the product id and images as they were.
				switch (group.getCheckedRadioButtonId()) {
					case R.id.rb_1_5_dollars:
						currentSku = "donate_1_5";
						// Every case sets all three image visibilities, so images from an earlier
						// choice are never left showing; the first image is always visible.
						ivEmoji3.setVisibility(GONE);
						ivEmoji2.setVisibility(GONE);
						ivEmoji1.setVisibility(VISIBLE);
						ivEmoji1.setImageResource(R.drawable.coffee);
						break;
					case R.id.rb_3_dollars:
						currentSku = "donate_3";
						ivEmoji3.setVisibility(GONE);
						ivEmoji2.setVisibility(VISIBLE);
						ivEmoji1.setVisibility(VISIBLE);
						ivEmoji1.setImageResource(R.drawable.pizza);
						ivEmoji2.setImageResource(R.drawable.coffee);
						break;
					case R.id.rb_5_dollars:
						currentSku = "donate_5";
						ivEmoji3.setVisibility(VISIBLE);
						ivEmoji2.setVisibility(VISIBLE);
						ivEmoji1.setVisibility(VISIBLE);
						ivEmoji1.setImageResource(R.drawable.cheeseburger);
						ivEmoji2.setImageResource(R.drawable.pizza);
						ivEmoji3.setImageResource(R.drawable.coffee);
						break;
					case R.id.rb_10_dollars:
						currentSku = "donate_10";
						ivEmoji3.setVisibility(GONE);
						ivEmoji2.setVisibility(GONE);
						ivEmoji1.setVisibility(VISIBLE);
						ivEmoji1.setImageResource(R.drawable.cinema);
						break;
					case R.id.rb_15_dollars:
						currentSku = "donate_15";
						ivEmoji3.setVisibility(GONE);
						ivEmoji2.setVisibility(VISIBLE);
						ivEmoji1.setVisibility(VISIBLE);
						ivEmoji1.setImageResource(R.drawable.popcorn);
						ivEmoji2.setImageResource(R.drawable.cinema);
						break;
					case R.id.rb_30_dollars:
						currentSku = "donate_30";
						ivEmoji3.setVisibility(GONE);
						ivEmoji2.setVisibility(GONE);
						ivEmoji1.setVisibility(VISIBLE);
						ivEmoji1.setImageResource(R.drawable.gift);
						break;
					case R.id.rb_50_dollars:
						currentSku = "donate_50";
						ivEmoji3.setVisibility(GONE);
						ivEmoji2.setVisibility(VISIBLE);
						ivEmoji1.setVisibility(VISIBLE);
						ivEmoji1.setImageResource(R.drawable.weary_cat_face);
						ivEmoji2.setImageResource(R.drawable.books);
						break;
					case R.id.rb_100_dollars:
						currentSku = "donate_100";
						ivEmoji3.setVisibility(GONE);
						ivEmoji2.setVisibility(VISIBLE);
						ivEmoji1.setVisibility(VISIBLE);
						ivEmoji1.setImageResource(R.drawable.smiling_cat_face);
						ivEmoji2.setImageResource(R.drawable.gamepad);
						break;
				}
			}
		});
	}

}
