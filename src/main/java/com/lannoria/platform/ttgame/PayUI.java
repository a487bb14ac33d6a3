/*
 * Builds the purchase dialogs for one ZenBuyInfo. The item text and the total price are computed
 * once in the constructor. The tips text is rebuilt on each show from the pay description, those
 * two values and optional SMS tips. The tips become a spannable string in which phone numbers are
 * tappable tel links and the item text is coloured, so each dialog that shows tips sets
 * LinkMovementMethod on its text view. setSMSTips has to be called before a dialog is shown for
 * the SMS wording to be used.
 */
package com.lannoria.platform.ttgame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.plugin.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class PayUI {
	
	Context context;
	ZenBuyInfo payInfo;
	protected String description;
	protected String price;
	/**
	 * When set, buildTips uses the SMS wording and searches it for a hotline; when null or empty,
	 * the service phone wording is used instead.
	 */
	private String smsTips;
	
	public PayUI(Context context, ZenBuyInfo payInfo){
		this.context = context;
		this.payInfo = payInfo;
		
		// Computed once here, so later changes to payInfo do not reach the dialog text.
		description = buildDescription();
        price = buildPrice();
	}

    public void setSMSTips(String tips)
    {
        smsTips = tips;
    }
	
    /********************************************************* UI *******************************************/

    public void showLobbyPayDialog(DialogInterface.OnClickListener payListener,View.OnClickListener payMoreListener) 
    {
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setLayoutResID(R.layout.dialog_purchase);

        builder.setPositiveButton("", payListener);
        builder.setNeutralButton("", null);
        builder.setCancelable(false);

        LannoRiaDialog dialog = builder.show();   
        Window v = dialog.getWindow();     
        
        // The more-pay button is shown only when a listener is given; otherwise it is hidden and
        // takes no space.
        Button btnGotoMorePay = (Button)v.findViewById(R.id.btn_goto_more_pay);
        if(payMoreListener != null) {  
            btnGotoMorePay.setOnClickListener(payMoreListener);
            btnGotoMorePay.setVisibility(View.VISIBLE);
        } else {
            btnGotoMorePay.setVisibility(View.GONE);
        }
        initPayView(v);
    }

    public void showNotifyPayDialog(DialogInterface.OnClickListener payListener,DialogInterface.OnCancelListener cancelListener) 
    {
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setTitle(R.string.pay_title);
        builder.setMessage(buildTips());
        builder.setPositiveButton(R.string.pay_get, payListener);
        builder.setCancelable(false);
        
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        
        LannoRiaDialog dialog = builder.show();   
        Window v = dialog.getWindow();
        TextView tvTips = (TextView)v.findViewById(R.id.message);
        // Needed so that taps on the tel spans in the tips are acted on.
        tvTips.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void showTwoPayDialog(int positiveTextId,int negativeTextId,DialogInterface.OnClickListener payListener,DialogInterface.OnClickListener payListener2)
    {
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setTitle(R.string.pay_title);
        builder.setMessage(buildTips());
        builder.setPositiveButton(positiveTextId, payListener);
        builder.setNegativeButton(negativeTextId,payListener2);
        builder.setCancelable(false);

        LannoRiaDialog dialog = builder.show();   
        Window v = dialog.getWindow();
        TextView tvTips = (TextView)v.findViewById(R.id.message);
        tvTips.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private void initPayView(Window view)
    {
        TextView tvBouns = (TextView)view.findViewById(R.id.tv_bouns);
        TextView tvFee = (TextView)view.findViewById(R.id.tv_fee);
        TextView tvTips = (TextView)view.findViewById(R.id.tv_tips);
        tvBouns.setText(description);
        // pay_price is a format string that takes the total price text.
        String feeValue = String.format(context.getString(R.string.pay_price), price);
        tvFee.setText(feeValue);
        tvTips.setText(buildTips());
        tvTips.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView ivIcon = (ImageView)view.findViewById(R.id.iv_icon);
        setImageView(context, payInfo, ivIcon);
    }

    public SpannableStringBuilder buildTips(){
        // Used in the default wording and also turned into a tel link below.
        String servicePhone = "400-123-4567";
        String hotline = null;
        StringBuilder sb = new StringBuilder();
        String tips = null;
        
        if (!TextUtils.isEmpty(payInfo.getPayDescription())) {
            sb.append(payInfo.getPayDescription()).append(" ");
        }
        if (!TextUtils.isEmpty(smsTips)) {
            // pay_sms_tips takes price, item text and SMS tips, in a different order from pay_tips
            // below.
            tips = String.format(context.getString(R.string.pay_sms_tips),price,description,smsTips);   
            sb.append(tips);
            // The hotline is the 12 characters starting at the first 400- in the SMS tips, the
            // length of 400-xxx-xxxx. With no 400- in the tips, indexOf gives -1 and substring
            // throws, so hotline stays null and no hotline link is added.
            try{
                // pick a "400-xxx-xxxx" hotline out of the SMS tips
                hotline = smsTips.substring(smsTips.indexOf("400-"),smsTips.indexOf("400-")+12);
            }catch(IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        } else {
            tips = String.format(context.getString(R.string.pay_tips), description, price, servicePhone);   
            sb.append(tips);  
        }

        tips = sb.toString();
        
        SpannableStringBuilder spannableTips = new SpannableStringBuilder(tips);

        // Each span covers only the first occurrence of its text; text that is not found gets no
        // span.
        setSpan(spannableTips, tips, servicePhone, new URLSpan("tel:4001234567"));
        if (!TextUtils.isEmpty(hotline)) {
            // The link dials the hotline with its dashes removed, e.g. 400-111-2222 gives
            // tel:4001112222.
            setSpan(spannableTips, tips,hotline,new URLSpan("tel:"+hotline.replace("-","")));  
        }
        setSpan(spannableTips, tips, description, new ForegroundColorSpan(Color.parseColor("#ffd100")));
        return spannableTips;
    }   

    /************************************************* tips **************************************************/

    @SuppressLint("DefaultLocale")
    private String buildPrice() {
        // Total is unit price times count, always with two decimals, e.g. 6.0 x 3 gives 18.00.
        double priceValue = payInfo.getProductPrice() * payInfo.getCount();
        return String.format("%.2f", priceValue);
    }

    private String buildDescription() {
        StringBuilder bounsSb = new StringBuilder();
        // Type 0 shows coins times count with grouping, e.g. 10000 coins x 2 gives 20,000 followed
        // by pay_coin. Type 1 shows the product text, with x count when more than one. Any other
        // type gives an empty string.
        if (payInfo.type == 0) {
            bounsSb.append(new DecimalFormat(",###")
                    .format(payInfo.coin * payInfo.getCount()));
            bounsSb.append(context.getString(R.string.pay_coin));
        } else if (payInfo.type == 1) {
            bounsSb.append(payInfo.getProductDescription());
            if (payInfo.getCount() > 1) {
                bounsSb.append(" x ").append(payInfo.getCount());
            }
        }
        return bounsSb.toString();
    }

    private void setSpan(SpannableStringBuilder ssb, String content,String target,Object span){
        // An empty target, or one not found in content, is skipped; this also keeps a -1 from
        // indexOf from becoming a span start.
        if (!TextUtils.isEmpty(target) && content.indexOf(target) >= 0) {
            ssb.setSpan(span, content.indexOf(target), content.indexOf(target)
                    + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void setImageView(Context context,ZenBuyInfo orderInfo,ImageView ivIcon)
    {
    	try {   
    		// res_path is opened as an asset path. A missing asset is only printed, and the icon
    		// is left as it was.
    		InputStream is = context.getAssets().open(orderInfo.res_path);        
    		Bitmap bit = BitmapFactory.decodeStream(is); 
    		is.close();
    		ivIcon.setImageBitmap(bit);
        } catch (IOException e) {               
        	e.printStackTrace();       
        }    
    }
    
    
}
